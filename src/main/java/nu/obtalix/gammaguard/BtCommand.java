/*
 * Enumerates six Bluetooth command kinds as plain constants, with no fields or methods.
 */
package nu.obtalix.gammaguard;

public enum BtCommand {
    LISTEN,
    DEBUG,
    KILL_CONNECTION,
    INITIATE_CONNECTION,
    SEND_DATA,
    KILL_THREADS_RESTART
}
