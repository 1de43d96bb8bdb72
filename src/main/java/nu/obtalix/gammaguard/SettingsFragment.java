/*
 * Preference screen that loads camera_preferences on every path and adds camera_secure_preferences
 * only when MainActivity.passwordShown is set. Otherwise it pops up a password dialog and hands
 * the typed text to a PasswordClickListener through the OK button. Both paths then attach a
 * RefreshPreferenceClickListener to the "pref_key_reset" preference.
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import nu.obtalix.gammaGuard.R;

public class SettingsFragment extends PreferenceFragment {

    private boolean passwordPrompted = false;
    public DetectorSettings settings = DetectorSettings.instance;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.passwordShown){
            addPreferencesFromResource(R.xml.camera_preferences);
            addPreferencesFromResource(R.xml.camera_secure_preferences);
        }
        else{
            // The flag starts false for each new fragment instance, so it only blocks a second
            // prompt within this instance.
            if (!passwordPrompted){

                //Ask for password by popping up a dialog
                passwordPrompted = true;
                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.passwordbox, null);

                final EditText userInput = (EditText) promptsView.findViewById(R.id.textPassword);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // use the password box as the dialog's view
                alertDialogBuilder.setView(promptsView);

                alertDialogBuilder.setTitle(getString(R.string.prompt_attention));
                alertDialogBuilder.setMessage(getString(R.string.prompt_passwordsettings));

                alertDialogBuilder
                        .setPositiveButton(getString(R.string.prompt_ok), new PasswordClickListener(this, userInput))
                        .setNegativeButton(getString(R.string.prompt_cancel),new NoOpClickListener(this));

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
            // Only the basic preferences load while the dialog is still open, because show()
            // returns without waiting for the user's input.
            addPreferencesFromResource(R.xml.camera_preferences);
        }

        // Both branches must include a preference keyed "pref_key_reset"; otherwise findPreference
        // returns null and the next call fails.
        Preference refreshPreference = findPreference("pref_key_reset");

        refreshPreference.setOnPreferenceClickListener(new RefreshPreferenceClickListener(this));


    }
}
