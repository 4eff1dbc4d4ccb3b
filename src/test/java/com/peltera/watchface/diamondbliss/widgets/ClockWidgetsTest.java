/*
 * Covers the home-screen clock widgets and the services they drive. Adding a widget sets the
 * active flag for its size and starts the refresh service; with weather on, it also starts the
 * weather service and its alarm. Removing the last widget stops both services and cancels the
 * alarm, while removing one of two keeps weather running. Further tests check the drawn widget
 * image: the face in the middle with transparent corners, a ranged complication's arc, and a new
 * image on each minute tick alongside the stored battery percentage.
 */
package com.peltera.watchface.diamondbliss.widgets;

import static com.peltera.watchface.diamondbliss.HomeScreen.addWidget;
import static com.peltera.watchface.diamondbliss.HomeScreen.removeWidget;
import static com.peltera.watchface.diamondbliss.HomeScreen.runStartedServices;
import static com.peltera.watchface.diamondbliss.HomeScreen.runningService;
import static com.peltera.watchface.diamondbliss.HomeScreen.weatherAlarmSet;
import static com.peltera.watchface.diamondbliss.HomeScreen.widgetImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.diamondbliss.R;
import com.peltera.watchface.diamondbliss.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetsTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("DiamondBliss_Prefs", Context.MODE_PRIVATE);
        // No location: the weather service runs but reads nothing.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
    }

    /**
     * The face is opaque at the bitmap's centre but leaves the top-left corner fully transparent,
     * so it does not fill the whole widget square.
     */
    private static void assertShowsFace(Bitmap widget) {
        assertEquals(255, Color.alpha(widget.getPixel(widget.getWidth() / 2, widget.getHeight() / 2)));
        assertEquals(0, Color.alpha(widget.getPixel(0, 0)));
    }

    @Test
    public void largeWidgetStartsServicesShowsFaceAndStopsWeatherWhenLastWidgetGoes() throws Exception {
        addWidget(ClockWidgetLarge.class, 1);
        runStartedServices();
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        assertNotNull(runningService(RefreshService.class));
        assertNotNull(runningService(WeatherService.class));
        assertTrue(weatherAlarmSet());
        assertShowsFace(widgetImage(1));

        // The small widget is added before the large one goes, so a widget stays on screen
        // throughout; weather must keep running and only the large flag is cleared.
        addWidget(ClockWidgetSmall.class, 2);
        removeWidget(ClockWidgetLarge.class, 1);
        runStartedServices();
        assertFalse(prefs.getBoolean("isLargeWidgetActive", false));
        assertNotNull(runningService(WeatherService.class));
        assertTrue(weatherAlarmSet());

        // With no widget left, both services stop and the alarm is cancelled.
        removeWidget(ClockWidgetSmall.class, 2);
        runStartedServices();
        assertNull(runningService(WeatherService.class));
        assertNull(runningService(RefreshService.class));
        assertFalse(weatherAlarmSet());
    }

    @Test
    public void smallWidgetKeepsItsOwnFlag() throws Exception {
        // With weather off, the widget still starts refreshing, but the weather service must not
        // run.
        prefs.edit().putBoolean("isWeatherSwitch", false).commit();
        addWidget(ClockWidgetSmall.class, 2);
        runStartedServices();
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertFalse(prefs.getBoolean("isLargeWidgetActive", false));
        assertNull(runningService(WeatherService.class));
        assertShowsFace(widgetImage(2));

        removeWidget(ClockWidgetSmall.class, 2);
        runStartedServices();
        assertFalse(prefs.getBoolean("isSmallWidgetActive", false));
        assertNull(runningService(RefreshService.class));
    }

    @Test
    public void rangedComplicationFillsItsArcFromTheMinimum() throws Exception {
        // 75 in 50 to 100 fills half the arc: its right side, not its left.
        prefs.edit().putBoolean("isThirdPartyCompStep", true)
                .putString("COMPLICATION_STEP_DATA", "false_75_Load_75_50_100_false").commit();
        addWidget(ClockWidgetSmall.class, 2);
        Bitmap widget = widgetImage(2);
        // The step complication's centre in the widget, and its arc's radius.
        float x = 40 + 200 * 0.68055475f;
        float y = 40 + 200 * 0.7459145f;
        // Worked numbers: x = 40 + 136.11 = 176.11, y = 40 + 149.18 = 189.18, radius = 30.13 ×
        // 0.45 = 13.56, so the probes land at columns 163 and 190 on row 189.
        float radius = 200 * 0.15067466f * 0.45f;
        int grey = context.getColor(R.color.grey);
        // The left end of the arc is still grey; the right end is painted some other colour.
        assertEquals(grey, widget.getPixel(Math.round(x - radius), Math.round(y)));
        assertNotEquals(grey, widget.getPixel(Math.round(x + radius), Math.round(y)));
    }

    @Test
    public void refreshServiceStoresBatteryAndRedrawsOnEachTick() throws Exception {
        addWidget(ClockWidgetSmall.class, 2);
        runStartedServices();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42%", prefs.getString("phoneBattery", ""));

        Bitmap before = widgetImage(2);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // Identity, not pixels, is compared: each tick must give the widget a new bitmap.
        assertNotSame(before, widgetImage(2));
    }
}
