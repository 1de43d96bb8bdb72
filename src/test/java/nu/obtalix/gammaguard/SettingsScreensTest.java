package nu.obtalix.gammaguard;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.gammaGuard.R;

import static nu.obtalix.gammaguard.ScreensHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J9: the three settings screens from the drawer, their password gate, reset, and settings taking effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsScreensGateResetAndApply() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Camera settings: a wrong password keeps the secure part shut.
        drawer(host, R.id.camera_settings);
        PreferenceFragment camera = settingsScreen(activity);
        assertTrue(camera instanceof SettingsFragment);
        answerDialog(host, "0000");
        assertEquals(1, rows(camera, "pref_key_screen_timeout"));
        assertEquals(0, rows(camera, "pref_key_camera_threshold"));

        // Opened again, the password the code compares with opens it.
        drawer(host, R.id.camera_settings);
        camera = settingsScreen(activity);
        answerDialog(host, DetectorSettings.instance.password);
        assertEquals(1, rows(camera, "pref_key_camera_threshold"));

        // Screen timeout off keeps the screen on; camera sound off stops ToneService.
        assertNotNull(host.service(ToneService.class));
        tap(host, camera, "pref_key_screen_timeout");
        tap(host, camera, "pref_key_camera_sound");
        assertTrue((activity.getWindow().getAttributes().flags & keepOn) != 0);
        assertNull(host.service(ToneService.class));

        // Reset writes the defaults: screen may sleep again, ToneService runs again.
        tap(host, camera, "pref_key_reset");
        camera = settingsScreen(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
        assertNotNull(host.service(ToneService.class));
        assertEquals(1, rows(camera, "pref_key_screen_timeout"));
        assertTrue(((CheckBoxPreference) camera.findPreference("pref_key_camera_sound")).isChecked());

        // External settings (already unlocked): showing the directional detector puts it in the
        // drawer and on Home.
        drawer(host, R.id.external_settings);
        PreferenceFragment external = settingsScreen(activity);
        assertTrue(external instanceof ExternalPrefsFragment);
        assertEquals(1, rows(external, "pref_key_external_conversion"));
        assertFalse(MainActivity.navigationView.getMenu().findItem(R.id.directional).isVisible());
        tap(host, external, "pref_key_display_directional_detector");
        assertTrue(MainActivity.navigationView.getMenu().findItem(R.id.directional).isVisible());
        drawer(host, R.id.home);
        assertTrue(AppHost.screenText(activity).contains("[Directional detector]"));

        // Directional settings, opened from the drawer item now shown; its reset hides it again.
        drawer(host, R.id.directional_settings);
        PreferenceFragment directional = settingsScreen(activity);
        assertTrue(directional instanceof DirectionalPrefsFragment);
        assertEquals(1, rows(directional, "pref_key_magnetic_compass"));
        tap(host, directional, "pref_key_reset");
        assertFalse(MainActivity.navigationView.getMenu().findItem(R.id.directional).isVisible());
        assertEquals(1, rows(settingsScreen(activity), "pref_key_magnetic_compass"));
        drawer(host, R.id.home);
        assertFalse(AppHost.screenText(activity).contains("[Directional detector]"));
    }
}
