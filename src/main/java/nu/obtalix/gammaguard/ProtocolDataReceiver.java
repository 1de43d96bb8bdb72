/*
 * Routes notification broadcasts for two detectors. For each notify action it reads the
 * characteristic UUID and raw bytes. Count data is turned into a long by the activity and
 * rebroadcast under that detector's counts action. Console data is decoded to a string and passed
 * to the activity's console handler. Count data from the first action goes to the first counts
 * action and from the second action to the second, while console output from both goes to the same
 * handler.
 */
package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nu.obtalix.bluetoothLE.GattUuids;

class ProtocolDataReceiver extends BroadcastReceiver {
	final private BluetoothController host;
	ProtocolDataReceiver (BluetoothController host) {
		this.host = host;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        final int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", 0);
        
        if ("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY".equals(action)) {
			String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
			byte[] rawdata = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");

			//MSW, LSW counts  (gammaGuard)
			if (uuid.equals(GattUuids.radCountUuid)) {
				Intent forIntent = new Intent();
				forIntent.setAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
				// The rebroadcast carries a long under the "msg" extra, which TimerReceiver reads
				// back with getLongExtra.
				forIntent.putExtra("msg", host.activity.getLongData(rawdata));
				host.activity.sendBroadcast(forIntent);
			}
			//Receive console output
			else if (uuid.equals(GattUuids.commInputUuid)) {
				// new String without a charset decodes the bytes with the platform default
				// charset.
				String data = new String(rawdata);
				Log.d("MainActivity", "Test: Received detector 1 comm: " + data);
				host.activity.receivedConsole(data);
			}

        }
        else if ("nu.obtalix.bluetoothLE.ACTION.DATA.NOTIFY_2".equals(action)) {
			String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");
			byte[] rawdata = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
			
			//MSW, LSW counts (gammaGuard)
			if (uuid.equals(GattUuids.radCountUuid)) {
				Intent forIntent = new Intent();
				forIntent.setAction("PROTOCOL_SERVICE_COUNTS_2_gammaguard");
				// Same conversion as the first detector; only the outgoing action string differs.
				forIntent.putExtra("msg", host.activity.getLongData(rawdata));
				host.activity.sendBroadcast(forIntent);
			}
			//Receive console output
			else if (uuid.equals(GattUuids.commInputUuid)) {
				String data = new String(rawdata);
				Log.d("MainActivity", "Test: Received detector 2 comm: " + data);
				host.activity.receivedConsole(data);
			}
        }
    }

}
