/*
 * Holds the two rotation sensors and their listener, and exposes the latest heading.
 * startListening must run first. It looks the sensors up through the sensorManager field, builds
 * the listener and registers it on both. resumeListening re-registers that same listener and
 * stopListening removes it.
 */
package nu.obtalix.ct007.data;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import nu.obtalix.gammaguard.DetectorSettings;

public class CompassSensor {

    public SensorManager sensorManager;
    private Sensor gameRotationSensor;
    private Sensor rotationSensor;
    private SensorEventListener listener;
    float[] rotationValues;
    float[] gameRotationValues;
    /**
     * Static, so every instance shares the one value. It is in radians and is written by
     * CompassListener.
     */
    static double heading = 0;
    DetectorSettings settings = DetectorSettings.instance;


    public double getHeading() {
        return heading;
    }

    public void startListening(SensorManager s){
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gameRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

        listener = new CompassListener(this);

        s.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
        s.registerListener(listener, gameRotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void resumeListening(SensorManager s){
        s.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
        s.registerListener(listener, gameRotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stopListening(SensorManager s){
        s.unregisterListener(listener);
    }


}
