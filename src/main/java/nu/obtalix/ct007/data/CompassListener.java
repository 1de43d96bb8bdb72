/*
 * Turns rotation-vector sensor events into a compass heading for its CompassSensor. The
 * magnetic-compass setting decides which sensor's events are used. Each accepted event becomes a
 * rotation matrix, which is remapped and reduced to an azimuth and then written to the static
 * heading that CompassSensor.getHeading returns.
 */
package nu.obtalix.ct007.data;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class CompassListener implements SensorEventListener {
    /**
     * Supplies the settings read on every event and the value arrays each event updates.
     */
    final CompassSensor owner;

    CompassListener(CompassSensor outer) {
        owner = outer;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The setting is read on every event, so switching it takes effect at once. Events from
        // the sensor that is not selected fall through and are ignored.
        if (owner.settings.useMagneticCompass) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                owner.rotationValues = event.values;
                float[] R = new float[9];
                float[] RemappedR = new float[9];
                float[] RotationResultMat = new float[3];
                SensorManager.getRotationMatrixFromVector(R, owner.rotationValues);
                // Mapping device X to X and Y to Z measures the azimuth for the device held
                // upright rather than lying flat.
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, RemappedR);
                SensorManager.getOrientation(RemappedR, RotationResultMat);
                // Element 0 of getOrientation is the azimuth in radians, from -π to π.
                CompassSensor.heading = RotationResultMat[0];
            }
        } else {
            // The game rotation vector has no magnetometer input, so this heading is relative
            // rather than referenced to north.
            if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                owner.gameRotationValues = event.values;
                float[] R = new float[9];
                float[] RemappedR = new float[9];
                float[] RotationResultMat = new float[3];
                SensorManager.getRotationMatrixFromVector(R, owner.gameRotationValues);
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, RemappedR);
                SensorManager.getOrientation(RemappedR, RotationResultMat);
                CompassSensor.heading = RotationResultMat[0];
            }
        }
    }

}
