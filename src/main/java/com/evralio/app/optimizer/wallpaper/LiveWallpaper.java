/*
 * A wallpaper service that draws one bitmap stretched over the whole surface. Each engine loads
 * the image when it is constructed. It first tries the file path stored under key_gallery,
 * downsampled and scaled to the screen size. When that path is empty, or loading throws, it uses
 * the raw resource in Wallpaper.WALLPAPERS selected by key_wallpaper. The bitmap and both
 * rectangles are fields of the service shared by all engines, drawing happens only in
 * onSurfaceChanged, and the service recycles the bitmap in onDestroy.
 */
package com.evralio.app.optimizer.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.evralio.app.optimizer.activity.Wallpaper;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.io.FileInputStream;
import java.io.InputStream;

public class LiveWallpaper extends WallpaperService {
    /**
     * Shared by every engine; a newly constructed engine may replace it.
     */
    private Bitmap background;
    /**
     * The destination covers the whole surface and the source covers the whole bitmap, so drawing
     * between them stretches the image without keeping its aspect ratio.
     */
    private Rect dstRect;
    private Rect srcRect;
    private int surfaceHeight;
    private int surfaceWidth;

    public LiveWallpaper() {
        super();
        this.srcRect = new Rect();
        this.dstRect = new Rect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (background != null && !background.isRecycled()) {
                background.recycle();
                background = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    final class WallpaperEngine extends Engine {
        private Paint paint;
        private LiveWallpaper wallpaper;

        public WallpaperEngine() {
            super();
            this.wallpaper = LiveWallpaper.this;
            InputStream inputStream = null;
            paint = new Paint();
            // SRC mode copies the bitmap's pixels, alpha included, over the canvas instead of
            // blending with what was there.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            // key_wallpaper defaults to index 0 of the bundled resources; an empty gallery path
            // selects that resource.
            int wallpaperItemId = PreferenceUtils
                    .getPreferenceInt(wallpaper, "key_wallpaper", 0);
            String filePath = PreferenceUtils.getPreferenceString(
                    wallpaper, "key_gallery", "");
            Bitmap bitmap = null;
            try {
                if (!"".equals(filePath)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions, without allocating pixels.
                    options.inJustDecodeBounds = true;
                    FileInputStream fileInputStream = new FileInputStream(
                            filePath);
                    BitmapFactory.decodeStream(fileInputStream, null, options);
                    int screenWidth = AppUtils
                            .getScreenWidth(wallpaper);
                    int screenHeight = AppUtils
                            .getScreenHeight(wallpaper);
                    // The sample size is computed from those dimensions and the screen size, so
                    // the real decode can return a smaller bitmap.
                    options.inSampleSize = AppUtils.calculateInSampleSize(options,
                            screenWidth, screenHeight);
                    options.inJustDecodeBounds = false;
                    // A second stream is opened because the bounds pass has already consumed the
                    // first one.
                    inputStream = new FileInputStream(filePath);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // Scaling happens only if either side still exceeds the screen. For example, a
                    // 1200x2000 result on a 1080x1920 screen is scaled, while 540x960 is kept as
                    // is.
                    if (bitmap != null
                            && ((bitmap.getWidth() > screenWidth)
                                    || (bitmap.getHeight() > screenHeight))) {
                        bitmap = AppUtils.scaleBitmap(bitmap, screenWidth, screenHeight);
                    }
                    if (bitmap != null) {
                        // A bitmap loaded by an earlier engine is recycled before being replaced.
                        // If decoding returned null, the old bitmap is kept.
                        if (wallpaper.background != null
                                && !wallpaper.background.isRecycled()) {
                            wallpaper.background.recycle();
                            wallpaper.background = null;
                            wallpaper.background = bitmap;
                            System.gc();
                        } else {
                            wallpaper.background = bitmap;
                        }
                    }
                    fileInputStream.close();
                } else {
                    inputStream = wallpaper
                            .getResources()
                            .openRawResource(
                                    Wallpaper.WALLPAPERS[wallpaperItemId]);
                    wallpaper.background = BitmapFactory
                            .decodeStream(inputStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure on the gallery path falls back to the bundled resource. If the
                // resource lookup itself fails, the exception is printed and the background keeps
                // its previous value.
                try {
                    inputStream = wallpaper.getResources()
                            .openRawResource(
                                    Wallpaper.WALLPAPERS[wallpaperItemId]);
                    wallpaper.background = BitmapFactory
                            .decodeStream(inputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } finally {
                // The gallery file's second stream or the resource stream, whichever was last
                // assigned, is closed here.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The source rectangle is set here so it matches the loaded bitmap before any surface
            // change.
            if (wallpaper.background != null
                    && !wallpaper.background.isRecycled()) {
                wallpaper.srcRect.left = 0;
                wallpaper.srcRect.top = 0;
                wallpaper.srcRect.right = wallpaper.background.getWidth();
                wallpaper.srcRect.bottom = wallpaper.background.getHeight();
            }
        }

        public final Bundle onCommand(String action, int x, int y, int z,
                Bundle extras, boolean resultRequested) {
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        public final void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(true);
        }

        public final void onDestroy() {
            super.onDestroy();
        }

        public final void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            // The surface size is kept so the destination rectangle can span the whole surface.
            wallpaper.surfaceWidth = width;
            wallpaper.surfaceHeight = height;
            // With no background, getWidth throws after the source origin is set. The destination
            // rectangle then keeps its old values, and the draw below is skipped.
            try {
                wallpaper.srcRect.left = 0;
                wallpaper.srcRect.top = 0;
                wallpaper.srcRect.right = wallpaper.background.getWidth();
                wallpaper.srcRect.bottom = wallpaper.background.getHeight();
                wallpaper.dstRect.left = 0;
                wallpaper.dstRect.top = 0;
                wallpaper.dstRect.right = wallpaper.surfaceWidth;
                wallpaper.dstRect.bottom = wallpaper.surfaceHeight;
            } catch (Exception e) {
                e.printStackTrace();
            }
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            Canvas canvas = surfaceHolder.lockCanvas();
            // The canvas state is saved and restored around the draw, and the canvas is always
            // posted back, even when drawing fails.
            canvas.save();
            try {
                if (wallpaper.background != null
                        && !wallpaper.background.isRecycled()) {
                    // The whole bitmap is scaled into the whole surface. For example, a 720x1280
                    // bitmap on a 1080x1920 surface is enlarged 1.5 times on each axis.
                    canvas.drawBitmap(wallpaper.background, wallpaper.srcRect,
                            wallpaper.dstRect, paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            canvas.restore();
            surfaceHolder.unlockCanvasAndPost(canvas);
            super.onSurfaceChanged(holder, format, width, height);
        }

        public final void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        public final void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }
    }
}
