/*
 * Keeps the widgets current with one receiver for the minute tick and for battery changes. The
 * receiver is registered at most once per service instance and released in onDestroy. A "Start"
 * command registers it; any other or null command stops the service only when neither widget flag
 * is set.
 */
package com.peltera.watchface.diamondbliss.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

import com.peltera.watchface.diamondbliss.utils.Utils;

/**
 * Keeps the widgets' clock and the phone's battery level current: on each minute's tick and each
 * battery change it stores "phoneBattery" and redraws the widgets.
 */
public class RefreshService extends Service {
    private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";
    private SharedPreferences sharedPrefs;
    private boolean receiverRegistered = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The percentage is an integer: level 38 on scale 50 gives 3800 / 50 = 76, stored
                // as "76%".
                sharedPrefs.edit().putString("phoneBattery", level * 100 / scale + "%").commit();
            }
            // Both actions redraw; a tick stores nothing and only redraws.
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (intent != null && "Start".equals(intent.getAction())) {
            if (!receiverRegistered) {
                // The minute tick is delivered only to receivers registered in code. The battery
                // broadcast is sticky, so its last value arrives right after registering.
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(refreshReceiver, filter);
                receiverRegistered = true;
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            // This stops the service only when neither widget flag is set.
            stopSelf();
        }
        // After being killed the service is restarted with a null intent, which takes the else
        // branch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
