/*
 * Detects shakes from the accelerometer and reports them to the most recently added ShakeListener,
 * with listeners keyed by tag. startListening adds a listener and registers the shared sensor
 * callback for the first one; stopListening removes by tag and unregisters when none remain. For
 * each sample the callback widens per-axis min and max ranges and compares each range with a
 * threshold taken from the shake sensitivity setting. After a reported shake, further shakes are
 * ignored for a cooldown. All state is static, so every listener shares one sensor registration,
 * one set of ranges and one threshold.
 */
package com.briroro.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Iterator;
import java.util.LinkedList;

public class ShakeDetector {
    /**
     * The minimums start near the float maximum and the maximums near its negative, so that the
     * first sample replaces both. For example, samples from -5 to -2 give a range of 3.
     */
    private static float minX = 1.7014117E38f;
    private static float minY = 1.7014117E38f;
    private static float minZ = 1.7014117E38f;
    private static float maxX = -1.7014117E38f;
    private static float maxY = -1.7014117E38f;
    private static float maxZ = -1.7014117E38f;
    private static float thresholdX = 3.0f;
    private static float thresholdY = 3.0f;
    private static float thresholdZ = 3.0f;
    private static LinkedList<ShakeListener> listeners = new LinkedList<>();
    private static SensorManager sensorManager;
    /**
     * One static callback shared by all listeners, so its lastShakeTime carries over when
     * listeners change.
     */
    private static SensorEventListener sensorListener = new SensorEventListener() {
        private long lastShakeTime = 0;

        public void onSensorChanged(SensorEvent sensorEvent) {
            if (ShakeDetector.listeners.size() != 0) {
                // Only the last listener in the list is consulted; an inactive last listener
                // suppresses shakes even if earlier ones are active.
                ShakeListener shakeListener = ShakeDetector.listeners.getLast();
                if (shakeListener != null && shakeListener.isActive()) {
                    int type = sensorEvent.sensor.getType();
                    float[] values = sensorEvent.values;
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];
                    // Samples from other sensor types are ignored; only the accelerometer is
                    // registered here.
                    if (type == Sensor.TYPE_ACCELEROMETER) {
                        ShakeDetector.maxX = Math.max(ShakeDetector.maxX, x);
                        ShakeDetector.minX = Math.min(ShakeDetector.minX, x);
                        ShakeDetector.maxY = Math.max(ShakeDetector.maxY, y);
                        ShakeDetector.minY = Math.min(ShakeDetector.minY, y);
                        ShakeDetector.maxZ = Math.max(ShakeDetector.maxZ, z);
                        ShakeDetector.minZ = Math.min(ShakeDetector.minZ, z);
                        // The ranges span this sample and the one before, so only a quick change,
                        // not a slow tilt, reaches the threshold.
                        float deltaX = ShakeDetector.maxX - ShakeDetector.minX;
                        float deltaY = ShakeDetector.maxY - ShakeDetector.minY;
                        float deltaZ = ShakeDetector.maxZ - ShakeDetector.minZ;
                        // Any single axis reaching its threshold counts. With the default of 3, x
                        // going from 1 to 4 between two samples is enough.
                        if (deltaX >= ShakeDetector.thresholdX || deltaY >= ShakeDetector.thresholdY || deltaZ >= ShakeDetector.thresholdZ) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("摇一摇结束录屏: deltaAbsX:");
                            sb.append(deltaX);
                            sb.append(" deltaAbsY:");
                            sb.append(deltaY);
                            sb.append(" deltaAbsZ:");
                            sb.append(deltaZ);
                            Logger.info("DuShakeDetector", sb.toString());
                            // Within 2500 ms of the last shake, the event is only logged.
                            if (System.currentTimeMillis() - this.lastShakeTime > 2500) {
                                shakeListener.onShake();
                                ShakeDetector.resetRange();
                                this.lastShakeTime = System.currentTimeMillis();
                            }
                        }
                        // Collapsing each range to the current sample makes the next sample's
                        // range cover just these two readings.
                        ShakeDetector.minX = ShakeDetector.maxX = x;
                        ShakeDetector.minY = ShakeDetector.maxY = y;
                        ShakeDetector.minZ = ShakeDetector.maxZ = z;
                    }
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    public interface ShakeListener {
        String getTag();

        boolean isActive();

        void onShake();
    }

    public static void startListening(ShakeListener shakeListener) {
        // Removing any listener with the same tag first makes re-adding replace it. If that was
        // the only listener, the sensor is unregistered here and registered again below.
        stopListening(shakeListener.getTag());
        sensorManager = (SensorManager) FenixRecorderApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (defaultSensor != null) {
            // The sensor is registered only when the first listener arrives.
            if (listeners.size() == 0) {
                sensorManager.registerListener(sensorListener, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            listeners.add(shakeListener);
            // Each add reloads the sensitivity setting, which also clears the current ranges.
            setSensitivity(AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getShakeSensitivity());
            return;
        }
        // Without an accelerometer the listener is not added and no sensor manager is kept.
        sensorManager = null;
    }

    public static void stopListening(String tag) {
        Iterator it = listeners.iterator();
        ShakeListener shakeListener = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ShakeListener candidate = (ShakeListener) it.next();
            // Only the first listener with a matching tag is removed.
            if (candidate.getTag().equals(tag)) {
                shakeListener = candidate;
                break;
            }
        }
        if (shakeListener != null) {
            listeners.remove(shakeListener);
        }
        // A non-null sensorManager marks that the sensor callback is registered.
        if (sensorManager != null && listeners.size() == 0) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
            resetRange();
        }
    }

    private static void resetRange() {
        maxX = -1.7014117E38f;
        maxY = -1.7014117E38f;
        maxZ = -1.7014117E38f;
        minX = 1.7014117E38f;
        minY = 1.7014117E38f;
        minZ = 1.7014117E38f;
    }

    public static void setSensitivity(float sensitivity) {
        // Out-of-range values are clamped to 0..1. A NaN passes both checks and ends at threshold
        // 3, because casting NaN to int gives 0.
        if (sensitivity > 1.0f) {
            sensitivity = 1.0f;
        }
        if (sensitivity < 0.0f) {
            sensitivity = 0.0f;
        }
        resetRange();
        // Higher sensitivity gives a lower shake threshold (from 63 down to 3).
        float threshold = (float) (((int) (Math.pow(1.0f - sensitivity, 1.2d) * 60.0d)) + 3);
        thresholdZ = threshold;
        thresholdY = threshold;
        thresholdX = threshold;
    }
}
