package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button: saves the dead time and sends it to the detector.
 */
class DeadTimeConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DeadTimeConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", (new StringBuilder()).append("Test: External detector dead time ").append(host.activity.deadTime).toString());
        host.activity.settings.setInt("DEAD_TIME", host.activity.deadTime);
        // Uses the value read back after the save. A dead time of 30 gives "156 W = 30".
        DetectorSettingTask detectorsettingtask = new DetectorSettingTask(host.activity, (new StringBuilder()).append("156 W = ").append(host.activity.settings.deadTime).toString(), true);
        (new Thread(detectorsettingtask)).start();
    }

    final PreferenceChangeHandler host;
}
