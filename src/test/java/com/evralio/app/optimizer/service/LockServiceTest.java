/*
 * Robolectric tests for when LockService adds or removes its lock view as a window. windows()
 * lists the views held by the shadow WindowManager, so the number of shown locks can be counted
 * directly. Screen-off broadcasts are delivered by idling the main looper. The tests cover
 * stopping the service, the disabled setting, preview starts, and a repeated screen-off before and
 * after an unlock.
 */
package com.evralio.app.optimizer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evralio.app.optimizer.pin.lockscreen.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServiceController<LockService> start(Intent intent) {
        // Creates the service and delivers one start with flags 0 and start id 1, which is enough
        // to register its screen-off handling.
        return Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Idling the main looper makes the broadcast reach registered receivers before the caller
     * checks the windows.
     */
    private void screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffShowsLockAndStoppingRemovesIt() {
        ServiceController<LockService> service = start(new Intent(context, LockService.class));
        assertTrue(windows().isEmpty());
        screenOff();
        assertEquals(1, windows().size());
        assertNotNull(windows().get(0).findViewById(R.id.mainView));
        // A start with the "stop_service" action must make the service stop itself, and destroying
        // it must remove the shown window.
        service.get().onStartCommand(new Intent("stop_service"), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void screenOffIgnoredWhileLockDisabled() {
        // Committed before the service starts, so screen-off finds locking disabled.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("key_enable_screen_lock", false).commit();
        start(new Intent(context, LockService.class));
        screenOff();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void previewStartShowsAtOnce() {
        // The preview flag shows the lock at once, with no screen-off broadcast.
        start(new Intent(context, LockService.class).putExtra("extra_pre_cmd", true));
        assertEquals(1, windows().size());
    }

    @Test
    public void screenOffWhileShownResetsPageAndAfterUnlockShowsAgain() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_passwords", "1234").commit();
        start(new Intent(context, LockService.class));
        screenOff();
        View first = windows().get(0);
        ViewPager pager = (ViewPager) first.findViewById(R.id.pager);
        // Moves to page 0 so the test can see the next screen-off send the shown lock back to page
        // 1 without adding a second window.
        pager.setCurrentItem(0);
        screenOff();
        assertEquals(1, windows().size());
        assertEquals(1, pager.getCurrentItem());
        for (int id : new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}) {
            first.findViewById(id).performClick();
        }
        // Waits out the unlock delay, which ManiViewTest places between 150 and 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(windows().isEmpty());
        screenOff();
        assertEquals(1, windows().size());
        // After an unlock, the next screen-off adds a new view instead of reusing the removed one.
        assertNotSame(first, windows().get(0));
    }
}
