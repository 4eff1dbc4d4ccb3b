/*
 * An app widget provider that stores whether the large widget is placed in the
 * "DiamondBliss_Prefs" preferences and starts or stops background work to match. onEnabled sets
 * the flag, starts the refresh service, starts the weather service only if the weather switch is
 * on, and then redraws the widgets. onDisabled clears the flag and calls the refresh action with
 * an empty string. It stops weather work only when Utils.isFaceActive returns false. onUpdate only
 * rewrites the flag and redraws. The static sharedPrefs and prefEditor are shared by every
 * instance and reassigned at the start of each callback.
 */
package com.peltera.watchface.diamondbliss.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.diamondbliss.utils.PelteraData;
import com.peltera.watchface.diamondbliss.utils.Utils;
import com.peltera.watchface.diamondbliss.weather.WeatherService;

public class ClockWidgetLarge extends AppWidgetProvider {
    private final String TAG = "ClockWidgetLarge";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;
    private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";
    static final String UPDATE_TIME = "com.peltera.watchface.diamondbliss.WIDGET_UPDATE";

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);
        // The preferences and editor are fetched again in each callback rather than reused from
        // the static fields.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // commit() writes synchronously, so the flag is stored before Utils reads these same
        // preferences later in the method.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context, "Start");
        // The default is false, so weather is not started until the switch has been stored as
        // true.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)){
            Log.d(TAG,"isWeatherSwitch");
            // weather data is considered stale after 45 minutes
            Utils.weatherServiceAction(context,"Start",Utils.timeToCheck(pelteraData,"weatherLastChecked", WeatherService.WEATHER_INTERVAL));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is written as false before Utils.isFaceActive reads these preferences below.
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Weather work is left running whenever isFaceActive returns true. Otherwise the service
        // is sent "Stop" and the weather alarm is cancelled.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop",Utils.timeToCheck(pelteraData,"weatherLastChecked", WeatherService.WEATHER_INTERVAL));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate()");
        // Unlike onEnabled, this path starts no service. It only sets the flag to true again and
        // redraws every widget through Utils.updateWidgets.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
