/*
 * Runnable that applies the screenTimeout setting to the activity's window. When the setting is
 * true it clears FLAG_KEEP_SCREEN_ON so the screen may turn off; otherwise it sets the flag. The
 * setting is read each time run() executes, not at construction.
 */
package nu.obtalix.gammaguard;

import android.util.Log;
import android.view.WindowManager;

class ScreenTimeoutRunnable
    implements Runnable
{

    ScreenTimeoutRunnable(MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    @Override
    public void run()

    {
        if(activity.settings.screenTimeout) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d("MainActivity", "Test: Screen timeout enabled");
        }
        else{
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.d("MainActivity", "Test: Screen timeout disabled");
        }
    }


    final MainActivity activity;
}
