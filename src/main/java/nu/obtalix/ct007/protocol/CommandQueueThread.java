/*
 * Sends commands to the device one at a time on a background thread. Producers add with
 * enqueueHigh or enqueueLow and then call kick(), because neither enqueue method wakes a parked
 * thread. run() takes the next command, hands each attempt to the listener's onSent and sleeps up
 * to a second on the thread's own monitor. The receive path calls handleResponse, which marks the
 * in-flight command sent and notifies that same monitor so the sleep ends early. The listener also
 * hears of failures after retries run out, unsupported replies and a drained high queue.
 */
package nu.obtalix.ct007.protocol;

import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import nu.obtalix.ct007.utilities.AppState;

/**
 * Sends queued commands while AppState.linkConnected is true. The high queue is drained before any low
 * command is taken, and the choice is re-made after every command. Each attempt is announced
 * through QueueListener.onSent.
 */
public class CommandQueueThread extends Thread {

    // Capacity of the queue.
    private static int queueCapacity = 100;

    /**
     * Both queues are bounded at queueCapacity, so add() throws IllegalStateException once 100
     * commands are waiting.
     */
    private BlockingQueue<Command> lowQueue = null;
    private BlockingQueue<Command> highQueue = null;

    private static String logTag = "CommandQueue";
    private static int maxWaitMs = 200;
    private static int burstLimit = 20;

    /**
     * The command being sent, or null between commands. The run thread writes it and
     * handleResponse reads it on the receiving thread.
     */
    private Command current = null;
    private AppState connectionState;
    /**
     * volatile so that a stopQueue call from another thread is seen by run() without locking.
     */
    private volatile boolean stopped = false;
    /**
     * Set by run() only around awaitData(); kick() and stopQueue() use it to decide whether to
     * notify.
     */
    private volatile boolean waiting = false;
    private volatile Boolean responseReceived = false;
    /**
     * Callbacks fired while this is null are dropped, so set it before queuing commands.
     */
    private QueueListener listener = null;

    public CommandQueueThread()
    {
        super();
        this.lowQueue = new ArrayBlockingQueue<Command>(queueCapacity);
        this.highQueue = new ArrayBlockingQueue<Command>(queueCapacity);
        connectionState = AppState.instance;
    }

    /**
     * Returns the live queue, not a copy.
     */
    public BlockingQueue<Command> getQueue(Priority priority)
    {
        BlockingQueue<Command> queue = null;
        switch (priority)
        {
            case HIGH:
            {
                queue = highQueue;
                break;
            }
            case LOW:
            {
                queue = lowQueue;
                break;
            }

        }
        return queue;
    }

    /**
     * Needed after every enqueue and when the link comes up. If the thread is not parked, the call
     * does nothing and relies on run() checking the queues again before it parks.
     */
    public void kick()
    {
        if (waiting)
        {
            Log.d(logTag, "kick called, waiting, so resuming: " + this.describeQueues());
            wakeUp();
        }
        else
        {
            Log.d(logTag, "kick called but not waiting");
        }
    }

    public void enqueueLow(Command command)
    {
        byte type = command.getPacket().getType();
        // Only the newest command of types 8 and 14 is kept in the low queue.
        if ((type == 8) || (type == 14))
        {
            removeFromQueue(type, Priority.LOW);
        }
        // Holds the same monitor that removeFromQueue and pollQueue take on lowQueue, so this add
        // does not interleave with their work.
        synchronized (lowQueue)
        {
            lowQueue.add(command);
            Log.d(logTag, "Adding: " + command.getPacket().toString());
        }
    }

    public void handleResponse(Packet packet)
    {
        Log.d(logTag, "Assessing response: " + packet.toString());
        this.responseReceived = true;
        // Read once: the sender thread sets the field to null when it finishes a command.
        Command current = this.current;
        if (current != null)
        {
            // A reply for any other command is ignored. A match ends the retry loop early, because
            // wakeUp() cuts short sendNext's one-second waitFor.
            synchronized (current)
            {
                if ((current.isResponseExpected()) & current.matchesResponse(packet))
                {
                    current.markSent();
                    wakeUp();
                } else if ((current.isResponseExpected()) & current.matchesUnsupported(packet)) {
                    // An unsupported reply still counts as delivered: the command is marked sent,
                    // so it is not retried and onFailed is not raised.
                    notifyUnsupported(packet);
                    current.markSent();
                    wakeUp();
                }
            }
        }
    }

