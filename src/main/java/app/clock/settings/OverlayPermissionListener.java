/*
 * When the dialog button is pressed, opens the system screen that grants this app permission to
 * draw over other apps.
 */
package app.clock.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.evrotro.floatingclock.ClockSettingsActivity;

/**
 * Listener for the overlay permission (Display over other apps) dialog.
 */
public class OverlayPermissionListener implements DialogInterface.OnClickListener {

    public final ClockSettingsActivity activity;

    public OverlayPermissionListener(ClockSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        // Android returns the outcome to the activity's onActivityResult with request code 1.
        activity.startActivityForResult(intent, 1);
    }
}
