/*
 * Keeps the lock screen running in the background. The screen-off receiver is registered in
 * onCreate and unregistered in onDestroy, so it lives exactly as long as the service. A screen-off
 * event and a preview start both go through showLock, which creates the single OverlayWindow on
 * first use and reuses it afterwards.
 */
package com.evralio.app.optimizer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.evralio.app.optimizer.overlay.OverlayWindow;
import com.evralio.app.optimizer.util.PreferenceUtils;

/**
 * Shows the lock screen when the screen goes off, while key_enable_screen_lock is on. A start
 * with extra_pre_cmd shows it at once (the preview); the action stop_service stops the service.
 */
public class LockService extends Service {

    /**
     * Stays null until the first showLock.
     */
    private OverlayWindow overlayWindow;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The preference is read on each screen-off, so turning the lock off takes effect
            // without restarting the service. A missing key counts as on.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && PreferenceUtils.getPreferenceBoolean(context, "key_enable_screen_lock", true)) {
                showLock();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent, which here just
        // keeps it running.
        if (intent != null) {
            if ("stop_service".equals(intent.getAction())) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (intent.getBooleanExtra("extra_pre_cmd", false)) {
                showLock();
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed. The stop path
        // returns START_NOT_STICKY instead.
        return START_STICKY;
    }

    private void showLock() {
        if (overlayWindow == null) {
            overlayWindow = new OverlayWindow(this);
        } else {
            // An existing window has its view refreshed before it is shown again rather than being
            // rebuilt.
            overlayWindow.refreshView();
        }
        overlayWindow.show(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate and hides any window still shown.
        unregisterReceiver(screenOffReceiver);
        if (overlayWindow != null) {
            overlayWindow.hide();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
