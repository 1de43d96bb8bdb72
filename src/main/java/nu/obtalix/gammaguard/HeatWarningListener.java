/*
 * Button handler for the heat warning dialog. It saves whether its checkbox is ticked as
 * skipHeatWarning in the Saved_Settings preferences, then starts a measurement on the activity.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class HeatWarningListener implements android.content.DialogInterface.OnClickListener {
    final MainActivity activity;
    final CheckBox checkBox;

    HeatWarningListener(MainActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        // saving the parameters
        boolean checked = checkBox.isChecked();


        SharedPreferences settings = activity.getSharedPreferences(
                "Saved_Settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("skipHeatWarning", checked);
        // commit writes synchronously, so the flag is stored before measure runs. measure is
        // called whether or not the box is ticked.
        editor.commit(); // Apply the edits!

        activity.measure();
    }
}
