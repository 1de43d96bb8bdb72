package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

/**
 * Positive button: saves the conversion factor and sends it to the detector.
 */
class ConversionFactorConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    ConversionFactorConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", (new StringBuilder()).append("Test: External detector conversion factor ").append(host.activity.conversionFactor).toString());
        host.activity.settings.setDouble("DETECTOR_CONVERSION", host.activity.conversionFactor);
        // Uses the value read back after the save. A factor of 0.5 gives "150 V = 0.5".
        DetectorSettingTask detectorsettingtask = new DetectorSettingTask(host.activity, (new StringBuilder()).append("150 V = ").append(host.activity.settings.detectorConversion).toString(), true);
        (new Thread(detectorsettingtask)).start();
    }

    final PreferenceChangeHandler host;
}
