package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.obtalix.ct007.debugging.DebugPage;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.Ct007StandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J19: the debug page logs the services' debug broadcasts, its options make the services report,
 * and with the CT007 linked its Get Version Info asks the detector, whose reply comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {

    @Test
    public void debugPageShowsServiceLogsAndSendsOptions() {
        AppHost host = new AppHost();
        Ct007Link.storeCt007Mode(host.app);
        final List<String> protocolLog = new CopyOnWriteArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                protocolLog.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("PROTOCOL_SERVICE_LOG_MESSAGE_gammaGuard"));
        host.start();
        Ct007StandIn detector = new Ct007StandIn();
        try {
            assertTrue(Ct007Link.connect(host, detector, 5000));
            assertTrue("version read at connection", host.waitFor(10000, () -> versions(protocolLog) == 1));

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
                assertTrue(reports[option - 1], log.getText().toString().contains(reports[option - 1]));
            }

            // Get Version Info: the request reaches the linked detector and its version comes back.
            page.findViewById(R.id.button_4).performClick();
            assertTrue("version asked again", host.waitFor(10000, () -> versions(protocolLog) == 2));
            assertFalse(log.getText().toString().contains("No connection to send data"));
        } finally {
            detector.dropLink();
        }
    }

    private static int versions(List<String> protocolLog) {
        int n = 0;
        for (String line : protocolLog) {
            if (line.contains("Version: CT7 2.31")) {
                n++;
            }
        }
        return n;
    }
}
