/*
 * Draws a digital clock inside a rounded rectangle, with optional seconds, AM/PM suffix, battery
 * percentage and date, and redraws it on a fixed-rate timer. startTimer is the entry point: it
 * stops any old timer, reloads settings into the paints and measures the content size from a
 * zero-filled time string. It then schedules a RedrawTask aligned to the next tick. updateTimeText
 * fills reusable char buffers, and draw calls it again on every frame, so the buffers show the
 * current time when rendered. A battery receiver is registered while the battery level is shown
 * and dropped whenever the timer stops.
 */
package com.evrotro.floatingclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import app.clock.settings.BatteryReceiver;
import app.clock.settings.ClockPreferences;
import app.clock.settings.RedrawTask;
import app.text.TextHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ClockView extends View {
	/**
	 * Indexed by weekdayLabel. Index 0 is empty and 1 to 7 follow Calendar.DAY_OF_WEEK from
	 * Sunday. 8 and 9 are sample dates used only to size the date text, and 10 and 11 are the AM
	 * and PM suffixes.
	 */
	public static String[] weekdayNamesEn = {
			"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "12/30", "12.30 Wed",
			" AM", " PM"
	};

	public static String[] monthNamesEn = {
			"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec"
	};

	/**
	 * Same index layout as weekdayNamesEn, chosen when ClockPreferences.isKorean is set.
	 */
	public static String[] weekdayNamesKo = {
			"", "일", "월", "화", "수", "목", "금", "토", "12/30", "12월 30일 일",
			" 오전", " 오후"
	};

	/**
	 * Indexed by Calendar.MONTH, which starts at 0.
	 */
	public static String[] monthNamesKo = {
			"1월", "2월", "3월", "4월", "5월", "6월",
			"7월", "8월", "9월", "10월", "11월", "12월"
	};

	public ClockPreferences settings;
	public Rect textBounds;
	public Paint textPaint;
	public Paint meridiemPaint;
	public Paint datePaint;
	public Paint batteryPaint;

	public boolean is24HourFormat;
	public boolean showAmPm;
	public boolean displaySeconds;
	public boolean displayBatteryLevel;
	public boolean displayDate;
	public boolean displayMonthName;
	/**
	 * Stay -1 until loadSettings measures the content; draw reads them through getPreferredWidth
	 * and getPreferredHeight.
	 */
	public int contentWidth = -1;
	public int contentHeight = -1;
	/**
	 * Width reserved to the right of the time for the AM/PM text and the battery text, which share
	 * that column.
	 */
	public int meridiemWidth;
	public int hour;
	public int minute;
	public int second;
	/**
	 * Reused on every tick; only the first timeLength or dateLength chars are valid.
	 */
	public char[] timeChars;
	public int timeLength;
	public char[] dateChars;
	public int dateLength;
	public String batteryText;
	public String meridiem;

	public Timer timer;
	public TimerTask tickTask;
	public BroadcastReceiver batteryReceiver;

	public Paint rectPaint;
	/**
	 * Percent scale applied to every alpha while drawing; 100 draws at the stored alpha.
	 */
	public int transparency;
	public float cornerRadius;

	public ClockView(Context context) {
		super(context);
		initPaints();
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	/**
	 * Lowers the paint's size by 2 until the string is narrower than maxWidth and its height is
	 * below maxHeight, or the size drops under 5. For example, starting at 40 with a fit at 34
	 * takes three steps. The paint is left at the returned size.
	 */
	public float fitTextSize(String str, int maxWidth, int maxHeight, Paint paint) {
		float size = paint.getTextSize();
		Rect bounds = new Rect();
		while (true) {
			paint.getTextBounds(str, 0, str.length(), bounds);
			if ((bounds.width() < maxWidth && measureTextHeight(paint) < maxHeight) || size < 5f)
				break;
			size -= 2f;
			paint.setTextSize(size);
		}
		return size;
	}

	/**
	 * Korean text is measured from ascent to descent; otherwise only the ascent above the baseline
	 * counts.
	 */
	public int measureTextHeight(Paint paint) {
		if (ClockPreferences.isKorean)
			return (int) (paint.descent() - paint.ascent());
		else
			return (int) (-paint.ascent());
	}

	/**
	 * Runs from both constructors and ends with startTimer, so settings load and the timer runs as
	 * soon as the view is built. ClockPreferences.instance must already be set, since loadSettings
	 * reads it.
	 */
	public void initPaints() {
		settings = ClockPreferences.instance;

		timeChars = new char[128];
		timeLength = 0;
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.LEFT);
		textBounds = new Rect();

		dateChars = new char[128];
		dateLength = 0;

		rectPaint = new Paint();
		transparency = 100;

		batteryReceiver = new BatteryReceiver(this);

		startTimer();
	}

	public void loadSettings() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		is24HourFormat = preferences.getBoolean("24_hour_format", false);
		showAmPm = !is24HourFormat;
		displaySeconds = preferences.getBoolean("display_seconds", false);
		displayBatteryLevel = preferences.getBoolean("display_battery_level", false);
		displayDate = preferences.getBoolean("display_date", false);
		displayMonthName = preferences.getBoolean("display_month_name", false);

		// Registering also fills batteryText, which draw needs when the battery level is shown.
		if (displayBatteryLevel)
			registerBatteryReceiver();

		setTextFont(settings.getTextFont());
		setTextSize(settings.getTextSize());
		setTextColor(settings.getTextColor());
		setTextAlpha(settings.getTextAlpha());
		setRectColor(settings.getRectColor());
		setRectAlpha(settings.getRectAlpha());
		setRectRound(settings.getRectRound());

		// Fills meridiem and the time buffer, then sets every digit to '0', so the size comes from
		// a fixed string such as "00:00" rather than the current time.
		updateTimeText();
		for (int i = 0; i < timeLength; i++) {
			if (Character.isDigit(timeChars[i]))
				timeChars[i] = '0';
		}
		textPaint.getTextBounds(timeChars, 0, timeLength, textBounds);
		// The margin from settings is added once to each dimension.
		contentWidth = textBounds.width() + settings.getMargin();
		contentHeight = textBounds.height() + settings.getMargin();

		// Each copy keeps textPaint's typeface, color and alpha and then gets its own size.
		meridiemPaint = new Paint(textPaint);
		batteryPaint = new Paint(textPaint);
		datePaint = new Paint(textPaint);
		meridiemWidth = 0;
		// The side column is measured from the AM/PM text at half size, even when only the battery
		// is shown. The battery text " 100%" is then fitted to that width and to half the time's
		// height.
		if (showAmPm || displayBatteryLevel) {
			meridiemPaint.setTextSize(textPaint.getTextSize() / 2.0f);
			meridiemWidth = (int)meridiemPaint.measureText(meridiem);
		}
		if (displayBatteryLevel) {
			batteryPaint.setTextSize(textPaint.getTextSize() / 2.0f);
			float textSize = fitTextSize(" 100%", meridiemWidth, textBounds.height() / 2, batteryPaint);
			batteryPaint.setTextSize(textSize);
		}
		contentWidth += meridiemWidth;
		// The date is fitted to the full content width, using the longer sample label when month
		// names are shown, and its height is added below the time.
		if (displayDate) {
			datePaint.setTextSize(textPaint.getTextSize() / 2.0f);
			float textSize = fitTextSize(weekdayLabel(displayMonthName ? 9 : 8),
					textBounds.width() + meridiemWidth, textBounds.height(), datePaint);
			datePaint.setTextSize(textSize);
			contentHeight += measureTextHeight(datePaint);
		}
	}

	/**
	 * Returns the delay in ms until the next tick. At .250 s it returns 751; with seconds hidden it
	 * waits for the next minute, so at 50.250 s it returns 9751.
	 */
	public long updateTimeText() {
		int i;
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		second = c.get(Calendar.SECOND);

		// The suffix is chosen from the 24-hour value before it is folded. In 12-hour mode 0
		// becomes 12 and 13 to 23 become 1 to 11, so 00:05 reads 12:05 with the AM label.
		meridiem = (hour >= 12 ? weekdayLabel(11) : weekdayLabel(10));
		if (!is24HourFormat) {
			hour %= 12;
			if (hour == 0)
				hour = 12;
		}
		// Always two digits, so hour 9 is written as '0','9'.
		timeChars[0] = (char)((hour / 10) + '0');
		timeChars[1] = (char)((hour % 10) + '0');
		timeChars[2] = ':';
		timeChars[3] = (char)((minute / 10) + '0');
		timeChars[4] = (char)((minute % 10) + '0');
		if (displaySeconds) {
			timeChars[5] = ':';
			timeChars[6] = (char)((second / 10) + '0');
			timeChars[7] = (char)((second % 10) + '0');
			timeLength = 8;
		} else {
			timeLength = 5;
		}
		if (displayDate) {
			int day = c.get(Calendar.DATE);
			i = 0;
			// The month-name form gives "Mar 5 Wed", with a day suffix before the weekday in
			// Korean. The numeric form gives "3.5 Wed", with no leading zeros on month or day.
			if (displayMonthName) {
				int month = c.get(Calendar.MONTH);
				String mn;
				if (ClockPreferences.isKorean)
					mn = monthNamesKo[month];
				else
					mn = monthNamesEn[month];
				mn.getChars(0, mn.length(), dateChars, i);
				i += mn.length();
				dateChars[i++] = ' ';
				if (day >= 10)
					dateChars[i++] = (char)((day / 10) + '0');
				dateChars[i++] = (char)((day % 10) + '0');
				if (ClockPreferences.isKorean)
					dateChars[i++] = '일';
				dateChars[i++] = ' ';
			} else {
				int month = c.get(Calendar.MONTH);
				// Calendar.MONTH is zero-based, so 1 is added for display.
				month += 1;
				if (month >= 10)
					dateChars[i++] = (char)((month / 10) + '0');
				dateChars[i++] = (char)((month % 10) + '0');
				dateChars[i++] = '.';
				if (day >= 10)
					dateChars[i++] = (char)((day / 10) + '0');
				dateChars[i++] = (char)((day % 10) + '0');
				dateChars[i++] = ' ';
			}
			String weekday = weekdayLabel(c.get(Calendar.DAY_OF_WEEK));
			// weekdayLabel returns "" for an index past the array end, so nothing is appended
			// then.
			if (weekday != null && weekday.length() > 0) {
				weekday.getChars(0, weekday.length(), dateChars, i);
				i += weekday.length();
			}
			dateLength = i;
		}

		// delay until the next tick (millisecond unit)
		long next = 1000 - c.get(Calendar.MILLISECOND);
		return (next + 1) + (!displaySeconds ? (59 - second) * 1000 : 0);
	}

	/**
	 * index must be non-negative; past the end of the array it returns "".
	 */
	public String weekdayLabel(int index) {
		if (ClockPreferences.isKorean) {
			if (index < weekdayNamesKo.length)
				return weekdayNamesKo[index];
		} else {
			if (index < weekdayNamesEn.length)
				return weekdayNamesEn[index];
		}
		return "";
	}

	/**
	 * Cancelling the Timer stops further RedrawTask runs. The battery receiver is dropped at the
	 * same time, and startTimer registers it again through loadSettings.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		unregisterBatteryReceiver();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int left = 0;
		int top = 0;
		int width = getWidth();
		int height = getHeight();
		int contentWidth = getPreferredWidth();
		int contentHeight = getPreferredHeight();
		// When the view is larger than the content in either direction, the background is filled
		// opaque white and the content is centred. Otherwise the canvas is cleared, so only the
		// rounded rectangle shows.
		if (width > contentWidth || height > contentHeight) {
			canvas.drawColor(0xffffffff);
		} else {
			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
		}

		// draw rect
		float x1 = left;
		float x2 = left + contentWidth;
		float y1 = top;
		float y2 = top + contentHeight;
		if (width > contentWidth) {
			x1 += (width / 2 - contentWidth / 2);
			x2 += (width / 2 - contentWidth / 2);
		}
		if (height > contentHeight) {
			y1 += (height / 2 - contentHeight / 2);
			y2 += (height / 2 - contentHeight / 2);
		}
		// Alpha is scaled by transparency for this draw only and restored afterwards, so repeated
		// frames don't compound it. For example, alpha 200 at transparency 50 draws at 100.
		int rectAlpha = rectPaint.getAlpha();
		rectPaint.setAlpha(rectAlpha * transparency / 100);
		canvas.drawRoundRect(x1, y1, x2, y2, cornerRadius, cornerRadius, rectPaint);
		rectPaint.setAlpha(rectAlpha);

		// draw time text
		updateTimeText();
		textPaint.getTextBounds(timeChars, 0, timeLength, textBounds);
		// Centres the time together with the side column inside the content. With a date shown,
		// the time moves up by half the date's height.
		int textX =
				getPreferredWidth() / 2 - textBounds.width() / 2 - meridiemWidth / 2;
		int textY = getPreferredHeight() / 2 + textBounds.height() / 2;
		if (displayDate) {
			textY -= measureTextHeight(datePaint) / 2;
		}
		if (width > contentWidth)
			textX += (width / 2 - contentWidth / 2);
		if (height > contentHeight)
			textY += (height / 2 - contentHeight / 2);

		int timeAlpha = textPaint.getAlpha();
		textPaint.setAlpha(timeAlpha * transparency / 100);
		canvas.drawText(timeChars, 0, timeLength, textX, textY, textPaint);
		textPaint.setAlpha(timeAlpha);
		// The date's baseline sits one date-line height below the time's baseline.
		int dateY = textY + measureTextHeight(datePaint);

		// draw AM/PM
		int meridiemX = textX + textBounds.width();
		if (showAmPm) {
			int meridiemAlpha = meridiemPaint.getAlpha();
			meridiemPaint.setAlpha(meridiemAlpha * transparency / 100);
			canvas.drawText(meridiem, meridiemX, textY, meridiemPaint);
			meridiemPaint.setAlpha(meridiemAlpha);
		}

		// draw battery level
		if (displayBatteryLevel) {
			// The battery text is centred in the side column and raised above the time's vertical
			// middle. textBounds is overwritten here, which is why meridiemX was taken first.
			int batteryY = textY - textBounds.height() / 2;
			batteryPaint.getTextBounds(batteryText, 0, batteryText.length(), textBounds);
			int batteryX = meridiemX + (meridiemWidth / 2) - textBounds.width() / 2;
			batteryY -= textBounds.height() / 2;
			int batteryAlpha = batteryPaint.getAlpha();
			batteryPaint.setAlpha(batteryAlpha * transparency / 100);
			canvas.drawText(batteryText, batteryX, batteryY, batteryPaint);
			batteryPaint.setAlpha(batteryAlpha);
		}

		// draw date value
		if (displayDate) {
			datePaint.getTextBounds(dateChars, 0, dateLength, textBounds);
			int dateX = getPreferredWidth() / 2 - textBounds.width() / 2;
			if (width > contentWidth)
				dateX += (width / 2 - contentWidth / 2);
			int dateAlpha = datePaint.getAlpha();
			datePaint.setAlpha(dateAlpha * transparency / 100);
			canvas.drawText(dateChars, 0, dateLength, dateX, dateY, datePaint);
			datePaint.setAlpha(dateAlpha);
		}
	}

	public void registerBatteryReceiver() {
		// Unregistering first keeps the receiver registered at most once across repeated
		// loadSettings calls.
		unregisterBatteryReceiver();
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		getContext().registerReceiver(batteryReceiver, batteryFilter);
		// Registering a null receiver returns the last battery broadcast, giving the level at
		// once. For example, level 45 of scale 50 gives " 90%".
		Intent batteryStatusIntent =
				getContext().registerReceiver(null, batteryFilter);
		int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int percent = (int)(level * 100f / scale);
		batteryText = TextHelper.newBuilder(" ").append(percent).append("%").toString();
	}

	public void unregisterBatteryReceiver() {
		// Unregistering a receiver that is not registered throws, as on the first call or after
		// stopTimer, and that exception is ignored.
		try {
			getContext().unregisterReceiver(batteryReceiver);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Timer tasks run on the Timer's own thread, where postInvalidate is needed; on the main
	 * thread invalidate is used directly.
	 */
	public void redraw() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * Settings are reloaded and measured before the first redraw. The first tick waits until the
	 * next second, or the next minute when seconds are hidden, and then repeats every 1000 ms.
	 */
	public void startTimer() {
		stopTimer();
		loadSettings();
		redraw();
		timer = new Timer();
		tickTask = new RedrawTask(this);
		long delay = updateTimeText();
		timer.scheduleAtFixedRate(tickTask, delay, 1000);
	}

	public void onWindowShown() {
		startTimer();
	}

	public void onWindowHidden() {
		stopTimer();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTimer();
	}

	public String getCurrentClockString() {
		String text = new String(timeChars, 0, timeLength);
		// The AM/PM suffix is appended only in 12-hour mode.
		if (showAmPm)
			text = TextHelper.newBuilder(text).append(meridiem).toString();
		return text;
	}

	public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
	}

	/**
	 * Only textPaint changes here; the side and date paints get their sizes in loadSettings.
	 */
	public void setTextSize(int textSize) {
		textPaint.setTextSize(textSize);
	}

	public void setTextFont(String fontPath) {
		textPaint.setTypeface(settings.loadFont(fontPath));
	}

	public void setTextAlpha(int alpha) {
		textPaint.setAlpha(alpha);
	}

	/**
	 * Used as both the x and the y corner radius of the background.
	 */
	public void setRectRound(int round) {
		this.cornerRadius = round;
	}

	public void setRectColor(int color) {
		rectPaint.setColor(color);
	}

	public void setRectAlpha(int alpha) {
		rectPaint.setAlpha(alpha);
	}

	public int getPreferredWidth() {
		return contentWidth;
	}

	public int getPreferredHeight() {
		return contentHeight;
	}

	public int getTransparency() {
		return transparency;
	}

	/**
	 * Read by draw on the next frame; nothing is redrawn here.
	 */
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
}
