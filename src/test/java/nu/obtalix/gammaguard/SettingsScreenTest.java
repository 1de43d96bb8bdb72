package nu.obtalix.gammaguard;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.gammaGuard.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A setting changed on a preference screen reaches DetectorSettings and its listener, MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    @Test
    public void cameraSoundSwitchReachesSettingsAndToneService() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.drawer);
        drawer.getMenu().performIdentifierAction(R.id.camera_settings, 0);
        host.idle(100);
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame);
        CheckBoxPreference sound = (CheckBoxPreference) screen.findPreference("pref_key_camera_sound");

        tap(sound);   // off
        host.idle(100);
        assertFalse(DetectorSettings.instance.cameraSound);
        assertNull(host.service(ToneService.class));      // onSettingChanged -> updateCamSound stops it

        tap(sound);   // on again
        host.idle(100);
        assertTrue(DetectorSettings.instance.cameraSound);
        assertNotNull(host.service(ToneService.class));
    }

    /** What a tap on a check box does (TwoStatePreference.onClick). */
    private static void tap(CheckBoxPreference box) {
        boolean checked = !box.isChecked();
        android.preference.Preference.OnPreferenceChangeListener check = box.getOnPreferenceChangeListener();
        if (check == null || check.onPreferenceChange(box, checked)) {
            box.setChecked(checked);
        }
    }
}
