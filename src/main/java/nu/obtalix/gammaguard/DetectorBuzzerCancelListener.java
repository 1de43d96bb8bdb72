/*
 * Cancel handler that re-saves the settings object's current useDetectorBuzzer value under
 * "USE_DETECTOR_BUZZER". It sends no command to the detector.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorBuzzerCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorBuzzerCancelListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: User canceled - External detector buzzer " + host.activity.settings.useDetectorBuzzer);
        host.activity.settings.setBoolean("USE_DETECTOR_BUZZER", host.activity.settings.useDetectorBuzzer);
    }

    final PreferenceChangeHandler host;
}
