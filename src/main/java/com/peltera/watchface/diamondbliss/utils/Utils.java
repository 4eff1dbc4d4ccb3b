/*
 * Static helpers for the widgets and the weather service: scaling a drawable, testing a stored
 * timestamp against an interval, redrawing each active widget, and starting or cancelling the two
 * services. Redrawing reads the "isLargeWidgetActive" and "isSmallWidgetActive" flags from the
 * preferences passed in. It then builds a fresh DrawWatchFace for each widget size and pushes that
 * face's bitmap through AppWidgetManager.
 */
package com.peltera.watchface.diamondbliss.utils;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.diamondbliss.R;
import com.peltera.watchface.diamondbliss.watchface.DrawWatchFace;
import com.peltera.watchface.diamondbliss.weather.WeatherService;
import com.peltera.watchface.diamondbliss.widgets.ClockWidgetLarge;
import com.peltera.watchface.diamondbliss.widgets.ClockWidgetSmall;
import com.peltera.watchface.diamondbliss.widgets.RefreshService;

public class Utils {
    /**
     * The small widget's face in pixels; the large widget's face is twice as big.
     */
    static final int SMALL_WIDGET_SIZE = 200;

    /**
     * Decodes the drawable and scales it to fit a square of size x size, keeping its aspect.
     */
    public static Bitmap getBitmapFromResource(Resources res, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        // The smaller ratio makes the longer side fit: a 400x200 drawable at size 100 gives
        // min(0.25, 0.5) = 0.25, so the result is 100x50.
        float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * True once interval milliseconds have passed since the time stored under key.
     */
    public static boolean timeToCheck(PelteraData data, String key, long interval) {
        // A missing key reads as 0, so the first check passes. With 1,000,000 stored, now at
        // 3,600,000 and the 2,700,000 weather interval, 2,600,000 has passed and the result is
        // false.
        return System.currentTimeMillis() - data.getLong(key, 0) >= interval;
    }

    /**
     * True while either clock widget is on the home screen.
     */
    public static boolean isFaceActive(SharedPreferences prefs) {
        return prefs.getBoolean("isLargeWidgetActive", false) || prefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Draws the face anew for each widget that is on the home screen.
     */
    public static void updateWidgets(Context context, SharedPreferences prefs) {
        // The two flags are checked separately, so a call may redraw both widgets, one, or
        // neither.
        if (prefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, SMALL_WIDGET_SIZE * 2);
        }
        if (prefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int size) {
        DrawWatchFace watchFace = new DrawWatchFace(context, null, true, size);
        // createWatchWidget must run before getWidgetBitmap. A new face with no ImageView is built
        // on every call.
        watchFace.createWatchWidget();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setImageViewBitmap(R.id.widget_image, watchFace.getWidgetBitmap());
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every widget id bound to the provider gets the same views, so all widgets of one size
        // show one image.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, provider)), views);
    }

    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {
        context.startService(new Intent(context, WeatherService.class).setAction(action)
                .putExtra(WeatherService.EXTRA_TIME_TO_CHECK, timeToCheck));
    }

    /**
     * This matches the PendingIntent that WeatherService.alarmIntent builds with the same
     * component, action and request code, so the repeating alarm it set is removed.
     */
    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(WeatherService.alarmIntent(context));
    }
}
