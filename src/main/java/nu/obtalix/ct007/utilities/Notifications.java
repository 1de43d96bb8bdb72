/*
 * Posts and cancels alert notifications that reopen the main activity when tapped, using the
 * system notification service.
 */
package nu.obtalix.ct007.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import nu.obtalix.gammaguard.MainActivity;

public final class Notifications {

	public static void cancel(Context context, int notificationID) {
		NotificationManager mNotificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any exception from cancelling is ignored, so callers get no sign of failure.
		try { 
			mNotificationManager.cancel(notificationID); 
		} catch (Exception ex) {}
	}

	public static void show(Context context, int notificationID, String title, String desc, String contentText, int sound) {
		NotificationManager mNotificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Intent to launch an activity when the extended text of the notification is selected
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity instance forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

    	Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
	    	.setContentIntent(pendingIntent)
			.setSmallIcon(android.R.drawable.stat_notify_error)
	    	.setTicker(title)
	    	.setWhen(System.currentTimeMillis())
	    	.setContentTitle(desc)
			.setContentText(contentText)
		    .build();

    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
    	notification.vibrate = new long[] {0, 100, 200, 300};
    	if(sound != -1) { notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound); }
        // Posting again with the same id replaces the earlier notification.
        mNotificationManager.notify(notificationID, notification);
	}
}
