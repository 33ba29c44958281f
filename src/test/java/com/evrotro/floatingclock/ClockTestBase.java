/*
 * Sets up Robolectric tests of the clock: each test starts with both singletons cleared and
 * overlay drawing allowed, and a ClockService is either built directly from an intent or started
 * through MainActivity as the launcher would.
 */
package com.evrotro.floatingclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.clock.settings.ClockPreferences;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Fresh statics and the overlay permission for each test, and the service started as the app starts it. */
public abstract class ClockTestBase {
    Application app;

    @Before
    public void setUp() {
        ClockPreferences.instance = null;
        ClockService.instance = null;
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    ClockService startService(Intent intent) {
        ClockService service =
                Robolectric.buildService(ClockService.class, intent).create().startCommand(0, 1).get();
        // Drains queued main-looper work so whatever the service posted is done before the test
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    ClockService startFromLauncher() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the intent that MainActivity passed to startService during setup.
        return startService(shadowOf(app).getNextStartedService());
    }
}
