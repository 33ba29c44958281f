/*
 * Timer job that asks the clock view to redraw. postInvalidate is used because timer tasks run off
 * the UI thread.
 */
package app.clock.settings;

import com.evrotro.floatingclock.ClockView;

import java.util.TimerTask;

/**
 * TimerTask that periodically redraws the clock.
 */
public class RedrawTask extends TimerTask {

    public final ClockView view;

    public RedrawTask(ClockView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.postInvalidate();
    }
}
