/*
 * Plays tone sequences by posting one of three runnables on a Handler, based on count broadcasts
 * that ToneReceiver receives. startTones sets toneCount and toneInterval and then posts the
 * runnable chosen by mode. Each runnable is built with this service.
 */
package nu.obtalix.gammaguard;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class ToneService extends Service
{
    /**
     * Created with the service, so its tasks run on the looper of the thread that constructed the
     * service.
     */
    Handler handler = new Handler();

    long toneInterval = 200;
    long toneCount = 0;

    private BroadcastReceiver toneReceiver = new ToneReceiver(this);


    public ToneService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(toneReceiver != null)
        {
            try
            {
                unregisterReceiver(toneReceiver);
                toneReceiver = null;
            }
            catch(Exception ignore)
            {
            }
        }

        // Removes pending runs of all three tasks so that none fires after the service is gone.
        handler.removeCallbacks(toneTask);
        handler.removeCallbacks(quietToneTask);
        handler.removeCallbacks(loudToneTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The receiver is registered from onStartCommand, so registration waits until the service
        // is first started.
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
        theFilter.addAction("TIMER_SERVICE_COUNTS_gammaGuard");
        theFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        registerReceiver(toneReceiver, theFilter);

        return Service.START_STICKY; // run until explicitly stopped.
    }



    private Runnable toneTask = new ToneOnceTask(this);
    private Runnable quietToneTask = new QuietToneTask(this);
    private Runnable loudToneTask = new LoudToneTask(this);

    /**
     * The tone count is capped at count / 30, and the interval is count divided by that tone
     * count. For example, count 3000 and toneCount 200 give max 100 and interval 30. A count below
     * 30 gives max 0, so nothing plays.
     */
    public void startTones(long toneCount, long count, int mode)
    {
        long max = count / 30;

        if (toneCount > max)
        {
            toneCount = max;
        }

        if (toneCount > 0)
        {
            // The parameter shadows the field; this line is where the capped value is stored.
            this.toneCount = toneCount;
            toneInterval = count / toneCount;

            Log.d("ToneService", toneCount + " Tones " + count + " Time");

            // mode 0, 1 or 2 selects which tone runnable is started
            if (mode == 0)
            {
                handler.removeCallbacks(toneTask);
                handler.post(toneTask);
            }
            else if (mode == 1)
            {
                handler.removeCallbacks(quietToneTask);
                handler.post(quietToneTask);
            }
            else if (mode == 2)
            {
                handler.removeCallbacks(loudToneTask);
                handler.post(loudToneTask);
            }
        }
    }
}
