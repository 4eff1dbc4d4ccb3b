/*
 * Drives the live wallpaper engine against a 320 by 640 bitmap surface that matches the configured
 * screen size, then reads that bitmap back. One test checks that the placement option moves the
 * framed face to the top, middle or bottom of the screen. The other checks that the engine holds a
 * time-zone receiver only while visible.
 */
package com.peltera.watchface.diamondbliss.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.diamondbliss.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h640dp")
public class LiveWallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Bitmap surface = Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888);

    /**
     * Stores the placement before the service starts, so the new engine reads it, then gives the
     * engine its surface and shows it; 40 ms of idling lets it draw a frame. Callers hide each
     * engine before making the next one.
     */
    private WallpaperService.Engine showWallpaper(int placement) {
        context.getSharedPreferences("DiamondBliss_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperPlacement", placement).commit();
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        engine.onSurfaceCreated(HomeScreen.surfaceHolder(surface));
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        return engine;
    }

    /** The middle of what is drawn in the centre column, after checking the frame's edge and the face. */
    private int drawnCentre() {
        // Walks down, then up, the centre column past the black background to the first and last
        // drawn pixels.
        int top = 0;
        while (surface.getPixel(160, top) == Color.BLACK) {
            top++;
        }
        int bottom = surface.getHeight() - 1;
        while (surface.getPixel(160, bottom) == Color.BLACK) {
            bottom--;
        }
        assertEquals(Color.rgb(0x9E, 0x9E, 0x9E), surface.getPixel(160, top + 2));
        int centre = (top + bottom) / 2;
        assertNotEquals(Color.rgb(0x9E, 0x9E, 0x9E), surface.getPixel(160, centre));
        assertNotEquals(Color.BLACK, surface.getPixel(160, centre));
        return centre;
    }

    @Test
    public void drawsFaceAndFrameWherePlacementPutsThem() {
        showWallpaper(2).onVisibilityChanged(false);
        // 640 × 0.35 = 224 and 640 × 0.55 = 352. Placement 2 must centre the face above row 224, 3
        // between rows 224 and 320, and 1 below row 352.
        assertTrue(drawnCentre() < 640 * 0.35);
        showWallpaper(3).onVisibilityChanged(false);
        int centre = drawnCentre();
        assertTrue(centre > 640 * 0.35 && centre < 640 * 0.5);
        showWallpaper(1).onVisibilityChanged(false);
        assertTrue(drawnCentre() > 640 * 0.55);
    }

    @Test
    public void hearsTimeZoneChangesOnlyWhileShown() {
        WallpaperService.Engine engine = showWallpaper(2);
        // Showing an already visible engine a second time must not register a second receiver, so
        // the count stays 1.
        engine.onVisibilityChanged(true);
        Intent timeZoneChanged = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(timeZoneChanged).size());
        engine.onVisibilityChanged(false);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(timeZoneChanged).size());
    }
}
