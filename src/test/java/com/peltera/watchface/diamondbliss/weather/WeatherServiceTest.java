/*
 * Runs the weather fetch end to end against a local test weather server. A large widget starts the
 * services, which ask the server about the stored location. They save temperature, condition and
 * check time in the app's data store, and the formatted temperature in preferences. A server error
 * or a missing location must leave the stored values untouched.
 */
package com.peltera.watchface.diamondbliss.weather;

import static com.peltera.watchface.diamondbliss.HomeScreen.addWidget;
import static com.peltera.watchface.diamondbliss.HomeScreen.runStartedServices;
import static com.peltera.watchface.diamondbliss.HomeScreen.setLocation;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import openweather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private WeatherServer server;
    private Context context;
    private SharedPreferences prefs;
    private PelteraData data;

    @Before
    public void setUp() throws Exception {
        // The weather is read on the calling thread, so each step can be idled to its end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new WeatherServer();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("DiamondBliss_Prefs", Context.MODE_PRIVATE);
        // Weather is switched on and pointed at the local server's address; each test gets a fresh
        // server on its own port.
        prefs.edit().putBoolean("isWeatherSwitch", true).putString("weatherUrl", server.url()).commit();
        data = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void addWidgetAndRunServices() throws Exception {
        addWidget(ClockWidgetLarge.class, 1);
        runStartedServices();
        // Idling the main looper after the services run lets any work they post to the main thread
        // finish before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesNearestReadingAndFaceShowsCelsiusOrFahrenheit() throws Exception {
        setLocation(40.0, -73.0);
        addWidgetAndRunServices();
        assertEquals(69, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        assertEquals(System.currentTimeMillis(), data.getLong("weatherLastChecked", 0), 60000);
        // 69 °F is 20.56 °C, which rounds to 21; Celsius is shown while the unit option is unset.
        assertEquals("21°", prefs.getString("temp", ""));

        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        // The tick makes the face reformat the stored 69 with the new unit.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("69°", prefs.getString("temp", ""));
    }

    @Test
    public void serverErrorOrNoLocationLeavesStoredValues() throws Exception {
        addWidgetAndRunServices();
        assertEquals(0, data.getLong("weatherLastChecked", 0));

        // 95 is beyond the ±90 latitude range, so the server answers 400 and neither value is
        // written.
        setLocation(95.0, 0.0);
        addWidgetAndRunServices();
        assertEquals(0, data.getLong("weatherLastChecked", 0));
        assertEquals(-1, data.getInt("weatherCondition", -1));
    }
}
