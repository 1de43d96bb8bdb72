/*
 * Seven enum constants; their declared order fixes their ordinals.
 */
package nu.obtalix.gammaguard;

public enum ServiceCommand {
	FORCE_RESTART,
	DEBUG,
	HANDLE_PACKET,
	SEND_PACKET, 
	CHANGE_ALARM_LEVEL, 
	CHECKIN_COMPLETED, 
	CLEAR_ACCUMULATED_DOSE
}
