package com.evralio.app.optimizer.lib;

import android.content.Context;
import android.graphics.PixelFormat;

/**
 * Reads the installed version and supplies the lock window's animation style and pixel format.
 */
public final class HenryLib {

    /** The installed versionCode, or 0 when it can't be read. */
    @SuppressWarnings("deprecation")
    public int load(Context context) {
        // Any failure, a missing package included, gives 0 instead of an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The lock window's animation style, a platform fade. */
    public int getWindowAnimations(Context context) {
        // The context is not read; every caller gets the same style.
        return android.R.style.Animation_Toast;
    }

    /** The lock window's pixel format. */
    public int getPixelFormat(Context context) {
        // TRANSLUCENT lets the window's transparent areas show what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }
}
