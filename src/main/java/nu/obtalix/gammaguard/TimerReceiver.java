/*
 * Dispatches broadcast actions for a TimerService, one branch per broadcast chosen by exact action
 * string. Count broadcasts from the two detectors add to the service's running totals. In
 * directional mode they also feed the shared external counts object and push its JSON to the
 * directional UI. A disconnect resets the external start time. Button and request actions stop,
 * start, reset or clear camera and external measurements, and most of these branches end by
 * sending the matching counts object's JSON to its UI action.
 */
package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

class TimerReceiver extends BroadcastReceiver {
	private final TimerService service;
	
	TimerReceiver (TimerService service) {
		this.service = service;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if (action.equals("PROTOCOL_SERVICE_COUNTS_gammaGuard")) {
        	// A missing extra yields 0, so an absent count leaves the total unchanged.
        	long counts = intent.getLongExtra("msg", 0);
        	service.btCounts += counts;
        	
			//build translucency string for directional mode if needed
			if (MainActivity.directionalMode) {
	            //units needs to match whatever the detector returns in raw format
	            service.externalCounts.processCounts(counts, 0.2, MainActivity.device1Address);
				// The JSON is built after processCounts, so it includes the sample just added.
				String translucencyString = service.externalCounts.buildJson();
				service.sendBroadcastMessage(translucencyString, "TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");
			}
        }
        else if (action.equals("PROTOCOL_SERVICE_COUNTS_2_gammaguard")) {
        	long secondDetectorCounts = intent.getLongExtra("msg", 0);
        	// Kept in a separate total from btCounts, though both detectors feed the same
        	// externalCounts object.
        	service.detector2Counts += secondDetectorCounts;
        	
			//build translucency string for directional mode if needed
			if (MainActivity.directionalMode) {
	            //use address to identify detector position
	            service.externalCounts.processCounts(secondDetectorCounts, 0.2, MainActivity.device2Address);
				String translucencyString = service.externalCounts.buildJson();
				service.sendBroadcastMessage(translucencyString, "TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");
			}
        }
        else if (action.equals("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard")) {
        	//just check if we disconnected
    		if (!service.state.linkConnected) {
    			// Calendar.getInstance returns the current time, so the start time becomes the
    			// moment the link was seen down.
    			service.externalStartTime = Calendar.getInstance();
    		}
        }
        else if (action.equals("MAIN_ACTIVITY_BUTTON_PRESSED")){
        	// Stops the preview, detaches the callback and releases the camera before nulling the
        	// field, so a second press skips this block.
        	if (service.camera != null) {
        		service.camera.stopPreview();
        		service.camera.setPreviewCallback(null);
        		service.camera.release();
        		service.camera = null;
  	      	}
        	Log.d("JUNK", "Calibrate button pressed");
        	// resetMeasurement is called with 0 and the JSON is built afterwards, so the UI
        	// receives the state after the reset.
        	service.resetMeasurement(0);
        	String outPutString = service.cameraCounts.buildCamJson();
    		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }
		else if (action.equals("MEASURE_ACTIVITY_BUTTON_PRESSED")){
			Log.d("JUNK", "Measure button pressed");
			Log.d("JUNK", "calibrated = " + Boolean.toString(service.settings.calibrationFlag));
			// The JSON is built after startMeasurement, so the UI sees the measurement as started.
			service.startMeasurement();
			String outPutString = service.cameraCounts.buildCamJson();
			service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
		}
        else if (action.equals("CAM_CLEAR_TOTAL_COUNTS_PRESSED")) {
        	Log.d("JUNK", "Timer service got reset button press");
            // The whole branch is skipped when cameraCounts is null.
            if (service.cameraCounts != null) {
                // The reset holds cameraCounts' monitor, excluding any other code synchronized on the
                // same object.
                synchronized(service.cameraCounts) {
                	service.cameraCounts.clearSamples();
                }
        		// The JSON is built after the synchronized block ends, without holding the lock.
        		String outPutString = service.cameraCounts.buildCamJson();
        		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
            }
        }
        else if (action.equals("CLEAR_TOTAL_COUNTS_PRESSED")){
        	//reset total accumulated counts to zero
            if (service.externalCounts != null) {
            	// The reset holds externalCounts' monitor, excluding any other code synchronized on the
            	// same object.
            	synchronized(service.externalCounts) {
            		service.externalCounts.clearSamples();
            	}
        		// Same order as the camera reset: clear under the lock, then build and send
        		// without it, here to the main UI action.
        		String outPutString = service.externalCounts.buildJson();
        		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
            }
        }
        else if (action.equals("CAM_STOP_TIMER_UPDATE")){
        	// The timers stop even when cameraCounts is null. Only the broadcast is skipped.
        	service.stopCamTimers();
            if (service.cameraCounts != null) {
        		String outPutString = service.cameraCounts.buildCamJson();
        		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
            }
        }
        else if (action.equals("CAM_RESTART_TIMER_UPDATE")){
        	// Restart goes through startReportTimer while stop goes through stopCamTimers. Both
        	// send JSON only when cameraCounts is set.
        	service.startReportTimer();
            if (service.cameraCounts != null) {
        		String outPutString = service.cameraCounts.buildCamJson();
        		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
            }
        }
        else if (action.equals("CAM_STOP")) {
            // stopCameraMeasurement runs first, so the JSON sent reflects the stopped measurement.
            service.stopCameraMeasurement();
    		String outPutString = service.cameraCounts.buildCamJson();
    		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }
        else if (action.equals("CAM_STOP_RESET")) {
        	service.stopAndResetCameraMeasurement();
    		// Same order as CAM_STOP, but using the stop-and-reset call before the JSON is built.
    		String outPutString = service.cameraCounts.buildCamJson();
    		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }
        else if (action.equals("REQUEST_CAM_DATA")) {
        	Log.d("TimerService", "Test: Sending cam data on request");
        	// Request actions change no state; they only resend the current camera JSON.
        	String outPutString = service.cameraCounts.buildCamJson();
    		service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }
        else if (action.equals("REQUEST_DATA")) {
        	Log.d("TimerService", "Test: Sending BLE data on request");
        	// A BLE data request is answered on the main UI action, while the directional request
        	// below is answered on the directional action.
        	String outPutString = service.externalCounts.buildJson();
        	service.sendBroadcastMessage(outPutString,"TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        }
        else if (action.equals("REQUEST_DIRET_DATA")) {
        	// The directional pages ask for their data on the directional UI action.
        	service.sendBroadcastMessage(service.externalCounts.buildJson(), "TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");
        }
	}

}
