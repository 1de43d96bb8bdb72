/*
 * Positive-button handler for the calibration prompt shown after a correct password; it reaches
 * the activity through the owning PasswordCheckListener and calls calibrate.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class CalibrationStartListener implements android.content.DialogInterface.OnClickListener {
    final PasswordCheckListener owner;

    CalibrationStartListener(PasswordCheckListener owner) {
        this.owner = owner;
    }


    public void onClick(DialogInterface arg0, int arg1) {
        owner.activity.calibrate();
    }
}
