/*
 * Processes each camera preview frame, reading the first previewWidth*previewHeight bytes as NV21
 * luma. On every call it writes camera parameters according to parameterMode and advances the
 * frame counters, which are shared with the timer tick tasks as static TimerService fields. It
 * then runs whichever calibration or measurement stage frameCounter selects. Calibration stores
 * the bad-pixel indexes and the derived threshold in settings and releases the camera. Measurement
 * moves bright-pixel counts into countBuffer, which the tick tasks read and zero; once histFrames
 * passes histFrameLimit it sets sessionReady and dataDirty for those tasks and releases the
 * camera.
 */
package nu.obtalix.gammaguard;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Per-frame handler that runs calibration and then measurement, switching stages purely on
 * TimerService.frameCounter: frame 1 resets, frames 2 to startDelayMillis collect bad pixels,
 * startDelayMillis+1 saves them, the following frames up to resetDelayMillis build a histogram,
 * resetDelayMillis+1 derives the threshold, and resetDelayMillis+2 onward measure.
 */
class CameraPreviewCallback implements Camera.PreviewCallback {
    /**
     * Owning service; every counter, histogram, threshold and setting this callback reads or
     * changes lives on it or as a static field of TimerService.
     */
    final TimerService service;
    CameraPreviewCallback(TimerService svc){this.service=svc;}
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Log.d("JUNK"," firstframes : "+service.histFrames+"    "+service.histCounter);
        // Parameters are fetched fresh on each frame and, in modes 1 to 3, written back on each
        // frame, so a changed service setting takes effect on the next frame.
        Camera.Parameters p2 = camera.getParameters();
        Log.d("JUNK"," camera-all- before set :  "+service.settings.parameterMode+"\t\t     "+p2.get("iso")+" "+p2.getSceneMode()+" "+p2.getAutoExposureLock()+" "+p2.getExposureCompensation()+" "+p2.getAutoWhiteBalanceLock()+" "+p2.isAutoWhiteBalanceLockSupported()+" "+p2.getWhiteBalance()+" "+p2.getFlashMode()+" "+p2.getAntibanding()+" "+p2.getFocusMode()+" "+service.fpsLow+" "+service.fpsHigh+" ");


        // The range is only written into p2 here; it reaches the camera only in modes 1 to 3,
        // which call setParameters. fpsLow and fpsHigh therefore hold the requested range, not
        // necessarily the applied one.
        if (service.settings.frameRate != 0)
            p2.setPreviewFpsRange(service.fpsLow,service.fpsHigh);

        // Reading the range back from p2 means that when frameRate is 0, fpsLow and fpsHigh are
        // overwritten with the camera's current range.
        int range[] = new int[2];
        p2.getPreviewFpsRange(range);
        service.fpsLow = range[0];
        service.fpsHigh = range[1];

