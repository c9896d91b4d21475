/*
 * Robolectric tests for SettingsActivity's entries, its wallpaper dialog, its gallery crop, the
 * rate prompt shown on back and the low-RAM variant. They also provide the click and outcome
 * helpers that the other activity tests import. outcome turns the next recorded start or stop into
 * one string, so each expectation is a single string compare. A fresh SettingsActivity is set up
 * before every test.
 */
package com.evralio.app.optimizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.evralio.app.optimizer.service.LockService;
import com.evralio.app.optimizer.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Prefix of the outcome string for an implicit VIEW intent, which is its action, a space and
     * the start of its data string.
     */
    static final String VIEW = "android.intent.action.VIEW https://play.google.com/store/";
    private SettingsActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Finds the first root-screen item whose title equals the text exactly and clicks its list
     * position. The search only sees items of the root adapter; it fails with an AssertionError
     * when no title matches.
     */
    static void click(PreferenceActivity activity, String title) {
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                activity.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /**
     * Each call takes one entry from Robolectric's queues, checking started activities first, then
     * started services, then stopped services, and returns null when all are empty. Example: a
     * plain startActivity of SetPswActivity becomes its class name plus " #-1", and a service
     * start becomes "start <class> <extra_pre_cmd>".
     */
    static String outcome(Activity activity) {
        ShadowActivity s = shadowOf(activity);
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        if (r != null) {
            Intent i = r.intent;
            // An implicit intent is labelled by its data or, when it has none, by its MIME type,
            // which gives "null" when both are missing.
            String what = i.getData() != null ? i.getDataString() : i.getType();
            return (i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + what)
                    + " #" + r.requestCode;
        }
        Intent i = s.getNextStartedService();
        if (i != null) {
            return "start " + i.getComponent().getClassName() + " " + i.getBooleanExtra("extra_pre_cmd", false);
        }
        i = s.getNextStoppedService();
        return i == null ? null : "stop " + i.getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirPages() {
        String lock = LockService.class.getName();
        String[][] table = {
                {"Enable lock screen", "stop " + lock},
                {"Enable lock screen", "start " + lock + " false"},
                {"Preview", "start " + lock + " true"},
                {"Password", SetPswActivity.class.getName() + " #-1"},
                {"Photo", SetPhotoActivity.class.getName() + " #-1"},
                {"Text", SetTextActivity.class.getName() + " #-1"},
                {"Disable system lock screen", "android.app.action.SET_NEW_PASSWORD null #-1"},
                {"Share with friends", "android.intent.action.CHOOSER null #-1"},
                {"Rate in store", VIEW + "apps/details?id=com.evralio.app.optimizer.pin.lockscreen #-1"},
                {"More Apps", VIEW + "search?q=com.evralio&c=apps #-1"},
                {"iOS 11 Lock Screen", VIEW + "apps/details?id=com.evralio.app.optimizer.os11.lockscreen #-1"},
        };
        // Setting up SettingsActivity starts LockService with no preview flag, before any entry is
        // clicked.
        assertEquals("start " + lock + " false", outcome(activity));
        // Row order matters: the first "Enable lock screen" click stops the service, the second
        // starts it again, and "Preview" starts it with the preview flag. The row title serves as
        // the assertion message.
        for (String[] row : table) {
            click(activity, row[0]);
            assertEquals(row[0], row[1], outcome(activity));
        }
    }

    @Test
    public void wallpaperDialogOffersBuiltInGalleryAndMore() {
        // Dialog items in order: the built-in picker, an image PICK with request code 5, and the
        // store search.
        String[] expected = {Wallpaper.class.getName() + " #-1",
                "android.intent.action.PICK image/* #5",
                VIEW + "search?q=com.evralio&c=apps #-1"};
        for (int i = 0; i < expected.length; i++) {
            click(activity, "Wallpaper");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog is reopened for each item and must list exactly three items and close
            // after the tap.
            assertEquals(3, dialog.getListView().getCount());
            shadowOf(dialog).clickOnItem(i);
            assertFalse(dialog.isShowing());
            assertEquals(expected[i], outcome(activity));
        }
    }

    @Test
    public void galleryWallpaperCropIsStoredAlsoAfterRecreation() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(controller.get(), "Wallpaper");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        IntentForResult crop = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(7, crop.requestCode);
        // callOnActivityResult delivers the result directly to the new instance, without matching
        // any intent it started.
        shadowOf(controller.recreate().get()).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        assertEquals(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                PreferenceUtils.getPreferenceString(controller.get(), "key_gallery", null));
    }

    @Test
    public void backShowsRatePromptUntilRated() {
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(activity.isFinishing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(VIEW + "apps/details?id=com.evralio.app.optimizer.pin.lockscreen #-1", outcome(activity));
        assertTrue(PreferenceUtils.getPreferenceBoolean(activity, "key_start_rate", false));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void lowRamDeviceHasNoPromotionOrRatePrompt() {
        // The low-RAM flag is set on the shared ActivityManager before a new activity is built.
        // That activity must lack the key_review entry and finish on back without a prompt.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        SettingsActivity lite = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(lite.findPreference("key_review"));
        lite.onBackPressed();
        assertTrue(lite.isFinishing());
    }
}
