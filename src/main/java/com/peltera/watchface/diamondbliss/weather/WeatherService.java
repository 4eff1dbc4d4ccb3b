/*
 * Fetches the current weather for the phone's last known network location on a background thread.
 * On the main thread it then stores the temperature, condition code and fetch time in the "data"
 * file and redraws the widgets. Each "Start" command re-arms one repeating alarm whose intent is
 * again "Start" with a fetch requested, so the service keeps starting itself. "Stop" only stops
 * the running service; Utils.cancelWeatherAlarm removes the alarm.
 */
package com.peltera.watchface.diamondbliss.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.diamondbliss.R;
import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.utils.Utils;
import com.peltera.watchface.diamondbliss.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the weather server for the current weather at the phone's last known location, stores it
 * and redraws the widgets; an alarm starts it again every 45 minutes.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    public static final String EXTRA_TIME_TO_CHECK = "timeToCheck";
    /**
     * 45 minutes: 45 × 60 × 1000 = 2,700,000 ms.
     */
    public static final long WEATHER_INTERVAL = 2700000L;
    private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";

    public static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).setAction("Start")
                .putExtra(EXTRA_TIME_TO_CHECK, true);
        // Request code 0 and the same intent give the same PendingIntent every time, which lets a
        // new alarm replace the old one and lets cancel find it.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setting the alarm again with the same PendingIntent replaces the previous one, so
        // repeated starts leave a single alarm; its first firing comes one interval from now.
        if (intent != null && "Start".equals(intent.getAction())) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + WEATHER_INTERVAL, WEATHER_INTERVAL, alarmIntent(this));
            // Without the extra only the alarm is set, and no fetch runs now.
            if (intent.getBooleanExtra(EXTRA_TIME_TO_CHECK, false)) {
                new WeatherTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (intent != null && "Stop".equals(intent.getAction())) {
            stopSelf();
        }
        // After being killed the service is not restarted with a null intent; the alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The reading is fetched in the background; it is stored and the widgets are redrawn on the main
     * thread. Without a location, or on a server or data error, the stored values stay.
     */
    private class WeatherTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... nothing) {
            try {
                // Only the network provider's cached fix is read; no new fix is requested.
                Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    Log.d(TAG, "no last known location");
                    return null;
                }
                SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                // units=imperial makes the server report degrees Fahrenheit. With 51.5,-0.12 the
                // query starts "?lat=51.5&lon=-0.12".
                URL url = new URL(sharedPrefs.getString("weatherUrl", getString(R.string.weather_url))
                        + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                        + "&units=imperial&appid=" + getString(R.string.weather_key));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    // A non-200 answer leaves the stored reading unchanged.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "weather server answered " + connection.getResponseCode());
                        return null;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The whole body is collected before parsing and is decoded as UTF-8.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    return new JSONObject(body.toString("UTF-8"));
                } finally {
                    // This runs on every path out of the inner try, including the non-200 return.
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure ends as null, including a refused location permission or unreadable
                // JSON.
                Log.d(TAG, "weather not read: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject weather) {
            if (weather == null) {
                return;
            }
            try {
                // Math.round rounds halves up, so 72.5°F stores 73 and -0.5 stores 0.
                int temp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                // Only the first entry of the "weather" array is used.
                int condition = ConvertCondition.ConvertConditionResult(
                        weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "DiaMoND!ThrIlLeR");
                pelteraData.putInt("currentTemp", temp);
                pelteraData.putInt("weatherCondition", condition);
                // The time is stored only after both values parsed, so a failed fetch leaves the
                // last checked time as it was.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                // Widgets are redrawn only after a reading has been stored.
                Utils.updateWidgets(WeatherService.this,
                        getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
            } catch (Exception e) {
                Log.d(TAG, "weather data not understood: " + e);
            }
        }
    }
}
