/*
 * Runs on the UI thread to show the activity's non-cancelable storing-setting progress dialog. It
 * creates the dialog on first use and otherwise reuses the existing one with its message reset.
 */
package nu.obtalix.gammaguard;

import android.app.ProgressDialog;

import nu.obtalix.gammaGuard.R;

class ShowStoringDialogRunnable implements Runnable {
	private final DetectorSettingTask task;
	ShowStoringDialogRunnable (DetectorSettingTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		//show modal popup to prevent interaction, non cancelable
		if (task.activity.progressDialog == null) {
			task.activity.progressDialog = ProgressDialog.show(
					task.activity, task.activity.getString(R.string.prompt_pleasewait), task.activity.getString(R.string.prompt_storingsetting), true);
			task.activity.progressDialog.setCancelable(false);       
			}
		else {
			task.activity.progressDialog.setMessage(task.activity.getString(R.string.prompt_storingsetting));
			// On reuse, show is called only when the dialog is hidden, so a dialog already on
			// screen just changes its text.
			if (!task.activity.progressDialog.isShowing()) {
				task.activity.progressDialog.show();
			}
		}
	}
}
