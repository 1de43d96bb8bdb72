package nu.obtalix.gammaguard;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

//Gamma vs. Contamination mode switch listener.
class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    //Reference to parent class.
    final ExternalFragment owner;

    //Constructor.  Set up reference to parent class.
    ModeSwitchListener(ExternalFragment owner) {
        this.owner = owner;
    }

    /* Action:
    * 1. Switch between gamma/contamination mode depending on selected value.
    * 2. Set output title in response.
    */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //Set appropriate title and external mode depending on selected state.
        if(isChecked == true) {
            // These values match ExternalFragment's checks: 1 is contamination and 0 is gamma.
            // setChecked in onCreateOptionsMenu runs before this listener is attached, so
            // restoring the switch does not trigger it.
            owner.activity.settings.setInt("EXTERNAL_MODE", 1);
            owner.activity.setTitle(owner.getString(R.string.external_contaminationmode));
            Log.d("MainActivity","Test: Switced to Contamination Mode");
            Toast.makeText(owner.activity, "Switched to Contamination Mode", Toast.LENGTH_LONG).show();
        } else {
            owner.activity.settings.setInt("EXTERNAL_MODE", 0);
            owner.activity.setTitle(owner.getString(R.string.external_gammamode));
            Log.d("MainActivity","Test: Switched to Gamma Mode");
            Toast.makeText(owner.activity, "Switched to Gamma Mode", Toast.LENGTH_LONG).show();
        }
    }
}
