/*
 * Callbacks that ConnectThread and ListenThread call from their own threads to report sockets,
 * status text and errors.
 */
package nu.obtalix.ct007.bluetooth;

import android.bluetooth.BluetoothSocket;

public interface ConnectionListener {
	
	void onSocketReady(BluetoothSocket s);

	void onStatusUpdate(String statusText, String action);

	void onConnectionMessage(ConnectionRole role, String message);
}
