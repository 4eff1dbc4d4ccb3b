/*
 * Runs the live wallpaper: each engine holds one DrawWatchFace sized to two thirds of the
 * display's narrower side and draws it on the main thread through a Runnable that reschedules
 * itself. Visibility starts and stops that loop together with the accelerometer. onOffsetsChanged
 * feeds the horizontal scroll into the next frame, and onDestroy stops the loop before freeing the
 * bitmaps.
 */
package com.peltera.watchface.diamondbliss.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * The live wallpaper: face and frame drawn onto the home screen, placed by the "wallpaperSize" and
 * "wallpaperPlacement" options, and redrawn every "updateTime" ms while visible.
 */
public class LiveWallpaperService extends WallpaperService {
  private final String SHARED_PREF_NAME = "DiamondBliss_Prefs";

  @Override
  public Engine onCreateEngine() {
    return new WatchFaceEngine();
  }

  class WatchFaceEngine extends Engine {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    private final DrawWatchFace watchFace;
    private SurfaceHolder surfaceHolder;
    private int xPixelOffset;

    /**
     * Each frame advances the face with onDraw and then paints it. The Runnable posts itself
     * again, so one post keeps the loop going until removeCallbacks.
     */
    private final Runnable drawRunnable = new Runnable() {
      @Override
      public void run() {
        watchFace.onDraw();
        Canvas canvas = surfaceHolder.lockCanvas();
        // lockCanvas can give null when the surface is not ready; that frame is skipped but the
        // loop still reschedules.
        if (canvas != null) {
          canvas.drawColor(Color.BLACK);
          // The face follows the home screen's scroll only when "wallpaperSize" is 0.
          watchFace.setLiveWallpaper(canvas, canvas.getWidth() / 2f + xPixelOffset);
          surfaceHolder.unlockCanvasAndPost(canvas);
        }
        // The delay is read on every frame, so a new "updateTime" applies at once; the default 20
        // ms gives about 50 frames a second.
        handler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
      }
    };

    WatchFaceEngine() {
      Point size = new Point();
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
      // The frame is 1.48 times the face, so the face takes two thirds of the narrower side.
      watchFace = new DrawWatchFace(LiveWallpaperService.this, null, false, Math.min(size.x, size.y) * 2 / 3);
      watchFace.resetEverything();
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      // drawRunnable reads this holder, so drawing depends on this having run first.
      surfaceHolder = holder;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      watchFace.onVisibilityChanged(visible);
      // Removing first keeps two loops from running when visible is reported true twice.
      handler.removeCallbacks(drawRunnable);
      if (visible) {
        watchFace.registerAccelerometerFromWallpaper();
        handler.post(drawRunnable);
      } else {
        watchFace.unregisterAccelerometer();
      }
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                 int xPixels, int yPixels) {
      xPixelOffset = xPixels;
    }

    @Override
    public void onDestroy() {
      // The loop is stopped before the bitmaps are recycled, so no frame draws from them.
      handler.removeCallbacks(drawRunnable);
      watchFace.unregisterAccelerometer();
      watchFace.recycleAllBitmaps();
      super.onDestroy();
    }
  }
}
