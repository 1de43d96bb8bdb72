/*
 * Handles one scan result on the UI thread. A device seen for the first time gets a new info
 * entry, and is added to the visible list when all detectors are shown or when its address is
 * stored. A device already known only has its signal strength updated.
 */
package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import nu.obtalix.bluetoothLE.DeviceEntry;

class DeviceFoundRunnable implements Runnable {
	private final ScanCallbackImpl scanner;
	private final BluetoothDevice device;
	private final int rssi;
	DeviceFoundRunnable (ScanCallbackImpl scanner, BluetoothDevice device, int rssi) {
		this.scanner = scanner;
		this.device = device;
		this.rssi = rssi;
	}
	
	@Override
	public void run() {
		Log.d("MainActivity", "Test: Device name: " + device.getName() + " Device address: " + device.getAddress() + " RSSI: " + rssi);
		// Devices are matched by address, so a repeat report of the same device takes the else
		// branch and adds nothing to the list.
		if (!scanner.host.activity.deviceInfoExists(device.getAddress())) {
			//compile list of detectors when in multi detector mode
			if (scanner.host.activity.settings.displayAllDetectors) {
				scanner.host.activity.deviceListAdapter.addDevice(device);
				scanner.host.activity.deviceListAdapter.notifyDataSetChanged();
			}
			//if not multi-detector mode but if device is in our stored list, compile list just for it
			else {
				if (scanner.host.activity.detectorStored(device.getAddress())) {
					scanner.host.activity.deviceListAdapter.addDevice(device);
					scanner.host.activity.deviceListAdapter.notifyDataSetChanged();
				}
			}
			DeviceEntry deviceInfo = scanner.host.activity.createDeviceInfo(device, rssi);
			scanner.host.activity.addLeDeviceToArray(deviceInfo);
		}
		else {
			DeviceEntry existingDevice = scanner.host.activity.findDeviceInfo(device);
			// Only the RSSI changes on a repeat sighting; the list entry stays as first added.
			existingDevice.setRssi(rssi);
		}
	}
}
