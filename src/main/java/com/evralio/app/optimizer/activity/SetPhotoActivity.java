/*
 * Lets the user choose a photo and a photo color for a settings page, then saves the image path
 * and the color to preferences. Taps on non-checkbox preferences are routed by title to navigate,
 * which opens dialog 3 to choose where the photo comes from. In performance mode the photo goes
 * through the system crop intent, picked as request 4, 5 or 6 and cropped as request 7; otherwise
 * it goes through the Crop library, picked and then passed to cropImage. Each chain writes the
 * crop to the file named by tempImagePath and saves its path as key_my_photo when the crop returns
 * OK.
 */
package com.evralio.app.optimizer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import com.evralio.app.optimizer.colorpicker.ColorPickerFragment;
import com.evralio.app.optimizer.colorpicker.ColorSwatch;
import com.evralio.app.optimizer.lib.UriFileResolver;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Preference screen for the user's photo: picks a bundled wallpaper or a gallery image, crops it
 * and stores the result path under "key_my_photo". Request codes: 1 wallpaper, 2 Crop picker,
 * 4/5/6 gallery picks, 7 system crop, Crop.REQUEST_PICK and Crop.REQUEST_CROP Crop library.
 */
public class SetPhotoActivity extends BasePreferenceActivity {
    /**
     * File name from AppUtils.getGalleryFileName() for the system crop flow, or a full path set by
     * cropImage; it is the only state saved, so a crop result still finds it after recreation.
     */
    private String tempImagePath;
    /**
     * Set from AppUtils.checkPerformanceMode in onCreate. The source dialog reads it at click
     * time: true selects the system crop chain and false selects Crop.pickImage.
     */
    private boolean performanceMode;

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        // Reached through showDialog(3) in navigate. The framework keeps the dialog it creates and
        // reuses it on later showDialog calls, so this listener is built once per activity
        // instance. Any other id goes to the superclass.
        Dialog dialog;
        switch (id) {
            // Choose photo source: bundled wallpaper or gallery
            case 3:
                final Activity activity = SetPhotoActivity.this;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_set_photo)
                        .setSingleChoiceItems(
                                new String[]{getString(R.string.pref_ios_wallpaper), getString(R.string.pref_gallery_wallpaper)},
                                0, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the tapped row: 0 is the bundled wallpaper list
                                        // and any other row is the gallery. Each branch dismisses
                                        // the dialog itself because tapping a single-choice item
                                        // does not close it.
                                        if (which == 0) {
                                            Intent intent = new Intent(activity, Wallpaper.class);
                                            // The result returns as request 1, carrying the chosen
                                            // wallpaper index under this same extra key.
                                            intent.putExtra("extra_wallpaper", true);
                                            activity.startActivityForResult(intent, 1);
                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                            if (performanceMode) {
                                                // Only the first pick generates a name, so later
                                                // picks and a restored instance reuse the same
                                                // target file.
                                                if (tempImagePath == null)
                                                    tempImagePath = AppUtils.getGalleryFileName();
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    intent.setType("image/*");
                                                    // Request 5 (API 24 and up) later crops the returned
                                                    // content Uri directly, while request 6 first
                                                    // resolves it to a file path.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                        activity.startActivityForResult(intent, 5);
                                                    else
                                                        activity.startActivityForResult(intent, 6);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // If starting ACTION_PICK throws, for example
                                                    // because nothing handles it, a generic content
                                                    // chooser is used and answers as request 4.
                                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                                    intent.setType("image/*");
                                                    activity.startActivityForResult(intent, 4);
                                                }
                                            } else //gallery
                                                Crop.pickImage(SetPhotoActivity.this, 2);
                                        }

                                    }
                                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Crop.REQUEST_PICK results feed cropImage with "crop.jpg", which crops to full screen size
        // instead of the 200dp square.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            cropImage(intent.getData(), "crop.jpg");
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // cropImage already set tempImagePath to the full output path, so it is stored as
                // is. A cancelled crop leaves the preference unchanged.
                PreferenceUtils.setPreference(this, "key_my_photo", tempImagePath);
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Crop.getError reads the failure that the Crop activity put into the result
                // intent, and its message is shown briefly.
                Throwable error = Crop.getError(intent);
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The index defaults to 0 and must fall within Wallpaper.WALLPAPERS. It is turned into
            // a resource Uri in this package and then cropped to the 200dp square.
            int wallpaperIndex = intent.getIntExtra("extra_wallpaper", 0);
            Uri uri = AppUtils.getResourceUri(Wallpaper.WALLPAPERS[wallpaperIndex], getPackageName());
            cropImage(uri, "myphoto.jpg");
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // This is the Crop.pickImage result from the source dialog when performance mode is
            // off.
            cropImage(intent.getData(), "myphoto.jpg");
        } else if (resultCode == Activity.RESULT_OK && intent != null) {
            switch (requestCode) {
                case 4:
                    // The content Uri must resolve to a file path. A null path ends the flow
                    // silently without cropping.
                    String filePath = UriFileResolver.getFilePath(this, intent.getData());
                    if (filePath != null) {
                        if (tempImagePath == null)
                            tempImagePath = AppUtils.getGalleryFileName();
                        try {
                            Intent cIntent = createCropIntent(filePath, tempImagePath);
                            startActivityForResult(cIntent, 7); //crop image
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    if (intent.getData() != null) {
                        if (tempImagePath == null)
                            tempImagePath = AppUtils.getGalleryFileName();
                        try {
                            Uri uriFromGallery = intent.getData();
                            // Unlike createCropIntent, the crop reads the picked content Uri
                            // itself; only the output is a file Uri, at the app path for
                            // tempImagePath.
                            String savePath = AppUtils.getFilePath(SetPhotoActivity.this, tempImagePath);
                            Uri saveUri = Uri.fromFile(new File(savePath));
                            Intent cIntent = new Intent("com.android.camera.action.CROP");
                            cIntent.setDataAndType(uriFromGallery, "image/*");
                            // Both output sides are 200dp converted to pixels, which gives a
                            // square crop.
                            int size = PreferenceUtils.dip2px(SetPhotoActivity.this, 200.0F);
                            AppUtils.putCropExtras(cIntent, saveUri, size, size);
                            startActivityForResult(cIntent, 7); //crop image
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 6:
                    if (intent.getData() != null) {
                        if (tempImagePath == null)
                            tempImagePath = AppUtils.getGalleryFileName();
                        try {
                            // resolve the picked image's file path through the media store
                            Uri uriFromGallery = intent.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            CursorLoader cursorLoader = new CursorLoader(this, uriFromGallery, filePathColumn, null, null, null);
                            Cursor cursor = cursorLoader.loadInBackground();
                            String picturePath;
                            try {
                                // A null cursor or a missing DATA column throws into the outer
                                // catch, which prints the error and skips the crop. The finally
                                // block closes the cursor in either case.
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                picturePath = cursor.getString(columnIndex);
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            Intent cIntent = createCropIntent(picturePath, tempImagePath);
                            startActivityForResult(cIntent, 7); //crop image
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 7:
                    try {
                        // The system crop has written to the file named by tempImagePath.
                        // getFilePath expands that name to a full path before it is stored,
                        // matching the form the Crop chain stores.
                        PreferenceUtils.setPreference(this, "key_my_photo", AppUtils.getFilePath(this, tempImagePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The page resource and title action are set before super.onCreate, and performance mode
        // adds the set_main layout.
        setUpAction(getString(R.string.app_name));
        setPreferencesResource(R.xml.set_photo);
        if (AppUtils.checkPerformanceMode(this)) {
            setMainLayout(R.layout.set_main);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            tempImagePath = savedInstanceState.getString("key_temp_image_path");
        setPageTitle(getString(R.string.pref_set_photo));
        performanceMode = AppUtils.checkPerformanceMode(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // only the crop target is saved
        outState.putString("key_temp_image_path", tempImagePath);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Checkboxes keep their default toggling. Any other preference is routed by its title,
        // which navigate compares against string resources. When adEnabled is set, openPage
        // handles the title instead of a direct navigate call.
        if (!(preference instanceof CheckBoxPreference)) {
            String key = preference.getTitle().toString();
            if (adEnabled) {
                openPage(key);
            } else {
                navigate(key);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen,
                preference);
    }

    /**
     * Builds a system crop intent that reads a file Uri for filePath and writes to the app file
     * named fileName, with a 200dp square output. Requests 4 and 6 use it because their sources
     * resolve to file paths.
     */
    private Intent createCropIntent(String filePath, String fileName) {
        //use for crop image
        String savePath = AppUtils.getFilePath(SetPhotoActivity.this, fileName);
        Uri saveUri = Uri.fromFile(new File(savePath));
        Intent cIntent = new Intent("com.android.camera.action.CROP");
        cIntent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
        int size = PreferenceUtils.dip2px(SetPhotoActivity.this, 200.0F);
        AppUtils.putCropExtras(cIntent, saveUri, size, size);
        return cIntent;
    }

    private void cropImage(Uri uri, String fileName) {
        //use for crop image
        tempImagePath = AppUtils.getFilePath(SetPhotoActivity.this, fileName);
        Uri outputUri = Uri.fromFile(new File(AppUtils.getFilePath(SetPhotoActivity.this, fileName)));
        int width, height;
        // "myphoto.jpg" gets a 200dp square aspect. Any other name uses the screen size, so a 1080
        // by 1920 screen gives a 9:16 aspect.
        if (!fileName.equals("myphoto.jpg")) {
            width = AppUtils.getScreenWidth(this);
            height = AppUtils.getScreenHeight(this);
        } else {
            width = PreferenceUtils.dip2px(SetPhotoActivity.this, 200.0F);
            height = width;
        }
        Crop.of(uri, outputUri).withAspect(width, height).start(SetPhotoActivity.this, Crop.REQUEST_CROP);
    }

    @Override
    public final void navigate(String key) {
        // key is a preference title. Each branch matches it against a string resource, and a title
        // that matches none does nothing.
        if (getString(R.string.pref_set_pin_tips).equals(key)) {
            AppUtils.openActivity(this, PinSettings.class, false);
        } else if (getString(R.string.app_name).equals(key)) {
            startActivityDelayed(SettingsActivity.class);
        } else if (getString(R.string.pref_set_my_photo).equals(key)) {
            // Opens the source dialog that onCreateDialog builds for id 3.
            showDialog(3);
        } else if (getString(R.string.pref_photo_color).equals(key)) {
            ColorPickerFragment colorPickerFragment = new ColorPickerFragment();
            final Activity activity = this;
            final boolean isText = getString(R.string.pref_text_color).equals(key);
            // The stored color, or white when none is stored, preselects a swatch. The picker's
            // title and preference key both follow isText.
            colorPickerFragment.initialize(isText ? R.string.pref_text_color : R.string.pref_photo_color, SettingsActivity.COLOR_PALETTE, PreferenceUtils.getPreferenceInt(this, isText ?
                    "key_text_color" : "key_photo_color", Color.WHITE), 4, 2);
            colorPickerFragment.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // Each selection is saved at once, with no separate confirm step.
                    PreferenceUtils.setPreference(activity, isText ? "key_text_color" : "key_photo_color", color);
                }
            });
            try {
                // If showing the fragment throws, for example after state has been saved, the
                // error is printed and no picker appears.
                colorPickerFragment.show(getFragmentManager(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
