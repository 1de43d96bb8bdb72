/*
 * Selects which of the command queue's two queues receives a command.
 */
package nu.obtalix.ct007.protocol;

public enum Priority {
    HIGH,
    LOW
}
