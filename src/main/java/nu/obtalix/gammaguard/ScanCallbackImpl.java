/*
 * Receives BLE scan results on the Bluetooth callback thread and posts each one to the UI thread
 * as a DeviceFoundRunnable, dropping the scan record.
 */
package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class ScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
	final BluetoothController host;
	ScanCallbackImpl (BluetoothController host) {
		this.host = host;
	}
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		host.activity.runOnUiThread(new DeviceFoundRunnable(this, device, rssi));
	}
}
