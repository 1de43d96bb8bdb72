/*
 * Static helpers for hex conversion, for a status-bar notification that opens the main activity,
 * and for a network check.
 */
package nu.obtalix.ct007.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;

import nu.obtalix.gammaguard.MainActivity;
import nu.obtalix.gammaGuard.R;

public class CommonUtils {
    
	/**
	 * Maps 0–15 to a lowercase hex digit; any other value, including 16, yields '0', which
	 * toHexPair relies on for zero.
	 */
	private static char toHexDigit(int i) {
        char c;

        switch(i) {
		    case 0: c = '0'; break;
		    case 1: c = '1'; break;
		    case 2: c = '2'; break;
		    case 3: c = '3'; break;
		    case 4: c = '4'; break;
		    case 5: c = '5'; break;
		    case 6: c = '6'; break;
		    case 7: c = '7'; break;
		    case 8: c = '8'; break;
		    case 9: c = '9'; break;
		    case 10: c = 'a'; break;
		    case 11: c = 'b'; break;
		    case 12: c = 'c'; break;
		    case 13: c = 'd'; break;
		    case 14: c = 'e'; break;
		    case 15: c = 'f'; break;
		    default: c = '0'; break;
		}

        return c;
    }
	
	/**
	 * Colons are removed before parsing, so "0A:1B" becomes 0A1B, which is 2587. Null, non-hex
	 * text or a value too large for a long makes parsing throw, and the method then returns 1.
	 */
	public static long parseHex(String string) {
		long result = 1;
		try { result = Long.parseLong(string.replace(":", ""), 16); }
		catch (Exception ex) { }
		return result;
	}
	
	public static Notification buildNotification(Context context, String title) {
        // Intent to launch an activity when the extended text of the notification is selected
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        return new NotificationCompat.Builder(context)
	    	.setContentIntent(pendingIntent)
	    	.setSmallIcon(R.drawable.notification)
	    	.setTicker("GammaGuard")
	    	.setWhen(System.currentTimeMillis())
	    	.setContentTitle("GammaGuard")
	    	.setContentText(title)
	    	.build();
	}
	
	/**
	 * Works on the signed byte; toHexPair shifts negative values up by 256, so -1 becomes "ff".
	 */
	public static String toHex(byte b) {
		return toHexPair((int)b);
	}
	
	/**
	 * Zero and negatives take the recursive path: 0 becomes 256, which splits into digits 16 and
	 * 0, and the default branch turns 16 into '0', giving "00".
	 */
	private static String toHexPair(int i) {
		if (i > 0) {
            int i2 = i / 16;
            int i3 = i % 16;
            return "" + toHexDigit(i2) + toHexDigit(i3);
        }
		return toHexPair(i + 256);
	}
	
	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	    char[] hexChars = new char[bytes.length * 2];
	    for (int j = 0; j < bytes.length; j++) {
	        // Masking with 0xFF turns a negative byte into 0–255 before the nibble lookups; an
	        // empty array gives an empty string.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

}
