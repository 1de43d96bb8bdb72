/*
 * Dialog button handler that holds the activity but does nothing on click, so only the dialog's
 * own handling takes effect.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class DismissAlertListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissAlertListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {

    }
}
