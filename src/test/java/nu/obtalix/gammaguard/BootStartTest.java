package nu.obtalix.gammaguard;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: BOOT_COMPLETED, delivered to the manifest's receiver, starts the app only when start on boot is on. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    @Test
    public void bootStartsMainActivityOnlyWhenStartOnBootIsOn() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Switched on as the app stores it, then read again as a new process would.
        app.getSharedPreferences("Saved_Settings", 0).edit().putBoolean(SettingKey.AUTO_STARTUP.getKey(), true).commit();
        DetectorSettings.instance.loadAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
