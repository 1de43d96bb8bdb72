/*
 * Runnable that sets FLAG_KEEP_SCREEN_ON on the activity's window and logs it. Unlike
 * ScreenTimeoutRunnable, it ignores the screenTimeout setting.
 */
package nu.obtalix.gammaguard;

import android.util.Log;
import android.view.WindowManager;

class KeepScreenOnRunnable
    implements Runnable
{

    KeepScreenOnRunnable(MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    @Override
    public void run()
    {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("MainActivity", "Test: Screen timeout disabled");
    }


    final MainActivity activity;
}
