/*
 * Checks the text typed into a password dialog against the activity's stored password. On a match
 * it shows a toast and opens a second dialog: its start button calls calibrate through
 * CalibrationStartListener, and its cancel button does nothing. On a mismatch it only shows a
 * toast. In both cases MainActivity.passwordShown records the outcome.
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

class PasswordCheckListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText passwordInput;

    PasswordCheckListener(MainActivity activity, EditText passwordInput) {
        this.activity = activity;
        this.passwordInput = passwordInput;
    }


    public void onClick(DialogInterface arg0, int arg1) {

        // Surrounding whitespace is trimmed before an exact, case-sensitive comparison, so " abc "
        // matches abc but ABC does not.
        String input = passwordInput.getText().toString().trim();
        Log.d("MainActivity", "Test: Password entered");
        if (input.equals(activity.settings.password)) {
            Log.d("MainActivity", "Test: Password correct");
            Toast.makeText(activity, activity.getString(R.string.prompt_passwordcorrect), Toast.LENGTH_SHORT)
                    .show();

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);

            alert.setTitle(activity.getString(R.string.prompt_attention));
            alert.setMessage(activity.getString(R.string.prompt_calibrate));

            // Both button handlers receive this listener, which is how the start button reaches
            // the activity.
            alert.setPositiveButton(activity.getString(R.string.prompt_startcalibrate), new CalibrationStartListener(this));

            alert.setNegativeButton(activity.getString(R.string.prompt_cancel), new CalibrationCancelListener(this));

            alert.create().show();
            // Set once the calibration dialog is shown, and it stays true until a later wrong
            // entry resets it to false.
            MainActivity.passwordShown = true;
        } else {
            Log.d("MainActivity", "Test: Password incorrect");
            Toast.makeText(activity, activity.getString(R.string.prompt_passwordincorrect), Toast.LENGTH_SHORT)
                    .show();
            MainActivity.passwordShown = false;
        }
    }
}
