/*
 * Android bound service that holds up to two Bluetooth LE GATT connections, kept in firstGatt and
 * secondGatt and chosen by comparing a caller's address with MainActivity.device1Address and
 * device2Address. initialize must run first: it publishes the static instance and takes the
 * adapter from the shared BluetoothManager. connect then opens a handle whose callbacks go to
 * GattEventHandler or GattEventHandler2, and can refresh the GATT cache right after. Reads, writes
 * and notification setup use the handle picked by address. Writes set the shared busy flag, the
 * broadcast helpers clear it as they send result intents, and waitWhileBusy polls it so callers
 * can run one operation after another.
 */
package nu.obtalix.bluetoothLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import nu.obtalix.gammaguard.DetectorSettings;
import nu.obtalix.gammaguard.MainActivity;
import nu.obtalix.ct007.utilities.AppState;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressWarnings("MissingPermission")
public class BluetoothLeService extends Service {

    /**
     * Public and static, so other classes read and assign these through the class without a
     * service instance; no method in this class assigns or reads them.
     */
    public static BluetoothGattCharacteristic batteryCharacteristic1;
    public static BluetoothGattCharacteristic radCountCharacteristic1;
    public static BluetoothGattCharacteristic oadIdentifyCharacteristic1;
    public static BluetoothGattCharacteristic oadBlockCharacteristic1;
    public static BluetoothGattCharacteristic commInputCharacteristic1;

    public static BluetoothGattCharacteristic commOutputCharacteristic1;
    public static BluetoothGattCharacteristic firmwareCharacteristic1;
    public static BluetoothGattCharacteristic batteryCharacteristic2;
    public static BluetoothGattCharacteristic radCountCharacteristic2;
    public static BluetoothGattCharacteristic oadIdentifyCharacteristic2;
    public static BluetoothGattCharacteristic oadBlockCharacteristic2;
    public static BluetoothGattCharacteristic commInputCharacteristic2;
    public static BluetoothGattCharacteristic commOutputCharacteristic2;
    public static BluetoothGattCharacteristic firmwareCharacteristic2;

    /**
     * Last address for which connect started a connection, including one that matched neither
     * device; scheduleReconnect only logs it.
     */
    private String connectedAddress;


    /**
     * Set by initialize, even when initialization then fails; getInstance and getGattForAddress
     * read it, and it stays null until initialize has run.
     */
    private static BluetoothLeService instance = null;
    static String tag = "BluetoothLeService";
    private String deviceName;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Static, set to null in the static initializer at the end of the class; nothing else in this
     * class reads or writes payload or statusText.
     */
    public static byte[] payload;
    public static String statusText;

    /**
     * Handle for the device at MainActivity.device1Address; secondGatt serves device2Address the
     * same way. Each is replaced in connect and closed and set to null in closeGatts and
     * onDestroy.
     */
    BluetoothGatt firstGatt = null;
    BluetoothGatt secondGatt = null;

    /**
     * Set by the write methods and cleared by the broadcast helpers, or by the write method itself
     * when the write is refused or not issued, as no callback follows then. It is volatile so a
     * change made on one thread is seen by the polling loop in waitWhileBusy.
     */
    volatile boolean busy = false;
    /**
     * Both singletons are read once, when the service object is built, so a later reassignment of
     * DetectorSettings.instance or AppState.instance is not seen here.
     */
    private DetectorSettings preferences = DetectorSettings.instance;
    AppState appState = AppState.instance;

    /**
     * Returned from onBind, so a client bound in the same process calls getService on it to reach
     * this object.
     */
    private final IBinder binder = new LocalBinder(this);

