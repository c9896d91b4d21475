/*
 * Robolectric tests for the appearance screens: the Wallpaper picker, the photo chooser and crop
 * flow of SetPhotoActivity, and the colour swatch dialog that SetPhotoActivity and SetTextActivity
 * share. Preference entries are driven with the click helper from SettingsActivityTest, and what
 * each screen launched is read back with its outcome helper as "class #requestCode" or "action
 * data #requestCode". Stored results are checked through PreferenceUtils keys such as
 * key_wallpaper, key_gallery, key_my_photo and the two colour keys. Crop results are delivered a
 * second time to a recreated activity, to show that the stored path does not depend on state kept
 * in the first instance.
 */
package com.evralio.app.optimizer.activity;

import static com.evralio.app.optimizer.activity.SettingsActivityTest.click;
import static com.evralio.app.optimizer.activity.SettingsActivityTest.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evralio.app.optimizer.colorpicker.ColorSwatch;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {

    /**
     * Builds a Wallpaper screen with the given intent and moves the gallery by steps from its
     * starting selection. It then taps OK and requires the screen to finish, which both the save
     * mode and the pick mode must do.
     */
    private Wallpaper pickAndOk(Intent intent, int steps) {
        Wallpaper activity = Robolectric.buildActivity(Wallpaper.class, intent).setup().get();
        Gallery gallery = activity.findViewById(R.id.gallery);
        gallery.setSelection(gallery.getSelectedItemPosition() + steps);
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void okSavesWallpaperAndOpensSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a stored index and a gallery path, so the test can see that OK advances from the
        // stored index and clears the path.
        PreferenceUtils.setPreference(context, "key_wallpaper", 3);
        PreferenceUtils.setPreference(context, "key_gallery", "/photo.jpg");
        Wallpaper activity = pickAndOk(null, 4);
        // The gallery opens at the stored index 3, so moving 4 steps lands on 7, and OK stores
        // that index.
        assertEquals(7, PreferenceUtils.getPreferenceInt(activity, "key_wallpaper", 0));
        // Choosing a built-in wallpaper leaves key_gallery as an empty string rather than removing
        // it, since the null default would come back if the key were gone.
        assertEquals("", PreferenceUtils.getPreferenceString(activity, "key_gallery", null));
        // A request code of -1 is how Robolectric records a plain startActivity, so OK opens
        // SettingsActivity without waiting for a result.
        assertEquals(SettingsActivity.class.getName() + " #-1", outcome(activity));
    }

    @Test
    public void pickModeReturnsIndexOnly() {
        // The boolean extra puts Wallpaper into pick mode, and the test expects index 5 to be
        // returned for a move of 25 steps.
        Wallpaper activity = pickAndOk(new Intent().putExtra("extra_wallpaper", true), 25);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra("extra_wallpaper", -1));
        // Pick mode must neither write key_wallpaper nor open SettingsActivity; the index travels
        // only in the result intent.
        assertFalse(PreferenceUtils.getSharePreference(activity).contains("key_wallpaper"));
        assertNull(outcome(activity));
    }

    /**
     * Opens the "Choose photo" entry, taps the item at that position in the dialog and returns the
     * activity started for a result. This is how item 0 (built-in wallpaper) and item 1 (gallery)
     * are reached.
     */
    private IntentForResult choose(SetPhotoActivity activity, int item) {
        click(activity, "Choose photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void builtInWallpaperIsCroppedByCropLibrary() {
        ActivityController<SetPhotoActivity> controller = Robolectric.buildActivity(SetPhotoActivity.class).setup();
        SetPhotoActivity activity = controller.get();
        IntentForResult pick = choose(activity, 0);
        assertEquals(1, pick.requestCode);
        // Answers the built-in pick as Wallpaper's pick mode would, with index 2, which should
        // start the crop screen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("extra_wallpaper", 2));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
        // The crop source must be the resource URI of WALLPAPERS[2], the same index the pick
        // returned.
        assertEquals(AppUtils.getResourceUri(Wallpaper.WALLPAPERS[2], activity.getPackageName()), crop.intent.getData());
        File photo = new File(activity.getFilesDir(), "myphoto.jpg");
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A non-OK code whose "error" extra carries a Throwable must toast that throwable's
        // message and store no photo.
        shadowOf(activity).receiveResult(crop.intent, 404, new Intent().putExtra("error", new RuntimeException("bad image")));
        assertEquals("bad image", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceUtils.getPreferenceString(activity, "key_my_photo", null));
        // After recreation the new instance gets an OK with an empty intent and still stores the
        // path. The path is therefore fixed by the files directory, not held in the old instance.
        activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(6709, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), PreferenceUtils.getPreferenceString(activity, "key_my_photo", null));
    }

    @Test
    public void galleryFileIsCroppedBySystemWhenNoPickerAnswers() {
        SetPhotoActivity activity = Robolectric.buildActivity(SetPhotoActivity.class).setup().get();
        // Answers a first built-in pick with no index and throws away whatever it started, so the
        // next read of the started queue returns the gallery request.
        shadowOf(activity).receiveResult(choose(activity, 0).intent, Activity.RESULT_OK, new Intent());
        shadowOf(activity).getNextStartedActivityForResult();
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(getContent, picker);
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentForResult pick = choose(activity, 1);
        // Resolution checks are turned off again, so that the crop intent started later need not
        // resolve.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertEquals(4, pick.requestCode);
        // filterEquals compares action, type, data, component and categories but not extras.
        assertTrue(getContent.filterEquals(pick.intent));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertNull(outcome(activity));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/x.jpg")));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("file:///sdcard/x.jpg", crop.intent.getDataString());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The crop output URI must point into the app's files directory, and after OK its path
        // becomes key_my_photo.
        File photo = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(activity.getFilesDir(), photo.getParentFile());
        assertEquals(photo.getPath(), PreferenceUtils.getPreferenceString(activity, "key_my_photo", null));
    }

    @Test
    public void colourEntriesStoreThePickedSwatch() {
        // Both screens open the same swatch dialog, so one helper checks both colour keys.
        pickBlue(SetPhotoActivity.class, "Photo frame color", "key_photo_color");
        pickBlue(SetTextActivity.class, "Text color", "key_text_color");
    }

    /**
     * Opens the colour entry, finds every ColorSwatch in the dialog and expects 16 of them.
     * Tapping the second must store Color.BLUE under the key and close the dialog.
     */
    private void pickBlue(Class<? extends BasePreferenceActivity> type, String title, String key) {
        BasePreferenceActivity activity = Robolectric.buildActivity(type).setup().get();
        click(activity, title);
        // Runs queued main-thread work so that the dialog exists before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> swatches = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), swatches);
        assertEquals(16, swatches.size());
        // Different filters on the first two swatches show that each swatch is tinted with its own
        // colour.
        assertNotEquals(layerFilter(swatches.get(0)), layerFilter(swatches.get(1)));
        swatches.get(1).performClick();
        // Lets the work posted by the swatch click, the store and the dismiss, finish before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, PreferenceUtils.getPreferenceInt(activity, key, 0));
        assertFalse(dialog.isShowing());
    }

    /**
     * Reads the colour filter of layer 0 of the swatch image. The cast fails if the image is not a
     * LayerDrawable.
     */
    private static ColorFilter layerFilter(View swatch) {
        ImageView image = swatch.findViewById(R.id.color_picker_swatch);
        return ((LayerDrawable) image.getDrawable()).getDrawable(0).getColorFilter();
    }

    /**
     * Depth-first walk in child order, so list index 0 and 1 are the first two swatches in layout
     * order. A ColorSwatch is collected without looking inside it.
     */
    private static void collect(View view, List<View> out) {
        if (view instanceof ColorSwatch) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
