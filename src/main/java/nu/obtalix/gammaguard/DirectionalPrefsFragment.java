package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import nu.obtalix.gammaGuard.R;

//Settings fragment for directional detectors.
public class DirectionalPrefsFragment extends android.preference.PreferenceFragment {
    //Detector settings.
    public DetectorSettings settings;

    //Boolean to track if password box has been prompted.
    private boolean passwordPrompted;

    /**
     * passwordPrompted belongs to each instance, so every new fragment prompts again until the
     * secure preferences are unlocked.
     */
    public DirectionalPrefsFragment() {
        //Get shared detector settings.
        settings = DetectorSettings.instance;

        //Set password prompted to false.
        this.passwordPrompted = false;
    }

    //On fragment create/add.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Super-command to init fragment.
        super.onCreate(savedInstanceState);

        //CONTROL SECURE PREFERENCES HERE.
        //Check if secure preferences are already unlocked.
        if(MainActivity.passwordShown == true) {
            //If unlocked: show both user and secure preferences.
            addPreferencesFromResource(R.xml.directional_preferences);
            // passwordShown is static, so one correct password unlocks this screen and the
            // external one for the rest of the process.
            addPreferencesFromResource(R.xml.external_secure_preferences);
        } else {
            // This flag stops repeated onCreate calls, such as the one from the reset listener,
            // from showing the dialog again.
            if(!this.passwordPrompted) {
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
                // The dialog does not block. The preferences below are added before the user
                // answers, and a correct password adds the secure ones afterwards.
                builder.setPositiveButton(getString(R.string.prompt_ok), new DirectionalPasswordListener(this, input));
                builder.setNegativeButton(getString(R.string.prompt_cancel), new DirectionalCancelListener(this));

                //Create and show dialog.
                AlertDialog alert = builder.create();
                alert.show();
            }

            //Also show normal preferences.
            addPreferencesFromResource(R.xml.directional_preferences);
        }

        //Add on-click listener for reset button.
        findPreference("pref_key_reset").setOnPreferenceClickListener(new DirectionalResetClickListener(this));
    }
}
