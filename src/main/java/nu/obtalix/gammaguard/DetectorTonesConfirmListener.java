package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button of the tones dialog. It saves the choice and sends it to the detector.
 */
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
        Log.d("MainActivity", (new StringBuilder()).append("Test: External detector tones ").append(host.activity.externalTones).toString());
        host.activity.settings.setBoolean("USE_DETECTOR_TONES", host.activity.externalTones);
        // While the buzzer is on, a buzzer-off command is started before the tones command. Each
        // command runs on its own thread.
        if(host.activity.turnBuzzerOff)
        {
            Log.d("MainActivity", "Test: Turning off detector buzzer");
            DetectorSettingTask detectorsettingtask = new DetectorSettingTask(host.activity, (new StringBuilder()).append("154 T(12) = ").append("0").toString(), false);
            (new Thread(detectorsettingtask)).start();
        }
        // Sends the saved setting as 1 or 0. Only this task passes true as its last argument.
        DetectorSettingTask detectorsettingtask1 = new DetectorSettingTask(host.activity, (new StringBuilder()).append("127 T(2) = ").append(String.valueOf(host.activity.settings.useDetectorTones ? 1 : 0)).toString(), true);
        (new Thread(detectorsettingtask1)).start();
    }

    final PreferenceChangeHandler host;
}
