/*
 * Reacts to screen on/off broadcasts for the shared clock service, cancelling the clock view's
 * timer on screen off and starting it on screen on, but only while the floating window is showing.
 */
package app.clock.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrotro.floatingclock.ClockService;

/**
 * BroadcastReceiver for screen on/off.
 * Stops the clock's timer when the screen goes off and starts it again when the screen comes on
 * while the window shows.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    public final ClockService service;

    public ScreenStateReceiver(ClockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            service.clockView.stopTimer();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && service.isWindowShown()) {
            service.clockView.startTimer();
        }
    }
}
