/*
 * Date helpers: a clamped whole-second difference and a formatted current timestamp.
 */
package nu.obtalix.ct007.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateUtils {

    public static long secondsBetween(Calendar dateOne, Calendar dateTwo) {
        // Division truncates, so 1999 ms counts as 1 second; a dateTwo earlier than dateOne gives
        // 0.
        long diff = (dateTwo.getTimeInMillis() - dateOne.getTimeInMillis()) / 1000;
        return (diff >= 0) ? diff : 0;
    }

    public static String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
        return sdf.format(cal.getTime());
    }
}
