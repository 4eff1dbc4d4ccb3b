package com.peltera.watchface.diamondbliss;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;

import com.peltera.watchface.diamondbliss.watchface.DrawWatchFace;

/**
 * The live preview: the face drawn into one ImageView and redrawn while the screen is shown. While
 * it is shown, tilting the phone makes sparkles when the glow option is on.
 */
public class MainActivity extends Activity {
    private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";
    private SharedPreferences sharedPrefs;
    private DrawWatchFace watchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The face is square and sized to the narrower side, so it fits in either orientation.
        watchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_face), false, Math.min(size.x, size.y));
        // The setup runs in the background and then starts the redraw loop itself.
        watchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The face listens for this key (see onPause). commit stores the value synchronously,
        // before the redraw restarts.
        sharedPrefs.edit().putBoolean("SettingsFragmentActive", true).commit();
        // Until the background setup has finished, createWatch starts the loop itself, so only a
        // ready face is started here.
        if (watchFace.isWatchfaceReady()) {
            watchFace.start();
        }
    }

    @Override
    protected void onPause() {
        // The face's own preference listener releases the accelerometer.
        sharedPrefs.edit().putBoolean("SettingsFragmentActive", false).commit();
        watchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tells the face it is no longer shown before the activity goes.
        watchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
