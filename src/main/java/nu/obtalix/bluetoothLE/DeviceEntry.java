package nu.obtalix.bluetoothLE;

import android.bluetooth.BluetoothDevice;

/**
 * This class represents an entry in which the detected Bluetooth Low-Energy device is represented.
 *
 */
public class DeviceEntry {
	private BluetoothDevice device;	/* Device reference */
	private int rssi;				/* Detected RSSI (Received Signal Strength Indicator) */
	
	//
	// PUBLIC CONSTRUCTOR
	//
	
	/**
	 * Constructor
	 * @param device - Device reference
	 * @param rssi - Detected RSSI (Received Signal Strength Indicator)
	 */
	public DeviceEntry(BluetoothDevice device, int rssi) {
		// The device is fixed at construction; only the RSSI can be changed afterwards, through
		// setRssi.
		this.device = device;
		this.rssi = rssi;
	} /* constructor */

	//
	// PUBLIC GETTERS/SETTERS
	//
	
	public BluetoothDevice getDevice() {
		return device;
	}
	
	public void setRssi(int _rssi) {
		rssi = _rssi;
	}
}
