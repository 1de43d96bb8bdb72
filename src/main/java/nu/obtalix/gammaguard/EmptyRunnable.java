/*
 * A Runnable whose run does nothing; it only holds the service reference.
 */
package nu.obtalix.gammaguard;

class EmptyRunnable implements Runnable {
    final TimerService service;
    EmptyRunnable(TimerService svc){this.service=svc;}
    @Override
    public void run() {
    }
}
