package nu.obtalix.gammaguard;

import android.preference.Preference;

//On-click listener for reset button.
class DirectionalResetClickListener implements Preference.OnPreferenceClickListener {
    //Reference to parent class.
    final DirectionalPrefsFragment owner;

    //Constructor.
    DirectionalResetClickListener(DirectionalPrefsFragment owner) {
        this.owner = owner;
    }

    //On-click action.
    @Override
    public boolean onPreferenceClick(Preference preference) {
        //Reset preferences, reload preference fragment.
        this.owner.settings.resetPreferences();
        // Reruns onCreate on the live fragment. Returning true marks the click as handled.
        this.owner.onCreate(null);
        return true;
    }
}
