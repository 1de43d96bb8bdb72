/*
 * Callbacks that IOThread calls from its reader thread and from the thread calling send().
 */
package nu.obtalix.ct007.bluetooth;

import nu.obtalix.ct007.protocol.Packet;

public interface PacketListener {
	
	void onPacketReceived(Packet packet);

	void onStreamClosed();

	void onStreamReady();
}
