package nu.obtalix.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an external Bluetooth LE radiation detector, for tests only; the app never uses it.
 * The real detector cannot be reached from here, so this plays its side of the radio: a GATT
 * attribute table and a small BASIC console, run from its own table of values.
 * <ul>
 * <li>GATT: a counts service (counts characteristic, notify), a console service (one characteristic
 * it notifies its console output on, one the phone writes console input to), battery level,
 * device information with the firmware revision ("Build: " and the revision number), and the OAD
 * service with its identify and block characteristics. The battery and firmware values live in the
 * characteristics themselves, so a read returns them.</li>
 * <li>Console: input lines end with a line feed and may come in several writes. A line that starts
 * with a number is a program line (the number alone deletes it). {@code NEW}, {@code LIST [n]},
 * {@code RUN}, {@code MEM} (free program bytes), {@code PRINT item,item...} (items are numbers,
 * variables A..Z, array cells such as T(31), or "text"; printed one after the other, then a line
 * feed), {@code A = n}, {@code BUZZER ON|OFF}, {@code COUNTER 0, CLEAR}, {@code TIMER n STOP},
 * {@code TIMER n, ms REPEAT GOSUB line} and {@code REBOOT [UP]}. There is no echo. Replies go out
 * as notifications of at most 20 bytes, only after the phone has enabled them.</li>
 * <li>Variables are set by running the program: at boot (and on RUN) the lines are run in order
 * up to END; only assignments (including a list such as {@code X = 0,1,1} into X(0), X(1), ...)
 * and REM do anything. A program line entered from the console therefore takes effect at the next
 * boot, as on the detector.</li>
 * <li>Counts: counter 0 counts pulses at {@link #setCountRate} pulses per second while the
 * detector is powered. Each tick of timer 0 (the report routine) sends the pulses counted since
 * the last report on the counts characteristic, 4 bytes little-endian.</li>
 * <li>REBOOT silences the radio at once, stops the timers and clears the counter; the detector
 * advertises again after 2 s, with the program run anew. REBOOT UP does the
 * same but boots the update image (image A) instead of the application image (image B).</li>
 * <li>OAD (TI style): each image has an 8-byte header (version word whose low bit is the image
 * type, 0 = A and 1 = B; length in 4-byte words; 4-byte UID), little-endian. A write to the
 * identify characteristic whose type is the running image's type is refused with a notification
 * of the running image's header; a write of the other type with a whole header (length above 0)
 * is taken as the header of a new image, whose 16-byte blocks then come on the block
 * characteristic, each as a 2-byte block number and the block. Any other identify write is
 * ignored. Once every block is in, the detector reboots into the new image; its firmware revision
 * is then the one its table gives for the new image's UID ({@link #setImageRevision}).</li>
 * </ul>
 * It starts with a program like the app's S.txt (type 0), firmware revision 20160927150143 and
 * BASIC version 1.0; {@link #setFirmwareRevision} and {@link #setBasicVersion} change them. All
 * detector work runs on the detector's own thread; {@link #shutdown()} ends it.
 */
public class BleDetectorStandIn {

    /** The phone side of the radio, as the test glue plays it. */
    public interface Radio {
        /** The detector notifies a characteristic whose value it has just set. */
        void notify(BleDetectorStandIn detector, BluetoothGattCharacteristic characteristic);

        /** The detector stopped answering (reboot, out of range) while the phone was linked. */
        void silent(BleDetectorStandIn detector);
    }

    public static final UUID COUNT_SERVICE = UUID.fromString("f100ffd0-0451-4100-b100-000000000000");
    public static final UUID COUNTS = UUID.fromString("f100ffd1-0451-4100-b100-000000000000");
    public static final UUID CONSOLE_SERVICE = UUID.fromString("25fb9e91-1616-448d-b5a3-f70a64bda73a");
    /** The detector's console output, notified to the phone. */
    public static final UUID CONSOLE_TX = UUID.fromString("c3fbc9e2-676b-9fb5-3749-2f471dcf07b2");
    /** The detector's console input, written by the phone. */
    public static final UUID CONSOLE_RX = UUID.fromString("d6af9b3c-fe92-1cb2-f74b-7afb7de57e6d");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final String FIRMWARE_PREFIX = "Build: ";
    static final int PROGRAM_BYTES = 4096;
    static final int MAX_CHUNK = 20;

    private static final Pattern ASSIGN = Pattern.compile("([A-Z])\\s*(?:\\(\\s*(\\d+)\\s*\\))?\\s*=\\s*(.+)");
    private static final Pattern TIMER_START = Pattern.compile("TIMER\\s+(\\d+)\\s*,\\s*(\\d+)\\s+REPEAT\\s+GOSUB\\s+(\\d+)");
    private static final Pattern TIMER_STOP = Pattern.compile("TIMER\\s+(\\d+)\\s+STOP");
    private static final Pattern COUNTER_CLEAR = Pattern.compile("COUNTER\\s+(\\d+)\\s*,\\s*CLEAR");
    private static final Pattern CELL = Pattern.compile("([A-Z])\\s*(?:\\(\\s*(\\d+)\\s*\\))?");

    private final String address;
    private final String name;
    private final ScheduledExecutorService cpu;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    // The detector's table; guarded by this.
    private final TreeMap<Integer, String> program = new TreeMap<>();
    private final Map<String, Long> variables = new HashMap<>();
    private final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final List<String> consoleLines = new ArrayList<>();
    private final StringBuilder input = new StringBuilder();
    private long firmwareRevision = 20160927150143L;
    private int batteryLevel = 87;
    private int rssi = -60;
    private double countRate = 50.0;
    private double pendingCounts;
    private long countedSince;
    private final long rebootMillis = 2000;
    private boolean powered;
    private boolean inRange = true;
    private int boots;
    private Radio radio;
    // OAD: the two image headers it holds, the one it runs, and the image coming in.
    private byte[] imageA = {0x00, 0x00, 0x10, 0x00, 'A', 'A', 'A', 'A'};
    private byte[] imageB = {0x03, 0x00, 0x10, 0x00, 'B', 'B', 'B', 'B'};
    private boolean runningA;
    private final Map<String, Long> imageRevisions = new HashMap<>();
    private byte[] incomingHeader;
    private byte[] incomingImage;
    private boolean[] blocksIn;
    private byte[] lastImage;

    public BleDetectorStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        this.cpu = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "detector " + address);
            t.setDaemon(true);
            return t;
        });
        addService(COUNT_SERVICE, characteristic(COUNTS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        addService(CONSOLE_SERVICE,
                characteristic(CONSOLE_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(CONSOLE_RX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        addService(BATTERY_SERVICE, characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        addService(DEVICE_INFO_SERVICE, characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ));
        addService(OAD_SERVICE,
                characteristic(OAD_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(OAD_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        String[] lines = {
                "10 REM CT007-S detector program",
                "20 T(0) = 0",
                "30 T(31) = 1",
                "40 T(32) = 0",
                "50 T(35) = 1",
                "126 T(36) = 0",
                "127 T(2) = 1",
                "150 V = 1000",
                "153 F = 0",
                "154 T(12) = 0",
                "155 X = 0,1,1,1,1,0,0,0,0,0,0",
                "156 W = 17241",
                "190 END",
                "2100 REM 200 ms timer: count report",
                "2105 RETURN",
                "2110 REM 1 s timer",
                "2115 RETURN",
                "3630 REM \"" + name + "\"",
                "3640 REM \"" + address + "\""};
        synchronized (this) {
            for (String line : lines) {
                enterLine(line);
            }
            characteristics.get(BATTERY_LEVEL).setValue(new byte[]{(byte) batteryLevel});
            characteristics.get(FIRMWARE_REVISION).setValue((FIRMWARE_PREFIX + firmwareRevision).getBytes(StandardCharsets.US_ASCII));
            boot();
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristics.put(uuid, c);
        return c;
    }

    private void addService(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            service.addCharacteristic(c);
        }
        services.add(service);
    }

    // ---- radio side, called by the glue -------------------------------------------------------

    public String address() {
        return address;
    }

    public String name() {
        return name;
    }

    public synchronized int rssi() {
        return rssi;
    }

    /** The GATT services, the same objects for every connection. */
    public List<BluetoothGattService> services() {
        return Collections.unmodifiableList(services);
    }

    /** Powered, in range and free: a phone can see it and connect. */
    public synchronized boolean advertising() {
        return powered && inRange && radio == null;
    }

    /** A phone links up; false while the detector cannot take it. */
    public synchronized boolean connect(Radio phone) {
        if (!advertising()) {
            return false;
        }
        unlink();
        radio = phone;
        return true;
    }

    /** The link is gone (the phone left, or the phone noticed the detector was silent). */
    public synchronized void disconnect(Radio phone) {
        if (radio == phone) {
            unlink();
        }
    }

    /** Drops the link state (phone, subscriptions, partial input); returns the phone it had. */
    private Radio unlink() {
        Radio lost = radio;
        radio = null;
        subscribed.clear();
        input.setLength(0);
        return lost;
    }

    /** The phone wrote a client configuration descriptor: notifications on or off. */
    public synchronized void configure(UUID characteristic, byte[] value) {
        if (value != null && value.length > 0 && (value[0] & 0x03) != 0) {
            subscribed.add(characteristic);
        } else {
            subscribed.remove(characteristic);
        }
    }

    /** The phone wrote a characteristic; the detector handles it on its own thread. */
    public void written(UUID characteristic, byte[] value) {
        final byte[] data = value == null ? new byte[0] : value.clone();
        if (cpu.isShutdown()) {
            return;
        }
        if (CONSOLE_RX.equals(characteristic)) {
            cpu.execute(() -> consoleInput(data));
        } else if (OAD_IDENTIFY.equals(characteristic)) {
            cpu.execute(() -> identify(data));
        } else if (OAD_BLOCK.equals(characteristic)) {
            cpu.execute(() -> block(data));
        }
    }

    // ---- test side: the detector's surroundings and its table ---------------------------------

    /** Moves the detector into or out of radio range. */
    public void setInRange(boolean in) {
        Radio lost;
        synchronized (this) {
            inRange = in;
            lost = in ? null : unlink();
        }
        if (lost != null) {
            lost.silent(this);
        }
    }

    public synchronized void setCountRate(double pulsesPerSecond) {
        countRate = pulsesPerSecond;
    }

    public synchronized void setBatteryLevel(int percent) {
        batteryLevel = percent;
        characteristics.get(BATTERY_LEVEL).setValue(new byte[]{(byte) percent});
    }

    public synchronized void setFirmwareRevision(long revision) {
        firmwareRevision = revision;
        characteristics.get(FIRMWARE_REVISION).setValue((FIRMWARE_PREFIX + revision).getBytes(StandardCharsets.US_ASCII));
    }

    /** Sets the BASIC program's version lines (T(31).T(32)) and their values. */
    public synchronized void setBasicVersion(int major, int minor) {
        enterLine("30 T(31) = " + major);
        enterLine("40 T(32) = " + minor);
        variables.put("T(31)", (long) major);
        variables.put("T(32)", (long) minor);
    }

    /** The firmware revision the detector reports once it runs an image with this 4-character UID. */
    public synchronized void setImageRevision(String uid, long revision) {
        imageRevisions.put(uid, revision);
    }

    /** How many blocks of the incoming (or last received) image have arrived. */
    public synchronized int imageBlocksReceived() {
        int n = 0;
        if (blocksIn != null) {
            for (boolean in : blocksIn) {
                n += in ? 1 : 0;
            }
        }
        return n;
    }

    /** The last image received in full, or null. */
    public synchronized byte[] receivedImage() {
        return lastImage == null ? null : lastImage.clone();
    }

    /** A variable's value, e.g. "F" or "T(12)"; 0 when unset, as in BASIC. */
    public synchronized long variable(String cell) {
        Long v = variables.get(cell.replace(" ", "").toUpperCase(Locale.ROOT));
        return v == null ? 0 : v;
    }

    /** A program line's text after its number, or null. */
    public synchronized String programLine(int number) {
        return program.get(number);
    }

    public synchronized List<String> consoleLines() {
        return new ArrayList<>(consoleLines);
    }

    public synchronized boolean timerRunning(int timer) {
        return timers.containsKey(timer);
    }

    /** How often it has booted (1 after power-on). */
    public synchronized int boots() {
        return boots;
    }

    public synchronized boolean linked() {
        return radio != null;
    }

    public void shutdown() {
        cpu.shutdownNow();
    }

    // ---- the detector's work ------------------------------------------------------------------

    private void consoleInput(byte[] data) {
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            if (!powered || radio == null) {
                return;
            }
            input.append(new String(data, StandardCharsets.US_ASCII));
            int end;
            while ((end = input.indexOf("\n")) >= 0) {
                lines.add(input.substring(0, end).replace("\r", ""));
                input.delete(0, end + 1);
            }
        }
        for (String line : lines) {
            String reply;
            synchronized (this) {
                consoleLines.add(line);
                reply = execute(line.trim());
            }
            send(reply);
        }
    }

    /** Runs one console line and returns its output. Holds the lock. */
    private String execute(String line) {
        if (line.isEmpty()) {
            return "";
        }
        if (Character.isDigit(line.charAt(0))) {
            enterLine(line);
            return "";
        }
        String cmd = line.toUpperCase(Locale.ROOT);
        Matcher m;
        if (cmd.startsWith("PRINT")) {
            return print(line.substring(5)) + "\n";
        } else if (cmd.equals("MEM")) {
            return (PROGRAM_BYTES - programBytes()) + " bytes free\n";
        } else if (cmd.startsWith("LIST")) {
            StringBuilder out = new StringBuilder();
            String arg = line.substring(4).trim();
            for (Map.Entry<Integer, String> e : program.entrySet()) {
                if (arg.isEmpty() || e.getKey().toString().equals(arg)) {
                    out.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
                }
            }
            return out.toString();
        } else if (cmd.equals("NEW")) {
            program.clear();
            variables.clear();
            return "";
        } else if (cmd.equals("RUN")) {
            run();
            return "";
        } else if (cmd.startsWith("REBOOT")) {
            runningA = cmd.endsWith("UP");
            reboot();
            return "";
        } else if (cmd.equals("BUZZER OFF") || cmd.equals("BUZZER ON")) {
            return "";
        } else if ((m = COUNTER_CLEAR.matcher(cmd)).matches()) {
            pendingCounts = 0;
            countedSince = System.nanoTime();
            return "";
        } else if ((m = TIMER_STOP.matcher(cmd)).matches()) {
            ScheduledFuture<?> t = timers.remove(Integer.parseInt(m.group(1)));
            if (t != null) {
                t.cancel(false);
            }
            return "";
        } else if ((m = TIMER_START.matcher(cmd)).matches()) {
            final int timer = Integer.parseInt(m.group(1));
            long period = Math.max(10, Long.parseLong(m.group(2)));
            final int routine = Integer.parseInt(m.group(3));
            ScheduledFuture<?> old = timers.remove(timer);
            if (old != null) {
                old.cancel(false);
            }
            timers.put(timer, cpu.scheduleAtFixedRate(() -> tick(timer, routine), period, period, TimeUnit.MILLISECONDS));
            return "";
        } else if (ASSIGN.matcher(cmd).matches()) {
            assign(cmd);
            return "";
        }
        return "?SYNTAX ERROR\n";
    }

    private void enterLine(String line) {
        int i = 0;
        while (i < line.length() && Character.isDigit(line.charAt(i))) {
            i++;
        }
        int number = Integer.parseInt(line.substring(0, i));
        String text = line.substring(i).trim();
        if (text.isEmpty()) {
            program.remove(number);
        } else {
            program.put(number, text);
        }
    }

    private int programBytes() {
        int bytes = 0;
        for (String text : program.values()) {
            bytes += text.length() + 4;
        }
        return bytes;
    }

    private String print(String items) {
        StringBuilder out = new StringBuilder();
        for (String item : splitItems(items)) {
            item = item.trim();
            if (item.startsWith("\"")) {
                out.append(item, 1, Math.max(1, item.lastIndexOf('"')));
            } else if (!item.isEmpty()) {
                out.append(value(item.toUpperCase(Locale.ROOT)));
            }
        }
        return out.toString();
    }

    private static List<String> splitItems(String items) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i < items.length(); i++) {
            char c = items.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && (c == ',' || c == ';')) {
                out.add(items.substring(start, i));
                start = i + 1;
            }
        }
        out.add(items.substring(start));
        return out;
    }

    private long value(String expr) {
        expr = expr.trim();
        if (expr.isEmpty()) {
            return 0;
        }
        if (Character.isDigit(expr.charAt(0)) || expr.charAt(0) == '-') {
            return Math.round(Double.parseDouble(expr));
        }
        Matcher m = CELL.matcher(expr);
        if (m.matches()) {
            Long v = variables.get(cellName(m.group(1), m.group(2)));
            return v == null ? 0 : v;
        }
        return 0;
    }

    private static String cellName(String letter, String index) {
        return index == null ? letter : letter + "(" + Integer.parseInt(index) + ")";
    }

    private void assign(String statement) {
        Matcher m = ASSIGN.matcher(statement.toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return;
        }
        List<String> values = splitItems(m.group(3));
        if (m.group(2) == null && values.size() > 1) {
            for (int i = 0; i < values.size(); i++) {
                variables.put(m.group(1) + "(" + i + ")", value(values.get(i)));
            }
        } else {
            variables.put(cellName(m.group(1), m.group(2)), value(values.get(0)));
        }
    }

    /** Runs the program from its first line up to END. */
    private void run() {
        variables.clear();
        runFrom(Integer.MIN_VALUE, false);
    }

    /** Runs the assignments from a line up to END, or in a subroutine also up to RETURN. */
    private void runFrom(int line, boolean subroutine) {
        for (String text : program.tailMap(line).values()) {
            String statement = text.toUpperCase(Locale.ROOT);
            if (statement.startsWith("END") || subroutine && statement.startsWith("RETURN")) {
                break;
            }
            if (!statement.startsWith("REM")) {
                assign(statement);
            }
        }
    }

    private void tick(int timer, int routine) {
        BluetoothGattCharacteristic report = null;
        synchronized (this) {
            if (!powered) {
                return;
            }
            runFrom(routine, true);
            if (timer == 0) {
                count();
                long whole = (long) Math.floor(pendingCounts);
                pendingCounts -= whole;
                report = characteristics.get(COUNTS);
                report.setValue(new byte[]{(byte) whole, (byte) (whole >> 8), (byte) (whole >> 16), (byte) (whole >> 24)});
            }
        }
        if (report != null) {
            notifyPhone(report);
        }
    }

    private void count() {
        long now = System.nanoTime();
        pendingCounts += countRate * (now - countedSince) / 1e9;
        countedSince = now;
    }

    private void reboot() {
        for (ScheduledFuture<?> t : timers.values()) {
            t.cancel(false);
        }
        timers.clear();
        powered = false;
        final Radio lost = unlink();
        if (lost != null) {
            cpu.execute(() -> lost.silent(this));
        }
        cpu.schedule(() -> {
            synchronized (BleDetectorStandIn.this) {
                boot();
            }
        }, rebootMillis, TimeUnit.MILLISECONDS);
    }

    /** Power-on: runs the program, clears the counter, starts advertising. Holds the lock. */
    private void boot() {
        run();
        pendingCounts = 0;
        countedSince = System.nanoTime();
        powered = true;
        boots++;
    }

    /** An identify write: refuse with the running header, or take a new image's header. */
    private void identify(byte[] data) {
        BluetoothGattCharacteristic reply = null;
        synchronized (this) {
            if (!powered || radio == null || data.length == 0) {
                return;
            }
            byte[] running = runningA ? imageA : imageB;
            int words = data.length >= 4 ? (data[2] & 0xFF) | (data[3] & 0xFF) << 8 : 0;
            if ((data[0] & 1) == (running[0] & 1)) {
                reply = characteristics.get(OAD_IDENTIFY);
                reply.setValue(running.clone());
            } else if (data.length >= 8 && words > 0) {
                incomingHeader = Arrays.copyOf(data, 8);
                incomingImage = new byte[words * 4];
                blocksIn = new boolean[(words * 4 + 15) / 16];
            }
        }
        if (reply != null) {
            notifyPhone(reply);
        }
    }

    /** A block write: 2-byte block number, then 16 bytes; the last one boots the new image. */
    private synchronized void block(byte[] data) {
        if (!powered || radio == null || incomingHeader == null || data.length < 3) {
            return;
        }
        int number = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
        if (number >= blocksIn.length) {
            return;
        }
        int offset = number * 16;
        System.arraycopy(data, 2, incomingImage, offset, Math.min(data.length - 2, incomingImage.length - offset));
        blocksIn[number] = true;
        for (boolean in : blocksIn) {
            if (!in) {
                return;
            }
        }
        lastImage = incomingImage;
        if ((incomingHeader[0] & 1) == 1) {
            imageB = incomingHeader;
        } else {
            imageA = incomingHeader;
        }
        Long revision = imageRevisions.get(new String(incomingHeader, 4, 4, StandardCharsets.US_ASCII));
        if (revision != null) {
            setFirmwareRevision(revision);
        }
        incomingHeader = null;
        runningA = false;
        reboot();
    }

    private void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        BluetoothGattCharacteristic tx = characteristics.get(CONSOLE_TX);
        for (int i = 0; i < bytes.length; i += MAX_CHUNK) {
            synchronized (this) {
                tx.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + MAX_CHUNK)));
            }
            notifyPhone(tx);
        }
    }

    private void notifyPhone(BluetoothGattCharacteristic characteristic) {
        Radio phone;
        synchronized (this) {
            phone = radio;
            if (phone == null || !subscribed.contains(characteristic.getUuid())) {
                return;
            }
        }
        phone.notify(this, characteristic);
    }
}
