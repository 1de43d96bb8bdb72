/*
 * Receives the command queue's send attempts, failures, unsupported replies and high-queue drains.
 */
package nu.obtalix.ct007.protocol;

public interface QueueListener{

    public void onSent(Packet packet);
    public void onFailed(Packet packet);
    public void onQueueEmpty();
    public void onUnsupported(Packet packet);

}
