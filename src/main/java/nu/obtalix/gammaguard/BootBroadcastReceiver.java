/*
 * Launches MainActivity in its own task after the device finishes booting, but only when the
 * startOnBoot setting is on; other actions do nothing.
 */
package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DetectorSettings settings = DetectorSettings.instance;
		boolean check = false;
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			check = true;
		}
		if (settings.startOnBoot & check) {
			Intent i = new Intent(context, MainActivity.class);
			// A receiver's context has no activity task, so starting an activity from it needs
			// NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} 
		
	}

}
