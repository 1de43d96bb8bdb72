/*
 * Confirm handler that saves the activity's deadTime under "DEAD_TIME". It then starts a thread
 * running a DetectorSettingTask whose command ends with the stored settings.deadTime, so the click
 * returns at once.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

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
        Log.d("MainActivity", "Test: External detector dead time " + host.activity.deadTime);
        host.activity.settings.setInt("DEAD_TIME", host.activity.deadTime);
        new Thread(new DetectorSettingTask(host.activity, "156 W = " + host.activity.settings.deadTime, true)).start();
    }

    final PreferenceChangeHandler host;
}
