/*
 * Builds the lock screen from saved settings when its layout is inflated: wallpaper, texts, photo,
 * missed-call rows and the slide animation. Two fixed pages sit in a ViewPager. The slide
 * animation runs only while the view is attached to a window. The camera shortcut and a swiped
 * notification either act directly or, when a password is set, flag the PinView and turn to the
 * PIN page. Every unlock path ends in onUnlocked, which hides the window given through
 * setLockCallback.
 */
package com.evralio.app.optimizer.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralio.app.optimizer.activity.Wallpaper;
import com.evralio.app.optimizer.overlay.OverlayWindow;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock screen over the chosen wallpaper: a pager whose page 0 is the PinView and page 1 the
 * lock page, opened on page 1. Turning to page 0 unlocks at once when no password is set;
 * otherwise the PIN page takes over and PinView calls back after the right PIN.
 */
public class ManiView extends FrameLayout implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /** Told which notification row was swiped away. */
    public interface NotificationSelector {
        void selectItem(int position);
    }

    /**
     * These indexes must match the order of the pages array in onFinishInflate.
     */
    private static final int PIN_PAGE = 0;
    private static final int LOCK_PAGE = 1;

    /**
     * Until setLockCallback is called, onUnlocked does nothing.
     */
    private OverlayWindow lockCallback;
    private ViewPager pager;
    private PinView pinView;
    private SlideView slideView;
    private ObjectAnimator slideAnimator;
    private boolean passwordSet;

    public ManiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManiView(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        // Read once here, so a PIN set later affects only a newly inflated view.
        passwordSet = AppUtils.isPasswordSet(context);
        setBackgroundDrawable(loadWallpaper(context));

        pager = (ViewPager) findViewById(R.id.pager);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the pager with false takes its layout params without attaching the view, because
        // the adapter adds the page itself.
        pinView = (PinView) inflater.inflate(R.layout.pin_page, pager, false);
        pinView.setListener(this);
        View lockPage = inflater.inflate(R.layout.lock_page, pager, false);
        bindLockPage(context, lockPage);

        // Both pages exist for the view's whole life, and the adapter's position indexes this
        // array directly.
        final View[] pages = {pinView, lockPage};
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // destroyItem removes the view again, so a page is never added to the container
                // twice.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Jumping without animation puts the lock page in front from the start.
        pager.setCurrentItem(LOCK_PAGE, false);
        // The listener is set after the jump, so setup triggers no page callbacks and no unlock.
        pager.setOnPageChangeListener(this);
    }

    /** The key_gallery file when one is set and readable, else the built-in key_wallpaper. */
    @SuppressWarnings("deprecation")
    private static Drawable loadWallpaper(Context context) {
        String gallery = PreferenceUtils.getPreferenceString(context, "key_gallery", "");
        // An empty key_gallery means no gallery image. An unreadable path also yields null and
        // falls back to the built-in wallpaper.
        Drawable drawable = "".equals(gallery) ? null : Drawable.createFromPath(gallery);
        if (drawable == null) {
            // key_wallpaper is an index into Wallpaper.WALLPAPERS, with 0 when unset.
            drawable = context.getResources().getDrawable(
                    Wallpaper.WALLPAPERS[PreferenceUtils.getPreferenceInt(context, "key_wallpaper", 0)]);
        }
        return drawable;
    }

    private void bindLockPage(Context context, View page) {
        int textColor = PreferenceUtils.getPreferenceInt(context, "key_text_color", Color.WHITE);
        // With the system status bar kept, the lock page shows no status bar of its own.
        if (PreferenceUtils.getPreferenceBoolean(context, "key_show_status_bar", false)) {
            page.findViewById(R.id.status_bar).setVisibility(GONE);
        }
        ((TextView) page.findViewById(R.id.lock_time)).setTextColor(textColor);
        ((TextView) page.findViewById(R.id.lock_date)).setTextColor(textColor);
        TextView text = (TextView) page.findViewById(R.id.lock_text);
        text.setText(PreferenceUtils.getPreferenceString(context, "key_my_text", ""));
        text.setTextColor(textColor);

        ImageView photo = (ImageView) page.findViewById(R.id.lock_photo);
        // When no readable file is at the stored path, the photo view is hidden instead.
        Drawable drawable = Drawable.createFromPath(PreferenceUtils.getPreferenceString(context, "key_my_photo", ""));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setBackgroundColor(PreferenceUtils.getPreferenceInt(context, "key_photo_color", Color.WHITE));
        } else {
            photo.setVisibility(GONE);
        }

        MyListView list = (MyListView) page.findViewById(R.id.notification_list);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.notification_item, loadMissedCalls(context)));
        list.setSwipeEnabled(true);
        list.setListener(new NotificationSelector() {
            @Override
            public void selectItem(int position) {
                ManiView.this.selectItem(position);
            }
        });

        page.findViewById(R.id.camera).setOnClickListener(this);

        slideView = (SlideView) page.findViewById(R.id.slide_view);
        slideView.setTextColor(textColor);
        // ObjectAnimator drives SlideView's render property from 0 to 1 every 2 seconds, repeating
        // until cancelled in onDetachedFromWindow.
        slideAnimator = ObjectAnimator.ofFloat(slideView, "render", 0f, 1f);
        slideAnimator.setDuration(2000);
        slideAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /** One row per missed call in the call log; none without the permission. */
    private static List<String> loadMissedCalls(Context context) {
        List<String> rows = new ArrayList<>();
        // Without READ_CALL_LOG no query is made, and the list stays empty.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            return rows;
        }
        String[] projection = {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER};
        // Selects only rows whose TYPE is MISSED_TYPE, in the provider's default order.
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
                CallLog.Calls.TYPE + "=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)},
                CallLog.Calls.DEFAULT_SORT_ORDER)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                // The cached name is used when present, otherwise the number. For example, an
                // unnamed call from 5550100 shows that number in the missed_call text.
                rows.add(context.getString(R.string.missed_call, TextUtils.isEmpty(name) ? cursor.getString(1) : name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation starts on attach and is cancelled on detach, so it runs only while the
        // lock window is shown.
        slideView.slide();
        slideAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        slideAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public final void setLockCallback(OverlayWindow callback) {
        lockCallback = callback;
    }

    /** Turns back to the lock page. */
    public final void resetLock() {
        pager.setCurrentItem(LOCK_PAGE, false);
    }

    public final void onUnlocked() {
        if (lockCallback != null) {
            lockCallback.hide();
        }
    }

    public final void openCamera() {
        // The lock is hidden first so the started activity is not left behind the lock window.
        onUnlocked();
        startOutside(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
    }

    public final void openNotification() {
        onUnlocked();
        startOutside(new Intent(Intent.ACTION_VIEW).setType(CallLog.Calls.CONTENT_TYPE));
    }

    private void startOutside(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The camera shortcut: straight to the camera, or through the PIN page when one is set. */
    @Override
    public void onClick(View view) {
        if (passwordSet) {
            // The PinView is flagged before the page turn, so the flag is set by the time the PIN
            // page shows.
            pinView.setPendingSuccess(true);
            pager.setCurrentItem(PIN_PAGE);
        } else {
            openCamera();
        }
    }

    /** A swiped notification row: straight to the call log, or through the PIN page. */
    public final void selectItem(int position) {
        if (passwordSet) {
            pinView.setPendingFailure(true);
            pager.setCurrentItem(PIN_PAGE);
        } else {
            openNotification();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The PIN page's backdrop darkens as that page comes into view.
        pinView.setCircleAlpha(position == PIN_PAGE ? 1f - positionOffset : 0f);
    }

    @Override
    public void onPageSelected(int position) {
        // Turning to the PIN page unlocks at once only when no password is set. Otherwise the
        // PinView handles the unlock.
        if (position == PIN_PAGE) {
            if (!passwordSet) {
                onUnlocked();
            }
        } else {
            // Back on the lock page, a plain unlock is what the PIN leads to.
            pinView.setPendingSuccess(false);
            pinView.setPendingFailure(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
