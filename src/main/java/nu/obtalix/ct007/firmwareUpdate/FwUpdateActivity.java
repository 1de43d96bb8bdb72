/*
 * Drives a detector update over Bluetooth LE in two stages, using the OAD and comm characteristics
 * of whichever device slot matches MainActivity.pendingAddress when the activity is constructed.
 * With settings.updateStep at 1, onResume registers UpdateReceiver and runs identifyTarget; the
 * receiver parses the target's reply, loads the bundled image and calls startImageUpdate, which
 * writes the identify header and starts a helper thread and a one-second timer. With step 2,
 * onCreate loads the BASIC asset with settings substituted, and startBasicUpdate starts the line
 * upload the same way. sendImageBlock and sendBasicLine each send one unit per call and post a
 * finisher object to the UI thread once their flag drops; finishImageUpdate and finishBasicUpdate
 * report the result, advance updateStep on success and close the activity. The UI thread and the
 * helper threads share the flags, the buffers and transferState.
 */
package nu.obtalix.ct007.firmwareUpdate;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.gammaguard.MainActivity;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.DetectorRegistry;

/**
 * Runs one of two sessions chosen by settings.updateStep. Session 1 pushes a firmware image over
 * the OAD identify and block characteristics. Session 2 streams BASIC source lines over the comm
 * write characteristic.
 */
public class FwUpdateActivity extends Activity {

    /**
     * Package-visible because UpdateReceiver logs under the same tag.
     */
    static String TAG = "FwUpdateActivity";
    private static final String downloadsDirName = Environment.DIRECTORY_DOWNLOADS;

    TextView targetText;
    private TextView fileText;
    private IntentFilter intentFilter;
    /**
     * Package-visible because UpdateReceiver compares incoming notification UUIDs against this
     * characteristic.
     */
    BluetoothGattCharacteristic oadIdentifyCharacteristic = null;
    private BluetoothGattCharacteristic oadBlockCharacteristic = null;
    private BluetoothGattCharacteristic commReadCharacteristic = null;
    private BluetoothGattCharacteristic commWriteCharacteristic = null;
    /**
     * Holds 0x40000 = 262144 bytes, the most loadImage will read. sendImageBlock copies 16 bytes
     * starting at transferState.index, so the index has to stay at or below 262128.
     */
    private final byte[] imageBuffer = new byte[0x40000];
    /**
     * One OAD block: a 2-byte little-endian block number followed by 16 image bytes. The same
     * array is refilled for every block.
     */
    private final byte[] blockBuffer = new byte[18];
    private TextView infoText;
    private TextView logText;
    private ProgressBar progressBar;
    private LinearLayout currentImageLayout;
    private LinearLayout newImageLayout;
    /**
     * imageInfo is filled from the image file in loadImage. targetInfo is filled from the identify
     * notification in UpdateReceiver. loadImage compares their type letters.
     */
    FwImageHeader imageInfo = new FwImageHeader(this);
    FwImageHeader targetInfo = new FwImageHeader(this);
    private Timer progressTimer = null;
    /**
     * Holds blocksSent, totalBlocks, index and elapsedMs for the image transfer. sendImageBlock
     * advances blocksSent and index together, so index stays equal to 16 * blocksSent after a
     * reset.
     */
    FwTransferState transferState = new FwTransferState(this);
    private TimerTask progressTimerTask = null;
    /**
     * Fixed at 1000 entries. loadBasicCode stores one source line per entry, so the BASIC asset
     * must not have more than 1000 lines.
     */
    private String[] basicLines = new String [1000];
    /**
     * Set by loadBasicCode only after the whole file has been read. It stays 0 if the read fails.
     */
    private int basicLineCount = 0;
    /**
     * Counts lines taken for sending, not lines finished. It is incremented as soon as a line's
     * first chunk is prepared, so it can equal basicLineCount while that line's tail is still
     * pending.
     */
    private int basicLineIndex = 0;
    /**
     * Set by a failed asset read or by a failed or timed-out write. finishBasicUpdate then reports
     * cancellation.
     */
    private boolean basicFailed = false;
    /**
     * The unsent remainder of the line currently being split into 20-character chunks.
     */
    private String currentLine = "";
    /**
     * false means the current line still owes its line separator. This happens after a chunk that
     * ended exactly on a 20-character boundary, so the next call sends the separator alone.
     */
    private boolean atLineStart = true;
    private Timer basicTimer = null;
    private TimerTask basicTimerTask = null;
    boolean oadAvailable = false;
    /**
     * Set by startImageUpdate and cleared by sendImageBlock when the transfer ends or fails. Back
     * navigation and hideProgressIfIdle read it.
     */
    boolean imageUpdating = false;
    private boolean commAvailable = false;
    /**
     * Set by startBasicUpdate and cleared by sendBasicLine when all lines are sent or a write
     * fails.
     */
    boolean basicUpdating = false;
    /**
     * Set once both identify writes succeed. UpdateReceiver clears it when a notification of at
     * least 4 bytes arrives.
     */
    public boolean awaitingTargetInfo = false;
    public AppState settings = AppState.instance;
    /**
     * Registered in onResume and unregistered in onPause, so notifications arrive only while the
     * activity is in the foreground.
     */
    private final BroadcastReceiver updateReceiver = new UpdateReceiver(this);
    private BluetoothLeService bleService = BluetoothLeService.getInstance();

