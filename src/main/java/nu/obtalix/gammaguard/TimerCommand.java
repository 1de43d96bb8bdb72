/*
 * A fixed set of seven command constants with no fields or behaviour of their own.
 */
package nu.obtalix.gammaguard;

public enum TimerCommand {
    DEBUG,
    HANDLE_CHECKIN_DATA,
    BACK_IN_LOW_POWER,
    SHARE_DATA_NOW,
    SHARE_DATA_NOW_CAM,
    HANDLE_BASE_COUNTS,
    DOSE_RESET
}
