package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nu.obtalix.ct007.debugging.DebugPage;
import nu.obtalix.gammaGuard.R;

import static org.junit.Assert.assertTrue;

/** J19: the debug page logs the services' debug broadcasts, and its options make the services report. */
@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {

    @Test
    public void debugPageShowsServiceLogsAndSendsOptions() {
        AppHost host = new AppHost();
        DebugPage page = Robolectric.buildActivity(DebugPage.class).setup().get();
        TextView log = page.findViewById(R.id.debug_textview);

        // A broadcast as BluetoothService sends it.
        host.app.sendBroadcast(new Intent("BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard").putExtra("msg", "Bluetooth Connection Made!"));
        host.idle(100);
        assertTrue(log.getText().toString().contains(">Bluetooth Connection Made!"));

        // Each service option: the service runs the command and its report reaches the log.
        String[] reports = {"DEBUG> ConnState", "DEBUG> Queue data", "DEBUG> , Alarm"};
        for (int option = 1; option <= 3; option++) {
            page.findViewById(R.id.button_1).performClick();
            AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
            list.getListView().performItemClick(null, option, option);
            host.idle(200);
            System.out.println(log.getText());
            assertTrue(reports[option - 1], log.getText().toString().contains(reports[option - 1]));
        }
    }
}
