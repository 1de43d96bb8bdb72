package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

import nu.obtalix.ct007.debugging.DebugLogger;

/**
 * Per-run task. tickPhase cycles through 1..9 and then 0, so phase 5 and its button press come
 * once every 10 runs.
 */
class TimerTickTask extends TimerTask {
    final TimerService service;
    TimerTickTask(TimerService svc){this.service=svc;}
    @Override
    public void run() {
        service.tickPhase+=1;

        service.tickSeconds++;

        long tempBTcount;
        // In directional mode btCounts is not drained here and keeps accumulating.
        if(!MainActivity.directionalMode) {
            tempBTcount = service.btCounts;
            Log.d("JUNK", "BTCurrentCounts is " + Long.toString(tempBTcount));
            service.btCounts = 0;
            service.handleBaseCounts(tempBTcount, 1.0, MainActivity.device1Address);

        }

        if (service.wakeLock != null && service.wakeLock.isHeld()) {

            Log.d("JUNK", "wakelock is held");

        }

        // && binds tighter than ||. Low-power mode reports whenever frames were counted; normal
        // mode also waits for sessionReady and the dataDirty flag set at session end.
        if (TimerService.measuring == 1 && (TimerService.lowPowerFlag == 1 && TimerService.lastCamDose != 0 || TimerService.lowPowerFlag == 0 && service.sessionReady == 1 && TimerService.lastCamDose != 0 && service.dataDirty != 0)) {
            // brightTotal and tickSeconds are drained so that each report covers only the interval
            // since the last one.
            long tempCounts = service.brightTotal;
            service.brightTotal = 0;
            long secondsElapsed = service.tickSeconds;
            service.tickSeconds = 0;
            if (service.frameSeq > service.settings.minFrameCount) {
                Log.d("JUNK","NumberofThroughoutFrames:  "+service.frameSeq+"   "+TimerService.lastCamDose);
                service.computeSieverts(tempCounts, TimerService.lastCamDose, secondsElapsed);
            }
            System.out.println("secondsElapsed =  " + secondsElapsed + "    DF " + TimerService.lastCamDose + "    F " + service.histFrames + "    DiF " + TimerService.longitude + "   C = " + tempCounts);
            service.updateUI(tempCounts);
            TimerService.lastCamDose = 0;
            service.dataDirty = 0;
        }

        if (service.tickPhase == 10) {
            service.tickPhase = 0;
        }
        Log.d("JUNK", "x1 is " + Integer.toString(service.tickPhase));

        if (TimerService.measuring == 1) {
            if (service.tickPhase == 5) {
                if (TimerService.lowPowerFlag == 0) {
                        // In normal mode the press waits until calibration has finished.
                        if (TimerService.frameCounter > TimerService.camera_timeout_ms + 1) {
                            service.pendingRecord = null;
                            service.onButtonPress();
                        }

                } else if (TimerService.lowPowerFlag == 1) {
                    service.onButtonPress();
                }
                Log.d("JUNK", "Timer service got button press, numberofframes =" + Integer.toString(TimerService.frameCounter));
            }
        }

        service.deviceMode = service.bleManager.connectionState;

        String statusBroadcast=service.statusBuilder.build();
        if(!MainActivity.directionalMode)
        service.broadcastData(statusBroadcast,"TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        else
        service.broadcastData(statusBroadcast,"TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");

        if(TimerService.cameraEnabled){
            String cameraState=service.cameraStatusBuilder.buildCameraStatus();
            service.broadcastData(cameraState,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }

        switch (service.deviceMode) {

            case 3:
                service.updateLowPower();
                if (service.bleManager.commandState == 3) {
                    service.pendingSeconds = 0;
                    service.bleManager.commandState = 0;

                }
                break;


            case 99:
                service.updateLowPower();
                // pendingSeconds counts runs spent in commandState 3, and checkin data is sent on
                // the 30th.
                if (service.bleManager.commandState == 3 && ++service.pendingSeconds == 30) {
                    service.sendCheckinData();
                    service.pendingSeconds = 0;
                    service.bleManager.commandState = 0;

                }
                break;

            case 9:
                service.lowPowerRemaining--;
                if (service.lowPowerRemaining <= 0) {
                    service.lowPowerRemaining = 0;
                }

                if (Calendar.getInstance().after(service.checkinDeadline)) {
                    service.missedTicks++;
                    // The equality means onMissedCheckin fires once, on the 60th run past the
                    // deadline, not on every run after it.
                    if (service.missedTicks == 60) {
                        service.onMissedCheckin();
                        DebugLogger.log("Missed checkin!");
                        service.missedCheckins++;
                    }
                }

                // This is checked every run, so failsafe is re-entered for as long as two or more
                // checkins are missed.
                if (service.missedCheckins >= 2) {
                    service.enterFailsafe();
                }

                String lowPowerBroadcast=service.statusBuilder.buildLowPower(service.lowPowerRemaining,service.lowPowerSince.getTime(),service.checkinDeadline.getTime());
                service.broadcastData(lowPowerBroadcast,"TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI");

                service.updateLowPowerUi();
                break;


        }

        service.sendStatus();
        service.saveSession();

    }
}