        // The modes differ in what they apply. Mode 1 sets ISO, scene, white balance with its
        // lock, focus, antibanding, flash, exposure compensation and the exposure lock. Mode 2
        // omits the scene. Mode 3 also omits exposure compensation and the exposure lock. Mode 4
        // and any other value change nothing.
        switch (service.settings.parameterMode) {
            case 1:
                p2.set("iso", service.settings.lastSettingValue);
                p2.setSceneMode(service.sceneModeSetting);
                // White balance is set only together with its lock, so on a device without lock
                // support the white balance setting is skipped as well.
                if (p2.isAutoWhiteBalanceLockSupported()) {
                    p2.setWhiteBalance(service.whiteBalanceSetting);
                    p2.setAutoWhiteBalanceLock(true);
                }
                p2.setFocusMode(service.focusModeSetting);
                p2.setAntibanding(service.antibandingSetting);
                p2.setFlashMode(service.flashModeSetting);
                p2.setExposureCompensation(service.settings.exposureComp);
                p2.setAutoExposureLock(true);
                camera.setParameters(p2);
                Log.d("JUNK","CamModes 1 onPreviewFrame : "+service.settings.parameterMode);
                break;
            case 2:
                p2.set("iso", service.settings.lastSettingValue);
                if (p2.isAutoWhiteBalanceLockSupported()) {
                    p2.setWhiteBalance(service.whiteBalanceSetting);
                    p2.setAutoWhiteBalanceLock(true);
                }
                p2.setFocusMode(service.focusModeSetting);
                p2.setAntibanding(service.antibandingSetting);
                p2.setFlashMode(service.flashModeSetting);
                p2.setExposureCompensation(service.settings.exposureComp);
                p2.setAutoExposureLock(true);
                camera.setParameters(p2);
                Log.d("JUNK","CamModes 2 onPreviewFrame : "+service.settings.parameterMode);
                break;
            case 3:
                p2.set("iso", service.settings.lastSettingValue);
                if (p2.isAutoWhiteBalanceLockSupported()) {
                    p2.setWhiteBalance(service.whiteBalanceSetting);
                    p2.setAutoWhiteBalanceLock(true);
                }
                p2.setFocusMode(service.focusModeSetting);
                p2.setAntibanding(service.antibandingSetting);
                p2.setFlashMode(service.flashModeSetting);
                camera.setParameters(p2);
                Log.d("JUNK","CamModes 3 onPreviewFrame : "+service.settings.parameterMode);
                break;
            case 4:
                Log.d("JUNK","CamModes 4 onPreviewFrame : "+service.settings.parameterMode);
                break;
            default:
                Log.d("JUNK","CamModes default onPreviewFrame : "+service.settings.parameterMode);
                break;
        }
        Log.d("JUNK"," camera-all- after set :  "+service.settings.parameterMode+"\t\t     "+p2.get("iso")+" "+p2.getSceneMode()+" "+p2.getAutoExposureLock()+" "+p2.getExposureCompensation()+" "+p2.getAutoWhiteBalanceLock()+" "+p2.isAutoWhiteBalanceLockSupported()+" "+p2.getWhiteBalance()+" "+p2.getFlashMode()+" "+p2.getAntibanding()+" "+p2.getFocusMode()+" "+service.fpsLow+" "+service.fpsHigh+" ");

        TimerService.isoCommandFlag=0;
        // With powerSaveMode 0, frames count only once frameIndex has passed
        // numberOfThroughoutFrames; frameIndex is incremented afterwards, so with
        // numberOfThroughoutFrames 3 the fifth frame is the first counted. With powerSaveMode 1
        // every frame counts, and any other value counts none.
        if (TimerService.powerSaveMode == 0) {
        if (service.frameIndex > service.settings.numberOfThroughoutFrames) {
            TimerService.frameCounter += 1;
            service.histFrames += 1;
            TimerService.framesSinceReport += 1;
            TimerService.displayFrames += 1;
            Log.d("JUNK","allframess "+TimerService.frameCounter+"  "+service.histFrames+"  "+TimerService.framesSinceReport+"  "+TimerService.displayFrames+"  "+service.frameIndex);


        } }
        else if (TimerService.powerSaveMode == 1)  {
            TimerService.frameCounter += 1;
            service.histFrames += 1;
            TimerService.framesSinceReport += 1;
            TimerService.displayFrames += 1;

        }

        // frameIndex counts every frame in any powerSaveMode and serves as the warm-up counter
        // compared with numberOfThroughoutFrames here, in the measurement check and in both tick
        // tasks.
        service.frameIndex += 1;

        // This is recomputed on every frame, so a new reportPeriodSeconds applies at once; 60 s
        // gives a limit of 600 frames.
        service.histFrameLimit = ((int) TimerService.reportPeriodSeconds) * 10 / 1;
        Log.d("JUNK","NoisyFrames  : "+service.histFrames+"    "+service.frameIndex+"   "+TimerService.framesSinceReport+"   "+TimerService.displayFrames+"   "+TimerService.frameCounter+"   "+ service.settings.numberOfThroughoutFrames);
        Log.d("JUNK","number_of_frames : "+Integer.toString(TimerService.frameCounter));
        // Each calibration starts noiseLevel at 2, so stage 1 first marks any pixel whose luma is
        // 2 or more.
        if (TimerService.frameCounter == 1)
            TimerService.noiseLevel=2;

