package com.evralio.app.optimizer.util;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: no ad server is reachable here, so no banner is attached
 * and the lifecycle states change nothing.
 */
public class BannerAdManager {

    public void attachBanner(Activity activity, String adUnitId, LinearLayout container) {
    }

    /** 1 pause, 2 resume, 3 destroy. */
    public void handleState(int state) {
    }
}
