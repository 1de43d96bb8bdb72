/*
 * Runs a debug screen that shows log messages from the Bluetooth, protocol and timer services and
 * lets the user send debug commands to them. Buttons and dialog choices go through small listener
 * classes back into this activity's package-private methods. Service commands go out as
 * startService intents whose extras carry a command enum and, for packets, a Command under "msg".
 * Log broadcasts reach LogReceiver only between onResume and onPause, and every line is posted
 * through the handler so that LogAppendTask updates logView and applies the autoScroll flag.
 */
package nu.obtalix.ct007.debugging;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import nu.obtalix.gammaguard.BluetoothService;
import nu.obtalix.gammaguard.BtCommand;
import nu.obtalix.gammaguard.TimerCommand;
import nu.obtalix.gammaguard.ProtocolService;
import nu.obtalix.gammaguard.ServiceCommand;
import nu.obtalix.ct007.protocol.Command;
import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;
import nu.obtalix.gammaGuard.R;

public class DebugPage extends Activity
{

    /**
     * Package-private so that LogAppendTask and ClearLogListener can write to it directly.
     */
    TextView logView;
    private Button optionsButton;
    private Button scrollButton;
    private Button clearButton;
    private Button versionButton;

    private AppState state = AppState.instance;
    /**
     * Created along with the activity, so posted log tasks run on that thread's looper, where the
     * views may be touched.
     */
    private Handler handler = new Handler();

    /**
     * LogAppendTask reads this after each append. It starts false and onCreate flips it to true.
     */
    boolean autoScroll = false;

    /**
     * Maps a dialog index to an action: indexes 0 to 3 each start one service with a debug
     * command, 4 only logs a cancel, and any other value does nothing.
     */
    void runDebugOption(int option)
    {
        switch(option)
        {
            case 0:
            // Index 0 sends BtCommand.LISTEN to the Bluetooth service and logs it as a restart of
            // the listen thread.
            Intent debugIntent = new Intent("nu.obtalix.gammaGuard.bluetoothService");
            Bundle debugBundle = new Bundle();
            debugBundle.putSerializable(BluetoothService.commandExtraKey, BtCommand.LISTEN);
            debugIntent.putExtras(debugBundle);
            appendLog("Restarting ListenThread");
            startService(debugIntent);
            break;

            case 1:
            Intent debugIntentBTS = new Intent("nu.obtalix.gammaGuard.bluetoothService");
            Bundle debugBundleBTS = new Bundle();
            debugBundleBTS.putSerializable(BluetoothService.commandExtraKey, BtCommand.DEBUG);
            debugIntentBTS.putExtras(debugBundleBTS);
            startService(debugIntentBTS);

            break;

            case 2:
            // The protocol service reads its command under ProtocolService.commandKeyName rather
            // than the Bluetooth service's key.
            Intent debugIntentPS = new Intent("nu.obtalix.gammaGuard.protocolService");
            Bundle debugBundlePS = new Bundle();
            debugBundlePS.putSerializable(ProtocolService.commandKeyName, ServiceCommand.DEBUG);
            debugIntentPS.putExtras(debugBundlePS);
            startService(debugIntentPS);
            break;

            case 3:
            Intent debugIntentTS = new Intent("nu.obtalix.gammaGuard.timerService");
            Bundle debugBundleTS = new Bundle();
            // Keyed under ProtocolService.commandKeyName, carrying TimerCommand.DEBUG.
            debugBundleTS.putSerializable(ProtocolService.commandKeyName, TimerCommand.DEBUG);
            debugIntentTS.putExtras(debugBundleTS);
            startService(debugIntentTS);
            break;

            case 4:
            appendLog("Cancelled debug");
            break;

            default:
            break;
        }
    }

    /**
     * Every line goes through the handler queue, so lines are appended in the order they are
     * posted and always on the handler's thread.
     */
    void appendLog(String message){ handler.post(new LogAppendTask(this, message)); }

    // Sends two test packets through the protocol service.
    final void sendTestPackets()
    {
        // Without a live link, neither packet is sent and only a note is logged.
        if(!state.linkConnected)
        {
            appendLog("No connection to send data");
            return;
        }

        // The first test command wraps a packet built from 0x10 with 0x11. The second, below, uses
        // 0x04 and 0x05.
        Command cmd = new Command(new Packet((byte)0x10), (byte)0x11);
        Intent pcIntent = new Intent("nu.obtalix.gammaGuard.protocolService");
        Bundle pcBundle = new Bundle();
        pcBundle.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
        pcBundle.putSerializable("msg", cmd);
        pcIntent.putExtras(pcBundle);
        startService(pcIntent);

        cmd = new Command(new Packet((byte)0x04), (byte)0x05);
        // A fresh Intent and Bundle are built so that each startService call carries only its own
        // command.
        pcIntent = new Intent("nu.obtalix.gammaGuard.protocolService");
        pcBundle = new Bundle();
        pcBundle.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
        pcBundle.putSerializable("msg", cmd);
        pcIntent.putExtras(pcBundle);
        startService(pcIntent);
    }

