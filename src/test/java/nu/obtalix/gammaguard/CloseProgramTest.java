package nu.obtalix.gammaguard;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.ct007.service.ServiceConnector;
import nu.obtalix.gammaGuard.R;

import static nu.obtalix.gammaguard.ScreensHelper.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J18: Back walks the pages down to Home; Back at the bottom closes the program. */
@RunWith(RobolectricTestRunner.class)
public class CloseProgramTest {

    @Test
    public void backAtTheBottomStopsServicesAndFinishes() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        assertNotNull(host.service(TimerService.class));
        assertNotNull(host.service(ToneService.class));

        drawer(host, R.id.camera_settings);
        ShadowDialog.getLatestDialog().onBackPressed(); // Back first closes the password box
        host.idle(100);
        activity.onBackPressed(); // back to Home, nothing closed
        host.idle(100);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        assertNotNull(host.service(TimerService.class));

        activity.onBackPressed(); // at the bottom: close
        host.idle(100);
        assertTrue(activity.isFinishing());
        // Only the bound BluetoothLeService is left, as on Android until the unbind.
        assertEquals(1, host.services.size());
        assertNotNull(host.service(BluetoothLeService.class));

        // Android then destroys the finished activity; onDestroy disposes a held service
        // connector and ends the process, which Robolectric records instead of doing.
        activity.serviceConnector = new ServiceConnector();
        host.controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
