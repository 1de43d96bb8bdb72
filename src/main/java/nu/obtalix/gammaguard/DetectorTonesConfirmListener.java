/*
 * Confirm handler that stores the activity's externalTones choice under "USE_DETECTOR_TONES". It
 * then pushes the stored choice to the detector as a command ending in 1 or 0.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorTonesConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorTonesConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: External detector tones " + host.activity.externalTones);
        host.activity.settings.setBoolean("USE_DETECTOR_TONES", host.activity.externalTones);
        // When turnBuzzerOff is set, a buzzer-off command is started first, with the task's last
        // argument false. Both commands run on separate threads, so their completion order is not
        // fixed by this code.
        if(host.activity.turnBuzzerOff)
        {
            Log.d("MainActivity", "Test: Turning off detector buzzer");
            new Thread(new DetectorSettingTask(host.activity, "154 T(12) = 0", false)).start();
        }
        new Thread(new DetectorSettingTask(host.activity, "127 T(2) = " + (host.activity.settings.useDetectorTones ? 1 : 0), true)).start();
    }

    final PreferenceChangeHandler host;
}
