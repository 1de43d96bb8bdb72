/*
 * Dialog button handler that ignores which dialog and button fired it and simply calls calibrate
 * on the activity it was built with.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class CalibrateListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    CalibrateListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        activity.calibrate();
    }
}
