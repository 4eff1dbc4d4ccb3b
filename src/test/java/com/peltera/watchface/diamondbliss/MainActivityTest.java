/*
 * Checks the preview screen's lifecycle. Once set up, it shows a 320-pixel-wide face bitmap, keeps
 * an accelerometer listener registered and redraws the face within 100 ms of simulated time. After
 * pausing, it has dropped the listener and stops redrawing. A redraw is detected by erasing the
 * bitmap to transparent and checking whether the centre pixel turns opaque again.
 */
package com.peltera.watchface.diamondbliss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void previewRedrawsFaceWhileShownAndReleasesAccelerometerOnLeaving() {
        // Runs AsyncTask work straight on the calling thread, so whatever the activity starts in
        // the background has finished before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("DiamondBliss_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isGlowSwitch", true).commit();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without a registered accelerometer there would be nothing for the activity to listen to,
        // and the listener checks below would prove nothing.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView view = screen.get().findViewById(R.id.watch_face);
        Bitmap face = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(320, face.getWidth());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        face.eraseColor(Color.TRANSPARENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(255, Color.alpha(face.getPixel(160, 160)));

        // Pausing must unregister the listener and end the redraw loop: the centre stays
        // transparent through another 100 ms, so no frame was drawn.
        screen.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        face.eraseColor(Color.TRANSPARENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, Color.alpha(face.getPixel(160, 160)));
    }
}
