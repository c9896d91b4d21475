/*
 * Base preference screen that can show a full-screen interstitial ad before it moves to another
 * page. Subclasses set the preferences resource, layout and title before onCreate runs, and they
 * implement navigate. onCreate loads an ad through the shared AppUtils.interstitialManager only
 * when more than five minutes have passed since the last one was shown and the device is online.
 * openPage is used by Up and Back when an up action is set. It either shows a loaded ad and waits
 * for onClosed to call navigate, or calls navigate at once. The show time is stored in shared
 * preferences for the next check.
 */
package com.evralio.app.optimizer.activity;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.InterstitialAdManager;
import com.evralio.app.optimizer.util.PreferenceUtils;

public abstract class BasePreferenceActivity extends PreferenceActivity
        implements InterstitialAdManager.OnAdClosedListener {

    // delay time
    private static final int DELAY_TIME = 100;
    // minimum time between two ad loads
    private static final int REFRESH_AD_TIME = 300000;

    private View loadingView;
    private View mainView;

    private Handler handler = new Handler();
    /**
     * Shows the loaded interstitial, swaps the loading view for the main view and records the show
     * time. It relies on initLoadingViews having already set both views.
     */
    private Runnable refreshRunnable = new Runnable() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            AppUtils.interstitialManager.show();
            loadingView.setVisibility(View.INVISIBLE);
            mainView.setVisibility(View.VISIBLE);

            // remember when the ad was shown
            long time = System.currentTimeMillis();
            SharedPreferences.Editor editor = PreferenceUtils.getEditor(BasePreferenceActivity.this);
            editor.putLong("key_refresh_time", time);
            editor.commit();
        }
    };

    /**
     * Target saved by openPage so that onClosed can navigate to it after the ad is dismissed.
     */
    private String pendingAction;

    /**
     * onCreate reads this to choose between load and reloadIfFailed, so setAdReady must be called
     * before super.onCreate to have any effect.
     */
    private boolean adReady = false;
    public boolean adEnabled;

    private boolean homeUpEnabled = true;

    private String upAction;
    private String pageTitle;
    /**
     * The value -1 means unset. setPreferencesResource and setMainLayout must run before
     * super.onCreate, because onCreate reads these fields only once.
     */
    private int preferencesResId = -1;
    private int contentLayoutId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preferencesResId != -1)
            addPreferencesFromResource(preferencesResId);
        adEnabled = AppUtils.checkPerformanceMode(this);

        ActionBar ab = getActionBar();
        ab.setDisplayUseLogoEnabled(true);

        ab.setDisplayHomeAsUpEnabled(homeUpEnabled);

        if (contentLayoutId != -1) {
            setContentView(contentLayoutId);
            initLoadingViews();
        }
        // The ad manager is shared through AppUtils, so this activity takes over the close
        // callback and clears it in onDestroy unless a later screen has taken it over.
        AppUtils.interstitialManager.setOnAdClosedListener(this);
        long lastTime = PreferenceUtils.getSharePreference(this).getLong(
                "key_refresh_time", 0);
        // For example, if the ad was last shown 240000 ms ago, that is not more than 300000, so no
        // ad is loaded. A key that was never written reads as 0, so the first check passes.
        if (System.currentTimeMillis() - lastTime > REFRESH_AD_TIME && adEnabled) {
            if (AppUtils.isNetworkConnected(this)) {
                if (adReady) {
                    AppUtils.interstitialManager.load(getApplicationContext(),
                            "ca-app-pub-0000000000000000/0000000000");
                } else {
                    AppUtils.interstitialManager.reloadIfFailed(getApplicationContext(),
                            "ca-app-pub-0000000000000000/0000000000");
                }
            }
        }
    }

    public final void initLoadingViews() {
        loadingView = findViewById(R.id.image_load);
        mainView = findViewById(R.id.main_view);
        TextView textView = (TextView) findViewById(R.id.textview);
        if (textView != null)
            textView.setText("loading...");
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            if (upAction != null)
                openPage(upAction);
            break;
        default:
            break;
        }
        // After openPage, Up still falls through to the default handling.
        return super.onMenuItemSelected(featureId, item);

    }

    public final void disableHomeUp(boolean enable) {
        homeUpEnabled = false;
    }

    public final void setPreferencesResource(int resId) {
        preferencesResId = resId;
    }

    public final void setMainLayout(int layoutId) {
        contentLayoutId = layoutId;
    }

    /**
     * Opens the target 100 ms later, posted on this activity's handler.
     */
    public final void startActivityDelayed(final Class<?> target) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.openActivity(BasePreferenceActivity.this, target, true);
            }
        }, DELAY_TIME);
    }

    public final void setPageTitle(String title) {
        pageTitle = title;
        setTitle(pageTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so that a title set through setPageTitle is shown again when
        // the activity returns.
        if (pageTitle != null)
            setTitle(pageTitle);
    }

    @Override
    public void onBackPressed() {
        if (upAction != null)
            openPage(upAction);
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A screen opened from this one has already taken the shared listener over, so it is
        // cleared only while it is still this one.
        if (AppUtils.interstitialManager.getOnAdClosedListener() == this)
            AppUtils.interstitialManager.setOnAdClosedListener(null);
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    public abstract void navigate(String target);

    @Override
    public final void onClosed() {
        // Called by the ad manager when the interstitial closes. It does nothing if openPage has
        // not stored a target.
        if (pendingAction != null)
            navigate(pendingAction);
    }

    public final void setAdReady(boolean ready) {
        adReady = ready;
    }

    public final void setUpAction(String target) {
        upAction = target;
    }

    /**
     * If an ad is loaded, run shows it right away and navigation waits for onClosed. Otherwise
     * navigate runs immediately with the same target.
     */
    public final void openPage(String target) {
        pendingAction = target;
        if (AppUtils.interstitialManager.isLoaded())
            refreshRunnable.run();
        else
            navigate(target);
    }

}
