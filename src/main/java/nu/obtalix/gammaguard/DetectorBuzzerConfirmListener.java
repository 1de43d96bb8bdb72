/*
 * Confirm handler that stores the activity's externalBuzzer choice under "USE_DETECTOR_BUZZER". It
 * then pushes the stored choice to the detector as a command ending in 1 or 0.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorBuzzerConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorBuzzerConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: External detector buzzer " + host.activity.externalBuzzer);
        host.activity.settings.setBoolean("USE_DETECTOR_BUZZER", host.activity.externalBuzzer);
        // When turnTonesOff is set, a tones-off command is started first, with the task's last
        // argument false. The two commands run on separate threads, so their start order does not
        // fix the order in which they finish.
        if(host.activity.turnTonesOff)
        {
            Log.d("MainActivity", "Test: Turning off detector tones");
            new Thread(new DetectorSettingTask(host.activity, "127 T(2) = 0", false)).start();
        }
        new Thread(new DetectorSettingTask(host.activity, "154 T(12) = " + (host.activity.settings.useDetectorBuzzer ? 1 : 0), true)).start();
    }

    final PreferenceChangeHandler host;
}
