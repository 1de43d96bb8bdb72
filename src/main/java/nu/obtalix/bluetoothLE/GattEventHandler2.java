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
 * This class handles the BluetoothGatt events of the second connection and broadcasts them.
 *
 */
class GattEventHandler2 extends BluetoothGattCallback {
	/**
	 * Same shape as GattEventHandler but gated on service.secondGatt. Both handlers share the
	 * static payload and tag, appState and busy on the service.
	 */
	final BluetoothLeService service;	/* Reference to the service itself */	
	Context context;				/* Context used for status broadcasts */
	
	//
	// PUBLIC CONSTRUCTOR
	//
	
	/**
	 * Constructor
	 * @param s - Reference to parent service
	 * @param context - Context used for status broadcasts
	 */
	public GattEventHandler2(BluetoothLeService s, Context context) {
		service = s;
		this.context = context;
	} /* constructor */
	
	//
	// PUBLIC OVERLOADED METHODS
	//
		
	// This event is fired when a broadcasted data changes for the corresponding device
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// The dotted notify action is the only action name that differs from the first handler, so
		// notifications are the one event a receiver can attribute by action alone. The callback
		// has no status, so 0 is passed.
		service.broadcastCharacteristicUpdate("nu.obtalix.bluetoothLE.ACTION.DATA.NOTIFY_2", characteristic, 0);
	} // On characteristic changed
	
	// Handler for readings from GATT of data that were sent from the device
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
		// Lowercase comparison works because UUID.toString() yields lowercase.
		if (GattUuids.batteryLevelUuid.equals(characteristic.getUuid().toString())) {
			// Read battery level
			BluetoothLeService.payload = characteristic.getValue();
			// Overwrites whatever battery level the first connection stored.
			service.appState.batteryLevel = service.bytesToLong(BluetoothLeService.payload);
			Log.d("BluetoothLeService", "Test: Battery level read " + service.appState.batteryLevel);			
		}
			
		else if (GattUuids.firmwareRevisionUuid.equals(characteristic.getUuid().toString())) {
			// Read firmware version
			BluetoothLeService.tag = characteristic.getStringValue(0);
			Log.d("BluetoothLeService", "Test: Firmware revision read " + BluetoothLeService.tag.toString());			
			// Same read action as the first connection.
			service.broadcastCharacteristic("nu.obtalix.bluetoothLE.ACTION_DATA_READ", characteristic, status);
		}
		
		else {
			// Other unexpected values
			Log.d("BluetoothLeService", "Test: Unknown characteristic read");						
		}
	} // onCharacteristicRead	
	
	// This event is fired when a characteristic was written
	@Override
	public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Log
		Log.d("BluetoothLeService", characteristic.getUuid().toString());
	
		// Broadcast
		service.broadcastCharacteristic("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE", characteristic, status);		
	} // onCharacteristicWrite
	
	// This event is fired when the connection state changes (connected, disconnected, etc.)
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		Log.d("BluetoothLeService", "Call gattCalls");
		
		// Check reference
		if (service.secondGatt == null) {
			// Without secondGatt every event is dropped, disconnects included, so nothing is
			// closed or broadcast.
			Log.d("BluetoothLeService", "mBluetoothGatt2 not created!");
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
				// Receivers separate this from the first connection's broadcast only by
				// deviceAddress.
				service.broadcastStatus(context, "nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED", deviceAddress, status);				
				break;
			case BluetoothProfile.STATE_DISCONNECTED: // Device had been disconnected
				Log.d("BluetoothLeService", "disconnected");
				// Closes service.secondGatt rather than the gatt argument of the callback.
				service.secondGatt.close();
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
		// Clears the same busy flag the first handler clears, regardless of status.
		service.busy = false;
	} // onDescriptorRead
	
	// Called when a GATT descriptor is written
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
} /* class GattEventHandler2 */
