/*
 * On each run, passes Bluetooth counts to recordExternalCounts and reports the camera counts that
 * CameraPreviewCallback buffered in countBuffer once a report is due. tickPhase cycles so that
 * every tenth run can call onButtonPress. Each run broadcasts the external-count JSON to the UI
 * target for the current directional mode, plus the camera JSON when the camera is enabled. It
 * then acts on the app mode read into localState (3, 99 or 9) and finally updates the widget and
 * saves the session.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

import nu.obtalix.ct007.debugging.DebugLogger;

class TimerTickTask extends TimerTask {
    final TimerService service;
    TimerTickTask(TimerService svc){this.service=svc;}
    @Override
    public void run() {
        service.tickPhase+=1;

        service.tickSeconds++;

        long tempBTcount;
        // Outside directional mode, btCounts is read and zeroed on every run, so each
        // recordExternalCounts call covers one run with a factor of 1.0.
        if(!MainActivity.directionalMode) {
            tempBTcount = service.btCounts;
            Log.d("JUNK", "BTCurrentCounts is " + Long.toString(tempBTcount));
            service.btCounts = 0;
            service.recordExternalCounts(tempBTcount, 1.0, MainActivity.device1Address);

        }

        if (service.wakeLock != null && service.wakeLock.isHeld()) {

            Log.d("JUNK", "wakelock is held");

        }

        // A report is due while measuring when either powerSaveMode is 1 and frames have arrived,
        // or powerSaveMode is 0 and CameraPreviewCallback has ended a session (sessionReady) whose
        // data is still unsent (dataDirty).
        if (TimerService.measuringState == 1 && (TimerService.powerSaveMode == 1 && TimerService.framesSinceReport != 0 || TimerService.powerSaveMode == 0 && service.sessionReady == 1 && TimerService.framesSinceReport != 0 && service.dataDirty != 0)) {
            // countBuffer, the frame count and tickSeconds are drained together, so that each report
            // covers only the interval since the last one and frames counted meanwhile go to the next.
            long tempCounts = service.countBuffer;
            service.countBuffer = 0;
            double tempFrames = TimerService.framesSinceReport;
            TimerService.framesSinceReport = 0;
            long secondsElapsed = service.tickSeconds;
            service.tickSeconds = 0;
            if (service.frameIndex > service.settings.numberOfThroughoutFrames) {
                Log.d("JUNK","NumberofThroughoutFrames:  "+service.frameIndex+"   "+tempFrames);
                service.recordCameraCounts(tempCounts, tempFrames, secondsElapsed);
            }
            System.out.println("secondsElapsed =  " + secondsElapsed + "    DF " + tempFrames + "    F " + service.histFrames + "    DiF " + TimerService.displayFrames + "   C = " + tempCounts);
            service.broadcastCounts(tempCounts);
            service.dataDirty = 0;
        }

        // tickPhase is raised at the start of each run and wrapped to 0 at 10, so phase 5 is
        // reached once every ten runs.
        if (service.tickPhase == 10) {
            service.tickPhase = 0;
        }
        Log.d("JUNK", "tickPhase is " + Integer.toString(service.tickPhase));

        if (TimerService.measuringState == 1) {
            if (service.tickPhase == 5) {
                // In powerSaveMode 0 the press waits until calibration is over (frameCounter past
                // resetDelayMillis+1) and clears pendingRecord first; mode 1 presses at once, and
                // any other mode does not press.
                if (TimerService.powerSaveMode == 0) {
                        if (TimerService.frameCounter > TimerService.resetDelayMillis + 1) {
                            service.pendingRecord = null;
                            service.onButtonPress();
                        }

                } else if (TimerService.powerSaveMode == 1) {
                    service.onButtonPress();
                }
                Log.d("JUNK", "Timer service got button press, numberofframes =" + Integer.toString(TimerService.frameCounter));
            }
        }

        service.localState = service.state.appMode;

        String statusBroadcast=service.externalCounts.buildJson();
        // The same JSON goes to a different broadcast action depending on
        // MainActivity.directionalMode.
        if(!MainActivity.directionalMode)
        service.sendBroadcastMessage(statusBroadcast,"TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        else
        service.sendBroadcastMessage(statusBroadcast,"TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");

        if(TimerService.isCameraEnabled){
            String cameraState=service.cameraCounts.buildCamJson();
            service.sendBroadcastMessage(cameraState,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }

        switch (service.localState) {

            case 3:
                service.updateLowPower();
                if (service.commandState == 3) {
                    service.pendingSeconds = 0;
                    service.commandState = 0;

                }
                break;


            case 99:
                service.updateLowPower();
                // The pre-increment runs only while commandState is 3, because && stops evaluation
                // otherwise. Starting from 0, pendingSeconds reaches 30 on the 30th such run,
                // which sends the check-in data and resets both fields.
                if (service.commandState == 3 && ++service.pendingSeconds == 30) {
                    service.sendCheckinData();
                    service.pendingSeconds = 0;
                    service.commandState = 0;

                }
                break;

            case 9:
                service.lowPowerRemaining--;
                // lowPowerRemaining is decremented once per run and held at 0, never going
                // negative.
                if (service.lowPowerRemaining <= 0) {
                    service.lowPowerRemaining = 0;
                }

                // missedTicks increases on every run after checkinDeadline.
                if (Calendar.getInstance().after(service.checkinDeadline)) {
                    service.missedTicks++;
                    // The equality means notifyMissedCheckins fires once, on the 60th run past the
                    // deadline, not on every run after it.
                    if (service.missedTicks == 60) {
                        service.notifyMissedCheckins();
                        DebugLogger.log("Missed checkin!");
                        service.missedCheckins++;
                    }
                }

                // Once missedCheckins reaches 2, the Bluetooth threads are restarted on every
                // later run in mode 9 for as long as the count stays at 2 or more.
                if (service.missedCheckins >= 2) {
                    service.restartBluetoothThreads();
                }

                // The low-power JSON carries the remaining count and the two Calendar times as
                // Date values.
                String lowPowerBroadcast=service.externalCounts.checkinJson(service.lowPowerRemaining,service.lowPowerSince.getTime(),service.checkinDeadline.getTime());
                service.sendBroadcastMessage(lowPowerBroadcast,"TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI");

                service.updateLowPowerUi();
                break;


        }

        service.updateWidgetState();
        service.saveSession();

    }
}