    public void setListener(QueueListener aQueueListener)
    {
        listener = aQueueListener;
    }

    public String describeQueues()
    {
        String desc = "";
        desc += ", HighQueue: " + describeQueue(Priority.HIGH);
        desc += ", LowQueue: " + describeQueue(Priority.LOW);
        desc += ", connectionStatus: " + connectionState.linkConnected;
        return desc;
    }

    public String describeQueue(Priority queue) {
        String desc = ": ";
        if (!isQueueEmpty(queue))
        {
            BlockingQueue<Command> blockingQueue = getQueue(queue);
            // ArrayBlockingQueue's iterator is weakly consistent, so other threads may add or poll
            // while this walks it without causing an exception.
            Iterator<Command> iterator = blockingQueue.iterator();
            while (iterator.hasNext())
            {
                desc += (iterator.next().getPacket().toString()) + ",";
            }
        }
        else
        {
            desc += "Empty";
        }
        return desc;
    }


    /**
     * Unlike enqueueLow, this keeps every queued command of a type.
     */
    public void enqueueHigh(Command command)
    {
        Log.d(logTag, "Sending HP data");
        highQueue.add(command);
    }

    /**
     * Sets the flag and, like kick(), wakes a thread parked in awaitData(), so it sees the flag
     * and ends.
     */
    public void stopQueue()
    {
        // Only the first call acts. A thread busy in sendNext finishes that command's retries
        // before run() sees the flag, because waiting is false at that point.
        if (!stopped)
        {
            stopped = true;
            if (waiting)
            {
                wakeUp();
            }
        }
    }

    public boolean isQueueEmpty(Priority queue)
    {
        boolean response = true;
        switch (queue)
        {
            case HIGH:
            {
                response = highQueue.isEmpty();
                break;
            }
            case LOW:
            {
                response = lowQueue.isEmpty();
                break;
            }
            default:
            {
                break;
            }
        }
        return response;
    }

    /**
     * Returns null when the queue is empty, so sendNext is called only after run() has seen that
     * queue non-empty.
     */
    public Command pollQueue(Priority queuePriority)
    {
        Command head = null;
        switch (queuePriority)
        {
            case HIGH:
            {
                synchronized (highQueue)
                {
                    head = highQueue.poll();
                }
                break;
            }
            case LOW:
            {
                synchronized (lowQueue)
                {
                    head = lowQueue.poll();
                }
                break;
            }
        }
        return head;
    }

