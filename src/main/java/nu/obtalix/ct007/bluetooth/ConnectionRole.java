/*
 * Tells a listener whether a message came from ListenThread or ConnectThread.
 */
package nu.obtalix.ct007.bluetooth;

public enum ConnectionRole {
    LISTENER,
    CONNECTOR
}
