package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;

import nu.obtalix.bluetoothLE.BluetoothLeService;

//Bluetooth controller abstraction.
public class BluetoothController {
    //Reference to parent activity.
    final MainActivity activity;

    //Bluetooth manager, service, broadcast receivers, event callbacks.
    public BluetoothManager bluetoothManager;
    BluetoothLeService leService;

    /**
     * The constructor only creates these objects and does not register them. gattStateReceiver can
     * be replaced later, unlike the two final ones.
     */
    final BroadcastReceiver gattEventReceiver;
    BroadcastReceiver gattStateReceiver;
    final BroadcastReceiver protocolDataReceiver;

    //Scan callback.
    BluetoothAdapter.LeScanCallback scanCallback;

    //Constructor.
    public BluetoothController(MainActivity activity) {
        //Set parent reference.
        this.activity = activity;

        //Instantiate broadcast receivers/scan callback.
        this.gattEventReceiver = new GattEventReceiver(this);
        this.gattStateReceiver = new GattStateReceiver(this);
        this.protocolDataReceiver = new ProtocolDataReceiver(this);

        // Not final, so another callback can be assigned after construction.
        this.scanCallback = new ScanCallbackImpl(this);
    }
}
