/*
 * Binder that BluetoothLeService.onBind returns, so in-process clients reach the service through
 * getService.
 */
package nu.obtalix.bluetoothLE;

import android.os.Binder;

public class LocalBinder extends Binder {
    final BluetoothLeService service;

    public LocalBinder(BluetoothLeService service) {
        this.service = service;
    }

    public BluetoothLeService getService() {
        return this.service;
    }
}
