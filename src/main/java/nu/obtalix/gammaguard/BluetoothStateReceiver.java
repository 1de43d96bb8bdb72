/*
 * Watches adapter power changes on behalf of a BluetoothService. When the adapter turns off, it
 * stops the service's threads; when the adapter comes back on, it restarts the service.
 */
package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class BluetoothStateReceiver extends BroadcastReceiver
{
    final BluetoothService bluetoothService;

    BluetoothStateReceiver(BluetoothService service)
    {
        super();
        bluetoothService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The new state is read from the adapter itself, not from the intent's extras. States
        // other than off and on, such as the turning-on and turning-off phases, are ignored.
        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            switch(bluetoothService.adapter.getState())
            {
            case BluetoothAdapter.STATE_OFF:
                Log.d("BlueToothService", "BLUETOOTH ADAPTER OFF");
                bluetoothService.stopAllThreads();
                // If the service reports connection state 6 at power-off, the adapter is switched
                // back on. The resulting STATE_ON broadcast then arrives here and calls
                // restartService.
                if(bluetoothService.getConnectionState() == 6)
                {
                    Log.d("BlueToothService", "Restarting Bluetooth to get out of trapped state!");
                    bluetoothService.adapter.enable();
                }
                break;

            case BluetoothAdapter.STATE_ON:
                Log.d("BlueToothService", "BLUETOOTH ADAPTER ON");
                bluetoothService.restartService();
                break;
            }
    }
}
