/*
 * Lets the user browse ten bundled wallpapers in an endlessly scrolling thumbnail gallery.
 * Clicking a thumbnail decodes the full image on an AsyncTask and shows it stretched to screen
 * size in the ImageSwitcher. OK either returns the selected index to the caller, when the activity
 * was launched with extra_wallpaper, or saves that index as key_wallpaper and opens
 * SettingsActivity. Gallery positions are always reduced modulo ten before indexing the images.
 */
package com.evralio.app.optimizer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.ViewSwitcher;

import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;

public class Wallpaper extends Activity implements AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
    /**
     * Thumbnails in the same order as WALLPAPERS, so index i in one array is the same wallpaper in
     * the other; both arrays hold ten entries.
     */
    private final Integer[] thumbnailIds = new Integer[]{
            R.drawable.wallpaper0_small, R.drawable.wallpaper1_small,
            R.drawable.wallpaper2_small, R.drawable.wallpaper3_small,
            R.drawable.wallpaper4_small, R.drawable.wallpaper5_small,
            R.drawable.wallpaper6_small, R.drawable.wallpaper7_small,
            R.drawable.wallpaper8_small, R.drawable.wallpaper9_small
    };
    /**
     * Full-size images. SettingsActivity also indexes this array with the extra_wallpaper result.
     */
    public static final Integer[] WALLPAPERS = {
            R.drawable.wallpaper0,
            R.drawable.wallpaper1,
            R.drawable.wallpaper2,
            R.drawable.wallpaper3,
            R.drawable.wallpaper4,
            R.drawable.wallpaper5,
            R.drawable.wallpaper6,
            R.drawable.wallpaper7,
            R.drawable.wallpaper8,
            R.drawable.wallpaper9
    };
    private ImageSwitcher switcher;
    /**
     * One drawable is reused for every preview; only its bitmap changes.
     */
    private WallpaperDrawable wallpaperDrawable = new WallpaperDrawable();
    /**
     * The bitmap currently shown. It is recycled when replaced and on destroy.
     */
    private Bitmap currentBitmap = null;
    private WallpaperLoadTask loadWallpaperTask;
    /**
     * Set when the activity is launched with extra_wallpaper; OK then returns the index instead of
     * saving it.
     */
    private boolean pickMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallpaper);

        switcher = (ImageSwitcher) findViewById(R.id.switcher);
        switcher.setFactory(this);

        final Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new WallpaperAdapter(this));
        gallery.setOnItemSelectedListener(this);
        gallery.setOnItemClickListener(this);

        int index = PreferenceUtils.getPreferenceInt(this, "key_wallpaper", 0);
        // The adapter reports Integer.MAX_VALUE items, so starting at 10 * 1000 + index leaves
        // room to scroll both ways. For example, saved index 3 selects position 10003, and 10003 %
        // 10 is 3.
        gallery.setSelection(thumbnailIds.length * 1000 + index);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("extra_wallpaper")) {
            pickMode = true;
        }
        final View okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the selected position, which can differ from the last clicked one shown in
                // the preview.
                int index = gallery.getSelectedItemPosition();
                if (pickMode) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_wallpaper", index % WALLPAPERS.length);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    SharedPreferences setting = PreferenceUtils.getSharePreference(Wallpaper.this);
                    SharedPreferences.Editor editor = setting.edit();
                    editor.putInt("key_wallpaper", index % WALLPAPERS.length);
                    // key_gallery is cleared together with the new index, so no gallery path stays
                    // stored beside it.
                    editor.putString("key_gallery", "");
                    editor.commit();
                    AppUtils.openActivity(Wallpaper.this, SettingsActivity.class, true);
                }
            }
        });

        final View cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The preview starts at the saved index.
        loadWallpaper(index);
    }

    /**
     * Factory for the ImageSwitcher's child views: transparent, fit-centered and filling the
     * frame.
     */
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.TRANSPARENT);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    /**
     * Selection alone changes nothing; only a click loads a new preview.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        loadWallpaper(position);
    }

    /**
     * Cancels an unfinished load before starting the next, so only the latest decode is shown. A
     * finished task is simply replaced.
     */
    private void loadWallpaper(int position) {
        if (loadWallpaperTask != null && loadWallpaperTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadWallpaperTask.cancelDecode();
        }
        loadWallpaperTask = (WallpaperLoadTask) new WallpaperLoadTask().execute(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadWallpaperTask != null && loadWallpaperTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Once cancelled, the task's bitmap is no longer delivered to onPostExecute.
            loadWallpaperTask.cancel(true);
            loadWallpaperTask = null;
        }

        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
            System.gc();
        }
    }

    final class WallpaperLoadTask extends AsyncTask<Integer, Void, Bitmap> {
        private BitmapFactory.Options op = new BitmapFactory.Options();

        /**
         * ARGB_8888 without dithering is set on op.
         */
        WallpaperLoadTask() {
            op.inDither = false;
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }

        private Bitmap decodeWallpaper(Integer... integers) {
            // A task cancelled before it runs decodes nothing.
            if (isCancelled()) {
                return null;
            }
            try (InputStream in = getResources().openRawResource(
                    WALLPAPERS[integers[0] % WALLPAPERS.length])) {
                return BitmapFactory.decodeStream(in);
            } catch (OutOfMemoryError e) {
                System.gc();
                Log.i("test", "OutOfMemoryError");
                return null;
            } catch (IOException e) {
                // An IOException here can come from closing the stream.
                return null;
            }
        }

        protected final Bitmap doInBackground(Integer... params) {
            return decodeWallpaper(params);
        }


        protected final void onPostExecute(Bitmap b) {
            if (b != null) {
                // A result from a cancelled task is recycled instead of shown.
                if (isCancelled() || op.mCancel) {
                    b.recycle();
                } else {
                    // The old bitmap is recycled only after a new one has decoded, so a failed
                    // load never blanks the preview.
                    if (currentBitmap != null) {
                        currentBitmap.recycle();
                        currentBitmap = null;
                        System.gc();
                    }
                    currentBitmap = b;
                    wallpaperDrawable.setBitmap(b, Wallpaper.this);
                    switcher.setImageDrawable(wallpaperDrawable);
                    // Cleared so the next loadWallpaper call finds no task to cancel.
                    loadWallpaperTask = null;
                }
            }
        }

        final void cancelDecode() {
            // Sets the cancel flag on op, and the next line cancels the task with interruption;
            // onPostExecute checks both.
            op.requestCancelDecode();
            super.cancel(true);
        }
    }

    final class WallpaperAdapter extends BaseAdapter implements ListAdapter, SpinnerAdapter {

        WallpaperAdapter(Activity activity) {
            activity.getLayoutInflater();
        }

        public final int getCount() {
            // An effectively endless list; getView maps each position back with %
            // thumbnailIds.length.
            return Integer.MAX_VALUE;
        }

        public final Object getItem(int position) {
            return position;
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = new ImageView(Wallpaper.this);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                ((ImageView) view).setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // A recycled view only gets its image replaced below.
                view = convertView;
            }

            ImageView image = (ImageView) view;
            int thumbnailResId = thumbnailIds[position % thumbnailIds.length];
            image.setImageResource(thumbnailResId);
            Drawable thumbnailImage = image.getDrawable();
            if (thumbnailImage != null) {
                thumbnailImage.setDither(true);
            } else {
                // Logs both the resource id and the raw gallery position when the thumbnail yields
                // no drawable.
                Log.e("wallpaper", "Error decoding thumbnail resId=" + thumbnailResId + " for wallpaper #" + position);
            }
            return view;
        }
    }

    /**
     * Draws the wallpaper stretched to the screen size, whatever the bitmap's own size or the
     * drawable's bounds.
     */
    static final class WallpaperDrawable extends Drawable {
        private final Paint p = new Paint();
        private Bitmap bitmap;
        private int width;
        private int height;
        private Rect srcRect;
        private Rect destRect;

        WallpaperDrawable() {
        }

        final void setBitmap(Bitmap b, Context context) {
            bitmap = b;
            if (bitmap != null) {
                // The screen size is read once, for the first non-null bitmap, and kept for later
                // ones.
                if (width == 0 || height == 0) {
                    width = AppUtils.getScreenWidth(context);
                    height = AppUtils.getScreenHeight(context);
                    destRect = new Rect(0, 0, width, height);
                }
                int widthFrom = bitmap.getWidth();
                int heightFrom = bitmap.getHeight();
                // The whole bitmap is the source. For example, a 720 by 1280 bitmap drawn into a
                // 1080 by 1920 destRect is scaled 1.5 times in each direction.
                srcRect = new Rect(0, 0, widthFrom, heightFrom);
                // SRC replaces the destination pixels instead of blending with them.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }
        }

        public final void draw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, srcRect, destRect, p);
            }
        }

        /**
         * Alpha and color filters are ignored, and getOpacity reports the drawable as opaque.
         */
        public final void setAlpha(int alpha) {
        }

        public final void setColorFilter(ColorFilter cf) {

        }

        public final int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
