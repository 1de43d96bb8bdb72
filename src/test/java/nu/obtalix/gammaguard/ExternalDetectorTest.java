package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothStatusCodes;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.BleDetectorStandIn;

import static nu.obtalix.gammaguard.AppHost.dialogShowing;
import static nu.obtalix.gammaguard.AppHost.number;
import static nu.obtalix.gammaguard.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The external BLE detector (jobs J5, J6, J7) from the start command's app: the External page,
 * a tap on the detector's row, and what the three tabs, the mode switch and the settings page do,
 * with a BleDetectorStandIn on the other side of the radio (BleRadio).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalDetectorTest {

    static final String ADDRESS = "C4:BE:84:12:34:56";
    static final String NAME = "CT007-S12";

    {
        FreshProcess.reset();
    }

    final BleRadio radio = new BleRadio();
    final BleDetectorStandIn detector = radio.add(ADDRESS, NAME);
    final AppHost host = new AppHost();
    MainActivity activity;

    @After
    public void tearDown() {
        radio.close();
    }

    /** J5 and J6: tap, settings read, counts as dose rate and dose on the three tabs, mode switch, a refused write, disconnect. */
    @Test
    public void tapConnectsAndShowsDose() {
        connect();
        assertTrue("the detector's settings were read", detector.consoleLines().contains("PRINT V"));
        assertEquals(1000.0, activity.settings.detectorConversion, 0);
        assertTrue("the detector's timers run", host.waitFor(5000, () -> detector.timerRunning(0) && detector.timerRunning(2)));

        assertTrue("dose rate on the first tab", host.waitFor(15000, () -> number(page(MainActivity.externalDetectorFragment1), R.id.textDoseRate1) > 0));
        // The dose rate is the count rate over V (counts per minute per uSv/h), at low and high rates.
        for (double rate : new double[] {50, 150}) {
            detector.setCountRate(rate);
            double expected = rate * 60 / activity.settings.detectorConversion;
            assertTrue("dose rate at " + rate + " counts/s", host.waitFor(15000, () ->
                    Math.abs(number(page(MainActivity.externalDetectorFragment1), R.id.textDoseRate1) - expected) < 0.04 * expected));
        }
        View detailed = page(MainActivity.externalDetectorFragment2);
        assertTrue("counts and dose on the second tab", host.waitFor(15000, () ->
                number(detailed, R.id.textCount) > 0 && number(detailed, R.id.textDose) > 0));
        assertTrue(text(detailed, R.id.textMode).contains("Battery 87%"));

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        host.idle(300);
        View interpretation = page(MainActivity.externalDetectorFragment3);
        assertTrue("dose rate and dose on the third tab", host.waitFor(10000, () ->
                number(interpretation, R.id.textDoseRate1) > 0 && text(interpretation, R.id.textInterpret).startsWith("At the dose rate of")));

        // J6: the switch in the toolbar.
        Switch mode = activity.findViewById(R.id.switchMode);
        assertNotNull("mode switch", mode);
        mode.performClick();
        host.idle(300);
        assertEquals(1, activity.settings.externalMode);
        assertEquals("Contamination mode", activity.getTitle().toString());
        assertTrue("the readings follow the mode", host.waitFor(10000, () ->
                text(interpretation, R.id.textInterpret).equals(activity.getString(R.string.interpret_contaminationmsgunsupported))));
        mode.performClick();
        host.idle(300);
        assertEquals(0, activity.settings.externalMode);
        assertEquals("Gamma mode", activity.getTitle().toString());

        // A console write the phone's stack refuses leaves the link free for the next writes. The
        // timers are stopped first, as for an update, so no notification clears the busy flag.
        for (int timer = 0; timer < 3; timer++) {
            assertTrue(activity.sendConsole("TIMER " + timer + " STOP", ADDRESS));
        }
        assertTrue(host.waitFor(5000, () -> !detector.timerRunning(0) && !detector.timerRunning(2)));
        BluetoothLeService le = MainActivity.bleManager.leService;
        ShadowBluetoothGatt gatt = Shadow.extract(BluetoothLeService.getGattForAddress(ADDRESS));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(activity.sendConsole("PRINT V", ADDRESS));
        assertFalse(le.writeCharacteristic(BluetoothLeService.commOutputCharacteristic1, ADDRESS));
        assertTrue(le.waitWhileBusy(500));
        assertFalse(le.writeCharacteristicByte(BluetoothLeService.commOutputCharacteristic1, (byte) 13, ADDRESS));
        assertTrue(le.waitWhileBusy(500));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(activity.sendConsole("PRINT V", ADDRESS));

        host.click("Disconnect");
        host.idle(500);
        assertFalse(radio.linked(ADDRESS));
        assertFalse(activity.appState.measuring);
        assertTrue(AppHost.screenText(activity).contains("Select a detector"));
    }

    /** J7: a changed alarm level goes to the detector's program, the detector reboots and the app reconnects. */
    @Test
    public void storedSettingReachesDetectorAndReconnects() {
        connect();
        assertEquals(0, activity.settings.externalAlarmLevel);

        ScreensHelper.drawer(host, R.id.external_settings);
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_NEGATIVE); // no password: the user settings only
        PreferenceFragment prefs = ScreensHelper.settingsScreen(activity);
        EditTextPreference alarm = (EditTextPreference) prefs.findPreference("pref_key_external_alarm_level");
        ScreensHelper.tap(host, prefs, "pref_key_external_alarm_level");
        alarm.getEditText().setText("80");
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Store", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);

        assertTrue("the setting reaches the detector's program", host.waitFor(10000, () -> "F = 80".equals(detector.programLine(153))));
        assertTrue("the detector reboots", host.waitFor(5000, () -> detector.boots() == 2));
        assertEquals(80, detector.variable("F"));
        // ReconnectTask waits 12 s for a rebooting detector before ConnectTask runs again.
        assertTrue("the app reconnects and reads the stored setting back", host.waitFor(40000, () ->
                radio.linked(ADDRESS) && activity.appState.measuring && detector.timerRunning(0) && !activity.appState.readingSettings));
        assertEquals(80, activity.settings.externalAlarmLevel);
        assertTrue(host.waitFor(5000, () -> AppHost.screenText(activity).contains("Gamma mode")));
    }

    /** J5: a link lost while measuring comes back by itself once the detector is in range again. */
    @Test
    public void lostLinkReconnects() {
        connect();
        // The screen went off and on a few times: the connection events still reach the app once.
        for (int i = 0; i < 3; i++) {
            host.controller.pause().resume();
        }
        assertEquals(1, host.shadowApp.getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver == MainActivity.bleManager.gattStateReceiver).count());
        detector.setInRange(false);
        assertTrue("the app notices the lost link", host.waitFor(10000, () -> !activity.appState.measuring));
        detector.setInRange(true);
        assertTrue("the app reconnects by itself", host.waitFor(40000, () ->
                radio.linked(ADDRESS) && activity.appState.measuring && detector.timerRunning(0) && !activity.appState.readingSettings));
    }

    /** J5: a detector whose name is one letter is set up all the same. */
    @Test
    public void oneLetterNameIsSetUp() {
        radio.add("C4:BE:84:12:34:57", "X");
        activity = host.start();
        host.click("External detector");
        ListView list = activity.findViewById(R.id.listDevice);
        assertTrue(host.waitFor(15000, () -> list.getChildCount() > 1));
        int i = NAME.equals(text(list.getChildAt(0), R.id.deviceName)) ? 1 : 0;
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        assertTrue("connected and set up", host.waitFor(40000, () -> activity.appState.measuring && !activity.appState.readingSettings
                && activity.findViewById(R.id.tabLayout) != null && !dialogShowing()));
        assertEquals("X", activity.selectedDeviceName);
    }

    /** Starts the app, opens the External page and taps the detector's row; waits for the detector view. */
    private void connect() {
        activity = host.start();
        host.click("External detector");
        ListView list = activity.findViewById(R.id.listDevice);
        assertTrue("the detector is listed", host.waitFor(15000, () -> list.getChildCount() > 0));
        assertEquals(NAME, text(list.getChildAt(0), R.id.deviceName));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue("connected and set up", host.waitFor(40000, () -> activity.appState.measuring && !activity.appState.readingSettings
                && activity.findViewById(R.id.tabLayout) != null && !dialogShowing()));
        assertTrue(radio.linked(ADDRESS));
        assertEquals("Gamma mode", activity.getTitle().toString());
    }

    private static View page(Fragment fragment) {
        assertNotNull("tab not built", fragment);
        return fragment.getView();
    }
}
