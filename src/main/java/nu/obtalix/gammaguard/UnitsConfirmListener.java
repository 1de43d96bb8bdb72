package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

//===================================================================
// Listener for units confirmation click
//===================================================================
class UnitsConfirmListener implements DialogInterface.OnClickListener {

    final PreferenceChangeHandler listener;

    UnitsConfirmListener(PreferenceChangeHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Puts the pending detectorUnits and then starts a detector command built from
        // settings.detectorUnits.
        Log.d("MainActivity", "Test: External detector units " + listener.activity.detectorUnits);
        listener.activity.settings.setInt("DETECTOR_UNITS", listener.activity.detectorUnits);
        // settings.detectorUnits is read after the put, so the command uses whatever value that put
        // leaves there.
        String command = "126 T(36) = " + listener.activity.settings.detectorUnits;
        new Thread(new DetectorSettingTask(listener.activity, command, true)).start();
    }
}
