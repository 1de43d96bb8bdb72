/*
 * Handles a tap in the device list. It stops scanning, selects the tapped address and records the
 * device's name in the first free of two static slots. It then starts the connection on a new
 * thread, so the UI thread is not blocked while ConnectTask runs.
 */
package nu.obtalix.gammaguard;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class DeviceClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MainActivity activity;

    DeviceClickListener(MainActivity activity) {
        this.activity = activity;
    }


    public void onItemClick(final AdapterView parent, final View view, int position, long id) {

        // Each row's tag must be a TextViewHolder; its address and name views supply the values
        // used below.
        final TextViewHolder holder = (TextViewHolder) view.getTag();

        activity.stopScan();


        activity.selectDevice(holder.addressView.getText().toString());
        // remember the clicked device in the first free slot
        if (MainActivity.device1Name.equals("None")) {
            MainActivity.device1Name = holder.nameView.getText().toString();
            MainActivity.device1Info = MainActivity.pendingAddress;
        } else if (MainActivity.device2Name.equals("None")) {
            MainActivity.device2Name = holder.nameView.getText().toString();
            MainActivity.device2Info = MainActivity.pendingAddress;
        }
        Log.d("MainActivity", "Test: Device clicked");
        // The retry count is reset before the thread starts, so ConnectTask starts counting from 0.
        activity.retryCount = 0;
        new Thread(new ConnectTask(activity)).start();

    }
}