        // Calibration stage 1: collect pixels that are bright already in the covered frames
        if (TimerService.frameCounter > 1 && TimerService.frameCounter < TimerService.startDelayMillis + 1 && service.previewFormat == ImageFormat.NV21) {
             // In NV21 the luma (Y) plane comes first, so each index i below
             // previewWidth*previewHeight is one pixel position and the chroma bytes after it are
             // never read.
             for (int i = 0; i < service.previewWidth * service.previewHeight; i++) {

                 // Masking with 0xff turns the signed Java byte into the range 0 to 255; a raw
                 // byte of -1 reads as 255.
                 if ((bytes[i] & 0x00ff) >= TimerService.noiseLevel) {

                        service.badPixelSet.add(i);

                     // too many bad pixels: raise the threshold and restart the stage
                     if (service.badPixelSet.size() > service.maxBadPixels) {

                             FileLogger.writeLogLine("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv",
                                            "bad_px_val.size()("+ service.badPixelSet.size() + ") first_th(" + TimerService.noiseLevel + ") number_of_frames(" + TimerService.frameCounter + ") ", true, true);
                             Log.d("JUNK"," duplicate :  the size is > 50000 =   "+service.badPixelSet.size()+"  first_th: "+TimerService.noiseLevel+"   frames: "+TimerService.frameCounter);
                             // Resetting frameCounter to 2 restarts stage 1 with a higher
                             // threshold. The rest of the current frame is still scanned with the
                             // new value, so noiseLevel only ever rises until one full run stays
                             // under maxBadPixels.
                             TimerService.noiseLevel++;
                             service.badPixelSet.clear();
                             TimerService.frameCounter=2;
                         }
                 }
            }
        }

        // This runs exactly once, on frame startDelayMillis+1, whose own pixels are not collected.
        // For example, with startDelayMillis 10, frames 2..10 collect and frame 11 saves.
        if (TimerService.frameCounter == TimerService.startDelayMillis + 1) {
            FileLogger.writeLogLine("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv", " number_of_frames "+TimerService.frameCounter+"  first_th "+TimerService.noiseLevel+"  MaxNumberSaveInArray: "+service.maxBadPixels+"  bad_px_val.size(): "+service.badPixelSet.size(), true, true);
            Log.d("JUNK","calibration duplicate 1 done ");
            // The set is copied into a plain int array in the set's iteration order. From here on,
            // badPixels is the list of luma indexes subtracted from every histogram built
            // afterwards.
            List<Integer> badPixelList = new ArrayList<Integer>(service.badPixelSet);
            service.badPixels = new int[badPixelList.size()];
            Log.d("JUNK","calibration duplicate 3 done - bad_px_array created ");
            for (int i = 0; i < badPixelList.size(); i++) {
                service.badPixels[i] = badPixelList.get(i);
            }
            Log.d("JUNK","calibration duplicate 4 done "+service.badPixels.length);

            service.settings.setIntArray("BAD_PIXEL_ARRAY",service.badPixels);
            Log.d("JUNK","calibration duplicate 5 done (saved) ");
            FileLogger.writeLogLine("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv", " number_of_frames "+TimerService.frameCounter+"  bad_px_array.size(): "+service.badPixels.length+"  bad_px_array: "+Arrays.toString(service.badPixels), true, true);
        }

        // Calibration stage 2: brightness histogram without the bad pixels
        if (TimerService.frameCounter > TimerService.startDelayMillis + 1 && TimerService.frameCounter < TimerService.resetDelayMillis + 1) {

                if (service.previewFormat == ImageFormat.NV21) {
                    for (int i = 0; i < service.previewWidth * service.previewHeight; i++) {
                        // Every luma value is added first; the loop below subtracts the bad
                        // pixels' current values again, so histogramMid ends up counting only the
                        // remaining pixels.
                        service.histogramMid[bytes[i] & 0x00ff] += 1;

                    }
                // Each bad pixel's value is read from this same frame, so the subtraction removes
                // exactly the count the loop above added for that index.
                if (service.badPixels != null) {
                    for (int i = 0; i < service.badPixels.length; i++) {
                        service.histogramMid[(bytes[service.badPixels[i]] & 0x00ff)] -= 1;
                    }
                }
                    }
                    // On the last histogram frame the accumulated histogram is written to the
                    // calibration log once.
                    if (TimerService.frameCounter == TimerService.resetDelayMillis ) {
                        FileLogger.writeLogLine("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv", " number_of_frames "+TimerService.frameCounter+"  histogram3: "+Arrays.toString(service.histogramMid)+"\n\n\n\n", true, true);

                }

                }

