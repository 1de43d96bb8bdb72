package nu.obtalix.gammaguard;

import android.util.Log;

//stores a detector setting off of the UI thread while a progress dialog blocks
        //interaction with the main activity
class DetectorSettingTask implements Runnable {
	final MainActivity activity;
	String setting;
	boolean reboot;
	DetectorSettingTask (MainActivity activity, String setting, boolean reboot) {
		this.activity = activity;
		this.setting = setting;
		this.reboot = reboot;
	}
	@Override
	public void run() {
		try {
			Log.d("MainActivity", "Test: Setting detector setting using: " + setting);
	        // storingSetting is raised before any console traffic. Only the reboot branch below
	        // lowers it.
	        activity.storingSetting = true;
			activity.runOnUiThread(new ShowStoringDialogRunnable(this));
			//silence the detector before messing with communications
			activity.sendConsole("1", MainActivity.pendingAddress);
			activity.sendConsole("BUZZER OFF", MainActivity.pendingAddress);
			// The pauses give the detector time to act on each command before the next one
			// arrives.
			Thread.sleep(1000);
			//clear the stored console reply
			activity.consoleBuffer = "";
			//tell detector the new storage value
			activity.sendConsole(setting, MainActivity.pendingAddress);
			Thread.sleep(500);

			if (reboot) {
				//send command to reboot detector
				activity.sendConsole("REBOOT", MainActivity.pendingAddress);
				Thread.sleep(500);
				//disconnect on this end
				activity.BluetoothLeDisconnect(false, MainActivity.pendingAddress);
				Thread.sleep(500);
				//show that the setting was stored
				activity.runOnUiThread(new StoredDialogRunnable(this));
				//scan and reconnect to detector after the longer reboot delay
				activity.appState.rebootPending = true;
				new Thread(new ReconnectTask(activity)).start();
	          	activity.storingSetting = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
