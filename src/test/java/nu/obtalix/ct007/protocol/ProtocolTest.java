package nu.obtalix.ct007.protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nu.obtalix.ct007.utilities.AppState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The CT007 frame (FF FF type seq payload EE EE EE) and the command queue's priorities. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /** The frame a command packet is sent as, parsed back byte by byte as IOThread does. */
    @Test
    public void frameBuiltAndParsedBack() {
        Packet sent = new Packet((byte) 72, 0x0102L);
        byte[] frame = sent.getData();
        assertArrayEquals(new byte[]{-1, -1, 72, sent.getSequence(), 2, 1, 0, 0, 0, 0, 0, 0, -18, -18, -18}, frame);

        Packet received = new Packet();
        for (byte b : frame) {
            assertTrue(received.append(b));
        }
        assertTrue(received.isValid());
        assertEquals(72, received.getType());
        assertEquals(sent.getSequence(), received.getSequence());
        assertEquals(0x0102L, received.getPayloadAsLong());
    }

    /** A byte where a marker belongs rewinds the frame; the next frame is then read whole. */
    @Test
    public void badMarkerRewinds() {
        byte[] frame = new Packet((byte) 4, 7L).getData();
        Packet received = new Packet();
        assertTrue(received.append((byte) -1));
        assertFalse(received.append((byte) 0x55));      // not the second FF
        for (int i = 0; i < 13; i++) {
            received.append(frame[i]);
        }
        assertFalse(received.append((byte) 0));         // trailer broken at byte 13
        assertFalse(received.isValid());
        for (byte b : frame) {
            assertTrue(received.append(b));
        }
        assertTrue(received.isValid());
        assertEquals(7L, received.getPayloadAsLong());
    }

    /** High-priority commands go out before the low ones queued earlier. */
    @Test
    public void highQueueSentBeforeLow() throws Exception {
        final BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
        CommandQueueThread queue = new CommandQueueThread();
        queue.setDaemon(true);
        queue.setListener(new QueueListener() {
            public void onSent(Packet packet) { sent.add(packet); }
            public void onFailed(Packet packet) { }
            public void onQueueEmpty() { }
            public void onUnsupported(Packet packet) { }
        });
        queue.enqueueLow(new Command(new Packet((byte) 8, 1L), (byte) 9));
        queue.enqueueLow(new Command(new Packet((byte) 14, 2L), (byte) 15));
        queue.enqueueHigh(new Command(new Packet((byte) 4), (byte) 5));
        queue.enqueueHigh(new Command(new Packet((byte) 16), (byte) 17));
        AppState.instance.linkConnected = true;   // the connection is up
        try {
            queue.start();
            List<Byte> order = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Packet packet = sent.poll(3, TimeUnit.SECONDS);
                assertNotNull("command " + i + " not sent", packet);
                order.add(packet.getType());
                // The detector answers with type + 1 and the same sequence.
                Packet reply = new Packet();
                for (byte b : packet.getData()) {
                    reply.append(b);
                }
                reply.setType((byte) (packet.getType() + 1));
                // Answer once the queue waits for it, so the answer wakes it at once.
                for (int t = 0; t < 200 && queue.getState() != Thread.State.TIMED_WAITING; t++) {
                    Thread.sleep(5);
                }
                queue.handleResponse(reply);
            }
            assertEquals(java.util.Arrays.asList((byte) 4, (byte) 16, (byte) 8, (byte) 14), order);
        } finally {
            queue.stopQueue();
            queue.kick();
            AppState.instance.linkConnected = false;
        }
    }
}
