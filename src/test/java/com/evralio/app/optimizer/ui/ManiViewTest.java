/*
 * Robolectric tests for the lock view that LockService shows on screen-off: PIN entry and cancel,
 * the camera shortcut, swiping missed calls read from a fake call log, battery display, status-bar
 * mode, the circle keypad and the shuffled keypad. Before each test the service is started. show()
 * stores a PIN, sends screen-off and returns the new window, while the other helpers read the dot
 * drawables, vibration time and activities started on the application. Timing is driven with
 * idleFor, which also advances the clock that MotionEvents are stamped with.
 */
package com.evralio.app.optimizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.service.LockService;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ManiViewTest {

    /**
     * Key ids indexed by digit, so KEYS[d] is the key placed for digit d.
     */
    private static final int[] KEYS = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4,
            R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
    /**
     * The four entry indicators in entry order.
     */
    private static final int[] DOTS = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};

    /**
     * Fake call log that returns two rows whatever the query asks. The row values follow the
     * projection's order, so the projection must have exactly two columns or addRow throws. The
     * tests expect the name "Ann" to be shown and, for the row with a null name, its number "555".
     */
    public static class CallLogProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann", "1"});
            cursor.addRow(new Object[]{null, "555"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One editor is shared by the whole test. The puts made without commit in some tests are saved
     * by the commit inside show(), because commit writes all pending edits.
     */
    private final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

    @Before
    public void startService() {
        Robolectric.buildService(LockService.class, new Intent(context, LockService.class)).create().startCommand(0, 1);
    }

    /** Sets the PIN, turns the screen off and returns the lock window. */
    private View show(String pin) {
        prefs.putString("key_passwords", pin).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the screen-off broadcast so the window exists before it is read.
        idle(0);
        return windows().get(0);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(View root, int... ids) {
        for (int id : ids) {
            root.findViewById(id).performClick();
        }
    }

    private static ViewPager pager(View root) {
        return (ViewPager) root.findViewById(R.id.pager);
    }

    private static int dot(View root, int id) {
        // Tells a pressed dot from an empty one by the resource id its drawable was created from.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // The down time and the event time are both now, so a gesture's speed comes from how long
        // the test idles between events.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Moves dx in four steps over ms milliseconds. */
    private static void swipe(View list, float y, float dx, long ms) {
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        for (int i = 1; i <= 4; i++) {
            idle(ms / 4);
            touch(list, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10 + dx * i / 4, y);
        }
        idle(300);
    }

    private int px(float dp) {
        return PreferenceUtils.dip2px(context, dp);
    }

    /**
     * The lock lives in a service window, not an activity, so launches are read from the
     * application shadow; the result is null when nothing was started.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int vibrated() {
        // Duration of the last vibration requested from the shadow vibrator, or 0 when none was
        // requested.
        return (int) shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void withoutPinPinPageAndCameraUnlockAtOnce() {
        // With an empty PIN, moving to the PIN page removes the window at once. The second show()
        // then adds a new window for the camera check.
        pager(show("")).setCurrentItem(0);
        assertTrue(windows().isEmpty());
        click(show(""), R.id.camera);
        assertTrue(windows().isEmpty());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().getAction());
    }

    @Test
    public void rightPinUnlocksAfterDelay() {
        View root = show("1234");
        pager(root).setCurrentItem(0);
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
        // The unlock is delayed: at 150 ms the window is still there, and 50 ms later it is gone,
        // with no activity started.
        idle(150);
        assertEquals(1, windows().size());
        idle(50);
        assertTrue(windows().isEmpty());
        assertNull(started());
    }

    @Test
    public void wrongPinShakesVibratesAndClearsEntry() {
        View root = show("1234");
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin5);
        // The wrong fourth digit is shown as pressed, and a 400 ms vibration is requested.
        assertEquals(R.drawable.pin_btn_press, dot(root, R.id.pin_4));
        assertEquals(400, vibrated());
        // After 500 ms the entry is cleared and the lock stays, so the correct PIN can then be
        // entered again.
        idle(500);
        assertEquals(1, windows().size());
        for (int id : DOTS) {
            assertEquals(R.drawable.pin_btn_normal, dot(root, id));
        }
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
        idle(200);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void noVibrationWhenTurnedOff() {
        // Left uncommitted on purpose; the commit in show() saves it.
        prefs.putBoolean("key_vibration", false);
        click(show("1234"), R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin5);
        assertEquals(0, vibrated());
    }

    @Test
    public void cancelDeletesThenReturnsToLockPage() {
        View root = show("1234");
        pager(root).setCurrentItem(0);
        click(root, R.id.pin1);
        assertEquals(R.drawable.pin_btn_press, dot(root, R.id.pin_1));
        // Cancel first removes the entered digit and keeps page 0. A cancel with nothing entered
        // returns to page 1 and leaves the lock shown.
        click(root, R.id.cancel);
        assertEquals(R.drawable.pin_btn_normal, dot(root, R.id.pin_1));
        assertEquals(0, pager(root).getCurrentItem());
        click(root, R.id.cancel);
        assertEquals(1, pager(root).getCurrentItem());
        assertEquals(1, windows().size());
    }

    @Test
    public void cameraWithPinOpensAfterRightPin() {
        View root = show("1234");
        // With a PIN set, the camera button moves to the PIN page and starts the camera only after
        // the right PIN unlocks.
        click(root, R.id.camera);
        assertEquals(0, pager(root).getCurrentItem());
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
        idle(200);
        assertTrue(windows().isEmpty());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().getAction());
    }

    @Test
    public void leavingPinPageDropsPendingCamera() {
        View root = show("1234");
        // Cancel after the camera button drops the pending camera, so a later unlock starts
        // nothing.
        click(root, R.id.camera, R.id.cancel);
        pager(root).setCurrentItem(0);
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
        idle(200);
        assertTrue(windows().isEmpty());
        assertNull(started());
    }

    @Test
    public void swipedMissedCallOpensCallLog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // The provider is registered under the call log authority "call_log", so the lock view's
        // query reaches CallLogProvider.
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        // The same swipes are checked without a PIN, where they unlock at once, and with one,
        // where the PIN page comes first.
        for (String pin : new String[]{"", "1234"}) {
            View root = show(pin);
            ListView list = (ListView) root.findViewById(R.id.notification_list);
            assertEquals(2, list.getCount());
            assertEquals(context.getString(R.string.missed_call, "Ann"), list.getItemAtPosition(0));
            assertEquals(context.getString(R.string.missed_call, "555"), list.getItemAtPosition(1));
            View row = list.getChildAt(0);
            // A third of the row width over one second does not dismiss: the row snaps back to
            // translation 0 and the lock stays.
            swipe(list, row.getHeight() / 2f, row.getWidth() / 3f, 1000);
            assertEquals(1, windows().size());
            assertEquals(0f, row.getTranslationX(), 0f);
            // Seven tenths of the width dismisses the row and opens the call log (a VIEW with the
            // calls MIME type), straight away or after the PIN.
            swipe(list, row.getHeight() / 2f, row.getWidth() * 0.7f, 1000);
            if (!pin.isEmpty()) {
                assertEquals(0, pager(root).getCurrentItem());
                click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
                idle(200);
            }
            assertTrue(windows().isEmpty());
            Intent intent = started();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(CallLog.Calls.CONTENT_TYPE, intent.getType());
        }
    }

    @Test
    public void flickedMissedCallOpensCallLog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        View root = show("1234");
        ListView list = (ListView) root.findViewById(R.id.notification_list);
        View row = list.getChildAt(0);
        // The same third-of-width distance done in 40 ms counts as a fling, so it dismisses like
        // the long swipe.
        swipe(list, row.getHeight() / 2f, row.getWidth() / 3f, 40);
        assertEquals(0, pager(root).getCurrentItem());
        click(root, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4);
        idle(200);
        assertTrue(windows().isEmpty());
        assertEquals(CallLog.Calls.CONTENT_TYPE, started().getType());
    }

    @Test
    public void noMissedCallsWithoutPermission() {
        // Without READ_CALL_LOG granted, the list stays empty even though the provider would
        // return rows.
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        assertEquals(0, ((ListView) show("").findViewById(R.id.notification_list)).getCount());
    }

    @Test
    public void batteryShowsLevelAndChargeIconOnlyWhileCharging() {
        // Status 2 is BatteryManager's charging value and 3 its discharging value, sent as sticky
        // broadcasts with the level in percent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 2).putExtra("level", 57));
        View root = show("");
        assertEquals("57%", ((TextView) root.findViewById(R.id.bat_value)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.battery_charge_icon).getVisibility());
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 3).putExtra("level", 56));
        // Lets the receiver handle the second battery broadcast before the view is read again.
        idle(0);
        assertEquals("56%", ((TextView) root.findViewById(R.id.bat_value)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.battery_charge_icon).getVisibility());
    }

    @Test
    public void keptSystemStatusBarHidesOwnAndLeavesFullScreen() {
        // Keeping the system status bar hides the view's own bar and leaves FLAG_FULLSCREEN off
        // the window.
        prefs.putBoolean("key_show_status_bar", true);
        View root = show("");
        assertEquals(View.GONE, root.findViewById(R.id.status_bar).getVisibility());
        int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void circleKeypadTakesTouchesOnEveryRing() {
        for (String pin : new String[]{"1258", "3069"}) {
            View root = show(pin);
            // With this configuration and these PINs, the button group is hidden and digits are
            // entered by touching the parent of pin_circle.
            assertEquals(View.INVISIBLE, root.findViewById(R.id.pin_btn_group).getVisibility());
            View pinView = (View) root.findViewById(R.id.pin_circle).getParent();
            // Spacing between key centres: the key size halved and doubled, which rounds an odd
            // pixel count down to even, plus the gap.
            int spacing = px(75) / 2 * 2 + px(18);
            for (int i = 0; i < 4; i++) {
                // Digits 1 to 9 map to d 0 to 8, giving column d%3-1 and row d/3-1 around the
                // centre, and '0' gives d=-1 and sits two rows down in the middle column. Example:
                // '5' is the centre, '3' is one column right and one row up, and '9' is one right
                // and one down. The two PINs together touch every column and the 0 key.
                int d = pin.charAt(i) - '1';
                float x = pinView.getWidth() / 2f + (d < 0 ? 0 : d % 3 - 1) * spacing;
                float y = pinView.getHeight() / 2f + (d < 0 ? 2 : d / 3 - 1) * spacing;
                touch(pinView, MotionEvent.ACTION_DOWN, x, y);
                // A DOWN followed by CANCEL must enter nothing; only a DOWN followed by UP on the
                // same spot fills the next dot.
                touch(pinView, MotionEvent.ACTION_CANCEL, x, y);
                assertEquals(R.drawable.pin_btn_normal, dot(root, DOTS[i]));
                touch(pinView, MotionEvent.ACTION_DOWN, x, y);
                touch(pinView, MotionEvent.ACTION_UP, x, y);
                assertEquals(R.drawable.pin_btn_press, dot(root, DOTS[i]));
            }
            idle(200);
            assertTrue(pin, windows().isEmpty());
        }
    }

    @Test
    public void buttonKeypadTakesNoTouchBesideItsButtons() {
        // Under the default qualifiers, a touch near the top-left corner of the pin view, away
        // from any button, must enter no digit.
        View root = show("1234");
        View pinView = (View) root.findViewById(R.id.pin_circle).getParent();
        touch(pinView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pinView, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(R.drawable.pin_btn_normal, dot(root, R.id.pin_1));
    }

    @Test
    public void swipeOnEmptySpaceAfterTapDismissesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        ListView list = (ListView) show("").findViewById(R.id.notification_list);
        // A tap over the first row, then a swipe starting 5 px above the list's bottom edge, where
        // the test expects empty space. The swipe must dismiss nothing and launch nothing.
        touch(list, MotionEvent.ACTION_DOWN, 20, 10);
        touch(list, MotionEvent.ACTION_UP, 20, 10);
        swipe(list, list.getHeight() - 5, list.getWidth() * 0.7f, 1000);
        assertEquals(1, windows().size());
        assertNull(started());
    }

    @Test
    public void shuffledKeypadLabelsTheDigitsItEnters() {
        // Committed by show(); it asks for a shuffled keypad.
        prefs.putBoolean("key_number", true);
        View root = show("1234");
        StringBuilder labels = new StringBuilder();
        for (int key : KEYS) {
            // Gathers the label of each key in digit-id order. Sorting the labels must give each
            // digit exactly once.
            labels.append(((TextView) root.findViewById(key)).getText());
        }
        char[] sorted = labels.toString().toCharArray();
        Arrays.sort(sorted);
        assertEquals("0123456789", new String(sorted));
        for (char digit : "1234".toCharArray()) {
            // Presses the key whose label shows the digit. labels.indexOf gives the KEYS position,
            // so the digit entered follows the label rather than the key id.
            click(root, KEYS[labels.indexOf(String.valueOf(digit))]);
        }
        idle(200);
        assertTrue(windows().isEmpty());
    }
}
