/*
 * Broadcast receiver that routes Bluetooth broadcasts to the MainActivity it is given at
 * construction. Each broadcast is matched by its action string: a discovered device goes to
 * addDeviceToArray, the app's own service status broadcasts become passJSON messages, and a
 * listen-status change triggers showListenStatus.
 */
package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothEventReceiver extends BroadcastReceiver {
    final MainActivity activity;

    BluetoothEventReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("MainActivity", "Test: Receiving BT broadcast " + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Any exception while reading the device extra or adding it is logged and swallowed,
            // so one bad discovery result does not stop later broadcasts from being handled.
            try {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                this.activity.addDeviceToArray(device);
            } catch (Exception e) {
                Log.d("MainActivity", "!!!! DEVICE FOUND ERROR !!!!");
            }
        } else if (action.equals("INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard")) {
            this.activity.passJSON("connectionStatusMsg", intent.getStringExtra("msg"));
        } else if (action.equals("BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard")) {
            // A success broadcast first passes the status text, then a separate empty-payload
            // "connectionSuccessful" message. The failure branch below does the same with
            // "connectionFailed".
            this.activity.passJSON("connectionStatusMsg", intent.getStringExtra("msg"));
            this.activity.passJSON("connectionSuccessful", "");
        } else if (action.equals("INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard")) {
            this.activity.passJSON("connectionStatusMsg", intent.getStringExtra("msg"));
            this.activity.passJSON("connectionFailed", "");
        } else if (action.equals("BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard")) {
            this.activity.showListenStatus();
        } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            // The end of discovery is only logged; no device list or UI change follows from it
            // here.
            Log.d("MainActivity", "BlueTooth discovery finished");
        }

    }
}