        // Calibration stage 3: derive the threshold from the histogram and stop the camera
        if (TimerService.frameCounter == TimerService.resetDelayMillis + 1) {

            // The scan runs from brightest to darkest, stopping at the highest level i where
            // pixels at i or brighter reach maxBrightPixels. If the total never reaches it,
            // activeThreshold keeps its previous value.
            for (int i = 255; i >= 0; i--) {

                service.histogramPixels = service.histogramPixels + service.histogramAll[i];
                service.thresholdCounter = service.thresholdCounter + service.histogramMid[i];

                // For example, with maxBrightPixels 100, if bins 255 down to 41 hold 80 pixels and
                // bin 40 holds 30, the running total first reaches the limit (110) at i 40, so
                // calibrationLevel becomes 40.
                if (service.thresholdCounter >= service.maxBrightPixels) {
                    TimerService.activeThreshold = i;
                    TimerService.calibrationLevel = i;

                    break;
                }
            }
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "  Brightness Histogram3 n", true, true);
            service.histogramTotal = 0;
            // Each level is logged with its own bin and the running total counted from 255
            // downward, one CSV row per level.
            for (int i = 255; i >= 0; i--) {
                service.histogramTotal = service.histogramTotal + service.histogramMid[i];

                FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", " i: " + i + " " + service.histogramMid[i] + " " + service.histogramTotal, true, true);
            }
            // The scan above added histogramAll into histogramPixels; it is zeroed because
            // measurement uses the same field for its per-frame uncover total.
            service.histogramPixels = 0;

            // The stored threshold is twice the histogram level plus 10: a level of 40 gives 90,
            // and measurement then counts bins 90 to 255.
            TimerService.activeThreshold = TimerService.activeThreshold * 2 + 10;

