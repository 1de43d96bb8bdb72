package nu.obtalix.bluetoothLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.obtalix.gammaguard.AppHost;
import nu.obtalix.gammaguard.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A notification on the counts characteristic reaches the app as the counts broadcast, and TimerService reports the counts. */
@RunWith(RobolectricTestRunner.class)
public class CountsNotificationTest {

    @Test
    public void countsNotificationBecomesCountsBroadcast() {
        AppHost host = new AppHost();
        host.start();
        BluetoothLeService le = host.service(BluetoothLeService.class);
        assertSame(le, BluetoothLeService.getInstance());   // the app bound and initialised this one

        final List<Long> counts = new ArrayList<>();
        final List<String> reports = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().equals("PROTOCOL_SERVICE_COUNTS_gammaGuard")) {
                    counts.add(intent.getLongExtra("msg", -1));
                } else {
                    reports.add(intent.getStringExtra("msg"));
                }
            }
        }, filter("PROTOCOL_SERVICE_COUNTS_gammaGuard", "TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard"));

        // The first detector's link, as MainActivity.onConnect opens it.
        String address = "00:11:22:33:44:55";
        MainActivity.device1Address = address;
        assertTrue(le.connect(address));
        BluetoothGatt gatt = BluetoothLeService.getGattForAddress(address);
        BluetoothGattCharacteristic countsCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(GattUuids.characteristicFfd1Uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        countsCharacteristic.setValue(new byte[]{42, 0, 0, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, countsCharacteristic);

        assertTrue(host.waitFor(4000, () -> !counts.isEmpty() && reportWithCounts(reports, 42)));
        assertEquals(Long.valueOf(42), counts.get(0));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    private static boolean reportWithCounts(List<String> reports, double value) {
        for (String report : reports) {
            try {
                if (new JSONObject(report).getDouble("counts") == value) {
                    return true;
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
