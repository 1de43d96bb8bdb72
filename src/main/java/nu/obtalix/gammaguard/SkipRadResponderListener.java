/*
 * Button handler that saves the ticked state of a checkbox as skipRadResponderMessage in the
 * Saved_Settings preferences and does nothing else.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class SkipRadResponderListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final CheckBox checkBox;

    SkipRadResponderListener(MainActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }


    public void onClick(DialogInterface arg0, int arg1) {
        // saving the parameters
        boolean checked = checkBox.isChecked();


        // Uses the same preference file and private mode 0 as HeatWarningListener, so both flags
        // are stored together. commit writes synchronously before onClick returns.
        SharedPreferences settings = activity.getSharedPreferences(
                "Saved_Settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("skipRadResponderMessage", checked);
        editor.commit(); // Apply the edits!
    }
}
