/*
 * Runs a started service that shows the clock view as a draggable overlay window, backed by a
 * foreground notification. onCreate builds the shared state (settings, window manager, view,
 * layout parameters, long-touch handler), and every other method relies on it, so it must run
 * first. onStartCommand then shows or hides the window, or stops the service. onTouch turns raw
 * touches into window moves, taps and one-second long presses, and the last two run whatever
 * action names the settings store through handleAction. The window position lives in layoutParams;
 * it is saved per orientation when a touch ends and restored when the orientation changes.
 */
package com.evrotro.floatingclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.clock.settings.ClockPreferences;
import app.clock.settings.ScreenStateReceiver;

public class ClockService extends Service implements View.OnTouchListener
{

    /**
     * Identifier for the notification channel in Android Oreo and later
     */
    public static final String channelId = ClockService.class.getName() + "_channel";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive.
     */
    public static ClockService instance;

    /**
     * Clock panel
     */
    public ClockView clockView;

    /**
     * Parameters for the floating view window layout
     */
    public WindowManager.LayoutParams layoutParams;

    /**
     * Main manager for the floating view window
     */
    public WindowManager windowManager;

    /**
     * Handles the long press on the window
     */
    public Handler handler;

    /**
     * Preferences
     */
    public ClockPreferences settings;

    /**
     * Screen on/off receiver
     */
    public BroadcastReceiver screenReceiver;

    /**
     * window x position when the touch started
     */
    public int touchStartX;

    /**
     * window y position when the touch started
     */
    public int touchStartY;

    /**
     * touch parameter raw x coordinate
     */
    public float touchDownRawX;

    /**
     * touch parameter raw y coordinate
     */
    public float touchDownRawY;

    /**
     * touch down time for this touch event
     */
    public long touchDownTime;

    /**
     * Currently whether the floating window is visible
     */
    public boolean visible;

    /**
     * object recycled when calculate the screen bounds
     */
    public Rect screenBounds = new Rect();

    /**
     * Returns null, so clients cannot bind; the service is only started and stopped through
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // After a rotation the window jumps to the position last saved for the new orientation, so
        // portrait and landscape each keep their own place.
        int orientation = newConfig.orientation;
        int x;
        int y;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                x = settings.getInitialPortraitX();
                y = settings.getInitialPortraitY();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                x = settings.getInitialLandscapeX();
                y = settings.getInitialLandscapeY();
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            case Configuration.ORIENTATION_SQUARE:
            default:
                x = settings.getInitialX();
                y = settings.getInitialY();
                break;
        }
        // moveWindow clamps the stored point to the current screen bounds, which also keeps a
        // position saved on a larger screen from landing off-screen.
        moveWindow(x, y);
    }

    @Override
    public void onCreate()
    {
        instance = this;

        // The handler is created here on the service's thread; onTouch posts message 0 to it to
        // detect long presses.
        handler = new LongTouchHandler();

        settings = ClockPreferences.getInstance(getApplicationContext());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        int layoutParamsType;
        // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O onward; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        clockView = new ClockView(this);
        clockView.setOnTouchListener(this);

        // The parameters are only prepared here; the view is not attached until showWindow calls
        // addView.
        layoutParams = new WindowManager.LayoutParams(layoutParamsType);
        // With TOP|LEFT gravity, x and y are the offset of the window's top-left corner from the
        // screen's top-left, which is what moveWindow and the saved positions assume.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        int orientation = getResources().getConfiguration().orientation;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                layoutParams.x = settings.getInitialPortraitX();
                layoutParams.y = settings.getInitialPortraitY();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutParams.x = settings.getInitialLandscapeX();
                layoutParams.y = settings.getInitialLandscapeY();
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            case Configuration.ORIENTATION_SQUARE:
            default:
                layoutParams.x = settings.getInitialX();
                layoutParams.y = settings.getInitialY();
                break;
        }
        layoutParams.width = clockView.getPreferredWidth();
        layoutParams.height = clockView.getPreferredHeight();

        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input going to the app behind the overlay while the clock
        // still gets touches.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is given this service so it can react to screen on and off; onDestroy
        // unregisters it.
        screenReceiver = new ScreenStateReceiver(this);
        registerReceiver(screenReceiver, screenStateFilter);
    }

    @Override
    public void onDestroy()
    {
        if (screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
        }

        if (clockView != null)
        {
            try
            {
                // removeView throws if the window is hidden and the view is not attached; that
                // exception is swallowed so shutdown always reaches the instance reset.
                windowManager.removeView(clockView);
            }
            catch (Exception ignore)
            {
            }
        }

        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A missing intent or action falls back to "action_start", so a plain start intent shows
        // the clock.
        String action = null;
        if (intent != null)
        {
            action = intent.getAction();
        }
        if (action == null)
        {
            action = "action_start";
        }

        switch (action)
        {
            case "action_start":
                // The "hide" extra lets the caller start the service in the foreground without
                // showing the overlay.
                boolean hide = intent.getBooleanExtra("hide", false);
                startForegroundNotification();
                if (hide)
                {
                    hideWindow();
                }
                else
                {
                    showWindow();
                }
                break;

            case "action_stop":
                stopService();
                break;
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Shows a notification while this service is running.
     */
    public void startForegroundNotification()
    {
        // Build the notification with the clock icon and the message from the string resources.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.time)
                .setContentText(getString(R.string.notification_message))
                .setShowWhen(false)
                .setAutoCancel(false);

        // Add the action to display the settings.
        mBuilder.addAction(R.drawable.settings, getString(R.string.notification_action_settings),
                        PendingIntent.getActivity(this, 0,
                                        new Intent(this, ClockSettingsActivity.class), 0));

        // Add the action to exit the app entirely.
        Intent intent = new Intent(this, MainActivity.class);
        // The exit action sends "action_stop" to MainActivity instead of to this service.
        intent.setAction("action_stop");
        mBuilder.addAction(R.drawable.power, getString(R.string.notification_action_exit),
                        PendingIntent.getActivity(this, 0,
                                        intent, 0));

        // When the user clicks the main notification and not on one of the inbuilt actions,
        // then we want to bring up our main activity.
        mBuilder.setContentIntent(
                        PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));

