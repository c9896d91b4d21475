package com.evralio.app.optimizer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evralio.app.optimizer.lib.HenryLib;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers shared by the screens, the lock window and the wallpapers.
 */
public final class AppUtils {

    /** The one interstitial shared by every preference screen. */
    public static final InterstitialAdManager interstitialManager = new InterstitialAdManager();

    private static Typeface robotoLight;
    private static Typeface helvetica;
    private static Typeface helveticaOtf;

    private AppUtils() {
    }

    /**
     * Performance mode is on unless the device reports itself as a low-RAM device.
     */
    public static boolean checkPerformanceMode(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This is the device's fixed low-RAM flag, not its current free memory.
        return !am.isLowRamDevice();
    }

    public static boolean isHighDensity(Context context) {
        // True for hdpi, 240 dpi, and every density above it.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openActivity(Activity activity, Class<?> target, boolean finishCurrent) {
        activity.startActivity(new Intent(activity, target));
        if (finishCurrent) {
            activity.finish();
        }
    }

    /** A new file name for a cropped gallery image, made from the current time. */
    public static String getGalleryFileName() {
        // Names carry millisecond precision, so two calls in the same millisecond give the same
        // name.
        return "gallery_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * The absolute path of the named file in the app's files folder; a name that is already an
     * absolute path, as the crop flows keep it, stays as it is.
     */
    public static String getFilePath(Context context, String name) {
        // "a.jpg" becomes a path in getFilesDir(), while "/x/a.jpg" is returned unchanged.
        return new File(name).isAbsolute() ? name : new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static Uri getResourceUri(int resId, String packageName) {
        // The resource id goes into the path as a plain number.
        return Uri.parse("android.resource://" + packageName + "/" + resId);
    }

    /**
     * The extras of the system crop intent: aspect and output size from width and height, and a
     * JPEG written to output instead of returned data.
     */
    public static void putCropExtras(Intent intent, Uri output, int width, int height) {
        // The crop activity reads "crop" as the string "true", not as a boolean.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // With return-data false the image arrives only through output, not in the result intent.
        intent.putExtra("return-data", false);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // options must already hold the decoded bounds. With 4000 x 3000 and a request of 1000 x
        // 700: 2 leaves 2000 x 1500 and 4 leaves 1000 x 750, but 8 would make the width 500, so 4
        // is returned.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Filtering is on, so the scaled image is smoothed.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The decoded asset image, or null when it can't be read. */
    public static Bitmap loadAssetBitmap(Context context, String assetName) {
        // The stream is closed whether or not decoding succeeds.
        try (InputStream in = context.getAssets().open(assetName)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isPasswordSet(Context context) {
        // A missing key and a stored empty string both count as no password.
        return !"".equals(PreferenceUtils.getPreferenceString(context, "key_passwords", ""));
    }

    /** 1 when a password is set, else 0. */
    public static int getPasswordFlag(Context context) {
        return isPasswordSet(context) ? 1 : 0;
    }

    /** The strings "0" to "n-1" in a random order. */
    public static String[] shuffleDigits(int n) {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            digits.add(String.valueOf(i));
        }
        Collections.shuffle(digits);
        // n = 3 may give {"2", "0", "1"}.
        return digits.toArray(new String[n]);
    }

    public static Typeface getRobotoLightFont(Context context) {
        // Each font is loaded once per process and then shared by every caller.
        if (robotoLight == null) {
            robotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        }
        return robotoLight;
    }

    public static Typeface getHelveticaFont(Context context) {
        if (helvetica == null) {
            helvetica = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.ttf");
        }
        return helvetica;
    }

    public static Typeface getHelveticaOtfFont(Context context) {
        if (helveticaOtf == null) {
            helveticaOtf = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica.otf");
        }
        return helveticaOtf;
    }

    /**
     * The lock window's flags: laid out over the whole screen and shown over the keyguard, and full
     * screen unless key_show_status_bar keeps the system status bar.
     */
    @SuppressWarnings("deprecation")
    public static int getWindowFlags(Context context, HenryLib helper) {
        // helper is not read; only key_show_status_bar changes the flags.
        int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (!PreferenceUtils.getPreferenceBoolean(context, "key_show_status_bar", false)) {
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        return flags;
    }

    /** The lock window's type. */
    @SuppressWarnings("deprecation")
    public static int getWindowType() {
        // From Android O an app can add overlay windows only as TYPE_APPLICATION_OVERLAY; older
        // releases get TYPE_SYSTEM_ERROR.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }
}
