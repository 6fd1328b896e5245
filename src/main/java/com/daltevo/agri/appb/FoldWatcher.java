/*
 * Tells MainActivity the fold posture from the hinge angle sensor, where the device has one.
 * Half-opened (30 to 150 degrees) is "tabletop" when the display is taller than wide, with the
 * fold at half its height, and "book" otherwise, with the fold at half its width; any other angle
 * is flat: an empty posture with refPx 0. A reading tells the listener only when the posture
 * changes; refresh tells the current one again. source() is "hinge", or "none" without a sensor.
 */
package com.daltevo.agri.appb;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;

final class FoldWatcher implements SensorEventListener {
    interface Listener { void onPosture(String posture, int refPx, String source); }

    private final Activity activity;
    private final Listener listener;
    private final SensorManager sensors;
    private final Sensor hinge;
    /** Flat until the sensor reports; told is the posture the listener heard last. */
    private float angle = 180;
    private String told = "";
    private boolean destroyed;

    FoldWatcher(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        sensors = activity.getSystemService(SensorManager.class);
        hinge = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
    }

    String source() {
        return hinge == null ? "none" : "hinge";
    }

    void start() {
        if (hinge != null && !destroyed) sensors.registerListener(this, hinge, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void pause() {
        if (hinge != null) sensors.unregisterListener(this);
    }

    void destroy() {
        destroyed = true;
        pause();
    }

    void refresh() {
        tell(posture());
    }

    private String posture() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (angle < 30 || angle > 150) return "";
        return metrics.heightPixels > metrics.widthPixels ? "tabletop" : "book";
    }

    private void tell(String now) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        told = now;
        int refPx = now.isEmpty() ? 0
                : "tabletop".equals(now) ? metrics.heightPixels / 2 : metrics.widthPixels / 2;
        listener.onPosture(now, refPx, source());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        angle = event.values[0];
        String now = posture();
        if (!now.equals(told)) tell(now);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
