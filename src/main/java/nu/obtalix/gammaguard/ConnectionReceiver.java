/*
 * Reacts to broadcasts from a Bluetooth service on behalf of a ProtocolService. A
 * connection-change broadcast is ignored; when the data-stream-ready broadcast arrives while the
 * app state says the link is connected, it pauses, resets the service's base counts, alarm window
 * and check-in flag, then queues three high-priority commands and kicks the queue.
 */
package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nu.obtalix.ct007.protocol.Command;
import nu.obtalix.ct007.protocol.Packet;

class ConnectionReceiver extends BroadcastReceiver {
	
	private final ProtocolService service;
	
	ConnectionReceiver (ProtocolService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard")) {
			//nothing is done here, state is gathered once the data stream is ready
		}
    		
    	else if (action.equals("BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard") && service.appState.linkConnected) {
			//wait briefly before gathering state
			try {
				// Sleeps on the thread running onReceive; an interrupt is only logged and the
				// reset and queueing below still run.
				Thread.sleep(500);
			} catch (Exception e) {
				Log.d("ProtocolService", "connectionReceiver woke up during sleep to wait for DRD state change to switch");
			}
			service.logMessage("-- Connection AppState: " + String.valueOf(service.appState.mode) + " --");
	        service.baseCounts = 0;
	        service.alarmWindow = 0;
	        service.checkingIn = false;
	    	//Set protocol packets to send to gather the detector's current state
	        Command readDetectorState = new Command(new Packet((byte) 4), (byte) 5);
	        service.packetQueue.enqueueHigh(readDetectorState);
	        Command readProductHealth = new Command(new Packet((byte) 16), (byte) 17);
	        service.packetQueue.enqueueHigh(readProductHealth);
	        Command readCountRate = new Command(new Packet((byte) 72), (byte) 73);
	        service.packetQueue.enqueueHigh(readCountRate);
        	// The kick comes after all three enqueues, so all three commands are already queued
        	// when it runs.
        	service.packetQueue.kick();
    	}
	}
}