    public void toggleAutoScroll()
    {
        if (autoScroll)
        {
            autoScroll = false;
            scrollButton.setText("No Scroll");
        }
        else
        {
            autoScroll = true;
            scrollButton.setText("Auto Scroll");
        }

    } // End toggleAutoScroll()

    public void showDebugDialog()
    {
        // Debug actions offered to the user
        CharSequence[] options = {"Kill Listen Thread", "BlueToothService Debug", "ProtocolService Debug", "TimerService Debug", "Nothing"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Debug Option");
        // DebugOptionListener passes the clicked index straight through, so the order of the
        // options array must match the case numbers in runDebugOption.
        builder.setItems(options, new DebugOptionListener(this));
        builder.show();

    }// End showDebugDialog()

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_layout);

        logView         = (TextView)findViewById(R.id.debug_textview);
        optionsButton   = (Button)findViewById(R.id.button_1);
        scrollButton    = (Button)findViewById(R.id.button_2);
        clearButton     = (Button)findViewById(R.id.button_3);
        versionButton   = (Button)findViewById(R.id.button_4);

        // Makes the log view scrollable by touch as text builds up.
        logView.setMovementMethod(ScrollingMovementMethod.getInstance());

        optionsButton.setText("Debug Options");
        // The blank label is replaced by toggleAutoScroll below, which turns autoScroll from false
        // to true and shows "Auto Scroll".
        scrollButton.setText("");
        clearButton.setText("Clear Log");
        versionButton.setText("Get Version Info");

        optionsButton.setOnClickListener(new DebugDialogListener(this));
        scrollButton.setOnClickListener(new AutoScrollListener(this));
        clearButton.setOnClickListener(new ClearLogListener(this));
        // The fourth button runs sendTestPackets through SendTestPacketsListener.
        versionButton.setOnClickListener(new SendTestPacketsListener(this));

        toggleAutoScroll();

    }// end onCreate(Bundle)

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            // Volume up sends the protocol service the same debug command as dialog option 2.
            case KeyEvent.KEYCODE_VOLUME_UP:
            Intent pcIntent = new Intent("nu.obtalix.gammaGuard.protocolService");
            Bundle pcBundle = new Bundle();
            pcBundle.putSerializable(ProtocolService.commandKeyName, ServiceCommand.DEBUG);
            pcIntent.putExtras(pcBundle);
            startService(pcIntent);
            break;

            case KeyEvent.KEYCODE_SEARCH:
            // CommonUtils.parseHex turns the local adapter's address into bytes, which become the
            // payload of a 0x30 packet wrapped with 0x31.
            String address= BluetoothAdapter.getDefaultAdapter().getAddress();
            Packet packet = new Packet((byte)0x30, CommonUtils.parseHex(address));
            Command cmd = new Command(packet, (byte)0x31);
            pcIntent = new Intent("nu.obtalix.gammaGuard.protocolService");
            pcBundle = new Bundle();
            pcBundle.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
            pcBundle.putSerializable("msg", cmd);
            pcIntent.putExtras(pcBundle);
            startService(pcIntent);
            break;

            // Other keys go to the default handler
            default:
            return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the two handled keys as consumed, so the system does not also act
        // on them.
        return true;
    }

    /**
     * One receiver instance lives as long as the activity, so the object registered in onResume is
     * the same one unregistered in onPause.
     */
    private BroadcastReceiver logReceiver = new LogReceiver(this);


    // Stop receiving service log messages while paused
    protected void onPause()
    {
        if(logReceiver != null)
            unregisterReceiver(logReceiver);
        super.onPause();
    }

    @Override protected void onResume()
    {
        // Listens for three log actions. The "msg" extra of each broadcast becomes one log line
        // through LogReceiver.
        IntentFilter debugLogFilter =
        new IntentFilter("PROTOCOL_SERVICE_LOG_MESSAGE_gammaGuard");
        debugLogFilter.addAction("BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
        debugLogFilter.addAction("TIMER_SERVICE_DATA_TO_DEBUG");
        registerReceiver(logReceiver, debugLogFilter);
        super.onResume();
    }


};
