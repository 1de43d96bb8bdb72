package nu.obtalix.ct007.protocol;

/**
 * Detector setting ids, sent as the payload of a type 54 packet; the type 52 packet after it
 * carries the setting's value. The numbering is the app's own: nothing in this tree gives the
 * detector firmware's ids, so they must be checked against the device's protocol description.
 */
public final class SettingId {
    public static final long UNITS_ID = 1L;
    public static final long INTERVAL_ID = 2L;
    public static final long AVERAGING_ID = 3L;
    public static final long DISPLAY_ID = 4L;
    public static final long ALARM_ID = 5L;
    public static final long THRESHOLD_ID = 6L;
    public static final long ENABLE_ID = 7L;

    private SettingId() {
    }
}
