package nu.obtalix.gammaguard;

import android.util.Log;

/**
 * UI-thread half of a reconnect. It adjusts state, then starts ConnectTask on a fresh thread.
 */
class ReconnectFinisher implements Runnable {
	private final ReconnectTask task;
	ReconnectFinisher(ReconnectTask task) {
		this.task = task;
	}
	@Override
	public void run() {
        //connect to selected device address
		Log.d("MainActivity", "Test: Reconnecting to: " + task.activity.selectedDevice.getAddress());
			
		//adjust the screen timeout and clear the lost connection state
		if (task.activity.appState.updateStep == 3) {
			task.activity.changeScreenTimeout();
			task.activity.appState.updateStep = 0;
		}
			
		//reset reconnect attempts
		task.activity.retryCount = 0;
			
    	//try to connect
    	Thread connect = new Thread(new ConnectTask(task.activity));
    	connect.start();
	}
}
