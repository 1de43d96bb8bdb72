/*
 * Handles the cancel button of the detector-units dialog that PreferenceChangeHandler shows: it
 * puts settings.detectorUnits back under DETECTOR_UNITS rather than the pending
 * activity.detectorUnits and, unlike UnitsConfirmListener, starts no DetectorSettingTask, so no
 * command is sent.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

//===================================================================
// Listener for units confirmation cancellation click
//===================================================================
class UnitsCancelListener implements DialogInterface.OnClickListener {

    final PreferenceChangeHandler listener;

    UnitsCancelListener(PreferenceChangeHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("MainActivity", "Test: User canceled - External detector units " + listener.activity.settings.detectorUnits);
        listener.activity.settings.setInt("DETECTOR_UNITS", listener.activity.settings.detectorUnits);
    }
}
