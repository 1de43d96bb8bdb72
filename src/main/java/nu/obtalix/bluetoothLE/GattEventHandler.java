package nu.obtalix.bluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Callbacks for the first GATT connection, gated on service.firstGatt. GattEventHandler2 mirrors
 * it for secondGatt, and both write the same static payload, tag, appState and busy fields on
 * the service.
 */
class GattEventHandler extends BluetoothGattCallback {

	/* Reference to the service itself */
	final BluetoothLeService service;	
	/* Context used for status broadcasts */
	Context context;
	
	/**
	 * Constructor
	 * @param s - Reference to parent service
	 * @param context - Context used for status broadcasts
	 */
	public GattEventHandler(BluetoothLeService s, Context context) {
		service = s;
		this.context = context;
	} /* constructor */
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// The platform callback carries no status, so 0 is passed. Only this notify action name
		// differs from GattEventHandler2.
		service.broadcastCharacteristicUpdate("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY", characteristic, 0);
	} // On characteristic changed
		
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		// Matching works because UUID.toString() is lowercase, as are the GattUuids strings. Only
		// battery level and firmware revision are handled; other reads are only logged.
		if (GattUuids.batteryLevelUuid.equals(characteristic.getUuid().toString())) {
			// Read battery level
			BluetoothLeService.payload = characteristic.getValue();
			// Shared with the second connection, so a read on either overwrites the same battery
			// level.
			service.appState.batteryLevel = service.bytesToLong(BluetoothLeService.payload);
			Log.d("BluetoothLeService", "Test: Battery level read " + service.appState.batteryLevel);			
		}
			
		else if (GattUuids.firmwareRevisionUuid.equals(characteristic.getUuid().toString())) {
			// Read firmware version
			BluetoothLeService.tag = characteristic.getStringValue(0);
			Log.d("BluetoothLeService", "Test: Firmware revision read " + BluetoothLeService.tag.toString());			
			// Battery reads are cached only, while firmware reads are also broadcast.
			service.broadcastCharacteristic("nu.obtalix.bluetoothLE.ACTION_DATA_READ", characteristic, status);
		}
		
		else {
			// Other unexpected values
			Log.d("BluetoothLeService", "Test: Unknown characteristic read");						
		}	
	} // onCharacteristicRead	
	
	@Override
	public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Log
		Log.d("BluetoothLeService", characteristic.getUuid().toString());
		
		// Broadcast
		service.broadcastCharacteristic("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE", characteristic, status);			
	} // onCharacteristicWrite
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		Log.d("BluetoothLeService", "Call gattCalls");
		
		// Check reference
		if (service.firstGatt == null) {
			// Events arriving before firstGatt exists are dropped with no broadcast.
			Log.d("BluetoothLeService", "mBluetoothGatt not created!");
			return;
		}
		
		// Retrieve device
		final BluetoothDevice device = gatt.getDevice();
		final String deviceAddress = device.getAddress();
		
		// Log
		Log.d("BluetoothLeService", "Test: onConnectionStateChange (" + device.getName() + ") " + newState + " status: " + status);
		
		try {
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED: // Device had been connected
				Log.d("BluetoothLeService", "connected");
				// Same action as the second handler, so receivers tell the connections apart by
				// deviceAddress.
				service.broadcastStatus(context, "nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED", deviceAddress, status);				
				break;
			case BluetoothProfile.STATE_DISCONNECTED: // Device had been disconnected
				Log.d("BluetoothLeService", "disconnected");
				// Closes service.firstGatt, not the gatt argument, before broadcasting the
				// disconnect.
				service.firstGatt.close();
				service.broadcastStatus(context, "nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED", deviceAddress, status);			
				break;
			default:
				Log.d("BluetoothLeService", "New state not processed: " + newState);
				break;			
			} /* switch() */
		} // try
		catch (NullPointerException e) {
			// Catch and show exception
			e.printStackTrace();
		}
	} /* onConnectionStateChange() */
	
	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		// busy is cleared whatever the status, so a failed descriptor read also clears it.
		service.busy = false;
	} // onDescriptorRead
	
	@Override
	public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Log.d("BluetoothLeService", "onDescriptorWrite: " + descriptor.getUuid().toString());
		
		// Done
		service.busy = false;
	} // onDescriptorWrite
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {		
		
		// Retrieve device and its address
		final BluetoothDevice device = gatt.getDevice();
		final String deviceAddress = device.getAddress();
		
		// Broadcast
		service.broadcastStatus(context, "nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED", deviceAddress, status);
	} /* onServicesDiscovered */	
} /* class GattEventHandler */
