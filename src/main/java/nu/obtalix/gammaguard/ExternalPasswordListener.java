package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

//Listener for password dialog.
class ExternalPasswordListener implements DialogInterface.OnClickListener {
    //Reference to parent class and password input text.
    final ExternalPrefsFragment owner;
    final EditText passwordField;

    //Constructor.
    ExternalPasswordListener(ExternalPrefsFragment owner, EditText passwordField) {
        //Set reference to parent and input text.
        this.owner = owner;
        this.passwordField = passwordField;
    }

    //On-click action.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Get entered password.
        String attemptedPassword = this.passwordField.getText().toString().trim();
        // The input is trimmed before comparing, so leading and trailing spaces are ignored.
        // equals makes the match exact and case-sensitive.
        Log.d("MainActivity","Test: Password entered");

        //Compare to set password.
        if(attemptedPassword.equals(this.owner.settings.password)) {
            //Password correct: show toast, add secure preferences.
            Log.d("MainActivity","Test: Password correct");
            Toast.makeText(this.owner.getActivity(),this.owner.getString(R.string.prompt_passwordcorrect), Toast.LENGTH_SHORT).show();
            // Appended to the screen that is already loaded. Once passwordShown is set, later
            // onCreate calls load the secure preferences directly.
            this.owner.addPreferencesFromResource(R.xml.external_secure_preferences);

            //Set shown variables.
            MainActivity.passwordShown = true;
        } else {
            //Password incorrect: show toast, do not add secure preferences.
            Log.d("MainActivity","Test: Password incorrect");
            // A wrong entry clears the static flag, which locks the directional settings screen as
            // well.
            Toast.makeText(this.owner.getActivity(), this.owner.getString(R.string.prompt_passwordincorrect), Toast.LENGTH_SHORT).show();

            //Set shown variable.
            MainActivity.passwordShown = false;
        }
    }
}
