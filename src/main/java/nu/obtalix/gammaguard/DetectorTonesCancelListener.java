/*
 * Cancel handler that re-saves the settings object's current useDetectorTones value under
 * "USE_DETECTOR_TONES". It sends no command to the detector.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorTonesCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorTonesCancelListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: User canceled - External detector tones " + host.activity.settings.useDetectorTones);
        host.activity.settings.setBoolean("USE_DETECTOR_TONES", host.activity.settings.useDetectorTones);
    }

    final PreferenceChangeHandler host;
}