    /**
     * Runs before onCreate and reads the static characteristics as they are at construction time.
     * If pendingAddress matches neither device address, all four stay null and both availability
     * flags stay false.
     */
    public FwUpdateActivity() {
        if (MainActivity.pendingAddress.equals(MainActivity.device1Address)) {
            // Get all required bluetooth objects for OAD-updates for device 1
            oadIdentifyCharacteristic = BluetoothLeService.oadIdentifyCharacteristic1;
            oadBlockCharacteristic = BluetoothLeService.oadBlockCharacteristic1;
            if (oadBlockCharacteristic != null) {
                // Block writes go out without a GATT response. sendImageBlock paces them with
                // waitWhileBusy after each accepted write.
                oadBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            // Get all required bluetooth objects for comm (general i/o) for device 1
            commReadCharacteristic = BluetoothLeService.commInputCharacteristic1;
            commWriteCharacteristic = BluetoothLeService.commOutputCharacteristic1;
        } else if (MainActivity.pendingAddress.equals(MainActivity.device2Address)) {
            // Get all required bluetooth objects for OAD-updates for device 2
            oadIdentifyCharacteristic = BluetoothLeService.oadIdentifyCharacteristic2;
            oadBlockCharacteristic = BluetoothLeService.oadBlockCharacteristic2;
            if (oadBlockCharacteristic != null) {
                oadBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            // Get all required bluetooth objects for comm (general i/o) for device 2
            commReadCharacteristic = BluetoothLeService.commInputCharacteristic2;
            commWriteCharacteristic = BluetoothLeService.commOutputCharacteristic2;
        }

        // Check if characteristics was found and activate updater if so
        if ((oadIdentifyCharacteristic != null) && (oadBlockCharacteristic != null)) {
            oadAvailable = true;
            Log.d(TAG,"Test: OAD characteristics found");
        } else {
            Log.d(TAG,"Test: OAD characteristics not found");
        }

        if ((commReadCharacteristic != null) && (commWriteCharacteristic != null)) {
            commAvailable = true;
            Log.d(TAG,"Test: Comm characteristics found");
        } else {
            Log.d(TAG,"Test: Comm characteristics not found");
        }
    }

    void showImageInfo(TextView control, FwImageHeader image) {
        // The low bit of version is the type, so the version is the remaining bits. Size is in
        // 4-byte units: length 0x1000 shows 16384.
        int imgVersion = image.version >> 1;
        int imgSize = image.length * 4;

        // %c prints the type letter. For example, image.version 0x0007 with type 'B' shows version
        // 3.
        String fmtString = this.getString(R.string.fwupdate_type) + ": %c "
                + this.getString(R.string.fwupdate_version) + ": %d "
                + this.getString(R.string.fwupdate_size) + ": %d";

        // Display image info
        control.setText(Html.fromHtml(String.format(fmtString,
                image.type,
                imgVersion,
                imgSize)));
    }

    /**
     * Returns true only if the service accepted the write and then became idle within 500 ms. A
     * rejected write skips the wait and returns false.
     */
    private boolean writeByteAndWait(BluetoothGattCharacteristic characteristic, byte val) {
        boolean success = false;
        success = bleService.writeCharacteristicByte(characteristic, val, MainActivity.pendingAddress);
        if (success) {
            success = bleService.waitWhileBusy(500);
        }
        return success;
    }

    /**
     * Same pattern as writeByteAndWait, but it switches notifications on or off instead of writing
     * a value.
     */
    private boolean writeFlagAndWait(BluetoothGattCharacteristic characteristic, boolean flag) {
        boolean success = false;
        success = bleService.setNotification(characteristic, flag, MainActivity.pendingAddress);
        if (success) {
            success = bleService.waitWhileBusy(500);
        }
        return success;
    }

    /**
     * Reads the image into imageBuffer until the stream ends, then parses the header. Bytes 4-5
     * are the version/type word and bytes 6-7 the length, both little-endian. Bytes 8-11 (the UID)
     * are copied into imageInfo.uid. Returns false on success too, and the caller ignores the
     * result.
     */
    boolean loadImage(String assetFilename, boolean isAsset) {
        InputStream ins;

        try {
            if (isAsset) {
                ins = getAssets().open(assetFilename);
            } else {
                // Read firmware from a file
                File firmware = new File(assetFilename);
                ins = new FileInputStream(firmware);
            }

            // Read image into buffer; a read may return fewer bytes than asked for
            int read = 0;
            int n;
            // Stops at end of stream or when the buffer is full, so bytes past 262144 are never
            // read.
            while (read < imageBuffer.length && (n = ins.read(imageBuffer, read, imageBuffer.length - read)) != -1) {
                read += n;
            }
            ins.close();
        }
        catch (IOException ex) {
            // An open or read failure leaves imageInfo unchanged, so the header fields keep their
            // previous values.
            logText.setText(getString(R.string.fwupdate_fileopenfailed) + ": " + assetFilename + "\n");
            return false;
        }

        // Get image meta-data
        imageInfo.version = ByteUtils.bytesToShort(imageBuffer[5], imageBuffer[4]);
        Log.d(TAG, "Test: Version " + imageInfo.version);
        imageInfo.length = ByteUtils.bytesToInt(imageBuffer[7], imageBuffer[6]);
        Log.d(TAG, "Test: Length " + imageInfo.length);
        imageInfo.type = (imageInfo.version & 1) == 1 ? 'B' : 'A';
        Log.d(TAG, "Test: Type " + imageInfo.type);

        // Save UID
        System.arraycopy(imageBuffer, 8, imageInfo.uid, 0, 4);
        Log.d(TAG, "Test: UID " + imageInfo.uid);

        // Display image info
        showImageInfo(fileText, imageInfo);

        // The new image must be of the other type than the one running on the target
        boolean typeMismatch = (imageInfo.type != targetInfo.type);

        // Show progress if in progress
        refreshImageProgressText();
        logText.setText(this.getString(R.string.fwupdate_imageloaded) + "\n");
        logText.append(typeMismatch ?
                this.getString(R.string.fwupdate_readytoupdate) + "\n" :
                this.getString(R.string.fwupdate_incompatibleimage) + "\n");
        hideProgressIfIdle();
        return false;
    }

    /**
     * Must run before onResume registers the receiver; onCreate calls it first. The three actions
     * are the ones UpdateReceiver distinguishes.
     */
    private void createIntentFilter() {
        // Configure bluetooth intent filter for image update
        intentFilter = new IntentFilter();
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION.DATA.NOTIFY_2");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE");
    }

    /**
     * Reads the asset line by line into basicLines, rewriting each line through a fixed series of
     * keys. Each key is found with indexOf, so only its first occurrence in a line is touched, and
     * a line can be changed by more than one key.
     */
    private boolean loadBasicCode(String assetFilename, boolean isAsset) {
        String currentString;
        try {
            Log.d(TAG,"Test: Opening file " + assetFilename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(assetFilename)));
            int i = 0;
            while ((currentString = reader.readLine()) != null) {

                // Placeholder substitutions run even when forceDefaults is set. Only the value
                // overrides below honour it.
                final String deviceNameKey = "%DETECTOR-NAME%";
                int begin = currentString.indexOf(deviceNameKey);
                if (begin != -1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin, begin + deviceNameKey.length(), settings.deviceName);
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Replaced with settings.deviceId.
                final String macAddressKey = "%MAC-ADDRESS%";
                begin = currentString.indexOf(macAddressKey);
                if (begin != -1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin, begin + macAddressKey.length(), settings.deviceId);
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }


                // Everything after the prefix is replaced. Example: "150 V = 5" with conversionFactor
                // 12 becomes "150 V = 12". This is skipped when forceDefaults is set or the value
                // is not positive.
                final String conversionFactorKey = "150 V = ";
                begin = currentString.indexOf(conversionFactorKey);
                if (begin != -1 && settings.conversionFactor > 0 && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + conversionFactorKey.length(), currentString.length(), String.valueOf(settings.conversionFactor));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Same rule as the conversion factor: the value must be positive. Example: "156 W
                // = 10" with deadTime 7 becomes "156 W = 7".
                final String deadTimeKey = "156 W = ";
                begin = currentString.indexOf(deadTimeKey);
                if (begin != -1 && settings.deadTime > 0 && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + deadTimeKey.length(), currentString.length(), String.valueOf(settings.deadTime));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Overridden only for a positive detectorUnits. The rest of the line after the key
                // is dropped.
                final String detectorUnitsKey = "126 T(36) = ";
                begin = currentString.indexOf(detectorUnitsKey);
                if (begin != -1 && settings.detectorUnits > 0 && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + detectorUnitsKey.length(), currentString.length(), String.valueOf(settings.detectorUnits));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Overridden only when detectorScreens is not empty. For screens S the value
                // becomes "0," + S + "0,0,0,0,0,0", with no separator inserted after S.
                final String detectorScreensKey = "155 X = ";
                begin = currentString.indexOf(detectorScreensKey);
                if (begin != -1 && !(settings.detectorScreens.equals("")) && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + detectorScreensKey.length(), currentString.length(), "0," + settings.detectorScreens + "0,0,0,0,0,0");
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Written whenever forceDefaults is clear, as 1 for buzzerOn and 0 otherwise, so
                // there is no "unset" case. tonesOn below follows the same rule.
                final String buzzerOnKey = "154 T(12) = ";
                begin = currentString.indexOf(buzzerOnKey);
                if (begin != -1 && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + buzzerOnKey.length(), currentString.length(), String.valueOf(settings.buzzerOn ? 1 : 0));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                final String tonesOnKey = "127 T(2) = ";
                begin = currentString.indexOf(tonesOnKey);
                if (begin != -1 && !settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + tonesOnKey.length(), currentString.length(), String.valueOf(settings.tonesOn ? 1 : 0));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Overridden only for a positive detectorAlarm.
                final String detectorAlarmKey = "153 F = ";
                begin = currentString.indexOf(detectorAlarmKey);
                if (begin != -1 && settings.detectorAlarm > 0 &&!settings.forceDefaults) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(currentString);
                    sb.replace(begin + detectorAlarmKey.length(), currentString.length(), String.valueOf(settings.detectorAlarm));
                    Log.d(TAG, "Test: Replacing: " + currentString);
                    currentString = sb.toString();
                    Log.d(TAG, "Test: With: " + currentString);
                }

                // Stored after all substitutions, so sendBasicLine sends the rewritten text.
                basicLines[i] = currentString;
                i++;
            }
            reader.close();
            // forceDefaults is cleared only after the whole file was read; an IOException leaves it
            // set.
            settings.forceDefaults = false;
            basicLineCount = i;
        } catch (IOException ex) {
            // Without this flag a failed read would leave basicLineCount and basicLineIndex both
            // at 0, which finishBasicUpdate would count as success.
            basicFailed = true;
            logText.setText(getString(R.string.fwupdate_fileopenfailed) + ": " + assetFilename + "\n");
            return false;
        }
        logText.append(this.getString(R.string.fwupdate_readytoupdatebasic) + "\n");
        hideProgressIfIdle();
        return false;
    }

    /**
     * Called on a fresh transfer from UpdateReceiver after loadImage. It needs imageInfo already
     * parsed, because the identify header is built from it.
     */
    final void startImageUpdate() {
        logText.append(this.getString(R.string.fwupdate_updatingimagestarted) + "\n");
        imageUpdating = true;
        hideProgressIfIdle();

        // Enable update mode
        final byte imgVersionMsb = ByteUtils.highByte(imageInfo.version);
        final byte imgVersionLsb = ByteUtils.lowByte(imageInfo.version);
        final byte imgLengthMsb = ByteUtils.highByte(imageInfo.length);
        final byte imgLengthLsb = ByteUtils.lowByte(imageInfo.length);

        // Header layout: version little-endian in bytes 0-1, length little-endian in bytes 2-3,
        // and the 4 UID bytes in bytes 4-7. Example: version 0x0103 gives blk[0]=0x03 and
        // blk[1]=0x01.
        final byte[] blk = new byte[12];
        blk[0] = imgVersionLsb;
        blk[1] = imgVersionMsb;
        blk[2] = imgLengthLsb;
        blk[3] = imgLengthMsb;
        System.arraycopy(imageInfo.uid, 0, blk, 4, 4);

        oadIdentifyCharacteristic.setValue(blk);
        bleService.writeCharacteristic(oadIdentifyCharacteristic, MainActivity.pendingAddress);

        // Prepare for receiving block requests and image transfer
        transferState.reset();

        // Showing progress and start wait loop (in new thread)
        new Thread(new FwProgressPoller(this)).start();
        progressTimer = new Timer();
        progressTimerTask = new FwElapsedTimer(this);
        // The first run is immediate, then one every 1000 ms. The timer is cancelled in
        // finishImageUpdate and again in onDestroy.
        progressTimer.scheduleAtFixedRate(progressTimerTask, 0, 1000);
    }

    /**
     * Success means the block counter reached totalBlocks. Setting updateStep to 2 makes the next
     * FwUpdateActivity run the basic update from onCreate.
     */
    final void finishImageUpdate() {
        // Hide progress
        progressTimer.cancel();
        // Assumes startImageUpdate already created progressTimer, which is null before that.
        progressTimer.purge();
        if (progressTimerTask != null) progressTimerTask.cancel();
        progressTimerTask = null;

        imageUpdating = false;
        infoText.setText("");
        progressBar.setProgress(0);
        hideProgressIfIdle();

        // Report success or fail
        if (transferState.blocksSent == transferState.totalBlocks) {
            logText.setText(this.getString(R.string.fwupdate_updatingimagecomplete) + "\n");
            Log.d(TAG,"Test: Finished updating image.");
            // Basic code update is next
            settings.updateStep = 2;
            // Set only on success here, so a cancelled transfer keeps updateStep at 1.
            settings.cacheRefreshPending = true;
        }
        else {
            logText.append(this.getString(R.string.fwupdate_updatingcancelled) + "\n");
        }

        finish();
    }

    /**
     * Runs on the UI thread from onCreate and blocks it for up to about 2 s: up to 1 s in
     * waitWhileBusy, then a fixed 1 s sleep.
     */
    private void startBasicUpdate() {
        logText.append(this.getString(R.string.fwupdate_updatingbasicstarted) + "\n");
        basicUpdating = true;
        hideProgressIfIdle();

        // Reset transfer state
        transferState.reset();

        // The result is ignored; the fixed sleep below follows regardless.
        bleService.waitWhileBusy(1000);
        // Wait 1 sec before sending the first line
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Showing progress and starting wait loop (in new thread)
        new Thread(new FwStatusPoller(this)).start();
        basicTimer = new Timer();
        basicTimerTask = new FwIdleTask(this);
        // The first run is immediate, then one every 1000 ms. The timer is cancelled in
        // finishBasicUpdate and onDestroy.
        basicTimer.scheduleAtFixedRate(basicTimerTask, 0, 1000);
    }

    final void finishBasicUpdate() {
        // Hide progress
        basicTimer.cancel();
        // Assumes startBasicUpdate already created basicTimer.
        basicTimer.purge();
        if (basicTimerTask != null) basicTimerTask.cancel();
        basicTimerTask = null;

        basicUpdating = false;
        infoText.setText("");
        progressBar.setProgress(0);
        hideProgressIfIdle();

        // Report success or fail
        Log.d(TAG,"Test: Basic lines: "+basicLineCount+" Basic index: "+basicLineIndex);
        // Succeeds only when every loaded line has been taken for sending and neither the load
        // nor a write failed.
        if (basicLineIndex == basicLineCount && !basicFailed) {
            logText.setText(this.getString(R.string.fwupdate_updatingbasiccomplete) + "\n");
            Log.d(TAG,"Test: Finished updating basic.");
            // Step 3 ends the update sequence, and uploaded records that the BASIC code is on the
            // device. A failure leaves updateStep at 2.
            settings.updateStep = 3;
            settings.cacheRefreshPending = true;
            settings.uploaded = true;
        }
        else {
            logText.append(this.getString(R.string.fwupdate_updatingcancelled) + "\n");
        }

        finish();
    }

    /**
     * Checks only imageUpdating, so the call in startBasicUpdate still zeroes the bar as the
     * starting point of the line upload.
     */
    final void hideProgressIfIdle() {
        if (!imageUpdating) progressBar.setProgress(0);
    }

    /**
     * Example: elapsedMs 4000, index 8000, length 4096. Then total = 16384 bytes, the rate is
     * 8000/4 = 2000 bytes/sec and the estimate is 16384/8000*4 = 8.19, shown as "4 / 8 sec".
     */
    final void refreshImageProgressText() {

        // Calculate elapsed time and bytes transferred
        int elapsedNow = transferState.elapsedMs / 1000;
        // Integer seconds. Skipping the first second keeps the rate division from dividing by
        // zero.
        if (elapsedNow > 0) {
            int bytesPerSecond = transferState.index / elapsedNow;
            float totalBytes = 4 * imageInfo.length;
            // Estimated total time of the transfer
            float elapsedTotal = totalBytes / transferState.index * elapsedNow;

            String fmtString = this.getString(R.string.fwupdate_time) + ": %d / %d sec";
            String elapsedString = String.format(fmtString, elapsedNow, (int)elapsedTotal);
            fmtString = "    " + this.getString(R.string.fwupdate_bytes) + ": %d (%d/sec)";
            String bytesString = String.format(fmtString, transferState.index, bytesPerSecond);
            String fmtString2 = elapsedString + bytesString;
            infoText.setText(fmtString2);
        }
    }

    final void refreshLineProgressText() {

        String fmtString = this.getString(R.string.fwupdate_lines) + ": %d / %d";
        // basicLineIndex counts lines started, so the first number can reach the total while the
        // last line's tail is still being sent.
        String lineString = String.format(fmtString, basicLineIndex, basicLineCount);
        infoText.setText(lineString);
    }

    /**
     * Enables notifications, waits 1 s, then writes 0 and then 1 to the identify characteristic.
     * Each step runs only if the previous one succeeded. The target answers with its image info as
     * a notification, which UpdateReceiver handles. On any failure updateStep becomes 3 and the
     * activity finishes. Called from onResume, so it blocks the UI thread for at least 1 s.
     */
    private void identifyTarget() {
        // Enable char identify notification
        bleService.waitWhileBusy(500);
        // The preceding waitWhileBusy lets any earlier GATT operation settle first; its result is
        // not checked.
        boolean success = writeFlagAndWait(oadIdentifyCharacteristic, true);
        Log.d(TAG, "Test: Enabled char identify notification " + success);

        // Wait 1 sec
        try {
            // This sleep happens even when enabling notifications failed.
            Thread.sleep(1000);
        } catch (InterruptedException e) {}

        if (success) {
            // Write 0 to identify characteristic
            bleService.waitWhileBusy(500);
            success = writeByteAndWait(oadIdentifyCharacteristic, (byte)0);
            Log.d(TAG, "Test: Writing 0 to identify " + success);
        }

        if (success) {
            // Write 1 => read should return image info
            bleService.waitWhileBusy(500);
            success = writeByteAndWait(oadIdentifyCharacteristic, (byte)1);
            Log.d(TAG, "Test: Writing 1 to identify " + success);
        }

        if (success) {
            logText.append(this.getString(R.string.fwupdate_waitingimage) + "\n");
            // Set before the timeout thread starts, so the thread, which gets this activity, sees
            // the flag already raised.
            awaitingTargetInfo = true;
            new Thread(new FwImageInfoTimeout(this)).start();
        }
        else {
            Toast.makeText(this, this.getString(R.string.fwupdate_failedinfo), Toast.LENGTH_LONG).show();
            Log.d(TAG,"Test: Failed to get target info. Resetting update state and clearing BT cache.");

            // Moving to step 3 abandons the update rather than retrying it on the next resume.
            settings.cacheRefreshPending = true;
            settings.updateStep = 3;
            this.finish();
        }
    }

    /**
     * Sends one 18-byte block per call and is called repeatedly by the poller thread. It stops
     * when the block counter reaches totalBlocks, when a write is rejected, or when the service is
     * still busy after 500 ms. Once imageUpdating is false, FwImageUpdateFinisher is posted to the UI
     * thread.
     */
    final void sendImageBlock() {
        String status = new String();

        // Bail immediately if update cancelled
        if (!imageUpdating) return;

        // Send image blocks until done or state change or error received
        boolean ok = false;
        if (transferState.blocksSent < transferState.totalBlocks) {
            // imageUpdating is already true here because of the early return above.
            imageUpdating = true;

            // Assemble data block
            blockBuffer[0] = ByteUtils.lowByte(transferState.blocksSent);
            blockBuffer[1] = ByteUtils.highByte(transferState.blocksSent);
            // Because index is 16 * blocksSent, block 300 carries image bytes 4800-4815.
            System.arraycopy(imageBuffer, transferState.index, blockBuffer, 2, 16);

            oadBlockCharacteristic.setValue(blockBuffer);
            ok = bleService.writeCharacteristic(oadBlockCharacteristic, MainActivity.pendingAddress);

            if (ok) {
                // The counters advance only for an accepted write, so a rejected block is not
                // counted as sent.
                transferState.blocksSent++;
                transferState.index += 16;

                // Whole percent, for example 300 of 1024 blocks gives 29.
                int progress = 100 * transferState.blocksSent / transferState.totalBlocks;
                progressBar.setProgress(progress);

                // Wait until not busy
                boolean notBusy = false;
                // The block is already counted, but a service that stays busy past 500 ms still
                // ends the transfer as failed.
                notBusy = bleService.waitWhileBusy(500);
                if (!notBusy) {
                    ok = false;
                    imageUpdating = false;
                    status = this.getString(R.string.fwupdate_writetimeout) + "\n";
                }
            }
            else {
                imageUpdating = false;
                status = this.getString(R.string.fwupdate_writefailed) + "\n";
            }

            if (!ok) {
                // This runs on the poller thread; the log view is changed on the UI thread.
                final String failure = status;
                runOnUiThread(new Runnable() {
                    public void run() {
                        logText.append(failure);
                    }
                });
            }
        }
        else {
            // All blocks sent.
            imageUpdating = false;
        }

        // Once imageUpdating is false, the early return at the top stops later calls, so the
        // finisher is posted only once per transfer.
        if (!imageUpdating) runOnUiThread(new FwImageUpdateFinisher(this));
    }

    /**
     * Sends one chunk of at most 20 characters per call, either from a pending line or from the
     * next line. A remainder under 20 characters goes out with the line separator appended; a
     * chunk of exactly 20 leaves the separator for the next call. Examples: a 45-character line
     * goes as 20, 20, then 5 plus separator; a 40-character line goes as 20, 20, then the
     * separator alone.
     */
    final void sendBasicLine() {
        String status = new String();

        // Bail immediately if update cancelled
        if (!basicUpdating) return;

        // Send basic lines until done
        boolean ok = false;

        String command = "";

        // Pending work is either leftover text or a separator still owed after a 20-character
        // boundary.
        if (currentLine.length() > 0 || !atLineStart) {
            // Continue to send pending line
            basicUpdating = true;

            int charsLeft = currentLine.length();
            if (charsLeft == 0) {
                command = System.getProperty("line.separator");
                currentLine = "";
                atLineStart = true;
            } else if (charsLeft < 20) {
                command = currentLine.substring(0, charsLeft) + System.getProperty("line.separator");
                currentLine = "";
                atLineStart = true;
            } else if (charsLeft == 20) {
                command = currentLine.substring(0, 20);
                currentLine = "";
                atLineStart = false;
            } else if (charsLeft > 20) {
                command = currentLine.substring(0, 20);
                currentLine = currentLine.substring(20);
                atLineStart = false;
            }
        }
        else {
            // Send new line if more lines exist
            if (basicLineIndex < basicLineCount) {
                basicUpdating = true;

                // Prepare sending in small sub-commands
                currentLine = basicLines[basicLineIndex];
                atLineStart = false;
                // Incremented before the chunk is written, so the index already counts this line
                // if the write fails.
                basicLineIndex++;

                // Send substring of current line and leave rest in queue

                int charsLeft = currentLine.length();
                if (charsLeft == 0) {
                    // Empty line: send only a line separator
                    command = System.getProperty("line.separator");
                    currentLine = "";
                    atLineStart = true;
                } else if (charsLeft < 20) {
                    command = currentLine.substring(0, charsLeft) + System.getProperty("line.separator");
                    currentLine = "";
                    atLineStart = true;
                } else if (charsLeft == 20) {
                    command = currentLine.substring(0, 20);
                    currentLine = "";
                    atLineStart = false;
                } else if (charsLeft > 20) {
                    command = currentLine.substring(0, 20);
                    currentLine = currentLine.substring(20);
                    atLineStart = false;
                }
            }
            else {
                // All lines sent; we're done, and nothing is left to write.
                basicUpdating = false;
                runOnUiThread(new FwBasicUpdateFinisher(this));
                return;
            }
        }

        // basicLineIndex here is one past the index of the line the chunk belongs to.
        Log.d(TAG,
                "Test: Line: " + basicLineIndex
                        + " Text: " + command);

        // Write next sub-command
        byte[] data = command.getBytes();
        commWriteCharacteristic.setValue(data);
        Log.d(TAG,"Test: Sending: "+commWriteCharacteristic.getStringValue(0));
        ok = bleService.writeCharacteristic(commWriteCharacteristic, MainActivity.pendingAddress);

        if (ok) {
            // Show progress and wait until not busy
            final int progress = 100 * (basicLineIndex + 1) / basicLineCount;
            progressBar.setProgress(progress);
            boolean notBusy = false;
            notBusy = bleService.waitWhileBusy(500);
            if (!notBusy) {
                ok = false;
                basicUpdating = false;
                status = this.getString(R.string.fwupdate_writetimeout) + "\n";
            }

            // extra delay after a "new" command
            if (command.length() > 2) {
                if (command.substring(0, 3).toLowerCase().equals("new")) {
                    Log.d(TAG, "Test: Delay for new command");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        else {
            basicUpdating = false;
            status = this.getString(R.string.fwupdate_writefailed) + "\n";
        }

        if (!ok) {
            // Any failed or timed-out write marks the whole upload as failed, even if
            // basicLineIndex has reached basicLineCount.
            basicFailed = true;
            Log.d(TAG, "Test: " + status);
        }

        // The UI thread runs the finisher because the view and activity calls in finishBasicUpdate
        // belong there.
        if (!basicUpdating) runOnUiThread(new FwBasicUpdateFinisher(this));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Back navigation is refused while either transfer runs. The Up button in
        // onOptionsItemSelected goes through this same check.
        if (!imageUpdating && !basicUpdating) {
            super.onBackPressed();
        }
        else {
            Toast.makeText(this, this.getString(R.string.fwupdate_prog_ogoing), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupdate);
        setTitle(this.getString(R.string.fwupdate_title_oad));
        infoText = findViewById(R.id.tw_info);
        targetText = findViewById(R.id.tw_target);
        fileText = findViewById(R.id.tw_file);
        logText = findViewById(R.id.tw_log);
        progressBar = findViewById(R.id.pb_progress);
        currentImageLayout = findViewById(R.id.layoutCurrentImage);
        newImageLayout = findViewById(R.id.layoutNewImage);

        // Disable screen timeout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG,"Test: Screen timeout disabled");

        createIntentFilter();

        Log.d(TAG,"Test: Ready to start update");

        // Basic code update pending
        if (settings.updateStep == 2) {

            if (commAvailable) {
                Log.d(TAG, "Test: FW update basic code");
                currentImageLayout.setVisibility(View.GONE);
                newImageLayout.setVisibility(View.GONE);

                String detectorName = DetectorRegistry.getName(settings.selectedDevice);
                Log.d(TAG,"Test: Loading "+detectorName+" code");

                logText.append(this.getString(R.string.fwupdate_loading) + " " + detectorName + " " + this.getString(R.string.fwupdate_code) + "\n");
                // Always loaded from assets. A failed load still falls through to
                // startBasicUpdate, and basicFailed then makes finishBasicUpdate report
                // cancellation.
                loadBasicCode(DetectorRegistry.getAssetFile(settings.selectedDevice),true);
                logText.append(this.getString(R.string.fwupdate_detectorname) + ": " + settings.deviceName + "\n");
                logText.append(this.getString(R.string.fwupdate_basicversion) + ": " + settings.basicVersion + "\n");

                // On a newly created activity basicUpdating is false, so this starts the upload.
                if (basicUpdating) {
                    // Stop update flow
                    finishBasicUpdate();
                } else {
                    // Start update flow
                    startBasicUpdate();
                }
            } else {
                Log.d(TAG,"Test: Can't load basic code. Clearing BT cache.");
                // updateStep stays at 2 here, so the BASIC stage is attempted again the next time
                // this activity is created.
                settings.cacheRefreshPending = true;
                this.finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The tasks and their Timers' threads are cancelled here.
        if (progressTimerTask != null) progressTimerTask.cancel();
        if (progressTimer != null) progressTimer.cancel();
        if (basicTimerTask != null) basicTimerTask.cancel();
        if (basicTimer != null) basicTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. The catch swallows that and any other exception.
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From Android 13 the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, intentFilter);
        }
        // Firmware image update pending
        if (settings.updateStep == 1) {
            // Runs on every resume while updateStep is 1, so coming back to the activity repeats
            // target identification.
            if (oadAvailable) {
                identifyTarget();
            } else {
                Toast.makeText(this, this.getString(R.string.fwupdate_initfailed), Toast.LENGTH_LONG).show();
                Log.d(TAG, "Test: OAD service initialization failed. Finishing update activity.");
                this.finish();
            }
        }
    }
}
