package nu.obtalix.gammaguard;

import android.preference.Preference;

/**
 * Preference click that resets the settings to their defaults and rebuilds the settings screen.
 */
class RefreshPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    RefreshPreferenceClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        fragment.settings.resetPreferences();
        // Re-runs onCreate with no saved state. Returning true marks the click as handled.
        fragment.onCreate(null);
        return true;
    }
}