        // On Android Oreo and later, we need a notification channel that is displayable to the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists with the same id is harmless, so this runs on
            // every start.
            CharSequence name = "Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(ClockService.channelId, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Notification note = mBuilder.build();

        // The notification id must be nonzero for startForeground; the same id is reused on each
        // start, so the one notification is replaced rather than duplicated.
        startForeground(0x1, note);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The window's start position and the raw screen coordinates are recorded so later
                // events can move the window by the finger's offset, not by view-relative
                // coordinates that change as the window moves.
                touchStartX = layoutParams.x;
                touchStartY = layoutParams.y;
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                // Long press after one second
                handler.sendEmptyMessageDelayed(0, 1000L);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                // Both UP and MOVE measure displacement from the original down point, not from the
                // previous event.
                int dx = (int) (event.getRawX() - touchDownRawX);
                int dy = (int) (event.getRawY() - touchDownRawY);
                if (handler.hasMessages(0))
                {
                    // Cancelling the pending message means a release before one second never
                    // triggers the long-touch action.
                    handler.removeMessages(0);
                }
                // A short touch without movement counts as a tap
                if (Math.abs(dx) < 10 && Math.abs(dy) < 10
                                && System.currentTimeMillis() - touchDownTime < 200L)
                {
                    handleClickAction();
                }
                // The position is saved on every release, including taps, under the key for the
                // current orientation.
                int orientation = getResources().getConfiguration().orientation;
                switch (orientation)
                {
                    case Configuration.ORIENTATION_PORTRAIT:
                        settings.setInitialPortraitX(layoutParams.x);
                        settings.setInitialPortraitY(layoutParams.y);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        settings.setInitialLandscapeX(layoutParams.x);
                        settings.setInitialLandscapeY(layoutParams.y);
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                    case Configuration.ORIENTATION_SQUARE:
                    default:
                        settings.setInitialX(layoutParams.x);
                        settings.setInitialY(layoutParams.y);
                        break;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Example: window at (50,300), down at raw (100,100), now at (130,90) gives dx=30,
                // dy=-10, so the long press is cancelled and the window moves to (80,290).
                int dx = (int) (event.getRawX() - touchDownRawX);
                int dy = (int) (event.getRawY() - touchDownRawY);
                // Up to 10 px of jitter keeps the long press alive, but the window still follows
                // even small moves.
                if (Math.abs(dx) > 10 || Math.abs(dy) > 10)
                {
                    if (handler.hasMessages(0))
                    {
                        handler.removeMessages(0);
                    }
                }
                moveWindow(touchStartX + dx, touchStartY + dy);
                break;
            }
            default:
            {
                // Returning false for other events, such as ACTION_CANCEL, leaves them unhandled;
                // a pending long-press message is not removed in that case.
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the floating window
     */
    public void showWindow()
    {
        try
        {
            // addView throws if the view is already attached; that is ignored, so calling
            // showWindow twice still marks the window visible.
            windowManager.addView(clockView, layoutParams);
        }
        catch (Exception ignore)
        { }
        visible = true;
        clockView.onWindowShown();
        // The window is resized after showing so it matches the view's current preferred size.
        updateWindowSize();
    }

    /**
     * Hides the floating window
     */
    public void hideWindow()
    {
        try
        {
            windowManager.removeView(clockView);
        }
        catch (Exception ignore)
        {
        }
        // visible is cleared even if removeView failed, so isWindowShown reports the state that
        // was requested.
        visible = false;
        clockView.onWindowHidden();
    }

    public boolean isWindowShown()
    {
        return visible;
    }

    /**
     * Update the window size corresponding to view measured size.
     */
    public void updateWindowSize()
    {
        layoutParams.width = clockView.getPreferredWidth();
        layoutParams.height = clockView.getPreferredHeight();
        try
        {
            // Failure is ignored because the view may not be attached while hidden; the new size
            // is still kept in layoutParams for the next addView.
            windowManager.updateViewLayout(clockView, layoutParams);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Opens settings activity
     */
    public void openSettings()
    {
        Intent newIntent = new Intent(this, ClockSettingsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start into.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    /**
     * Runs the click action after user taps the window
     */
    public void handleClickAction()
    {
        handleAction(settings.getClickAction());
    }

    /**
     * Toggles between the given transparency and full opacity.
     */
    public void setTransparency(int alpha)
    {
        // Acts as a toggle. With alpha 20: at 100 the clock becomes 20, and the next call sets it
        // back to 100. Any value below 100, for example 50 followed by a transparency_20 action,
        // also returns to 100.
        int currentAlpha = clockView.getTransparency();

        if (currentAlpha >= 100)
        {
            clockView.setTransparency(alpha);
        }
        else
        {
            clockView.setTransparency(100);
        }

        clockView.redraw();
    }

    /**
     * Moves the floating window to the specified location.
     *
     * @param x The new X position for the window.
     * @param y The new Y position for the window.
     */
    public void moveWindow(int x, int y)
    {
        // Make sure the window cannot go off the screen.
        // Coordinates are regarded as top-left of view.
        windowManager.getDefaultDisplay().getRectSize(screenBounds);
        // The view's laid-out size is used, so if it has not been laid out yet this is 0 and only
        // the left and top edges constrain the position.
        int windowWidth = clockView.getWidth();
        int windowHeight = clockView.getHeight();

        // The right and bottom checks run last and win. Example: screen right at 1080, width 200,
        // x 950 becomes 880. A window wider than the screen ends up with a negative x.
        if (x < screenBounds.left)
        {
            x = screenBounds.left;
        }
        if (y < screenBounds.top)
        {
            y = screenBounds.top;
        }
        if (x + windowWidth > screenBounds.right)
        {
            x = screenBounds.right - windowWidth;
        }
        if (y + windowHeight > screenBounds.bottom)
        {
            y = screenBounds.bottom - windowHeight;
        }

        layoutParams.x = x;
        layoutParams.y = y;

        try
        {
            windowManager.updateViewLayout(clockView, layoutParams);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Performs the requested action.
     *
     * @param action Holds the name of the action/menu item selected.
     */
    public void handleAction(String action)
    {
        // The action names come from settings; null and unrecognised names do nothing.
        if (action == null)
        {
            return;
        }

        switch (action)
        {
            case "settings":
                openSettings();
                break;

            case "hide":
                hideWindow();
                break;

            case "exit":
                stopService();
                break;

            case "transparency_20":
                setTransparency(20);
                break;

            case "transparency_50":
                setTransparency(50);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the long-touch action after a one-second press on the window
     */
    public void handleLongTouchAction()
    {
        // Called from LongTouchHandler when message 0 survives the one-second delay posted in
        // onTouch.
        handleAction(settings.getLongTouchAction());
    }

    class LongTouchHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Only message code 0 is handled; it is the code onTouch posts and removes.
            switch (msg.what)
            {
                case 0:
                    handleLongTouchAction();
                    break;
            }
        }
    }

    public void stopService()
    {
        // Removes the foreground notification before stopping; onDestroy then removes the window
        // and unregisters the receiver.
        stopForeground(true);
        stopSelf();
    }
}
