package nu.obtalix.gammaguard;

import android.util.Log;

/**
 * Runs on a worker thread because it sleeps for several seconds before handing off to the UI
 * thread.
 */
class ReconnectTask implements Runnable {
	final MainActivity activity;
	ReconnectTask (MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
    	//stop scanning in case it is going
    	activity.stopScan();
    	Log.d("MainActivity", "Test: Running BLE connect task");
		//sleep this thread
		try {
			// A rebooting detector gets 12 s before the reconnect, otherwise 6 s. Clearing the
			// flag limits the longer wait to one attempt. If the sleep is interrupted, the flag
			// stays set and the reconnect still proceeds.
			if (activity.appState.rebootPending) {
			     Thread.sleep(12000L);
			} else {
			     Thread.sleep(6000L);
			}
			activity.appState.rebootPending = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//UI needs to be fixed from within the UI thread
		activity.runOnUiThread(new ReconnectFinisher(this));
	}
}