            // cameraPowerSave selects powerSaveMode 0, which skips warm-up frames and ends sessions
            // after histFrameLimit; otherwise powerSaveMode 1 is used.
            if (service.settings.cameraPowerSave) {
                TimerService.powerSaveMode = 0;
            }
            else {

                TimerService.powerSaveMode = 1;
            }
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "\nParameter-Mode FPS Scene-Mode Exposure-Compensation ISO height*width MaxNumberSaveInArray stage1frames2 stage2frames2 stage3frames2 MaxNumBrightPix bad_px_array.size tt n i first_th_2 ", true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", String.valueOf(service.settings.parameterMode) + " " + service.fpsLow+"-"+service.fpsHigh + " " +service.settings.commandValueC+ " " + service.settings.exposureComp + " " + service.settings.lastSettingValue + " " + (service.previewWidth * service.previewHeight) + " " + service.maxBadPixels + " " + TimerService.cameraDetectorId + " " + TimerService.startDelayMillis + " " + TimerService.resetDelayMillis + " " + service.maxBrightPixels + " " + service.badPixels.length + " " + TimerService.noiseLevel + " " + service.thresholdCounter + " " + TimerService.calibrationLevel + " " + TimerService.activeThreshold, true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "\ngetAutoExposureLock ExposureCompensation FocusMode FlashMode AutoWhiteBalanceLockSupported WhiteBalance iso ", true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", p2.getAutoExposureLock() + " " + p2.getExposureCompensation() + " " + p2.getFocusMode() + " " + p2.getFlashMode() + " " + p2.isAutoWhiteBalanceLockSupported() + " " + p2.getWhiteBalance() + " " + p2.get("iso"), true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "Supported_FPS: " + TimerService.fpsMin + " " + TimerService.fpsMax, true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "Supported-ISO: " + TimerService.isoValues, true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "Supported-EXPO-COMP:  min: "+ TimerService.minExposureComp+" max: "+TimerService.maxExposureComp+" Step: "+TimerService.exposureStep, true, false);
            FileLogger.writeLogLine("GammaGuard-Calibration", "3-5) histogram3.csv", "Supported-Scene-Modes: "+TimerService.sceneModes+"\n\n\n\n", true, false);

            service.settings.setInt("THRESHOLD", TimerService.activeThreshold);

            Log.d("JUNK","got first_th_2"+TimerService.activeThreshold);

            // histFrames restarts at 0, so the first measurement session counts its frames from
            // the start.
            service.histFrames = 0;

            // Calibration stops the preview and frees the camera; clearing the callback before
            // release ends further calls into this method from this camera.
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }

            service.settings.calibrationFlag = true;
            Log.d("JUNK","greyout  --1");
            service.callJavaScript("calibratedbutton","");
            Log.d("JUNK","greyout  --2");

            // Calibration clears manualThreshold and stores it together with calibrationFlag, so
            // both settings reflect a finished calibration.
            service.settings.manualThreshold = 0;

            service.settings.setInt("MANUALTHRESHOLD",service.settings.manualThreshold);
            service.settings.setBoolean("CALIBRATION_FLAG", service.settings.calibrationFlag);
            // calibratedFlag 1 makes measurement use activeThreshold instead of settings.threshold.
            // frameCounter returns to 0, the start of the stage sequence.
            TimerService.calibratedFlag = 1;
            TimerService.frameCounter=0;
            // The camera JSON is broadcast so the UI receives the camera state right after
            // calibration.
            String cameraState=service.cameraCounts.buildCamJson();
            service.sendBroadcastMessage(cameraState,"TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        }

        // Measurement: count pixels above the threshold
        if (TimerService.frameCounter >= TimerService.resetDelayMillis + 2 & service.frameIndex > service.settings.numberOfThroughoutFrames) {

                Log.d("JUNK", "frame is " + Integer.toString(service.histFrames));
                // In powerSaveMode 1 histFrames is zeroed before the limit check. With a
                // non-negative histFrameLimit, every frame is therefore measured and the
                // session-end branch below never runs in that mode.
                if (TimerService.powerSaveMode == 1) {
                    service.histFrames = 0;
                }
                if (service.histFrames <= service.histFrameLimit) {
                    Log.d("JUNK", "histframes " + service.histFrames + "    " + service.histCounter);

                    if (service.previewFormat == ImageFormat.NV21) {
                        // histogramHigh accumulates across frames, and only its bins at or above
                        // the threshold are drained below. histogramLow is filled only when
                        // cameraHistogram is on and is a one-frame copy for the debug log.
                        for (int i = 0; i < service.previewWidth * service.previewHeight; i++) {
                            service.histogramHigh[bytes[i] & 0x00ff] += 1;
                            if (service.settings.cameraHistogram) {
                                service.histogramLow[bytes[i] & 0x00ff] += 1;
                            }
                        }
                        if (service.badPixels != null) {
                            Log.d("IntTime", "still have bad pixel array : " + service.badPixels.length + "    " + service.badPixelSet.size() + "   " + service.settings.badPixelArray.length);
                            for (int i = 0; i < service.badPixels.length; i++) {
                                service.histogramHigh[(bytes[service.badPixels[i]] & 0x00ff)] -= 1;
                                if (service.settings.cameraHistogram)
                                    service.histogramLow[(bytes[service.badPixels[i]] & 0x00ff)] -= 1;
                            }

                        }
                        // The calibrated activeThreshold is used while calibratedFlag or
                        // manualThreshold is 1; otherwise settings.threshold overwrites it.
                        if (TimerService.calibratedFlag == 1 || TimerService.manualThreshold == 1) {

                            // With a threshold of 90, bins 90 to 255 are moved into countBuffer
                            // and histogramPixels; bins 0 to 89 stay in histogramHigh.
                            for (int i = 255; i >= TimerService.activeThreshold; i--) {

                                // Bins at or above the threshold feed histogramPixels, the
                                // per-frame uncover test, and countBuffer, which is drained by the
                                // timer tick. They are then zeroed so they are not counted twice.
                                // Bins below the threshold keep accumulating.
                                service.histogramPixels = service.histogramPixels + service.histogramHigh[i];
                                service.countBuffer = service.countBuffer + service.histogramHigh[i];
                                service.histogramHigh[i] = 0;


                            }
                            // cameraStartCount counts frames that had any bright pixel. The uncover
                            // limit is a fraction of the frame: 640x480 with 0.01 gives 3072
                            // pixels. histogramPixels is reset only inside this check.
                            if (service.settings.uncoveredWarningMode) {
                                if (service.histogramPixels != 0) {
                                    TimerService.cameraStartCount += 1;
                                }

                                if (service.histogramPixels >= service.previewWidth * service.previewHeight * service.uncoverLimit) {
                                    Log.d("JUNK","camera uncovered");
                                    // markCameraFailed and uncoveredFlag run on each frame that
                                    // reaches the limit, not only the first.
                                    service.markCameraFailed();
                                    TimerService.uncoveredFlag = 1;
                                }

                                service.histogramPixels = 0;
                            }
                        } else {

                            TimerService.activeThreshold = service.settings.threshold;
                            for (int i = 255; i >= TimerService.activeThreshold; i--) {

                                service.histogramPixels = service.histogramPixels + service.histogramHigh[i];
                                service.countBuffer = service.countBuffer + service.histogramHigh[i];
                                service.histogramHigh[i] = 0;
                            }
                            if (service.settings.uncoveredWarningMode) {
                                if (service.histogramPixels != 0) {
                                    TimerService.cameraStartCount += 1;
                                }

                                if (service.histogramPixels >= service.previewWidth * service.previewHeight * service.uncoverLimit) {
                                    Log.d("JUNK","camera uncovered");
                                    service.markCameraFailed();
                                    TimerService.uncoveredFlag = 1;
                                }

                                service.histogramPixels = 0;
                            }
                        }

                    }

                    if (service.settings.cameraHistogram) {
                        // histCounter counts frames written to the debug histogram log and is
                        // reset only when a session ends.
                        service.histCounter += 1;
                        System.out.println("histogram2-1 :  " + service.settings.parameterMode + "    " + service.settings.lastSettingValue + "  " + Arrays.toString(service.histogramLow));
                        FileLogger.writeLogLine("GammaGuard-Histogram", "1-0) debughistogram2.csv", "ISO " + service.settings.lastSettingValue + "  DS.ParameterMode: " + service.settings.parameterMode + " Exp-com " + service.settings.exposureComp + "  " + Arrays.toString(service.histogramLow), true, false);
                        // Zeroing all 256 bins after each dump makes each logged row describe a
                        // single frame.
                        for (int j = 255; j >= 0; j--) {
                            service.histogramLow[j] = 0;
                        }

                    }

                }
                // With reportPeriodSeconds 60 the limit is 600, so the frame that brings
                // histFrames to 601 skips measurement and ends the session here.
                if (service.histFrames > service.histFrameLimit) {

                    System.out.println("histcounter :  " + service.histCounter);

                    service.histCounter = 0;
                    if (service.settings.cameraHistogram) {
                        FileLogger.writeLogLine("GammaGuard-Histogram", "1-0) debughistogram2.csv", "\n\n", true, true);
                    }

                    // histFrames restarts at 1. Setting sessionReady and dataDirty to 1 satisfies
                    // the powerSaveMode 0 branch of the tick tasks' report condition, so the
                    // buffered counts are reported on the next tick.
                    service.histFrames = 1;
                    service.sessionReady=1;
                    service.dataDirty=1;

                    service.cameraFailedFlag=1;
                    // Stopping the preview and releasing the camera ends frame callbacks for this
                    // session.
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                    }

                }
            }
    }
}
