/*
 * Wraps the activity's closeProgram call in a Runnable so it can be posted to a handler or thread.
 */
package nu.obtalix.gammaguard;

class CloseProgramTask implements Runnable {
    final MainActivity activity;

    CloseProgramTask(MainActivity activity) {
        this.activity = activity;

    }

    public void run() {
        activity.closeProgram();
    }
}
