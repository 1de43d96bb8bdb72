package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import nu.obtalix.gammaGuard.R;

//Settings fragment for external detectors.
public class ExternalPrefsFragment extends android.preference.PreferenceFragment {
    //Detector settings.
    public DetectorSettings settings;

    //Whether password box has been prompted.
    private boolean passwordPrompted = false;

    /**
     * All settings fragments share the same DetectorSettings.instance. passwordPrompted starts
     * false for each new fragment.
     */
    public ExternalPrefsFragment() {
        //Assign settings.
        this.settings = DetectorSettings.instance;
    }

    /**
     * Call this only after the preference XML is loaded. If a key is missing, findPreference
     * returns null, and the catch skips the remaining summaries and only logs.
     */
    public void updateDetectorSummaries() {
        //Update detector type summaries.
        try {
            Log.d("MainActivity", "Test: Updating detector summaries.");
            Preference detector;
            detector = findPreference("pref_key_detector1");
            detector.setSummary(settings.detector1);

            detector = findPreference("pref_key_detector2");
            detector.setSummary(settings.detector2);

            detector = findPreference("pref_key_detector3");
            detector.setSummary(settings.detector3);

            detector = findPreference("pref_key_detector4");
            detector.setSummary(settings.detector4);
        } catch (Exception e) {
            Log.d("MainActivity", "Test: Failed to update detector summaries");
        }
    }

    ///On fragment create/add.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Super-command to init fragment.
        super.onCreate(savedInstanceState);

        //CONTROL SECURE PREFERENCES HERE.
        //Check if secure preferences are already unlocked.
        if(MainActivity.passwordShown == true) {
            //If unlocked: show both user and secure preferences.
            addPreferencesFromResource(R.xml.external_preferences);

            //Update detector type summaries.
            updateDetectorSummaries();

            //Show secure preferences.
            addPreferencesFromResource(R.xml.external_secure_preferences);
        } else {
            // This flag stops repeated onCreate calls, such as the one from the reset listener,
            // from showing the dialog again.
            if(this.passwordPrompted == false) {
                //If not unlocked: prompt for password.
                this.passwordPrompted = true;
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated with no parent because the dialog supplies the container.
                final View passwordLayout = inflater.inflate(R.layout.passwordbox, null);
                final EditText input = (EditText) passwordLayout.findViewById(R.id.textPassword);

                //Build dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(passwordLayout);
                builder.setTitle(getString(R.string.prompt_attention));
                builder.setMessage(getString(R.string.prompt_passwordsettings));
                // The dialog does not block. The preferences below are added and their summaries
                // set before the user answers.
                builder.setPositiveButton(getString(R.string.prompt_ok), new ExternalPasswordListener(this, input));
                builder.setNegativeButton(getString(R.string.prompt_cancel), new ExternalCancelListener(this));

                //Create and show dialog.
                AlertDialog alert = builder.create();
                alert.show();
            }

            //Also show normal preferences.
            addPreferencesFromResource(R.xml.external_preferences);

            //Update detector type summaries.
            updateDetectorSummaries();
        }

        //Add on-click listener for reset button.
        findPreference("pref_key_reset").setOnPreferenceClickListener(new ExternalResetClickListener(this));
    }
}
