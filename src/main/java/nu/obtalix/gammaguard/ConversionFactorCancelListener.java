/*
 * Cancel handler that writes the settings object's current detectorConversion back under
 * "DETECTOR_CONVERSION". Unlike the confirm handler, it starts no DetectorSettingTask, so the
 * detector is not contacted.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class ConversionFactorCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    ConversionFactorCancelListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: User canceled - External detector conversion factor " + host.activity.settings.detectorConversion);
        host.activity.settings.setDouble("DETECTOR_CONVERSION", host.activity.settings.detectorConversion);
    }

    final PreferenceChangeHandler host;
}
