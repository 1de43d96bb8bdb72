/*
 * Three enum constants; their declared order fixes ordinals zero, one and two.
 */
package nu.obtalix.gammaguard;

public enum TimerExtraKey {
	CHECKIN_TIME,
	CHECKIN_COUNTS,
	BASE_COUNTS
}
