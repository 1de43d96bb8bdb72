package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.bluetoothLE.GattUuids;

//Handles  GATT and protocol-defined events.
class GattEventReceiver extends BroadcastReceiver {
    //Reference to parent class.
    final BluetoothController owner;

    //Constructor.
    GattEventReceiver(BluetoothController owner) {
        super();
        this.owner = owner;
    }

    //Main function.
    @Override
    public void onReceive(Context context, Intent intent) {
        //Get intent action and status.
        String action = intent.getAction();
        // A missing extra defaults to 0, and GATT_SUCCESS is 0, so a discovery broadcast without a
        // status counts as success.
        int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", 0);

        // Calling equals on the constant means a null action matches no branch instead of
        // throwing.
        if ("nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            //Case if the intent is GATT services discovered.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //Set characteristics and notifications depending on selected mode.
                this.owner.activity.setCharacteristic(MainActivity.pendingAddress);

                //If there is no communication characteristic: force update state.
                if (this.owner.activity.appState.updateStep == 0 && ((BluetoothLeService.commInputCharacteristic1 == null) && (BluetoothLeService.oadIdentifyCharacteristic1 != null))) {
                    // This runs only in session 0, and only when an OAD identify characteristic
                    // was found but no comm characteristic. connectionState becomes 4 after every
                    // successful discovery, whether or not this runs.
                    Log.d("MainActivity", "Test: No comm, forcing update state");
                    this.owner.activity.forceScreenTimeoutOff();
                    this.owner.activity.updateMode = true;
                }

                //Set BT state to 4.
                this.owner.activity.connectionState = 4;
            }
        } else if ("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE".equals(action)) {
            //Case if the intent is data write.
            //Get data parameters.
            byte[] data = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
            String uuidFound = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
            Log.d("MainActivity", "data write receiver");
        } else if ("nu.obtalix.bluetoothLE.ACTION_DATA_READ".equals(action)) {
            //Case if the intent is data read.
            Log.d("MainActivity", "Test: Characteristic read action received");

            //Get data parameters.
            byte[] data = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
            // The firmware version is stored only while connectionState is 5, which then moves to 6.
            // Reads in any other state are only logged. new String(data) decodes with the platform
            // default charset.
            String uuidFound = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
            Log.d("MainActivity", "Test: Read UUID: " + uuidFound + " Data: " + data.toString());

            //Check which characteristic was read and act on it.
            if (GattUuids.firmwareRevisionUuid.equals(uuidFound) && this.owner.activity.connectionState == 5) {
                //Case if the characteristic is the firmware version and the status is 5 (querying for FW).
                //Set firmware variable.
                this.owner.activity.firmwareRevision = new String(data);

                //Set status to 6.
                this.owner.activity.connectionState = 6;
            }
        }

    }
}
