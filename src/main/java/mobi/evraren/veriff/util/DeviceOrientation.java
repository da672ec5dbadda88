/*
 * Turns rotation-vector sensor readings into one of four coarse device orientations.
 * startListening registers for events, onAccuracyChanged records the latest accuracy, and
 * onSensorChanged passes each reliable reading to computeOrientation. That method remaps it to the
 * display rotation and sorts pitch and roll into deviceOrientation, which getDeviceOrientation
 * returns.
 */
package mobi.evraren.veriff.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceOrientation implements SensorEventListener {

    /**
     * Kept only in source, it marks ints holding one of the ORIENTATION_ constants without any
     * run-time effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientations {
    }

    public final static int ORIENTATION_LANDSCAPE = 0;
    public final static int ORIENTATION_PORTRAIT = 1;
    public final static int ORIENTATION_LANDSCAPE_FLIPPED = 2;
    public final static int ORIENTATION_PORTRAIT_FLIPPED = 3;
    private static final Log log = Log.getInstance(DeviceOrientation.class);
    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private final Sensor rotationSensor;
    /**
     * Starts at zero, the value of SENSOR_STATUS_UNRELIABLE, so readings are skipped until a
     * higher accuracy is reported.
     */
    private int accuracy;
    private @Orientations
    int deviceOrientation;

    /**
     * @param sensorManager to keep track of orientation
     * @param windowManager to determine the display top
     */
    public DeviceOrientation(SensorManager sensorManager, WindowManager windowManager) {
        this.sensorManager = sensorManager;
        this.windowManager = windowManager;
        this.deviceOrientation = ORIENTATION_PORTRAIT;
        this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void startListening() {
        if (rotationSensor == null) {
            log.w("Rotation vector sensor not available; will not provide orientation data.");
            return;
        }
        // The rate is in microseconds, so 100000 asks for a reading about every 100 ms.
        sensorManager.registerListener(this, rotationSensor, 100000);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        // Reference comparison keeps only events from the sensor fetched in the constructor.
        if (event.sensor == rotationSensor) {
            computeOrientation(event.values);
        }
    }

    private void computeOrientation(float[] value) {
        float[] rMat = new float[9];
        SensorManager.getRotationMatrixFromVector(rMat, value);
        int x = SensorManager.AXIS_X;
        int y = SensorManager.AXIS_Z;
        // Picks the axis pair matching the screen rotation; an unmatched rotation keeps the
        // initial X/Z pair, the same as ROTATION_0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Z;
                break;
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Z;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                y = SensorManager.AXIS_MINUS_Z;
                x = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Z;
                y = SensorManager.AXIS_X;
                break;
        }
        float[] outR = new float[9];
        SensorManager.remapCoordinateSystem(rMat, x, y, outR);
        float[] values = new float[3];
        SensorManager.getOrientation(outR, values);
        // getOrientation gives radians; times -57 gives roughly degrees with the sign flipped, so
        // a values[2] of -1.57 gives a roll of about 89.5.
        float pitch = -57 * values[1];
        float roll = -57 * values[2];
        // Rules are tried in order and the first match wins. Pitch 0 with roll 90 gives LANDSCAPE,
        // pitch -60 with roll 10 gives PORTRAIT, and pitch 80 with roll 90 matches none and falls
        // back to PORTRAIT.
        if (pitch < 70 && pitch >= -70 && roll < -45 && roll > -135) {
            deviceOrientation = ORIENTATION_LANDSCAPE_FLIPPED;
        } else if (pitch < 70 && pitch >= -70 && roll >= 45 && roll < 135) {
            deviceOrientation = ORIENTATION_LANDSCAPE;
        } else if (pitch < -45 && roll >= -45 && roll < 45) {
            deviceOrientation = ORIENTATION_PORTRAIT;
        } else if (pitch >= 45 && roll >= -45 && roll < 45) {
            deviceOrientation = ORIENTATION_PORTRAIT_FLIPPED;
        } else {
            deviceOrientation = ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Returns PORTRAIT from the constructor until a reliable reading arrives.
     */
    public @Orientations
    int getDeviceOrientation() {
        return deviceOrientation;
    }
}