    /**
     * Sends the given context's broadcast with the device address and status as extras. busy is
     * cleared before the send, while the two characteristic helpers clear it after.
     */
    final void broadcastStatus(Context context, String action, String address, int status) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(BluetoothLeService.EXTRA_ADDRESS, address);
        intent.putExtra(BluetoothLeService.EXTRA_STATUS, status);
        busy = false;
        context.sendBroadcast(intent);
    }

    /**
     * Keys for the extras that the broadcast helpers put on each intent.
     */
    public final static String EXTRA_DATA = "nu.obtalix.bluetoothLE.EXTRA_DATA";
    public final static String EXTRA_UUID = "nu.obtalix.bluetoothLE.EXTRA_UUID";
    public final static String EXTRA_STATUS = "nu.obtalix.bluetoothLE.EXTRA_STATUS";
    public final static String EXTRA_ADDRESS = "nu.obtalix.bluetoothLE.EXTRA_ADDRESS";

    /**
     * Sends the characteristic's UUID string, its current value and the status as extras. The
     * value is whatever getValue returns when the intent is built, so it must be the result to
     * report.
     */
    void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic, int status) {
        Intent intent = new Intent();
        intent.setAction(action);
        Log.d(tag, action);
        intent.putExtra(BluetoothLeService.EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(BluetoothLeService.EXTRA_DATA, characteristic.getValue());
        intent.putExtra(BluetoothLeService.EXTRA_STATUS, status);
        sendBroadcast(intent);
        busy = false;
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    private boolean refreshGattCache(BluetoothGatt gatt) {
        // Stays false when the lookup or the call throws, or when refresh returns false.
        boolean refreshed = false;

        try {
            // getMethod throws NoSuchMethodException when the method is absent, and the catch
            // below turns that into a false result.
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                // invoke returns an Object, which is cast to Boolean and unboxed into refreshed.
                refreshed = (Boolean)refreshMethod.invoke(gatt, new Object[0]);
            }
        } catch (Exception e) {
            Log.e(tag, "Test: An exception occured while refreshing device");
        }

        return refreshed;
    }

    /**
     * Same extras as broadcastCharacteristic, without the log line; it also clears busy only after
     * the send.
     */
    final void broadcastCharacteristicUpdate(String action, BluetoothGattCharacteristic characteristic, int status) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(BluetoothLeService.EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(BluetoothLeService.EXTRA_DATA, characteristic.getValue());
        intent.putExtra(BluetoothLeService.EXTRA_STATUS, status);
        sendBroadcast(intent);
        busy = false;
    }

    public static BluetoothLeService getInstance() {
        return instance;
    }

    /**
     * Uses the static instance, so initialize must have run, and address must not be null. An
     * address matching neither device gives null.
     */
    public static BluetoothGatt getGattForAddress(String address) {
        BluetoothGatt gatt = null;
        Log.d(tag, "Test: Address to match: " + address);

        // Device 1 is checked first, so if both device addresses are equal the first handle is
        // returned.
        if (address.equals(MainActivity.device1Address)) {
            gatt = instance.firstGatt;
        } else if (address.equals(MainActivity.device2Address)) {
            gatt = instance.secondGatt;
        } else {
            Log.d("BluetoothLeService", "Test: Failed to match address");
        }

        return gatt;
    }

    // Little-endian conversion
    public long bytesToLong(byte[] bytes) {
        long value = 0L;

        for(int i = 0; i < bytes.length; ++i) {
            // The byte at index i is masked to 0..255 and shifted left by 8*i, so the first byte
            // is the least significant. Example: {0x01, 0x02} gives 1 + (2 << 8) = 513; an empty
            // array gives 0.
            value += ((long)(255 & bytes[i])) << 8 * i;
        }

        return value;
    }

    /**
     * Closes and drops both handles, so later calls find null handles and isReadyFor returns false
     * for a known device until connect runs again.
     */
    public void closeGatts() {
        if (this.firstGatt != null) {
            this.firstGatt.close();
            this.firstGatt = null;
        }

        if (this.secondGatt != null) {
            this.secondGatt.close();
            this.secondGatt = null;
        }

    }

    /**
     * Needs isReadyFor(address). Unlike the write methods it does not set busy, so isReadyFor does
     * not hold back a call that follows; the boolean returned by readCharacteristic is not used.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic,String address) {
        if (this.isReadyFor(address)) {
            Log.d(tag, "read characteristic");

            if (address.equals(MainActivity.device1Address)){
                Log.d(tag, "The characterisic set is being read for the first device at: " + address);
                Log.d(tag, "UUID used for characteristic: " + characteristic.getUuid());

                this.firstGatt.readCharacteristic(characteristic);
            } else if (address.equals(MainActivity.device2Address)) {
                Log.d(tag, "The characteristic set is being read fot he second device at: " + address);
                Log.d(tag, "UUID used for characteristic: " + characteristic.getUuid());

                secondGatt.readCharacteristic(characteristic);

            } else {
                Log.d(tag, "Logic has not been setup for this case");
            }
        }

    }

    /**
     * Polls busy every 10 ms. Returns true once busy is false, false when time runs out.
     */
    public boolean waitWhileBusy(int timeoutMs) {
        // The budget is counted in 10 ms steps. Example: 50 ms gives 5; each pass takes one off
        // before it tests, so at most 4 sleeps of 10 ms happen before remaining reaches 0 and
        // false is returned.
        int remaining = timeoutMs / 10;

        do {
            --remaining;
            // Because the step is taken off before the test, a timeout under 20 ms leaves
            // remaining at 0 or less at once, and false is returned even when busy is already
            // clear.
            if (remaining <= 0 || !this.busy) {
                break;
            }

            try {
                // An interrupt is printed and the loop goes on, so waiting does not stop early on
                // interrupt.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(true);

        return remaining > 0;
    }

    /**
     * Returns true only when the stack accepted the write. false means the handle was not ready,
     * the address matched neither device, or the write was refused.
     */
    public boolean writeCharacteristicByte(BluetoothGattCharacteristic characteristic, byte value, String address) {
        boolean success = false;
        // Marks busy before the write is issued. A broadcast helper clears it once the write is
        // done; a write that is refused or not issued clears it below.
        if (this.isReadyFor(address)) {
            // The byte is stored into the characteristic object passed in, so it stays as that
            // characteristic's value after this call.
            characteristic.setValue(new byte[]{value});
            this.busy = true;

            if (address.equals(MainActivity.device1Address)) {
                success = this.firstGatt.writeCharacteristic(characteristic);
            } else if (address.equals(MainActivity.device2Address)) {
                success = this.secondGatt.writeCharacteristic(characteristic);
            }

            // An address matching neither device leaves success false here, and busy is cleared
            // again like a refused write.
            if (!success) {
                this.busy = false;
                Log.d(tag, "Test: BLE write failed");
            }
        }

        return success;
    }

    /**
     * Turns notifications on or off for three characteristics: rad count, OAD identify and comm
     * input. It neither checks isReadyFor nor sets busy, and the descriptor write's result is not
     * read.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable, String address) {
        boolean result = false;
        // A null characteristic returns false with nothing sent.
        if (characteristic == null) {
            Log.d("BluetoothLeService",  "services are empty");
        } else {
            String uuid = characteristic.getUuid().toString();
            Log.d(tag, "Test: Enabling notification for " + uuid);

            if (address.equals(MainActivity.device1Address)) {
                // Each branch first enables or disables local delivery with
                // setCharacteristicNotification, then writes the client configuration descriptor
                // so the device itself starts or stops sending. A characteristic without that
                // descriptor still returns true.
                if (uuid.equals(GattUuids.radCountUuid)) {
                    this.firstGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: Rad count characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.firstGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else if (uuid.equals(GattUuids.oadIdentifyUuid)) {
                    this.firstGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: OAD identify characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.firstGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else if (uuid.equals(GattUuids.commInputUuid)) {
                    this.firstGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: Comm input characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.firstGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else {
                    Log.d(tag, "Test: Unknown characteristic");
                }
            } else if (address.equals(MainActivity.device2Address)) {
                if (uuid.equals(GattUuids.radCountUuid)) {
                    this.secondGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: Rad count characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.secondGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else if (uuid.equals(GattUuids.oadIdentifyUuid)) {
                    this.secondGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: OAD identify characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.secondGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else if (uuid.equals(GattUuids.commInputUuid)) {
                    this.secondGatt.setCharacteristicNotification(characteristic, enable);
                    Log.d(tag, "Test: Comm input characteristic notification set");
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
                    if (descriptor != null) {
                        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        this.secondGatt.writeDescriptor(descriptor);
                    }

                    result = true;
                } else {
                    Log.d(tag, "Test: Unknown characteristic");
                }
            } else {
                // An address matching neither device returns true, though no call is made.
                result = true;
            }
        }

        return result;
    }

    /**
     * Same steps as writeCharacteristicByte, but the whole array becomes the characteristic's
     * value.
     */
    public boolean writeCharacteristicBytes(BluetoothGattCharacteristic characteristic, byte[] value, String address) {
        boolean success = false;
        if (this.isReadyFor(address)) {
            characteristic.setValue(value);
            this.busy = true;
            if (address.equals(MainActivity.device1Address)) {
                success = this.firstGatt.writeCharacteristic(characteristic);
            } else if (address.equals(MainActivity.device2Address)) {
                success = this.secondGatt.writeCharacteristic(characteristic);
            }

            if (!success) {
                this.busy = false;
                Log.d(tag, "Test: BLE write failed");
            }
        }

        return success;
    }

    /**
     * True when the matched handle exists, the adapter was set by initialize and no write is
     * pending. address must not be null.
     */
    public boolean isReadyFor(String address) {
        // Example: an address equal to device1Address checks firstGatt, one equal to
        // device2Address checks secondGatt, and any other address counts as having a handle, so
        // only the adapter and busy decide the result.
        boolean hasGatt = address.equals(MainActivity.device1Address) ? this.firstGatt != null : (!address.equals(MainActivity.device2Address) ? true : this.secondGatt != null);
        return hasGatt && this.bluetoothAdapter != null && !this.busy;
    }

    /**
     * Returns 0 when the address matches neither device or its handle is null; the last branch
     * leaves the count at 0 as well.
     */
    public int getServiceCount(String address) {
        int count = 0;
        if (address.equals(MainActivity.device1Address)) {
            if (this.firstGatt != null) {
                count = this.firstGatt.getServices().size();
            }
        } else if (address.equals(MainActivity.device2Address)) {
            if (this.secondGatt != null) {
                count = this.secondGatt.getServices().size();
            }
        } else if (this.firstGatt == null && this.secondGatt == null) {
            ;
        }

        return count;
    }

    /**
     * Must run before connect, isReadyFor and disconnect, which use the adapter and manager taken
     * here. Returns false when either is missing.
     */
    public boolean initialize() {
        instance = this;

        Log.d(tag, "initializing");
        if (this.bluetoothManager == null) {
            // The manager is taken from MainActivity.bleManager only while this field is still
            // null; later calls keep the first one.
            this.bluetoothManager = MainActivity.bleManager.bluetoothManager;
            if (this.bluetoothManager == null) {
                Log.d(tag, "Bluetooth manager failed");
                return false;
            }
        }

        // The adapter is read again on each call, so a later initialize picks up a new one.
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.d(tag, "Bluetooth adapter failed");
            return false;
        } else {
            Log.d(tag, "initialization finished");
            return true;
        }
    }

    /**
     * Writes the characteristic with whatever value it already holds, with the same busy handling
     * and result as the byte writes.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        boolean success = false;
        if (this.isReadyFor(address)) {
            this.busy = true;
            if (address.equals(MainActivity.device1Address)) {
                success = this.firstGatt.writeCharacteristic(characteristic);
            } else if (address.equals(MainActivity.device2Address)) {
                success = this.secondGatt.writeCharacteristic(characteristic);
            }

            if (!success) {
                this.busy = false;
                Log.d(tag, "Test: BLE write failed");
            }
        }

        return success;
    }

    /**
     * Returns null when the address matches neither device or its handle is null, while
     * getServiceCount gives 0 in those cases.
     */
    public List<BluetoothGattService> getServices(String address) {
        List<BluetoothGattService> services = null;
        if (address.equals(MainActivity.device1Address)) {
            if (this.firstGatt != null) {
                services = this.firstGatt.getServices();
            }
        } else if (address.equals(MainActivity.device2Address)) {
            if (this.secondGatt != null) {
                services = this.secondGatt.getServices();
            }
        }

        return services;
    }

    /**
     * Returns true when a new connection was started. Needs initialize, which sets both the
     * adapter and the manager used here.
     */
    public boolean connect(String address) {
        boolean connecting = false;
        Log.d(tag, "Connecting");
        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is not
        // caught here.
        if (this.bluetoothAdapter != null && address != null) {
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
            // A device that is connecting, connected or disconnecting makes connect return false
            // with no new attempt.
            int connState = this.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            Log.d(tag, "Test: Connecting - State " + connState);
            // Only start a new connection when the device is disconnected
            if (connState == BluetoothProfile.STATE_DISCONNECTED && device != null) {
                if (address.equals(MainActivity.device1Address)) {
                    Log.d(tag, "Test: Trying a new connection");
                    // A handle left open by disconnect or an attempt that never connected is closed
                    // before it is replaced. autoConnect is false, so a single direct connection
                    // attempt is made.
                    if (this.firstGatt != null) {
                        this.firstGatt.close();
                    }
                    this.firstGatt = device.connectGatt(this, false, new GattEventHandler(this, this));
                } else if (address.equals(MainActivity.device2Address)) {
                    Log.d(tag, "Test: Trying to establish second connection " + address);
                    if (this.secondGatt != null) {
                        this.secondGatt.close();
                    }
                    this.secondGatt = device.connectGatt(this, false, new GattEventHandler2(this, this));
                } else {
                    Log.d(tag, "invalid connection logic check code");
                }

                // Reached for an address matching neither device too, so the address and name are
                // stored and true is returned although no handle was opened.
                this.connectedAddress = address;
                this.deviceName = device.getName();
                Log.d(tag, this.connectedAddress);
                // The refresh runs right after connectGatt on the new handle. A successful refresh
                // clears cacheRefreshPending, so later connects skip it unless clearBluetoothCache
                // is set.
                if (this.preferences.clearBluetoothCache || this.appState.cacheRefreshPending) {
                    boolean refreshed;


                    Log.d(tag, "Test: Refreshing cache requested");
                    if (address.equals(MainActivity.device1Address) && this.firstGatt != null) {
                        refreshed = this.refreshGattCache(this.firstGatt);
                        if (refreshed) {
                            this.appState.cacheRefreshPending = false;
                        }

                        Log.d(tag, "Test: Refreshing first device cache status " + refreshed + " " + address);
                    } else if (address.equals(MainActivity.device2Address) && this.secondGatt != null) {
                        refreshed = this.refreshGattCache(this.secondGatt);
                        if (refreshed) {
                            this.appState.cacheRefreshPending = false;
                        }

                        Log.d(tag, "Test: Refreshing second device cache status " + refreshed + " " + address);
                    }
                }

                Log.d(tag, "end of connect");
                connecting = true;
            }
        }


        return connecting;
    }

    /**
     * Needs a non-null address. It only asks the link to drop; the handle stays open.
     */
    public void disconnect(String address) {
        if (bluetoothAdapter == null) {
            Log.d(tag, "disconnect: BluetoothAdapter not initialized");
            return;
        }
        int state;
        int deviceIndex;

        // Index 0 for device 1, 1 for device 2, -1 for neither. The second check runs after the
        // first, so if both device addresses are equal the index ends as 1.
        if (address.equals(MainActivity.device1Address)){
            deviceIndex = 0;
        } else {
            deviceIndex = -1;
        }

        if (address.equals(MainActivity.device2Address)){
            deviceIndex = 1;
        }

        // Connection state is read before the switch so a link that is already down is not
        // disconnected again.
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);
        state = this.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

        switch(deviceIndex) {
            case 0:
                if (this.firstGatt != null) {
                    // Disconnects only when the link is not already down. The handle is kept open
                    // here and is closed in closeGatts, onDestroy or the next connect.
                    if (state != BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(tag, "Test: Trying to disconnect");
                        this.firstGatt.disconnect();
                    }
                } else {
                    Log.d(tag, "bluetooth Gatt is null");
                }

                // The first device returns here, so only the second device and the no-match case
                // reach the "Nothing to do" log.
                return;
            case 1:
                if (this.secondGatt != null) {
                    if (state != BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(tag, "Test: Trying to disconnect second device");
                        this.secondGatt.disconnect();
                    }
                } else {
                    Log.d(tag, "second bluetooth Gatt is null");
                }
                break;
            default:
                break;
        }
        Log.d(tag, "Nothing to do");
    }

    /**
     * Called when a lost link is to be reconnected. The reconnect itself is made by the
     * ReconnectTask the caller starts next, after its own pause, so nothing is connected here.
     */
    public void scheduleReconnect(int delayMs) {
        Log.d(tag, "Test: Reconnect scheduled after " + delayMs + " ms to " + this.connectedAddress);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.firstGatt !=null) {
            this.firstGatt.close();
            // Closing either connection clears linkConnected.
            this.appState.linkConnected = false;
            this.firstGatt = null;
        }

        if (this.secondGatt !=null) {
            this.secondGatt.close();
            this.appState.linkConnected = false;
            this.secondGatt = null;
        }

    }

    /**
     * Closes both handles when the last client unbinds. Service.onUnbind returns false by default,
     * so onRebind is not called for clients that bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this.closeGatts();
        return super.onUnbind(intent);
    }

    static {
        payload = null;
    }
}
