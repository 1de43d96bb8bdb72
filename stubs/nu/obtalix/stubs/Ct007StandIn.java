package nu.obtalix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the CT007 (DRD) classic-Bluetooth radiation detector, for tests only; the app never
 * uses it. It is the device end of one serial (SPP) link: it reads the bytes the app writes and
 * writes its own, in the app's 15-byte frames FF FF type seq payload[8, little-endian] EE EE EE.
 * <p>
 * It answers every command with the reply type (command type + 1) and the command's sequence
 * byte, from its own small table: device type, version, mode, total counts, battery reading, and
 * the settings the app writes (54 selects a setting id, 52 sets its value). 8 changes its mode
 * (reply 9 with the new mode), 62 clears its counts, 74 asks for its alarm time window (see
 * {@link #alarmWindowSeconds()}), 14 makes it say "Bluetooth off" (15) and drop the link, as the
 * detector does before it sleeps in low power. An unknown command gets 19 with the command type;
 * a ping reply (13) is taken without an answer. It also goes to low power by itself
 * ({@link #enterLowPower()}).
 * <p>
 * Its counts come from the radiation level it is exposed to ({@link #setCountsPerSecond}), added
 * up over real time whether it is linked or not, on top of the dose it already holds. In survey
 * mode (3) it sends, once a second, a counts packet (107) with the counts of that second. Modes:
 * 12 awake after power-on, 11 woken from low power to check in, 3 survey, 9 low power, 0 off.
 */
public class Ct007StandIn {

    public static final int MODE_SURVEY = 3;
    public static final int MODE_LOW_POWER = 9;
    public static final int MODE_CHECK_IN = 11;
    public static final int MODE_AWAKE = 12;

    private static final int FRAME = 15;

    /** Device type 1 (DRD), as the detector reports it to command 4. */
    private final long deviceType = 1;
    /** Firmware version text, 8 bytes, for command 16. */
    private final String version = "CT7 2.31";
    /** Raw battery reading (10-bit ADC) for command 80. */
    private final long batteryReading = 900;

    private final Map<Long, Long> settings = new HashMap<>();
    private long selectedSetting = -1;

    private volatile int mode = MODE_AWAKE;
    private double countsPerSecond = 0;
    /** Counts since its last dose clear: it comes with a dose from earlier use. */
    private double totalCounts = 25000;
    private double lowPowerSince = 0;
    private double sentCounts = 0;
    private long lastUpdate = System.nanoTime();

    private InputStream fromApp;
    private OutputStream toApp;
    private Thread link;
    private volatile boolean linked;
    private volatile boolean sleepRequested;

    /** The radiation level at the detector, in counts per second. */
    public synchronized void setCountsPerSecond(double cps) {
        advance();
        countsPerSecond = cps;
    }

    /** Sets the mode the detector is in, e.g. low power before it wakes to check in. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Counts since its last dose clear. */
    public long totalCounts() {
        return totalCountsNow();
    }

    public int mode() {
        return mode;
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * Starts serving one link: reads from fromApp, writes to toApp, on its own thread, until the
     * link drops ({@link #dropLink()}, command 14, or a stream error).
     */
    public void attach(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        linked = true;
        link = new Thread(this::serve, "Ct007StandIn");
        link.setDaemon(true);
        link.start();
    }

    /**
     * The detector goes to low power by itself (its button or its own timer): it announces the
     * mode (9 with mode 9), says Bluetooth is off (15) and drops the link.
     */
    public void enterLowPower() {
        sleepRequested = true;
    }

    /**
     * Drops the link as a detector does when it switches Bluetooth off: it stops reading and
     * writing and closes its end, so the app's next read finds the end of the stream.
     */
    public void dropLink() {
        linked = false;
        Thread t = link;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve() {
        byte[] frame = new byte[FRAME];
        int pos = 0;
        long nextReport = System.currentTimeMillis() + 1000;
        try {
            while (linked) {
                while (linked && fromApp.available() > 0) {
                    int b = fromApp.read();
                    if (b < 0) {
                        linked = false;
                        break;
                    }
                    pos = take(frame, pos, (byte) b);
                    if (pos == FRAME) {
                        pos = 0;
                        answer(frame);
                    }
                }
                if (linked && sleepRequested) {
                    sleepRequested = false;
                    enter(MODE_LOW_POWER);
                    send(9, 0, MODE_LOW_POWER);
                    send(15, 0, 0);
                    linked = false;
                }
                long now = System.currentTimeMillis();
                if (linked && now >= nextReport) {
                    nextReport = now + 1000;
                    if (mode == MODE_SURVEY) {
                        send(107, 0, countsSinceLastReport());
                    }
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            linked = false;
        }
        try {
            fromApp.close();
            toApp.close();
        } catch (IOException ignored) {
            // the link is gone either way
        }
    }

    /** Frame sync: FF FF at 0-1, any byte at 2-11, EE EE EE at 12-14. Returns the next position. */
    private static int take(byte[] frame, int pos, byte b) {
        boolean ok = pos < 2 ? b == (byte) 0xFF : pos < 12 || b == (byte) 0xEE;
        if (!ok) {
            return b == (byte) 0xFF ? take(frame, 0, b) : 0;
        }
        frame[pos] = b;
        return pos + 1;
    }

    private void answer(byte[] frame) throws IOException {
        int type = frame[2] & 0xFF;
        byte seq = frame[3];
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= ((long) (frame[4 + i] & 0xFF)) << (8 * i);
        }
        switch (type) {
            case 4:
                send(5, seq, deviceType);
                break;
            case 16:
                sendText(17, seq, version);
                break;
            case 72:
                send(73, seq, mode);
                break;
            case 106:
                send(107, seq, totalCountsNow());
                break;
            case 74:
                send(75, seq, alarmWindowSeconds());
                break;
            case 116:
                send(117, seq, 1);
                break;
            case 48:
                send(49, seq, value);
                break;
            case 54:
                synchronized (this) {
                    selectedSetting = value;
                }
                send(55, seq, value);
                break;
            case 52:
                synchronized (this) {
                    settings.put(selectedSetting, value);
                }
                send(53, seq, value);
                break;
            case 60:
                send(61, seq, 1);
                break;
            case 8:
                enter((int) value);
                send(9, seq, value);
                break;
            case 14:
                send(15, seq, 0);
                linked = false;
                break;
            case 62:
                synchronized (this) {
                    advance();
                    totalCounts = 0;
                    sentCounts = 0;
                }
                send(63, seq, 0);
                break;
            case 80:
                send(81, seq, batteryReading);
                break;
            case 13:
                break;
            default:
                send(19, seq, type);
                break;
        }
    }

    /** Entering survey starts the per-second reports afresh; entering low power starts its alarm watch. */
    private synchronized void enter(int newMode) {
        advance();
        sentCounts = totalCounts;
        if (newMode == MODE_LOW_POWER) {
            lowPowerSince = totalCounts;
        }
        mode = newMode;
    }

    /**
     * The detector's own alarm in low power: the alarm level comes from the settings the app wrote
     * (id 5 alarm in nSv/h, id 6 dose per count in nSv as float bits), and the alarm trips once the
     * counts since low power began reach what that level gives in 120 s. The answer is the seconds
     * the present rate takes to give those counts, or 0 while the alarm has not tripped.
     */
    private synchronized long alarmWindowSeconds() {
        Long alarm = settings.get(5L);
        Long perCount = settings.get(6L);
        if (alarm == null || perCount == null || countsPerSecond <= 0) {
            return 0;
        }
        double nSvPerCount = Float.intBitsToFloat((int) (long) perCount);
        if (nSvPerCount <= 0) {
            return 0;
        }
        double alarmCounts = alarm / (nSvPerCount * 3600.0) * 120.0;
        advance();
        if (totalCounts - lowPowerSince < alarmCounts) {
            return 0;
        }
        return Math.max(1, (long) Math.ceil(alarmCounts / countsPerSecond));
    }

    private synchronized void advance() {
        long now = System.nanoTime();
        totalCounts += countsPerSecond * (now - lastUpdate) / 1e9;
        lastUpdate = now;
    }

    private synchronized long totalCountsNow() {
        advance();
        return (long) totalCounts;
    }

    private synchronized long countsSinceLastReport() {
        advance();
        long whole = (long) (totalCounts - sentCounts);
        sentCounts += whole;
        return whole;
    }

    private void send(int type, int seq, long payload) throws IOException {
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++) {
            data[i] = (byte) (payload >>> (8 * i));
        }
        write(type, seq, data);
    }

    private void sendText(int type, int seq, String text) throws IOException {
        byte[] data = new byte[8];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, data, 0, Math.min(8, bytes.length));
        write(type, seq, data);
    }

    private void write(int type, int seq, byte[] payload) throws IOException {
        byte[] frame = new byte[FRAME];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) type;
        frame[3] = (byte) seq;
        System.arraycopy(payload, 0, frame, 4, 8);
        frame[12] = (byte) 0xEE;
        frame[13] = (byte) 0xEE;
        frame[14] = (byte) 0xEE;
        toApp.write(frame);
        toApp.flush();
    }
}
