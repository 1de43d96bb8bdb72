package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nu.obtalix.stubs.BleDetectorStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test glue between BLE detector stand-ins (stubs/BleDetectorStandIn) and Robolectric's Bluetooth
 * shadows, for any number of detectors at their own addresses. It plays the air between them:
 * <ul>
 * <li>the adapter is on; every 200 ms of looper time each advertising detector is reported to the
 * app's LE scan callbacks (BluetoothAdapter.startLeScan);</li>
 * <li>connectGatt on a detector's BluetoothDevice links up about 300 ms later once the detector
 * takes the link (retried until it does, failing with status 133 after 30 s, as Android does);
 * the link shows in BluetoothManager.getConnectionState, service discovery finds the detector's
 * services, descriptor writes turn its notifications on and off, characteristic writes reach it,
 * and its notifications reach the app's BluetoothGattCallback;</li>
 * <li>when a detector falls silent (reboot, out of range) the app hears of the lost link after the
 * supervision timeout, unless it disconnected first.</li>
 * </ul>
 * Create it before the app starts, {@link #add} the detectors, and {@link #close} it at the end.
 */
public class BleRadio implements BleDetectorStandIn.Radio {

    /** How long a silent detector's link lasts before the phone drops it. */
    private static final long SUPERVISION_TIMEOUT_MS = 2000;

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble air");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Link> links = new LinkedHashMap<>();
    private boolean open = true;

    /** One detector's radio link: its device and the app's current GATT client for it. */
    private final class Link {
        final BleDetectorStandIn detector;
        final BluetoothDevice device;
        volatile BluetoothGatt gatt;
        volatile boolean connected;

        Link(BleDetectorStandIn detector) {
            this.detector = detector;
            this.device = adapter.getRemoteDevice(detector.address());
        }
    }

    public BleRadio() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        main.postDelayed(this::advertise, 200);
    }

    /** A detector with the app's bundled firmware and BASIC versions, so no update is due. */
    public BleDetectorStandIn add(String address, String name) {
        BleDetectorStandIn detector = new BleDetectorStandIn(address, name);
        detector.setFirmwareRevision(Long.parseLong(asset("Botspine.version").get(0).trim()));
        String[] version = asset("CT007.version").get(0).trim().split("\\.");
        detector.setBasicVersion(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
        return add(detector);
    }

    public BleDetectorStandIn add(BleDetectorStandIn detector) {
        Link link = new Link(detector);
        shadowOf(link.device).setName(detector.name());
        shadowOf(link.device).setGattConnectionInterceptor(gatt -> linkUp(link, gatt));
        synchronized (this) {
            links.put(detector.address(), link);
        }
        return detector;
    }

    private List<String> asset(String name) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /** Runs on the main looper: each advertising detector is seen by the running LE scans. */
    private void advertise() {
        if (!open) {
            return;
        }
        for (Link link : snapshot()) {
            if (link.detector.advertising()) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(link.device, link.detector.rssi(), scanRecord(link.detector));
                }
            }
        }
        main.postDelayed(this::advertise, 200);
    }

    /** Flags, the complete local name and the 128-bit console service UUID, as AD structures. */
    private static byte[] scanRecord(BleDetectorStandIn detector) {
        byte[] name = detector.name().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length + 18];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (name.length + 1);
        record[i++] = 0x09;
        System.arraycopy(name, 0, record, i, name.length);
        i += name.length;
        record[i++] = 17;
        record[i++] = 0x07;
        long lsb = BleDetectorStandIn.CONSOLE_SERVICE.getLeastSignificantBits();
        long msb = BleDetectorStandIn.CONSOLE_SERVICE.getMostSignificantBits();
        for (int b = 0; b < 8; b++) {
            record[i++] = (byte) (lsb >> (8 * b));
        }
        for (int b = 0; b < 8; b++) {
            record[i++] = (byte) (msb >> (8 * b));
        }
        return record;
    }

    private synchronized List<Link> snapshot() {
        return new ArrayList<>(links.values());
    }

    private synchronized Link link(String address) {
        return links.get(address);
    }

    /** connectGatt was called: set up the client, then link up once the detector takes it. */
    private void linkUp(Link link, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.setGattCallback(new Tap(link, shadow.getGattCallback()));
        for (BluetoothGattService service : link.detector.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        link.gatt = gatt;
        final long deadline = System.currentTimeMillis() + 30000;
        final ScheduledFuture<?>[] attempt = new ScheduledFuture<?>[1];
        synchronized (attempt) {
            attempt[0] = air.scheduleWithFixedDelay(() -> {
                synchronized (attempt) {
                    if (attempt[0].isCancelled()) {
                        return;
                    }
                    if (link.gatt != gatt || shadow.isClosed()) {
                        attempt[0].cancel(false);
                    } else if (link.detector.connect(this)) {
                        attempt[0].cancel(false);
                        link.connected = true;
                        updateManagers();
                        shadow.notifyConnection(link.device.getAddress());
                    } else if (System.currentTimeMillis() > deadline) {
                        attempt[0].cancel(false);
                        shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }, 300, 100, TimeUnit.MILLISECONDS);
        }
    }

    /** Makes BluetoothManager.getConnectionState match the links, for every manager in sight. */
    private synchronized void updateManagers() {
        List<BluetoothManager> managers = new ArrayList<>();
        managers.add((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
        if (MainActivity.bleManager != null && MainActivity.bleManager.bluetoothManager != null) {
            managers.add(MainActivity.bleManager.bluetoothManager);
        }
        for (BluetoothManager manager : managers) {
            Object shadow = shadowOf(manager);
            List<?> devices = ReflectionHelpers.getField(shadow, "bleDevices");
            synchronized (devices) {
                devices.clear();
                for (Link link : links.values()) {
                    if (link.connected) {
                        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, link.device);
                    }
                }
            }
        }
    }

    private void linkDown(Link link) {
        link.connected = false;
        updateManagers();
        link.detector.disconnect(this);
    }

    @Override
    public void notify(BleDetectorStandIn detector, BluetoothGattCharacteristic characteristic) {
        Link link = link(detector.address());
        BluetoothGatt gatt = link == null ? null : link.gatt;
        if (gatt != null && link.connected) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void silent(BleDetectorStandIn detector) {
        final Link link = link(detector.address());
        final BluetoothGatt gatt = link == null ? null : link.gatt;
        if (gatt == null || air.isShutdown()) {
            return;
        }
        air.schedule(() -> {
            if (link.gatt == gatt && link.connected) {
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                shadow.notifyDisconnection(link.device.getAddress());
            }
        }, SUPERVISION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Whether the app holds a link to the detector at this address. */
    public boolean linked(String address) {
        Link link = link(address);
        return link != null && link.connected;
    }

    public void close() {
        open = false;
        air.shutdownNow();
        for (Link link : snapshot()) {
            link.detector.shutdown();
        }
    }

    /**
     * Sits between a GATT client and the app's callback: passes on every callback the app can get
     * (it never reads descriptors, asks for an MTU or reads the RSSI), and tells the detector what
     * the app wrote and when the link went down.
     */
    private final class Tap extends BluetoothGattCallback {
        final Link link;
        final BluetoothGattCallback app;

        Tap(Link link, BluetoothGattCallback app) {
            this.link = link;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link.gatt == gatt && link.connected) {
                linkDown(link);
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (link.connected) {
                link.detector.written(characteristic.getUuid(), characteristic.getValue());
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (link.connected && BleDetectorStandIn.CLIENT_CONFIG.equals(descriptor.getUuid())) {
                link.detector.configure(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
