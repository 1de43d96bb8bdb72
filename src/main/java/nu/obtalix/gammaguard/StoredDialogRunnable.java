/*
 * Swaps the progress dialog's text to the stored message, but only when a dialog exists and is
 * showing; otherwise it does nothing.
 */
package nu.obtalix.gammaguard;

import nu.obtalix.gammaGuard.R;

class StoredDialogRunnable implements Runnable {
	private final DetectorSettingTask task;
	StoredDialogRunnable (DetectorSettingTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		if (task.activity.progressDialog != null && task.activity.progressDialog.isShowing()) {
			task.activity.progressDialog.setMessage(task.activity.getString(R.string.prompt_storedsetting));
		}
	}
}
