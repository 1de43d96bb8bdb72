package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Turns GATT connection broadcasts into activity state. Every branch, including unrecognised
 * actions, ends by refreshing the alarm state.
 */
class GattStateReceiver extends BroadcastReceiver {
	final private BluetoothController host;
	
	GattStateReceiver (BluetoothController host) {
		this.host = host;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED".equals(action)) {
        	//what to do after connecting to GATT server
        	Log.d("MainActivity", "Test: Gatt connected");
            // A missing status extra defaults to GATT_FAILURE, so an absent status is treated as a
            // failed connection.
            if (intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE) == BluetoothGatt.GATT_SUCCESS) {
            	Log.d("MainActivity", "Test: GATT success");
    			host.activity.connecting = false;
                host.activity.connectionState = 2;
            }
            else {
            	Log.d("MainActivity", "Test: GATT fail");
                host.activity.connectionState = 1;
            }
        } 
        else if ("nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED".equals(action)) {
            final String disconnectedAddress = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_ADDRESS");
        	Log.d("MainActivity", "Test: Gatt disconnected from " + disconnectedAddress);
            // A disconnect while connecting is still set counts as a failed attempt. The flag is
            // cleared and no reconnect is scheduled from this branch.
            if (host.activity.connecting) {
            	Log.d("MainActivity", "Test: Gatt failed connect attempt");
            	host.activity.connecting = false;
            	host.activity.connectionState = 1;
            	//turn off connection flag in state storage
                if (disconnectedAddress.equals(MainActivity.device1Address)) {
                	host.activity.appState.measuring = false;
                }
                else if (disconnectedAddress.equals(MainActivity.device2Address)) {
                	host.activity.appState.logging = false;
                }
        	}
            else {
            	//turn off connection flag in app state
                if (disconnectedAddress.equals(MainActivity.device1Address)) {
                	host.activity.appState.measuring = false;
                }
                else if (disconnectedAddress.equals(MainActivity.device2Address)) {
                	host.activity.appState.logging = false;
                }
            	//if we previously lost connection, restart connection attempts in thread. A link the
            	//app drops itself has lost its slot address by now, so a slot's address means a lost link.
	        	if (host.activity.appState.updateStep > 0 || disconnectedAddress.equals(MainActivity.device1Address) || disconnectedAddress.equals(MainActivity.device2Address)) {
	            	Log.d("MainActivity", "Test: Update scheduling reconnect");
                	host.leService.scheduleReconnect(2000);
	                // ReconnectTask sleeps before connecting, so it gets its own thread rather
	                // than blocking the receiver.
	                Thread reconnect = new Thread(new ReconnectTask(host.activity));
	                reconnect.start();
	        	}
            }
        }
        host.activity.UpdateAlarmState();
    }

}
