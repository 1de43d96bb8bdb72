/*
 * On each run, zeroes btCounts and pendingCounts, then reports the camera counts that
 * CameraPreviewCallback buffered, under the same condition TimerTickTask uses. On the fifth run of
 * every ten it can call onButtonPress. It then broadcasts the camera state when the camera is
 * enabled, calls updateLowPower, clears commandState 3, and updates the widget and saves the
 * session. Unlike TimerTickTask, its report passes framesSinceReport straight to
 * recordCameraCounts and zeroes it only after the broadcast.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.TimerTask;

/**
 * Lighter variant of TimerTickTask: no base-count handling, no status broadcast, and
 * updateLowPower on every run regardless of localState.
 */
class LowPowerTickTask extends TimerTask {
    final TimerService service;
    LowPowerTickTask(TimerService svc){this.service=svc;}
    @Override
    public void run() {

        final long tempBTcount = service.btCounts;
        service.btCounts = 0;
            service.tickPhase+=1;

        service.tickSeconds++;

        final long tickCounts = service.pendingCounts;
        service.pendingCounts = 0;

        // A report is due while measuring when either powerSaveMode is 1 and frames have arrived
        // since the last report, or powerSaveMode is 0, a session has finished (sessionReady) and
        // its data has not yet been sent (dataDirty).
        if (TimerService.measuringState == 1 && (TimerService.powerSaveMode == 1 && TimerService.framesSinceReport != 0 || TimerService.powerSaveMode == 0 &&  service.sessionReady == 1 && TimerService.framesSinceReport != 0 && service.dataDirty != 0 )) {
            long tempCounts = service.countBuffer;
            service.countBuffer = 0;
            long secondsElapsed = service.tickSeconds;
            service.tickSeconds=0;
            if (service.frameIndex > service.settings.numberOfThroughoutFrames) {
                Log.d("JUNK","NumberofThroughoutFrames:  "+service.frameIndex+"   "+TimerService.framesSinceReport);
                service.recordCameraCounts(tempCounts, TimerService.framesSinceReport, secondsElapsed);
            }
            System.out.println("secondsElapsed =  " + secondsElapsed + "    DF " + TimerService.framesSinceReport + "    F " + service.histFrames + "    DiF " + TimerService.displayFrames + "   C = " + tempCounts);
            service.broadcastCounts(tempCounts);
            TimerService.framesSinceReport=0;
            service.dataDirty = 0;
        }



        // tickPhase is raised at the start of each run and wrapped to 0 at 10, so phase 5 comes
        // once every ten runs.
        if (service.tickPhase == 10) {
            service.tickPhase = 0;
        }
        Log.d("JUNK", "tickPhase is " + Integer.toString(service.tickPhase));

        if (TimerService.measuringState == 1) {
            if (service.tickPhase == 5) {
                if (TimerService.powerSaveMode == 0) {
                        if (TimerService.frameCounter > TimerService.resetDelayMillis + 1) {
                            service.pendingRecord = null;
                            service.onButtonPress();
                        }

                } else {
                    service.onButtonPress();
                }
                Log.d("JUNK", "Timer service got button press");
            }
        }

        service.localState = service.state.appMode;


        if(TimerService.isCameraEnabled){
            String cameraState=service.cameraCounts.buildCamJson();
            service.sendBroadcastMessage(cameraState,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }



        service.updateLowPower();
        // Here commandState 3 is cleared on every run, without the 30-run wait TimerTickTask
        // applies in app mode 99.
        if (service.commandState == 3) {

            service.pendingSeconds = 0;
            service.commandState = 0;

        }


        service.updateWidgetState();
        service.saveSession();



    }
}
