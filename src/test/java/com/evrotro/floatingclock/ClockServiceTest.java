/*
 * Drives the floating clock service end to end under Robolectric: launching through MainActivity,
 * the foreground notification, window drag and per-orientation positions, tap and long-press
 * actions, clock and date text, battery level, the timer and screen-state handling. Tests change
 * shared preferences, then call showWindow so the view reloads them, and read results from service
 * fields, the window manager shadow and the application shadow's queues of started activities and
 * services. Tests that change the default time zone or the static Korean flag restore them in
 * finally.
 */
package com.evrotro.floatingclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.clock.settings.ClockPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest extends ClockTestBase {

    /**
     * Views currently added to the window manager, read from its Robolectric shadow; used to tell
     * whether the clock window is attached.
     */
    List<View> windowViews() {
        WindowManager wm = app.getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Writes straight to the default shared preferences; only Boolean and String values are
     * handled, anything else fails the String cast. commit is synchronous, so the next read sees
     * the value.
     */
    void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        editor.commit();
    }

    /** Sets the default time zone so that the wall clock reads hour:minute:30 now. */
    static void setWallClock(int hour, int minute) {
        long day = 24 * 3600_000L;
        // Millis from the current UTC time of day to the target time plus 30 seconds, wrapped to
        // within a day; Java's % keeps the dividend's sign, so this may be negative. For 13:05
        // with UTC at 10:00:00 it gives 47130000 - 36000000 = 11130000.
        long offset = ((hour * 60 + minute) * 60_000L + 30_000 - System.currentTimeMillis() % day) % day;
        // These adjustments keep the offset within half a day either way; for 00:07 with UTC at
        // 23:00:00 the raw value is -82350000, and adding a day gives 4050000, just over an hour
        // ahead.
        if (offset > day / 2)
            offset -= day;
        if (offset < -day / 2)
            offset += day;
        // Reading the wall clock at the 30-second mark leaves about half a minute before the
        // minute changes under a test's checks.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void launchShowsClockAndNotification() {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        // Formatting before and after reading the view tolerates a minute rolling over in between,
        // hence the either-or check below.
        String before = format.format(new Date());
        ClockService service = startFromLauncher();
        Notification note = shadowOf(service).getLastForegroundNotification();
        String text = service.clockView.getCurrentClockString();
        // Printed for inspection only; nothing asserts on the notification text here.
        System.out.println("Floating clock: " + text);
        System.out.println("Notification: " + note.extras.getCharSequence(Notification.EXTRA_TEXT));

        assertTrue(service.isWindowShown());
        assertTrue(windowViews().contains(service.clockView));
        assertTrue(text.equals(before) || text.equals(format.format(new Date())));
    }

    @Test
    public void launchAgainOpensSettingsWhileShownAndShowsWindowWhileHidden() {
        ClockService service = startFromLauncher();
        // A second launch while the window shows opens settings and starts no service.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        service.hideWindow();
        assertFalse(windowViews().contains(service.clockView));
        // While hidden, the same launch shows the window again instead of opening settings.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(service.isWindowShown());
        assertTrue(windowViews().contains(service.clockView));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopActionStopsServiceAndShowsNothing() {
        ClockService service = startFromLauncher();
        Intent stop = new Intent(app, MainActivity.class).setAction("action_stop");
        // The stop action finishes MainActivity and asks the system to stop the service without
        // opening anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, stop).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ClockService.class.getName(), stopped.getComponent().getClassName());

        // The stop request is only recorded by Robolectric, so onDestroy is called by hand to
        // check that it clears the static instance and removes the window.
        service.onDestroy();
        assertNull(ClockService.instance);
        assertFalse(windowViews().contains(service.clockView));
    }

    @Test
    public void bootOpensMainActivityOnlyWhenAutoStartIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so it is idled before reading the started
        // activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a receiver rather than an
        // activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Auto-start defaults to on, which is why the first boot above opens MainActivity; turning
        // it off must start nothing.
        setPref("auto_start_after_boot", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationHasIconMessageActionsAndContentIntent() {
        ClockService service = startFromLauncher();
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.time, note.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.notification_message),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Action order matters: settings first, then exit, which goes through MainActivity with
        // action_stop rather than straight to the service.
        assertEquals(2, note.actions.length);
        assertEquals(app.getString(R.string.notification_action_settings), note.actions[0].title);
        Intent settings = shadowOf(note.actions[0].actionIntent).getSavedIntent();
        assertEquals(ClockSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(app.getString(R.string.notification_action_exit), note.actions[1].title);
        Intent exit = shadowOf(note.actions[1].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("action_stop", exit.getAction());

        PendingIntent content = note.contentIntent;
        assertTrue(shadowOf(content).isActivityIntent());
        assertEquals(MainActivity.class.getName(),
                shadowOf(content).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dragMovesWindowInsideScreenAndStoresPositionPerOrientation() {
        ClockService service = startFromLauncher();
        ClockView view = service.clockView;
        int startX = service.layoutParams.x;
        int startY = service.layoutParams.y;
        // The window moves by the finger's travel since ACTION_DOWN: (130,140) - (100,100) gives
        // +30 and +40.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 130, 140);
        assertEquals(startX + 30, service.layoutParams.x);
        assertEquals(startY + 40, service.layoutParams.y);

        android.graphics.Rect screen = new android.graphics.Rect();
        service.windowManager.getDefaultDisplay().getRectSize(screen);
        // A far move is clamped so the whole view stays on screen: right edge minus view width,
        // bottom minus view height, and 0 on the other side.
        touch(view, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(screen.right - view.getWidth(), service.layoutParams.x);
        assertEquals(screen.bottom - view.getHeight(), service.layoutParams.y);
        touch(view, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertEquals(0, service.layoutParams.x);
        assertEquals(0, service.layoutParams.y);
        // The offset is still measured from the original down point after clamping, so (110,120)
        // lands at start +10 and +20.
        touch(view, MotionEvent.ACTION_MOVE, 110, 120);
        touch(view, MotionEvent.ACTION_UP, 110, 120);
        // Releasing stores the position only for the current orientation, portrait here; the
        // landscape slot keeps its default.
        assertEquals(startX + 10, service.settings.getInitialPortraitX());
        assertEquals(startY + 20, service.settings.getInitialPortraitY());
        assertEquals(ClockPreferences.defaultX, service.settings.getInitialLandscapeX());

        service.settings.setInitialLandscapeX(7);
        service.settings.setInitialLandscapeY(9);
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // An orientation change moves the window to the position stored for the new orientation,
        // 7,9 for landscape, and back to the saved portrait position.
        service.onConfigurationChanged(landscape);
        assertEquals(7, service.layoutParams.x);
        assertEquals(9, service.layoutParams.y);
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(landscape);
        assertEquals(startX + 10, service.layoutParams.x);
    }

    @Test
    public void tapRunsClickActionAndLongPressRunsLongTouchAction() {
        ClockService service = startFromLauncher();
        ClockView view = service.clockView;
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // A 2 px slip still counts as a tap. The default click action transparency_50 takes it to
        // 50, and a second tap brings it back to 100.
        touch(view, MotionEvent.ACTION_UP, 52, 51);
        assertEquals(50, view.getTransparency());
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(100, view.getTransparency());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A one-second press runs long_touch_action, settings by default.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        // Idling the main looper for one second lets the delayed long-press message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockSettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Dragging past 10 px cancels the long press; small jitter doesn't.
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 58, 42);
        // Message 0 on the service handler is the pending long press; an 8 px move in each axis
        // keeps it queued.
        assertTrue(service.handler.hasMessages(0));
        touch(view, MotionEvent.ACTION_MOVE, 70, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void handleActionRunsEachAction() {
        ClockService service = startFromLauncher();
        // transparency_20 sets 20, but transparency_50 from 20 gives 100, so that action is not a
        // plain set to 50.
        service.handleAction("transparency_20");
        assertEquals(20, service.clockView.getTransparency());
        service.handleAction("transparency_50");
        assertEquals(100, service.clockView.getTransparency());
        service.handleAction("unknown");
        // Unknown and null actions are ignored without throwing and leave the transparency
        // unchanged.
        service.handleAction(null);
        assertEquals(100, service.clockView.getTransparency());

        service.handleAction("hide");
        assertFalse(service.isWindowShown());
        assertFalse(windowViews().contains(service.clockView));
        service.handleAction("settings");
        assertEquals(ClockSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.handleAction("exit");
        // Exit leaves the foreground and stops the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clockTextFollowsHourFormatAndSeconds() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // 13:05 in 12-hour format reads 01:05 PM; 00:07 reads 12:07 AM, with a leading zero
            // and midnight shown as 12.
            setWallClock(13, 5);
            ClockService service = startFromLauncher();
            assertEquals("01:05 PM", service.clockView.getCurrentClockString());
            setWallClock(0, 7);
            // showWindow makes the view pick up the changed time zone and preferences.
            service.showWindow();
            assertEquals("12:07 AM", service.clockView.getCurrentClockString());

            setPref("24_hour_format", true);
            setPref("display_seconds", true);
            setWallClock(13, 5);
            service.showWindow();
            // Only the first seven characters are compared because the last seconds digit may have
            // moved past 30; the full text is HH:mm:ss, 8 characters.
            assertEquals("13:05:3", service.clockView.getCurrentClockString().substring(0, 7));
            assertEquals(8, service.clockView.timeLength);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dateShowsMonthDayOrMonthName() {
        TimeZone zone = TimeZone.getDefault();
        boolean korean = ClockPreferences.isKorean;
        try {
            setWallClock(13, 5);
            setPref("display_date", true);
            ClockService service = startFromLauncher();
            ClockView view = service.clockView;
            Date now = new Date();
            // Without the month-name switch the date is numeric month and day followed by the
            // short weekday.
            assertEquals(new SimpleDateFormat("M.d EEE", Locale.US).format(now),
                    new String(view.dateChars, 0, view.dateLength));

            setPref("display_month_name", true);
            service.showWindow();
            assertEquals(new SimpleDateFormat("MMM d EEE", Locale.US).format(now),
                    new String(view.dateChars, 0, view.dateLength));

            // The Korean flag changes both the date pattern and the meridiem text, which carries a
            // leading space.
            ClockPreferences.isKorean = true;
            service.showWindow();
            assertEquals(new SimpleDateFormat("M월 d일 E", Locale.KOREAN).format(now),
                    new String(view.dateChars, 0, view.dateLength));
            assertEquals(" 오후", view.meridiem);
        } finally {
            ClockPreferences.isKorean = korean;
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void batteryLevelComesFromStickyIntentAndReceiver() {
        ClockService service = startFromLauncher();
        // A sticky broadcast is delivered at once to a later registration for battery changes, so
        // showWindow can read the level without a new broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 45).putExtra("scale", 100));
        setPref("display_battery_level", true);
        setPref("display_date", true);
        service.showWindow();
        // Level 45 of scale 100 gives " 45%", with a leading space.
        assertEquals(" 45%", service.clockView.batteryText);
        // Drawing with both date and battery enabled only has to complete without throwing.
        service.clockView.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 30).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        // A live broadcast updates the text: 30 of scale 50 gives 60%.
        assertEquals(" 60%", service.clockView.batteryText);
    }

    @Test
    public void timerRedrawsTheClock() throws InterruptedException {
        setPref("display_seconds", true);
        ClockService service = startFromLauncher();
        shadowOf(service.clockView).clearWasInvalidated();
        // java.util.Timer ticks on its own thread in real time, so the test sleeps past one tick
        // and then idles the main looper before checking for a redraw.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.clockView).wasInvalidated());

        // With seconds hidden, the first tick still falls at the start of the next minute.
        setPref("display_seconds", false);
        service.clockView.loadSettings();
        long delay = service.clockView.updateTimeText();
        // updateTimeText returns the delay to the next tick; without seconds it must not exceed
        // the rest of the minute, e.g. second 30 allows at most 30001 ms.
        assertTrue(delay <= (60 - service.clockView.second) * 1000 + 1);
    }

    /**
     * A cancelled java.util.Timer rejects new tasks with IllegalStateException, so a successful
     * throw shows the timer is cancelled.
     */
    static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void screenOffStopsTimerAndScreenOnRestartsItWhileShown() {
        ClockService service = startFromLauncher();
        Timer running = service.clockView.timer;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertCancelled(running);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Timer restarted = service.clockView.timer;
        assertNotSame(running, restarted);
        // Scheduling on the new timer succeeds only if it is live, proving screen on started a
        // fresh one.
        restarted.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000);

        service.hideWindow();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // While hidden, screen on leaves the same timer in place, and hideWindow has already
        // cancelled it.
        assertSame(restarted, service.clockView.timer);
        assertCancelled(restarted);
    }
}
