/*
 * Handles the reset button of the conversion-mismatch alert: stores the registry default
 * conversion, sends it to the detector and drops the cached external fragment.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class ResetConversionListener implements DialogInterface.OnClickListener {
    final SetupFinishedRunnable parent;

    ResetConversionListener(SetupFinishedRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Log.d("MainActivity", "Test: Setting conversion factor to default " + parent.setupTask.activity.defaultConversion);
        parent.setupTask.activity.settings.setDouble("DETECTOR_CONVERSION", parent.setupTask.activity.defaultConversion);
        // The command text is built from settings.detectorConversion and runs in
        // DetectorSettingTask on its own thread, so the console exchange stays off the click
        // handler.
        new Thread(new DetectorSettingTask(parent.setupTask.activity, "150 V = " + parent.setupTask.activity.settings.detectorConversion, true)).start();
        MainActivity.externalFragment = null;
    }
}
