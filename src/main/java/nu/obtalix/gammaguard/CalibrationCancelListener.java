/*
 * Negative-button handler for the calibration prompt that PasswordCheckListener builds; its click
 * does nothing, so the dialog's default dismissal is the only effect.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class CalibrationCancelListener implements android.content.DialogInterface.OnClickListener {
    final PasswordCheckListener owner;

    CalibrationCancelListener(PasswordCheckListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface arg0, int arg1) {
    }
}
