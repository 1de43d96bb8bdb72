/*
 * Pairs an outgoing packet with its delivery state: a sent flag set once a matching reply arrives,
 * and a retry count checked against the shared maxRetries.
 */
package nu.obtalix.ct007.protocol;

import java.io.Serializable;

public class Command implements Serializable {

    /**
     * Shared by every command. With 3, isRetriesExhausted turns true only after the fourth
     * increment, so sendNext makes up to four attempts.
     */
    public static int maxRetries = 3;

    private Boolean sent;
    private Packet packet;
    private int retryCount;
    private boolean responseExpected;
    private byte commandId;

    public Command(Packet packet, byte commandId)
    {
        sent = false;
        retryCount = 0;
        this.packet = packet;
        this.responseExpected = true;
        this.commandId = commandId;
    }

    public Packet getPacket() {
        return packet;
    }

    /**
     * A reply matches when its type equals commandId, which is not the packet's own type byte, and
     * it echoes this packet's sequence byte, so a reply to an earlier command with the same id
     * does not count.
     */
    public boolean matchesResponse(Packet response)
    {
        boolean responseIsFromThisCommand = response.getType() == getCommandId();
        boolean sequenceOfResponseIsThisCommands = response.getSequence() == getPacketSequence();
        return responseIsFromThisCommand & sequenceOfResponseIsThisCommands;
    }

    public byte getCommandId() {
        return commandId;
    }

    // Type 19 is the device's "unsupported" reply; its payload carries the rejected packet type.
    public boolean matchesUnsupported(Packet response)
    {
        return ((response.getType() == 19) & (response.getPayloadAsLong() == getPacketType()));
    }

    public byte getPacketSequence() {
        return packet.getSequence();
    }

    public byte getPacketType() {
        return packet.getType();
    }

    public boolean isResponseExpected() {
        return this.responseExpected;
    }

    public void incrementRetries() {
        retryCount++;
    }

    public boolean isRetriesExhausted()
    {
        return retryCount > maxRetries;
    }

    public void markSent() {
        this.sent = true;
    }

    public boolean isSent() {
        return sent;
    }
}
