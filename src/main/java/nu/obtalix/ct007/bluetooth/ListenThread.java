/*
 * Waits on its own thread for incoming RFCOMM connections on the Serial Port Profile UUID and
 * passes on only those from one expected device address. The constructor opens an insecure server
 * socket, and setExpectedAddress and addListener should be called before start(). run() loops:
 * after a one-second pause it blocks in accept(), gives a socket from the expected address to
 * listeners, closes any other, and keeps listening. stopListening() sets the stop flag and closes
 * the server socket, which ends a blocked accept() with an exception whose error message is then
 * suppressed.
 */
package nu.obtalix.ct007.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ListenThread extends Thread {
	
	private static String logTag = "ListenThread";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private String expectedAddress = "";
    private volatile boolean stopped = false;
	
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothServerSocket serverSocket;
	
	private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	
	public ListenThread() {
		Log.d(logTag, "Creating listen thread.");
		
		try {
			// If creation fails, serverSocket stays null, and run() reports "ListenThread-Null
			// ServerSocket" and ends on its first pass.
			serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("EIC_SDP", SPP_UUID);
		} catch(IOException ioe) {
			Log.d(logTag, "Failed server socket creation IOException: " + ioe.toString());
		} catch(Exception e) {
			Log.d(logTag, "Failed server socket creation Exception: " + e.toString());
		}
	}
	
	private void pause(long waitTime) {
		try {
			Thread.sleep(waitTime);
		} catch(Exception e) {
			Log.d(logTag, "Listen thread sleep exception");
		}
	}
	
	private void notifySocketAccepted(BluetoothSocket s) {
        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onSocketReady(s);
        }
    }
	
	private void notifyStatus(String statusText, String action) {
        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
        	i.next().onStatusUpdate(statusText, action);
        }
    }
	
	/**
	 * Synchronized and null-checked, so repeated or concurrent stopListening() calls close the
	 * server socket only once.
	 */
	private synchronized void closeServerSocket() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			Log.d(logTag, "ServerSocket close IO exception");
		}
	}
	
	private void notifyError(String error) {
		// Errors raised after stopListening() are dropped, because closing the server socket makes
		// accept() fail on purpose.
		if (!stopped) {
	        for(Iterator<ConnectionListener> i = listeners.iterator(); i.hasNext();) {
				i.next().onConnectionMessage(ConnectionRole.LISTENER, error);
	        }
		}
    }
	
	private boolean acceptSocket(BluetoothSocket socket) {
		boolean result = false;
		
		try {
			String socketMacAddress = socket.getRemoteDevice().getAddress();
			if (socketMacAddress.equals(expectedAddress)) {
				notifySocketAccepted(socket);
				
			} else {
				Log.d(logTag, "Wrong device trying to connect: " + socketMacAddress + ", expected: " + expectedAddress + " keep listening");
				
				try {
					socket.close(); // do not leave the unexpected connection hanging
				} catch(Exception e) {
					Log.d(logTag, "Failed to close hanging connection");
				}
			}
			// True for a match and for a rejected device alike, so run() keeps listening; only a
			// failure reading the remote address returns false and ends the thread.
			result = true;
		} catch(Exception e) {	
			notifyError("ListenThread-Error Getting Bound Device");
		}
		
		return result;
	}
	
	public void stopListening() {
		stopped = true;
		closeServerSocket();
	}
	
	public void setExpectedAddress(String addr) {
        expectedAddress = addr;
    }
	
	public void addListener(ConnectionListener l) {
        
        if(!listeners.contains(l)) {
        	listeners.add(l);
        }
    }
	
	@Override
	public void run() {
		Log.d(logTag, "Started listening for connection on the socket");
		BluetoothSocket socket = null;
		
		while (!stopped) {
			// A disabled adapter ends the thread without telling listeners.
			if (!adapter.isEnabled()) {
				break;
			}
			
			pause(1000);
			
			if (serverSocket == null) {
				notifyError("ListenThread-Null ServerSocket");
				break;
			}
			
			try {
				notifyStatus("Waiting for CT007 to connect to phone...", "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
				// Blocks until a device connects or the server socket is closed; a matching socket
				// does not stop the loop, so later connections are still accepted.
				socket = serverSocket.accept();
			} catch(IOException ioe) {
				Log.d(logTag, "Waiting on listen failed ioexception: " + ioe.toString());
				notifyError("ListenThread failed on accept IOException");
				break;
			} catch(Exception e) {
				Log.d(logTag, "Waiting on listen failed normal exception: " + e.toString());
				notifyError("ListenThread failed on accept Exception");
				break;
			}
			
			if (socket == null) {
				// Nothing accepted, keep listening
			} else {
				boolean acceptSuccess = acceptSocket(socket);
				
				if (!acceptSuccess) {
					Log.d(logTag, "Breaking out of listen thread");
					break;
				}
			}
		}
		
		Log.d(logTag, "Listen thread ended");
	}
}
