package nu.obtalix.gammaguard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import nu.obtalix.ct007.bluetooth.ConnectThread;
import nu.obtalix.ct007.bluetooth.ConnectionListener;
import nu.obtalix.ct007.bluetooth.ConnectionRole;
import nu.obtalix.ct007.bluetooth.IOThread;
import nu.obtalix.ct007.bluetooth.ListenThread;
import nu.obtalix.ct007.bluetooth.PacketListener;
import nu.obtalix.ct007.debugging.DebugLogger;
import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;

/**
 * Holds one reference each to the listen, connect and IO threads. Connection states are plain
 * ints: 3 connected, 4 back to listening, 5 closing, as the comments below say.
 */
public class BluetoothService extends
		Service implements ConnectionListener, PacketListener{
	
	/* Service */
	public static String commandExtraKey = "commandKey";
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth. The adapter is used only by
	 * KILL_CONNECTION.
	 */
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	/* Bluetooth connection threads */
	private ListenThread listenThread;
	private ConnectThread connectThread;                
	private IOThread ioThread;                          
	private DetectorSettings settings = DetectorSettings.instance;
	private AppState state = AppState.instance;
	private volatile int connectionState;
	private volatile boolean initialAttempt = false;
	
	/* Broadcasting */
	private BluetoothStateReceiver statusReceiver = new BluetoothStateReceiver(this);
	
	//
	// PRIVATE METHODS
	//

	/* Returns the thread final state in string. */
	private String describeThread(Thread thread, String threadName) {
		return (thread != null) ? threadName + ": " + thread.getState().name()
				: threadName + ": Null";
	}
	
	/* Sets the service connection state. */
	private synchronized void setConnectionState(int newState) {
		connectionState = newState;
		// Only 3 and 4 change state.linkConnected and broadcast; other values are only stored. Entering
		// 3 also restamps startTime.
		if (connectionState == 3) {
			// Connected
			state.linkConnected = true;			
			state.startTime = Calendar.getInstance();
			sendBroadcastMessage("none", "BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
		} 
		else if (connectionState == 4) {
			// The device connection has been dropped so we are back to listening
			state.linkConnected = false;			
			sendBroadcastMessage("none", "BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");			
		}
	}
	
	/* Logs info and broadcasts debug message to listeners. */
	private void logAndBroadcastDebug(String str) {
		Log.d("BlueToothService", str);
		Intent msg = new Intent();
        msg.setAction("BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
        msg.putExtra("msg", str);
        sendBroadcast(msg);
	}

	/* Something has failed somewhere so if restart is ok 
	 * do it but first kill state listening so we don't 
	 * revert and then make sure we still have a valid thread. */
	private synchronized void onConnectionFailed(String caller) {
		String toLog;
		// Sent on every call, including restarts requested through restartService.
		sendBroadcastMessage("Bluetooth Connection lost!", "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
		// onDestroy sets 5 before closing the threads, so failures reported during shutdown stop
		// here instead of restarting.
		if (getConnectionState() == 5) {
			// Closing, don't bother
			toLog = "Not restarting because state is closing.";
			Log.d("BlueToothService", toLog);
		}
		else if (initialAttempt == true) {
			// Failed and this was user initiated so fully quit
			toLog = "failed initial connection attempt so killing service";
			Log.d("BlueToothService", toLog);
			stopSelf();
		} 
		else {
			// Try to restart because we should be listening
			toLog = "Failed Connection function called from: " + caller;
			Log.d("BlueToothService", toLog);
			if (MainActivity.listenOnFailure) {
				setConnectionState(4);
			}
			// stopAllThreads leaves the listen thread alone, so an existing one keeps running and
			// a new one is made only when the field is null.
			this.stopAllThreads();
			if (listenThread == null) {
				toLog = "Restarting listen thread from failedConnection call. Listening for: "
						+ settings.detectorAddress;
				Log.d("BlueToothService", toLog);
				listenThread = new ListenThread();		
				listenThread.addListener(this);
				listenThread.setExpectedAddress(settings.detectorAddress);
				listenThread.start();	
				setListening(true);				
				toLog = "Listen thread restarted";
				Log.d("BlueToothService", toLog);
			}
		}
	}
	
	/* Sends a message to the system. */
	private void sendBroadcastMessage(String message, String action) {
		Intent msg = new Intent();
        msg.setAction(action);
        msg.putExtra("msg", message);
        sendBroadcast(msg);
	}
	
	/* Restarts the listening logic through the connection failure path. */
	final synchronized void restartService() {
		Log.d("BlueToothService","Restarting service logic!");
		// LISTEN and KILL_THREADS_RESTART reuse the failure path. They therefore also broadcast a
		// lost-connection message, and they restart only when state is not 5 and initialAttempt is
		// false.
		this.onConnectionFailed("Trying to restart Listen Thread");
	}
	
	private void logConnectionState() {
		String toLog = "DEBUG> ConnState: " + String.valueOf(this.getConnectionState());
		// state.linkConnected reports the connection and state.listening reports the listening
		// flag.
		toLog += (state.linkConnected == true) ? ", " + "Connected!" : ", " + "Disconnected";
		toLog += (state.listening == true) ? ", " + "Is Listening" : ", " + "Not Listening";
		toLog += ", " + describeThread(ioThread, "ioThread");
		toLog += ", " + describeThread(listenThread, "listenThread");
		toLog += ", " + describeThread(connectThread, "connectThread");
		logAndBroadcastDebug(toLog);
	}
	
	private void stopListenThread() {
		try {
			if(listenThread != null) {
				listenThread.stopListening();
				// Cleared only after close returns. If close throws, the reference stays and
				// onConnectionFailed will not create a new listen thread.
				listenThread = null;
			}
		} catch (Exception e) {
			String toLog = "Could not stop listen thread: " + e.toString(); 
			Log.d("BlueToothService",toLog);
		}	
	}

	/* Stop the threads currently operating. */
	final void stopAllThreads() {
		Log.d("BlueToothService","Stopping all threads");
		// Each close has its own try, so a failure on one thread still lets the other be stopped.
		// listenThread is not touched here.
		try  {
			if (ioThread != null) {
		        ioThread.close();
		        ioThread = null;
		   }
		} catch (Exception e) {
			String toLog = "Could not stop iothread: " + e.toString(); 
			Log.d("BlueToothService",toLog);
		}
		try {
			if (connectThread != null) {
				connectThread.close();
				connectThread = null;
			}
		} catch (Exception e) {
			String toLog = "Could not stop connect thread: " + e.toString(); 
			Log.d("BlueToothService",toLog);
		}
	}
	
	//
	// PUBLIC METHODS
	//
	
	/* Returns the current connection state of the service. */
	public synchronized int getConnectionState() {
        return connectionState;
    }
	
	/* An interface method that fires once a socket connection is made. */
	@Override
	public synchronized void onSocketReady(BluetoothSocket socket) {
		String toLog;
		// Name and address are saved only in state 2, which INITIATE_CONNECTION sets. Sockets
		// arriving in other states keep the stored detector.
		if (getConnectionState() == 2) {
			// Save most recent connection information to settings
			settings.setString(SettingKey.DETECTOR_NAME.getKey(), socket.getRemoteDevice().getName());
			settings.setString(SettingKey.DETECTOR_ADDRESS.getKey(), socket.getRemoteDevice().getAddress());			
			toLog = "Connected to: " + settings.detectorAddress;
			Log.d("BlueToothService", toLog);
			/* If a connection was just made make sure the current
			 * listen thread is listening for the connected devices. */
			if (this.listenThread != null) {
				toLog = "Telling listen thread to listen for: " + settings.detectorAddress;
				Log.d("BlueToothService", toLog);
				this.listenThread.setExpectedAddress(settings.detectorAddress);
			} 
			else {
				toLog = "Connected called and listen thread is null.";
				Log.d("BlueToothService", toLog);
			}
		}
		this.setConnectionState(3);
		// Closes any previous IO thread and the connect thread before the new IO thread takes the
		// socket. State 3 is set first, so the connection-changed broadcast comes before the stop.
		stopAllThreads();
		// Free up some resources before starting the ioThread
		System.gc();
		this.ioThread = new IOThread(socket);
		ioThread.addListener(this);
		ioThread.start();	
		sendBroadcastMessage("Bluetooth Connection Made!", "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
		sendBroadcastMessage("Connection successful!", "BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard");
	}

	/* Forwards a status message as a broadcast. */
	@Override
	public void onStatusUpdate(String msg, String action) {
		sendBroadcastMessage(msg, action);
	}
	
	/* An interface function that fires when a connection thread reports a failure. */
	@Override
	public void onConnectionMessage(ConnectionRole role, String msg) {
		
		switch (role) {
		case LISTENER:
			// A listener failure drops the listen thread so onConnectionFailed starts a fresh one.
			// A connector failure leaves it running.
			setListening(false);
			stopListenThread();
			String toLog = "ListenThread failure: " + msg;
			Log.d("BlueToothService",toLog);
			break;
		case CONNECTOR:
			toLog = "ConnectThread failure: " + msg;
			Log.d("BlueToothService",toLog);
			break;
		default:
			break;
		}
		this.onConnectionFailed(role.name());
	}

	@Override
	public void onPacketReceived(Packet packet) {
		Intent procIntent = new Intent("nu.obtalix.gammaGuard.protocolService");
		Bundle bundle = new Bundle();
		// Each packet becomes a separate startService call handled by ProtocolService.
		bundle.putSerializable(ProtocolService.commandKeyName,ServiceCommand.HANDLE_PACKET);
		bundle.putSerializable("pkt", packet);
		procIntent.putExtras(bundle);
		startService(procIntent);
	}
	
	/* Sets the state of the bluetooth listening current status */
	public synchronized void setListening(boolean listening){
		state.listening = listening;
		sendBroadcastMessage("Listen Status Changed", "BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard");
	}
	
	/* Sends data to the IO Thread. */
	public void sendData(byte[] data) {
		try {
			// Before any connection ioThread is null, and the resulting exception is caught and
			// logged below.
			if(ioThread.isConnected()) {
				ioThread.send(data);
			}
			else {
				String toLog = "ioThread not ready for data.";
				Log.d("BlueToothService",toLog);
			}
		} catch (Exception e) {
			Log.d("BlueToothService","ioThread send threw exception");
		}
	}
	
	/* This method fires when the input stream is broken. */
	@Override
	public void onStreamClosed() {
		this.onConnectionFailed("IOThread");
	}
	
	/* Fires when the input and output streams are functioning. */
	@Override
	public void onStreamReady() {
		sendBroadcastMessage("Read and Write available", "BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard");
	}
	
	//
	// ANDROID METHODS
	//
	
	/* Basic interface for communication with component. */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/* Starts in the foreground and registers the adapter state receiver. */
	@Override
	public void onCreate() {
		// Notification id 4 is also used by LocationService.
		startForeground(4, CommonUtils.buildNotification(this,""));
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(this.statusReceiver, stateFilter);
		this.setListening(false);
		super.onCreate();
	}
	
	/* Cleans up all resources used by the program and removes the service from memory. */
	@Override
	public void onDestroy() {
		DebugLogger.logTerminated("Bluetooth Service");
		if(this.statusReceiver!= null) {
			try {
				// Unregister errors are ignored so shutdown continues.
				this.unregisterReceiver(this.statusReceiver);
			}
			catch(Exception e) {}
		}
		String toLog;
		// Set before the threads are stopped; see onConnectionFailed.
		this.setConnectionState(5);
		toLog ="Bluetooth service has been stopped, connection state is: " 
				+  Integer.toString(this.getConnectionState());
		Log.d("BlueToothService",toLog);
		stopAllThreads();
		stopListenThread();
		state.linkConnected = false;
		super.onDestroy();
	}
	
	/* Service recieves a command before it goes active. This tells it what to do */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts may deliver a null intent, which is ignored.
		if (intent != null) {
			Bundle b =  intent.getExtras();
			if (b != null) {
				BtCommand command = (BtCommand)b.getSerializable(commandExtraKey);
				String toLog = "Service called with " + command.name(); 
				Log.d("BlueToothService",toLog);
				switch(command) {
				case INITIATE_CONNECTION:
					// Stopped first so the new connect thread is the only one. State 2 is set
					// before it starts, so onSocketReady saves the device.
					stopAllThreads();
					this.setConnectionState(2);
					sendBroadcastMessage("Creating a new connection...", "INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					connectThread = new ConnectThread(device);	
					connectThread.addListener(this);
					connectThread.start();
					break;
				case SEND_DATA:
					this.sendData(b.getByteArray("msg"));
					break;
				case LISTEN:
					restartService();
					break;
				case DEBUG:
					logConnectionState();
					break;
				case KILL_THREADS_RESTART:
					stopAllThreads();
					restartService();
					break;
				case KILL_CONNECTION:
					sendBroadcastMessage("User asked to kill connection.", "BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
					this.stopAllThreads();
					adapter.disable();
					// 6 neither broadcasts nor matches the closing check in onConnectionFailed.
					setConnectionState(6);	
					break;
				default:
					Log.d("BlueToothService","Unknown start service command");
					break;
				
				}
			}
		} 
		return Service.START_STICKY;
	}	
	
} /* class BlueToothService */
