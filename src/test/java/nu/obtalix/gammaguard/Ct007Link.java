package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import nu.obtalix.stubs.Ct007StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Glue between the CT007 stand-in and the app: it stores the CT007 mode and the detector address
 * as the app stores its settings, and connects the stand-in to the RFCOMM server socket the app's
 * ListenThread listens on, through Robolectric's Bluetooth shadows (the socket's piped streams
 * carry the bytes both ways).
 */
final class Ct007Link {

    static final String DETECTOR_ADDRESS = "00:1A:7D:DA:71:07";
    static final String DETECTOR_NAME = "CT007-07";

    private Ct007Link() {
    }

    /** Before the start: CT007 mode on and the detector's address stored, as DetectorSettings keeps them. */
    static void storeCt007Mode(Context context) {
        context.getSharedPreferences("Saved_Settings", 0).edit()
                .putBoolean(SettingKey.CT007_DETECTOR_MODE.getKey(), true)
                .putString(SettingKey.DETECTOR_ADDRESS.getKey(), DETECTOR_ADDRESS)
                .putString(SettingKey.DETECTOR_NAME.getKey(), DETECTOR_NAME)
                .commit();
    }

    /**
     * Waits up to ms for the app's listening socket, then makes the detector connect to it and
     * hands the link's streams to the stand-in. Returns false if nothing listens.
     */
    static boolean connect(AppHost host, Ct007StandIn detector, long ms) {
        BluetoothServerSocket[] server = new BluetoothServerSocket[1];
        if (!host.waitFor(ms, () -> (server[0] = listeningSocket(host)) != null)) {
            return false;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DETECTOR_ADDRESS);
        shadowOf(device).setName(DETECTOR_NAME);
        BluetoothSocket socket = shadowOf(server[0]).deviceConnected(device);
        ShadowBluetoothSocket link = shadowOf(socket);
        detector.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
        return true;
    }

    /**
     * Waits up to ms until the app has taken in a dropped link: the connection flag is down and
     * ProtocolService's command queue has given up its last command and waits for work.
     */
    static boolean waitUntilLinkDown(AppHost host, long ms) {
        return host.waitFor(ms, () -> {
            ProtocolService protocol = host.service(ProtocolService.class);
            return !nu.obtalix.ct007.utilities.AppState.instance.linkConnected && protocol != null
                    && Boolean.TRUE.equals(field(protocol.packetQueue, "waiting"));
        });
    }

    /** The server socket of BluetoothService's listen thread, or null while none listens. */
    static BluetoothServerSocket listeningSocket(AppHost host) {
        BluetoothService service = host.service(BluetoothService.class);
        Object thread = field(service, "listenThread");
        return (BluetoothServerSocket) field(thread, "serverSocket");
    }

    private static Object field(Object owner, String name) {
        return owner == null ? null : ReflectionHelpers.getField(owner, name);
    }
}
