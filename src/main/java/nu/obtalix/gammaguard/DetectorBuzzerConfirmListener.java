package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button of the buzzer dialog. It saves the choice and sends it to the detector.
 */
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
        Log.d("MainActivity", (new StringBuilder()).append("Test: External detector buzzer ").append(host.activity.externalBuzzer).toString());
        host.activity.settings.setBoolean("USE_DETECTOR_BUZZER", host.activity.externalBuzzer);
        // While tones are on, a tones-off command is started before the buzzer command. Each
        // command runs on its own thread.
        if(host.activity.turnTonesOff)
        {
            Log.d("MainActivity", "Test: Turning off detector tones");
            DetectorSettingTask detectorsettingtask = new DetectorSettingTask(host.activity, (new StringBuilder()).append("127 T(2) = ").append("0").toString(), false);
            (new Thread(detectorsettingtask)).start();
        }
        // Sends the saved setting as 1 or 0. Only this task passes true as its last argument.
        DetectorSettingTask detectorsettingtask1 = new DetectorSettingTask(host.activity, (new StringBuilder()).append("154 T(12) = ").append(String.valueOf(host.activity.settings.useDetectorBuzzer ? 1 : 0)).toString(), true);
        (new Thread(detectorsettingtask1)).start();
    }

    final PreferenceChangeHandler host;
}
