/*
 * Handles the password dialog's confirm button. The typed text is trimmed, so leading and trailing
 * spaces never count, and then compared with fragment.settings.password.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

/**
 * Dialog button handler that compares the typed password with fragment.settings.password. A match
 * adds the secure camera preferences; any other entry does not.
 */
class PasswordClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
    final EditText passwordField;

    PasswordClickListener(SettingsFragment fragment, EditText passwordField) {
        this.fragment = fragment;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String enteredPassword = passwordField.getText().toString().trim();
        Log.d("MainActivity", "Test: Entered password");
        // equals is exact and case-sensitive, and a null stored password never matches.
        if (enteredPassword.equals(fragment.settings.password)) {
            // Password correct.
            Log.d("MainActivity", "Test: Password correct");
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prompt_passwordcorrect), Toast.LENGTH_SHORT).show();
            // Each correct entry adds the camera_secure_preferences screen to the fragment.
            fragment.addPreferencesFromResource(R.xml.camera_secure_preferences);
            // passwordShown is static, so the result is visible through MainActivity, and any
            // wrong entry sets it back to false.
            MainActivity.passwordShown = true;
        } else {
            // Password incorrect.
            Log.d("MainActivity", "Test: Password incorrect");
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.prompt_passwordincorrect), Toast.LENGTH_SHORT).show();
            MainActivity.passwordShown = false;
        }
    }
}
