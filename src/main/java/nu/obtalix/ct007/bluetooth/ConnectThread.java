/*
 * Opens an outgoing RFCOMM connection to one Bluetooth device on the Serial Port Profile UUID, on
 * its own thread. The constructor cancels discovery and stores the device, and listeners are added
 * before start(). run() makes up to three attempts, each trying a directly created socket and then
 * one made by reflection. A connected socket goes to every listener through onSocketReady and is
 * not closed here, so the listeners own it. If all attempts fail, listeners get a failure status
 * and a CONNECTOR "newConnection" message, unless close() was called first.
 */
package nu.obtalix.ct007.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ConnectThread extends Thread {
	private static String logTag = "ConnectThread";
	/**
	 * Standard Serial Port Profile UUID; ListenThread uses the same one, so both roles meet on one
	 * service.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private volatile boolean stopRequested = false;
	private volatile boolean secure = false;
	
	private BluetoothDevice device = null;
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	
	public void close() {
		Log.d(logTag, "closing in close");
		// Only sets a flag, read between attempts and by notifyConnectionStatus, so a connect()
		// that is already blocking runs to its end.
		stopRequested = true;
    }
	
	public ConnectThread(BluetoothDevice d) {
		Log.d(logTag, "Creating connect thread.");
		
		// Discovery is cancelled before any connect, since an ongoing scan is known to slow RFCOMM
		// connection setup.
		adapter.cancelDiscovery();
		device = d;
	}
	
	private void notifySocketConnected(BluetoothSocket s) {
        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onSocketReady(s);
        }
    }
	
	private void notifyConnectionStatus(String status) {
		// After close() the failure message is dropped, so a deliberate stop does not look like a
		// lost connection to listeners.
		if (!stopRequested) {
	        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
				i.next().onConnectionMessage(ConnectionRole.CONNECTOR, status);
	        }
		}
    }
	
	private void notifyStatus(String statusText, String action) {
        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onStatusUpdate(statusText, action);
        }
    }
	
	public void addListener(ConnectionListener l) {
        
        if(!listeners.contains(l)) {
        	listeners.add(l);
        }
    }
	
	@Override
	public void run() {
		boolean connected = false;
		BluetoothSocket tempSocket = null;
		
		notifyStatus("Trying to connect to device...", "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
		
		// A failed route leaves tempSocket null, so each pass runs both routes: a device that
		// never answers costs up to six connect() calls (3 attempts × 2 routes) before giving up.
		for(int attempts = 1; attempts <= 3 && !connected && !stopRequested; attempts += 1) {
			notifyStatus("Attempt " + Integer.toString(attempts) + "...", "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
			Log.d(logTag, "Connection attempt: " + Integer.toString(attempts));
			
			if(!connected) {
				if(tempSocket == null) {
					try {
						if (secure) {
							tempSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						} else {
							tempSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
						}
						// connect() blocks until the link is up or fails; any exception falls to
						// the catch below.
						tempSocket.connect();
						connected = true;
					} catch (Exception e) {
						Log.d(logTag, "Error connecting without reflection... attempt: " + Integer.toString(attempts));
						// A failed socket is closed and dropped, so the next way or attempt makes a new one.
						try {
							if (tempSocket != null) {
								tempSocket.close();
							}
						} catch (Exception ce) {
						}
						tempSocket = null;
					}
				}
			}
			
			// Direct connection failed, try reflection
			if(!connected) {
				if(tempSocket == null) {
					try {
						if (secure) {
							Method method = device.getClass().getMethod( "createRfcommSocketToServiceRecord", new Class[] {UUID.class} );  
							tempSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);	
						} else {
							Method method = device.getClass().getMethod( "createInsecureRfcommSocketToServiceRecord", new Class[] {UUID.class} );  
							tempSocket = (BluetoothSocket) method.invoke( device, new Object[]{SPP_UUID} );
						}
						tempSocket.connect();	
						connected = true;
					} catch(Exception e) {
						Log.d(logTag, "Error connecting using reflection... attempt: " + Integer.toString(attempts));
						try {
							if (tempSocket != null) {
								tempSocket.close();
							}
						} catch (Exception ce) {
						}
						tempSocket = null;
					}
				}
			}
			
			if(connected) {
				Log.d(logTag, "Successfully connected!");
				// The open socket is handed on and the loop ends; closing it is up to the
				// listeners.
				notifySocketConnected(tempSocket);
				break;
			}
		}
		
		// Connection failed
		if(!connected) {
			Log.d(logTag, "Max connection attempts exceeded, failed to connect");
			notifyStatus("!! Connection failed !!", "INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard");
			notifyConnectionStatus("newConnection");
		}
		
		Log.d(logTag, "connect thread ended");
	}
}
