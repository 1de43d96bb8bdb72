/*
 * Dialog button handler that sends a broadcast with the bare action CAM_STOP_RESET, carrying no
 * extras and no target component.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.content.Intent;

class CamStopResetListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;

    CamStopResetListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {

        // With no component set, the intent reaches every receiver registered for this action.
        Intent intent = new Intent();
        intent.setAction("CAM_STOP_RESET");
        activity.sendBroadcast(intent);
    }
}
