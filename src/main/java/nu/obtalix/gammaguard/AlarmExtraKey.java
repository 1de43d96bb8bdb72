/*
 * Declares two enum constants; declared order fixes their ordinals zero and one.
 */
package nu.obtalix.gammaguard;

public enum AlarmExtraKey {
	ALARM_RATE,
	INTEGRATION_TIME;
}
