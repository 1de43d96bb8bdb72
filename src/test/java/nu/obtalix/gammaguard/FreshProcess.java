package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.ct007.utilities.AppState;

/**
 * Robolectric runs every test of a JVM in one class loader, so the app's static state (AppState,
 * DetectorSettings, MainActivity's slots and cached fragments) outlives the test that set it; the
 * second app start in a JVM then skips its service start (AppState.active is false) and reuses
 * fragments of the old activity. On a phone each start is a new process. This puts back the
 * start values of the state the external-detector flow goes through; call it before
 * AppHost.start(). (Better placed in AppHost itself.)
 */
final class FreshProcess {

    private FreshProcess() {
    }

    static void reset() {
        renew(AppState.instance);
        renew(DetectorSettings.instance);

        MainActivity.leHomePageShown = false;
        MainActivity.homePageShown = false;
        MainActivity.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity.bleManager = null;
        MainActivity.homeFragment = null;
        MainActivity.cameraFragment = null;
        MainActivity.cameraViewOneFragment = null;
        MainActivity.cameraViewTwoFragment = null;
        MainActivity.cameraViewThreeFragment = null;
        MainActivity.externalFragment = null;
        MainActivity.externalDetectorFragment1 = null;
        MainActivity.externalDetectorFragment2 = null;
        MainActivity.externalDetectorFragment3 = null;
        MainActivity.pageIndex = -1;
        MainActivity.soundMode = 0;
        MainActivity.directionalMode = false;
        MainActivity.device1Address = "";
        MainActivity.device2Address = "";
        MainActivity.device1Name = "None";
        MainActivity.device2Name = "None";
        MainActivity.device1Info = "None";
        MainActivity.device2Info = "None";
        MainActivity.backStack = new ArrayDeque();
        MainActivity.passwordShown = false;
        MainActivity.pendingAddress = "";
        MainActivity.listenOnFailure = true;

        for (Field f : BluetoothLeService.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == BluetoothGattCharacteristic.class) {
                set(f, null, null);
            }
        }
    }

    /** Gives a singleton the field values of a newly made one. */
    private static void renew(Object singleton) {
        try {
            Constructor<?> make = singleton.getClass().getDeclaredConstructor();
            make.setAccessible(true);
            Object fresh = make.newInstance();
            for (Class<?> c = singleton.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        set(f, singleton, f.get(fresh));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object target, Object value) {
        try {
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