    /**
     * Drops every queued command whose packet type equals commandId, while holding the queue's
     * monitor.
     */
    private void removeFromQueue(byte commandId, Priority queuePriority)
    {
        Iterator<Command> iterator = null;
        switch (queuePriority)
        {
            case HIGH:
            {
                synchronized (highQueue)
                {
                    iterator = highQueue.iterator();
                    while (iterator.hasNext())
                    {
                        Command command = iterator.next();
                        if (command.getPacket().getType() == commandId)
                        {
                            iterator.remove();
                        }
                    }
                }
                break;
            }
            case LOW:
            {
                synchronized (lowQueue)
                {
                    iterator = lowQueue.iterator();
                    while (iterator.hasNext())
                    {
                        Command command = iterator.next();
                        if (command.getPacket().getType() == commandId)
                        {
                            iterator.remove();
                        }
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private void notifyUnsupported(Packet packet)
    {
        Log.d(logTag, "Packet is unsupported in client device: " + packet.toString());
        if (listener != null)
        {
            listener.onUnsupported(packet);
        }
    }

    private void notifySent(Packet packet)
    {
        if (listener != null) {
            listener.onSent(packet);
        }
    }

    private void notifyFailed(Packet packet)
    {
        Log.d(logTag, "Could not send " + packet.toString());
        if (listener != null) {
            listener.onFailed(packet);
        }
    }

    private void notifyQueueEmptied()
    {
        Log.d(logTag, "High queue emptied");
        if (listener != null) {
            listener.onQueueEmpty();
        }
    }

    /**
     * Notifies on this, the monitor that both awaitData() and waitFor() wait on. Only the run
     * thread waits there, so notify() is enough.
     */
    private void wakeUp()
    {
        synchronized(this)
        {
            notify();
        }
    }

    /**
     * Waits with no timeout; a spurious wake-up is harmless because run() re-checks the queues.
     * The queues and the flags are checked again under the monitor kick() and stopQueue() notify
     * on, so work queued or a stop asked for after run()'s own check is not missed.
     */
    private void awaitData()
    {
        synchronized(this)
        {
            try {
                if (!stopped && (!connectionState.linkConnected
                        || (isQueueEmpty(Priority.HIGH) & isQueueEmpty(Priority.LOW))))
                {
                    wait();
                }
            }
            catch(InterruptedException ie)
            {
                Log.d(logTag, "CommandQueue got woke up with new data to send.");
            }
        }
    }

    private void sendNext(Priority queue)
    {
        // Take the next command off the queue.
        this.current = pollQueue(queue);
        Log.d(logTag, "Sending data " + queue.name() + " -> " + this.current.getPacket().toString());

        if (this.current.isResponseExpected()) {

            // Trace with maxRetries 3 and no reply: retryCount goes 1, 2, 3, 4, with an onSent and
            // a one-second wait for each. Then isRetriesExhausted is true, and the command is
            // dropped after about four seconds with onFailed.
            while (!this.current.isRetriesExhausted())
            {
                // Checked before each attempt because handleResponse may mark the command sent
                // from another thread during waitFor.
                if (this.current.isSent())
                {
                    Log.d(logTag, "Message sent successfully");
                    break;
                }
                else
                {
                    this.current.incrementRetries();
                    notifySent(this.current.getPacket());
                    waitFor(1000);
                }
            }

            if (!this.current.isSent()) {
                Log.d(logTag, "Failed to send: " + this.current.getPacket().toString());
                notifyFailed(this.current.getPacket());
            }
        }
        else
        {
            notifySent(this.current.getPacket());
        }

        // Done with this command.
        this.current = null;
    }

    /**
     * Returns after ms, or earlier when wakeUp() notifies or the thread is interrupted, which lets
     * sendNext check isSent again at once.
     */
    private void waitFor(long ms)
    {
        synchronized (this)
        {
            try {
                wait(ms);
            } catch (InterruptedException ie) {
                Log.d(logTag, "CommandQueue got woke up.");
            }
        }
    }

    /**
     * Takes one command per pass, high first, and leaves the inner loop when both queues are
     * empty. If linkConnected is false, commands stay queued while the thread parks until kick().
     */
    @Override
    public void run()
    {
        while (!stopped) {
            while ((connectionState.linkConnected) & (!stopped)) {

                if (!isQueueEmpty(Priority.HIGH)) {
                    sendNext(Priority.HIGH);
                    // Fires only right after a high command is sent and leaves the queue empty,
                    // not when the queue was already empty.
                    if (isQueueEmpty(Priority.HIGH))
                    {
                        notifyQueueEmptied();
                    }
                }

                else if (!isQueueEmpty(Priority.LOW))
                {
                    sendNext(Priority.LOW);
                }

                if ((isQueueEmpty(Priority.HIGH))
                    & (isQueueEmpty(Priority.LOW)))
                {
                    break;
                }
            }
            // Checked again so that a stop during the inner loop ends the thread without parking.
            if (!stopped)
            {
                Log.d(logTag, "Waiting for data");
                // Setting this before parking lets kick() and stopQueue() notify from this point
                // on.
                waiting = true;
                awaitData();
                waiting = false;
            }
        }
    }
}
