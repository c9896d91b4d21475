package com.evralio.app.optimizer.util;

import android.content.Context;

/**
 * Stand-in for the ad network's interstitial ad: no ad server is reachable here, so a load never
 * fills, isLoaded() stays false and the screens navigate at once.
 */
public class InterstitialAdManager {

    public interface OnAdClosedListener {
        void onClosed();
    }

    private OnAdClosedListener listener;

    /** The listener is kept, but no ad is ever shown, so it is never called. */
    public void setOnAdClosedListener(OnAdClosedListener listener) {
        this.listener = listener;
    }

    public OnAdClosedListener getOnAdClosedListener() {
        return listener;
    }

    public void load(Context context, String adUnitId) {
    }

    public void reloadIfFailed(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
