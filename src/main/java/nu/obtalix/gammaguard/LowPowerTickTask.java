package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.TimerTask;

/**
 * Lighter variant of TimerTickTask: no base-count handling, no status broadcast, and
 * updateLowPower on every run regardless of deviceMode.
 */
class LowPowerTickTask extends TimerTask {
    final TimerService service;
    LowPowerTickTask(TimerService svc){this.service=svc;}
    @Override
    public void run() {

        // btCounts and pendingCounts are cleared on every run, so counts from one interval never
        // carry into the next.
        final long tempBTcount = service.btCounts;
        service.btCounts = 0;
            service.tickPhase+=1;

        service.tickSeconds++;

        final long tickCounts = service.pendingCounts;
        service.pendingCounts = 0;

        if (TimerService.measuring == 1 && (TimerService.lowPowerFlag == 1 && TimerService.lastCamDose != 0 || TimerService.lowPowerFlag == 0 &&  service.sessionReady == 1 && TimerService.lastCamDose != 0 && service.dataDirty != 0 )) {
            long tempCounts = service.brightTotal;
            service.brightTotal = 0;
            long secondsElapsed = service.tickSeconds;
            service.tickSeconds=0;
            if (service.frameSeq > service.settings.minFrameCount) {
                Log.d("JUNK","NumberofThroughoutFrames:  "+service.frameSeq+"   "+TimerService.lastCamDose);
                service.computeSieverts(tempCounts, TimerService.lastCamDose, secondsElapsed);
            }
            System.out.println("secondsElapsed =  " + secondsElapsed + "    DF " + TimerService.lastCamDose + "    F " + service.histFrames + "    DiF " + TimerService.longitude + "   C = " + tempCounts);
            service.updateUI(tempCounts);
            TimerService.lastCamDose=0;
            service.dataDirty = 0;
        }



        if (service.tickPhase == 10) {
            service.tickPhase = 0;
        }
        Log.d("JUNK", "x1 is " + Integer.toString(service.tickPhase));

        if (TimerService.measuring == 1) {
            if (service.tickPhase == 5) {
                if (TimerService.lowPowerFlag == 0) {
                        if (TimerService.frameCounter > TimerService.camera_timeout_ms + 1) {
                            service.pendingRecord = null;
                            service.onButtonPress();
                        }

                } else {
                    service.onButtonPress();
                }
                Log.d("JUNK", "Timer service got button press");
            }
        }

        service.deviceMode = service.bleManager.connectionState;


        if(TimerService.cameraEnabled){
            String cameraState=service.cameraStatusBuilder.buildCameraStatus();
            service.broadcastData(cameraState,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }



        service.updateLowPower();
        // commandState 3 is cleared here without sending checkin data.
        if (service.bleManager.commandState == 3) {

            service.pendingSeconds = 0;
            service.bleManager.commandState = 0;

        }


        service.sendStatus();
        service.saveSession();



    }
}
