/*
 * Builds the live wallpaper engine under Robolectric and checks the private background bitmap it
 * ends up holding, driven only by stored preferences. The two tests cover a built-in image chosen
 * by index and a gallery picture read from a file path.
 */
package com.evralio.app.optimizer.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.evralio.app.optimizer.activity.Wallpaper;
import com.evralio.app.optimizer.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call sets up a new service and engine, so a preference changed between calls shows in
     * the next result. The field is found by name, so renaming it fails here with
     * NoSuchFieldException.
     */
    private Bitmap engineBackground() throws Exception {
        LiveWallpaper service = Robolectric.setupService(LiveWallpaper.class);
        service.onCreateEngine();
        Field field = LiveWallpaper.class.getDeclaredField("background");
        field.setAccessible(true);
        return (Bitmap) field.get(service);
    }

    @Test
    public void engineLoadsBuiltInWallpaperAlsoWhenGalleryFileIsGone() throws Exception {
        PreferenceUtils.setPreference(context, "key_wallpaper", 4);
        Bitmap expected = BitmapFactory.decodeStream(context.getResources().openRawResource(Wallpaper.WALLPAPERS[4]));
        assertTrue(engineBackground().sameAs(expected));
        // A gallery path to a file that does not exist must leave the built-in image in place,
        // with the same pixels as before.
        PreferenceUtils.setPreference(context, "key_gallery", "/missing.png");
        assertTrue(engineBackground().sameAs(expected));
    }

    @Test
    public void largeGalleryImageIsScaledToScreen() throws Exception {
        // The solid red fill means any resizing still leaves red at the corner. PNG at quality 100
        // is lossless, so the colour survives the round trip.
        Bitmap big = Bitmap.createBitmap(1400, 2000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        File file = new File(context.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceUtils.setPreference(context, "key_gallery", file.getPath());
        Bitmap background = engineBackground();
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, background.getWidth());
        assertEquals(screen.heightPixels, background.getHeight());
        // This shows the background came from the gallery file and not from another source.
        assertEquals(Color.RED, background.getPixel(0, 0));
    }
}
