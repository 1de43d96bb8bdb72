/*
 * Attaches the bound BLE service to the static MainActivity.bleManager. On connect it stores the
 * service taken from the LocalBinder and initializes it, finishing the activity if initialize
 * returns false. On disconnect it clears the reference, so later users of leService see null.
 */
package nu.obtalix.gammaguard;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import nu.obtalix.bluetoothLE.LocalBinder;

class BluetoothLeServiceConnection
    implements ServiceConnection
{

    BluetoothLeServiceConnection(MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    @Override
    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The cast requires the binder to be a LocalBinder; any other binder type throws
        // ClassCastException before the service is stored.
        MainActivity.bleManager.leService = ((LocalBinder)ibinder).getService();
        if(!MainActivity.bleManager.leService.initialize())
        {
            Log.d("MainActivity", "Unable to initialize BluetoothLeService");
            activity.finish();
            return;
        } else
        {
            return;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentname)
    {
        MainActivity.bleManager.leService = null;
    }

    final MainActivity activity;
}
