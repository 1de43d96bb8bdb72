/*
 * Handles the service broadcasts registered by FwUpdateActivity. An identify notification becomes
 * targetInfo and, in step 1 with a type A target, the bundled image is loaded and the transfer
 * started. Notifications from any other characteristic are ignored, and a write result only shows
 * a toast when the GATT status is not success.
 */
package nu.obtalix.ct007.firmwareUpdate;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

class UpdateReceiver extends BroadcastReceiver {

    final FwUpdateActivity activity;

    UpdateReceiver(FwUpdateActivity fwUpdateActivity) {
        super();
        activity = fwUpdateActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Notification (slot 2's come under their own action)
        if ("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY".equals(action) || "nu.obtalix.bluetoothLE.ACTION.DATA.NOTIFY_2".equals(action)) {
            final byte[] notifyDataRx = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
            final String uuidStr = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");

            // Notification from the OAD identify characteristic
            if (uuidStr != null && uuidStr.equals(activity.oadIdentifyCharacteristic.getUuid().toString())) {
                // A short or missing payload is ignored and leaves awaitingTargetInfo set.
                if (notifyDataRx == null || notifyDataRx.length < 4) {
                    Log.d(FwUpdateActivity.TAG, "Test: Target image info notification too short");
                    return;
                }
                activity.awaitingTargetInfo = false;
                Log.d(FwUpdateActivity.TAG,"Test: Received target image info notification");

                // Save image meta-data
                activity.targetInfo.version = ByteUtils.bytesToShort(notifyDataRx[1], notifyDataRx[0]);
                activity.targetInfo.type = (activity.targetInfo.version & 1) == 1 ? 'B' : 'A';
                activity.targetInfo.length = ByteUtils.bytesToInt(notifyDataRx[3], notifyDataRx[2]);

                // Display target image info
                activity.showImageInfo(activity.targetText, activity.targetInfo);
                // Start the update if a firmware image update is pending
                if (activity.settings.updateStep == 1) {
                    Log.d(FwUpdateActivity.TAG, "Test: FW update image");
                    // Only a target running a type A image gets the bundled Botspine.bin. Any
                    // other type closes the activity with updateStep unchanged.
                    if (activity.targetInfo.type == 'A') {
                        if (activity.oadAvailable) {
                            activity.loadImage("Botspine.bin", true);
                            activity.hideProgressIfIdle();
                            // On a fresh activity imageUpdating is false, so this starts the
                            // transfer.
                            if (activity.imageUpdating) {
                                // Stop update flow
                                activity.finishImageUpdate();
                            } else {
                                // Start update flow
                                activity.startImageUpdate();
                            }
                        }
                    } else {
                        Log.d(FwUpdateActivity.TAG, "Test: Wrong image type to flash");
                        activity.finish();
                    }
                }
            }
        }
        // Write result
        else if ("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE".equals(action)) {
            // A missing status extra defaults to success, so no toast is shown.
            final int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS",
                    BluetoothGatt.GATT_SUCCESS);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Toast.makeText(context,
                        "GATT error: status=" + status,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
