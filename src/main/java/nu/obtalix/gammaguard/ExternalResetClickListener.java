package nu.obtalix.gammaguard;

import android.preference.Preference;

//On-click listener for reset button.
class ExternalResetClickListener implements Preference.OnPreferenceClickListener {
    //Reference to parent class.
    final ExternalPrefsFragment owner;

    //Constructor.
    ExternalResetClickListener(ExternalPrefsFragment owner) {
        this.owner = owner;
    }

    //On-click action.
    @Override
    public boolean onPreferenceClick(Preference preference) {
        //Reset preferences, reload preference fragment.
        owner.settings.resetPreferences();
        // Reruns onCreate on the live fragment. Returning true marks the click as handled.
        owner.onCreate(null);
        return true;
    }
}
