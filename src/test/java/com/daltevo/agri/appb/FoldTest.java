/*
 * Robolectric tests that feed hinge-angle events through a shadow SensorManager and check the
 * JavaScript posture call the page receives. They also check the fold source that the AppBShell
 * bridge reports. A hinge sensor is registered on the shadow before the activity is started, and
 * with no hinge sensor the reported source is "none".
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Fold posture from the hinge sensor. */
@RunWith(RobolectricTestRunner.class)
public class FoldTest {
    @Test
    public void hingeReadingsTellThePageItsPosture() {
        ActivityController<MainActivity> launch = App.launcher();
        SensorManager sensors = launch.get().getSystemService(SensorManager.class);
        // The sensor is added after the controller is created but before App.started runs, so it
        // already exists when the activity starts and looks for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE));
        App app = App.started(launch);
        Sensor hinge = sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[]{90}).build());
        int[] at = new int[2];
        app.web.getLocationOnScreen(at);
        float density = app.activity.getResources().getDisplayMetrics().density;
        // Expected fold line in CSS pixels: half the screen height, minus the WebView's top on
        // screen, divided by density and rounded. heightPixels / 2 is integer division done first.
        // With 800 px high, top 0 and density 2: (400 - 0) / 2 = 200.
        int cssY = Math.round((app.activity.getResources().getDisplayMetrics().heightPixels / 2 - at[1]) / density);
        // A 90 degree hinge reading is reported as 'tabletop', with the fold offset just computed.
        assertEquals("window.__appbPosture&&window.__appbPosture('tabletop'," + cssY + ",'hinge')", app.lastJs());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(hinge, new float[]{180}).build());
        // At 180 degrees the device is flat, so the posture is empty and the offset is 0, while
        // the source stays 'hinge'.
        assertEquals("window.__appbPosture&&window.__appbPosture('',0,'hinge')", app.lastJs());
        assertEquals("hinge", app.call("AppBShell", "foldSource"));
    }

    @Test
    public void withoutAHingeTheSourceIsNone() {
        assertEquals("none", App.start().call("AppBShell", "foldSource"));
    }
}
