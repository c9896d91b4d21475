/*
 * Hosts the lock-screen app's settings list and sends each tapped preference, mostly matched by
 * its title text, to a page, a LockService command, a share or rate link, or the wallpaper source
 * dialog. Choosing a wallpaper starts one of several image paths: the bundled Wallpaper picker,
 * the Crop library, or the system crop action reached through an image pick. Each path ends in
 * onActivityResult, which stores the cropped file's path under key_gallery or key_my_photo.
 * photoPath carries the crop target from the start of a crop to its result, and it survives
 * recreation through the saved state. iosModeEnabled, read once in onCreate, decides which of
 * these paths, dialog items and preferences exist, and whether back shows the rate dialog first.
 */
package com.evralio.app.optimizer.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evralio.app.optimizer.util.AppLinkHelper;
import com.evralio.app.optimizer.util.BannerAdManager;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;
import com.evralio.app.optimizer.lib.HenryLib;
import com.evralio.app.optimizer.lib.UriFileResolver;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.service.LockService;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class SettingsActivity extends BasePreferenceActivity {
    /**
     * Sixteen ARGB color values, public and static so other classes can read them.
     */
    public static final int[] COLOR_PALETTE = new int[]{
            Color.WHITE,
            Color.BLUE,
            Color.RED,
            0xFFFF4500,
            Color.YELLOW,
            0xFF00C7FF,
            0xFFFFA500,
            Color.CYAN,
            Color.GREEN,
            0xFFFF1493,
            Color.MAGENTA,
            0xFFFF7F50,
            0xFFDA70D6,
            0xFF4169E1,
            0xFFCCCCCC,
            Color.BLACK,
    };
    /**
     * Title that onPreferenceTreeClick matches in order to send LockService a start_service or
     * stop_service action.
     */
    private String screenLockTitle = "";
    private BannerAdManager adHelper;
    /**
     * Crop destination. cropPhoto sets it to an absolute path, while the system-crop paths set it
     * to the name from AppUtils.getGalleryFileName, which case 7 turns into a full path before
     * saving.
     */
    private String photoPath;
    /**
     * Items of dialog 3, built in onCreate. The third entry exists only when iosModeEnabled is
     * set, and it maps to the more-apps link.
     */
    private String[] wallpaperOptions;
    /**
     * Read once in onCreate from AppUtils.checkPerformanceMode and not updated afterwards.
     */
    private boolean iosModeEnabled;

    /**
     * Builds dialog 2, the rate prompt shown from onBackPressed, and dialog 3, the wallpaper
     * source list shown from navigate; any other id returns null. Activity.showDialog creates each
     * id once and then reuses it, so dialog 3 keeps the wallpaperOptions present at its first
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(SettingsActivity.this).
                        setTitle(R.string.dlg_rate_title).
                        setMessage(R.string.dlg_msg).
                        setPositiveButton(R.string.dlg_rate_btn, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Recording key_start_rate first makes onBackPressed skip this
                                // dialog from then on. Both buttons finish the activity, so this
                                // dialog is the last step of leaving.
                                PreferenceUtils.setPreference(SettingsActivity.this, "key_start_rate", true);
                                AppLinkHelper.rateApp(SettingsActivity.this);
                                SettingsActivity.this.finish();
                            }

                        }).setNegativeButton(R.string.dlg_latter_btn,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                SettingsActivity.this.finish();
                            }
                        }
                ).create();
            case 3:
                return new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.pref_set_photo)
                        .setSingleChoiceItems(wallpaperOptions, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list closes before any activity or picker is started for the
                                // chosen item.
                                dialog.dismiss();
                                switch (which) {
                                    case 0: {
                                        AppUtils.openActivity(SettingsActivity.this,
                                                Wallpaper.class, false);
                                    }
                                    break;
                                    case 1: {
                                        // When iosModeEnabled is set, the system picker and the
                                        // system crop action are used and end in request 7;
                                        // otherwise the Crop library handles both picking and
                                        // cropping.
                                        if (iosModeEnabled) {
                                            if (photoPath == null) {
                                                // Kept if already set, so repeated picks write to
                                                // the same target.
                                                photoPath = AppUtils.getGalleryFileName();
                                            }
                                            try {
                                                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                choosePictureIntent.setType("image/*");
                                                // The request code records how the result must be
                                                // handled: 5 passes the returned content Uri
                                                // straight to the crop action, while 6 first
                                                // resolves it to a file path through MediaStore.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    startActivityForResult(choosePictureIntent, 5);
                                                } else {
                                                    startActivityForResult(choosePictureIntent, 6);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                // Reached when starting ACTION_PICK throws, for
                                                // example when no activity handles it;
                                                // ACTION_GET_CONTENT is then tried under request 4.
                                                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                getContentIntent.setType("image/*");
                                                startActivityForResult(getContentIntent, 4);
                                            }
                                        } else {
                                            // Crop.REQUEST_PICK comes back to onActivityResult,
                                            // where the chosen image is sent on to cropPhoto.
                                            Crop.pickImage(SettingsActivity.this, Crop.REQUEST_PICK);
                                        }
                                    }
                                    break;
                                    case 2: {
                                        // Only reachable when iosModeEnabled is set, since the
                                        // third item exists only then.
                                        AppLinkHelper.openMoreApps(SettingsActivity.this, iosModeEnabled);
                                    }
                                    break;
                                }
                            }
                        })
                        .create();
        }

        return null;
    }

    /**
     * Crop.REQUEST_PICK, 1 and 2 lead into cropPhoto, and Crop.REQUEST_CROP and 3 save its output.
     * Requests 4, 5 and 6 lead into the system crop action, and 7 saves its output. The branches
     * are tried in order, and the last one handles only successful results with non-null data, so
     * a cancelled pick does nothing.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Library pick finished: the image is cropped to the screen's aspect into crop.jpg and
        // comes back as Crop.REQUEST_CROP.
        if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == RESULT_OK) {
                cropPhoto(data.getData(), "crop.jpg");
            }
        } else if (requestCode == Crop.REQUEST_CROP || requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (requestCode == Crop.REQUEST_CROP) {
                    // photoPath is the absolute path that cropPhoto set just before starting this
                    // crop.
                    PreferenceUtils.setPreference(this, "key_gallery", photoPath);
                } else {
                    PreferenceUtils.setPreference(this, "key_my_photo", photoPath);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Crop.getError reads the error the library placed in the result Intent.
                Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Index of the bundled wallpaper chosen in Wallpaper, already reduced modulo
            // WALLPAPERS.length there. A missing extra gives 0.
            int resId = data.getIntExtra("extra_wallpaper", 0);
            // The wallpaper's resource Uri is cropped square into myphoto.jpg and comes back as
            // request 3.
            cropPhoto(AppUtils.getResourceUri(Wallpaper.WALLPAPERS[resId], getPackageName()), "myphoto.jpg");
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            cropPhoto(data.getData(), "myphoto.jpg");
        } else if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 4: {
                    // Null when the content Uri cannot be mapped to a file; in that case nothing
                    // is started.
                    String filePath = UriFileResolver.getFilePath(this, data.getData());
                    if (filePath != null) {
                        if (photoPath == null) {
                            photoPath = AppUtils.getGalleryFileName();
                        }
                        try {
                            Intent cropIntent = buildCropIntent(filePath, photoPath);
                            startActivityForResult(cropIntent, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case 5: {
                    if (data.getData() != null) {
                        if (photoPath == null) {
                            photoPath = AppUtils.getGalleryFileName();
                        }
                        try {
                            Uri pickedUri = data.getData();
                            // The output file is the full path of photoPath, the same path that
                            // case 7 stores.
                            Uri outputUri = Uri.fromFile(new File(AppUtils.getFilePath(this, photoPath)));
                            Intent cropIntent = new Intent("com.android.camera.action.CROP");
                            cropIntent.setDataAndType(pickedUri, "image/*");
                            AppUtils.putCropExtras(cropIntent, outputUri, AppUtils.getScreenWidth(this),
                                    AppUtils.getScreenHeight(this));
                            startActivityForResult(cropIntent, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case 6: {
                    if (data.getData() != null) {
                        if (photoPath == null) {
                            photoPath = AppUtils.getGalleryFileName();
                        }
                        try {
                            Uri contentURI = data.getData();
                            String[] proj = {MediaStore.Images.Media.DATA};
                            CursorLoader loader = new CursorLoader(this, contentURI, proj, null, null, null);
                            // Reads the first row's DATA column to turn the content Uri into a
                            // file path the crop Intent can point at; an empty cursor throws, is
                            // closed and is caught below.
                            Cursor cur = loader.loadInBackground();
                            String sourcePath;
                            try {
                                int columnIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cur.moveToFirst();
                                sourcePath = cur.getString(columnIndex);
                            } finally {
                                if (cur != null) {
                                    cur.close();
                                }
                            }
                            // sourcePath is null if the DATA column is empty. new File(null) then
                            // throws, and the catch below ends the branch without starting a crop.
                            Intent cropIntent = buildCropIntent(sourcePath, photoPath);
                            startActivityForResult(cropIntent, 7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case 7: {
                    try {
                        // Stores the absolute path of the cropped file, the same form that
                        // Crop.REQUEST_CROP stores.
                        PreferenceUtils.setPreference(this, "key_gallery", AppUtils.getFilePath(this, photoPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets photoPath to the absolute destination path that onActivityResult later saves.
     */
    private void cropPhoto(Uri sourceUri, String fileName) {
        // photoPath and the output Uri both come from fileName, so the path saved in
        // onActivityResult is the file the crop writes.
        photoPath = AppUtils.getFilePath(this, fileName);
        Uri outputUri = Uri.fromFile(new File(AppUtils.getFilePath(SettingsActivity.this, fileName)));
        int photoWidth;
        int photoHeight;
        // myphoto.jpg is cropped square, 200 dp on both sides, returns as request 3 and is stored
        // as key_my_photo. Any other name takes the screen's aspect, for example 1080 by 1920,
        // returns as Crop.REQUEST_CROP and is stored as key_gallery.
        boolean isSystemPhoto = fileName.equals("myphoto.jpg");
        if (isSystemPhoto) {
            photoHeight = photoWidth = PreferenceUtils.dip2px(this, 200.0F);
        } else {
            photoWidth = AppUtils.getScreenWidth(this);
            photoHeight = AppUtils.getScreenHeight(this);
        }
        Crop.of(sourceUri, outputUri).withAspect(photoWidth, photoHeight).
                start(SettingsActivity.this, isSystemPhoto ? 3 : Crop.REQUEST_CROP);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The crop target is kept, so a crop result still finds it after recreation.
        outState.putString("key_photo_path", photoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These three calls run before super.onCreate, so their values are already set when the
        // base class's onCreate runs.
        setAdReady(true);
        disableHomeUp(false);
        setPreferencesResource(R.xml.main_settings);
        super.onCreate(savedInstanceState);
        // Restores the crop target saved by onSaveInstanceState, for a crop result that arrives in
        // a recreated activity.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("key_photo_path");
        }

        // A result of 0 or less schedules finish half a second later on the main thread. The rest
        // of onCreate still runs in the meantime.
        if (new HenryLib().load(this) <= 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SettingsActivity.this.finish();
                }
            }, 500);
        }

        iosModeEnabled = AppUtils.checkPerformanceMode(this);
        // The three-item list matches the three cases of dialog 3, and the two-item list leaves
        // out the more-apps case.
        wallpaperOptions = iosModeEnabled ? new String[]{getString(R.string.pref_ios_wallpaper), getString(R.string
                .pref_gallery_wallpaper), "More"} :
                new String[]{getString(R.string.pref_ios_wallpaper), getString(R.string.pref_gallery_wallpaper)};

        adHelper = new BannerAdManager();
        this.setContentView(R.layout.set_main);
        if (iosModeEnabled) {
            initLoadingViews();
        }
        AppLinkHelper.initAppLinks(this);

        // LockService is started on every creation, whatever the enable-screen preference holds.
        final Intent i = new Intent();
        i.setClass(this, LockService.class);
        this.startService(i);
        getActionBar().setDisplayUseLogoEnabled(true);

        Preference p = findPreference("key_review");
        Preference changePasswordPreference = findPreference("key_day");
        // One try covers both removals, so an exception in the iosModeEnabled branch also skips
        // removing key_day.
        try {
            if (iosModeEnabled) {
                BitmapDrawable drawable = new BitmapDrawable(AppUtils.loadAssetBitmap(this, "Roboto-Bold.ttf"));
                p.setIcon(drawable);
                p.setTitle("iOS 11 Lock Screen");
            } else {
                getPreferenceScreen().removePreference(p);
            }
            // key_day is removed in both modes.
            getPreferenceScreen().removePreference(changePasswordPreference);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try, so a failure here leaves the preferences above unaffected.
        try {
            Preference missedCallPre = findPreference("key_missed_call");
            getPreferenceScreen().removePreference(missedCallPre);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String bannerId = "ca-app-pub-0000000000000000/0000000000";

        // No banner while the test flag is set.
        boolean testCheckFlag = PreferenceUtils.getPreferenceBoolean(this, "key_test", false);
        if (!testCheckFlag) {
            // The banner is attached only when a network connection exists at creation time; it is
            // not attempted again later.
            if (AppUtils.isNetworkConnected(this)) {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.user_view);
                adHelper.attachBanner(this, bannerId, linearLayout);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Ad state 3 is sent on destroy, 1 on pause and 2 on resume.
            updateAdState(3);
            // If the screen lock is turned off (it defaults to on) and a password is set,
            // key_passwords is overwritten with an empty string when settings close.
            if (!PreferenceUtils.getPreferenceBoolean(this, "key_enable_screen_lock", true) && AppUtils.isPasswordSet(this)) {
                PreferenceUtils.setPreference(this, "key_passwords", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Ads are paused before super.onPause and resumed after super.onResume.
        updateAdState(1);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdState(2);
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once unless iosModeEnabled is set and the app has not been rated. In that
        // case dialog 2 appears, and both of its buttons finish the activity.
        if (!iosModeEnabled) {
            super.onBackPressed();
        } else if (PreferenceUtils.getPreferenceBoolean(this, "key_start_rate", false)) {
            super.onBackPressed();
        } else {
            showDialog(2);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // key_recommend clicks go straight to the base handler.
        if (!"key_recommend".equals(preference.getKey())) {
            if (preference instanceof TwoStatePreference) {
                // Preferences are told apart by their title text, so renaming a string resource
                // changes which branch runs.
                String title = preference.getTitle().toString();
                if (title.equals(getString(R.string.pref_enable_screen_screen))) {
                    Intent intent = new Intent(SettingsActivity.this, LockService.class);
                    // The preference has already toggled when this handler runs, so checking it
                    // starts LockService and unchecking it stops LockService.
                    if (((TwoStatePreference) preference).isChecked()) {
                        startService(intent);
                    } else {
                        stopService(intent);
                    }
                } else if (title.equals(screenLockTitle)) {
                    Intent intent = new Intent(SettingsActivity.this, LockService.class);
                    // Here LockService keeps running and receives a start_service or stop_service
                    // action instead.
                    String action = ((CheckBoxPreference) preference).isChecked() ? "start_service" : "stop_service";
                    intent.setAction(action);
                    startService(intent);
                }
            } else {
                String title = preference.getTitle().toString();
                // When iosModeEnabled is set, titles other than the two literals go to the base
                // class's openPage; otherwise every title goes to navigate.
                if (!iosModeEnabled || "iOS 11 Lock Screen".equals(title) || "Hot Apps".equals(title)) {
                    navigate(title);
                } else {
                    openPage(title);
                }
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Compares pageTitle with string resources in order and carries out the first match. A title
     * that matches none does nothing.
     */
    @Override
    public final void navigate(String pageTitle) {
        if (getString(R.string.pref_preview).equals(pageTitle)) {
            Intent lockService = new Intent(SettingsActivity.this, LockService.class);
            // The preview is requested from LockService through extra_pre_cmd rather than by
            // starting an activity.
            lockService.putExtra("extra_pre_cmd", true);
            lockService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(lockService);
        } else if (getString(R.string.pref_disable_screen_title).equals(pageTitle)) {
            Intent intent = new Intent();
            // Standard system action that asks the user to set a new device screen-lock password.
            intent.setAction("android.app.action.SET_NEW_PASSWORD");
            this.startActivity(intent);
        } else if (getResources().getString(R.string.pref_set_password).equals(pageTitle)) {
            AppUtils.openActivity(this, SetPswActivity.class, false);
        } else if (getResources().getString(R.string.pref_share_to_title).equals(pageTitle)) {
            AppLinkHelper.shareApp(this);
        } else if (getResources().getString(R.string.pref_rate_in_store).equals(pageTitle)) {
            // Recording key_start_rate stops onBackPressed from showing the rate dialog
            // afterwards.
            PreferenceUtils.setPreference(this, "key_start_rate", true);
            AppLinkHelper.rateApp(this);
        } else if (getResources().getString(R.string.more_app).equals(pageTitle)) {
            AppLinkHelper.openMoreApps(this, iosModeEnabled);
        } else if ("iOS 11 Lock Screen".equals(pageTitle)) {
            AppLinkHelper.openAppLink(this, "com.evralio.app.optimizer.os11.lockscreen");
        } else if ("Hot Apps".equals(pageTitle)) {
            AppUtils.isNetworkConnected(this);
        } else if (getString(R.string.pref_set_photo).equals(pageTitle)) {
            AppUtils.openActivity(this, SetPhotoActivity.class, false);
        } else if (getString(R.string.pref_set_text).equals(pageTitle)) {
            AppUtils.openActivity(this, SetTextActivity.class, false);
        } else if (getString(R.string.pref_set_wallpaper).equals(pageTitle)) {
            // Opens the wallpaper source list built in onCreateDialog.
            showDialog(3);
        }
    }

    /**
     * Does nothing while adHelper is still null, as it is until onCreate creates it.
     */
    private void updateAdState(int state) {
        if (adHelper != null) {
            adHelper.handleState(state);
        }
    }

    /**
     * AppUtils.getFilePath turns outputName into a full path. Case 7 later stores
     * AppUtils.getFilePath of the same photoPath, so the written path and the saved path match.
     * The crop size is set to the screen's width and height.
     */
    private Intent buildCropIntent(String sourcePath, String outputName) {
        String outputPath = AppUtils.getFilePath(this, outputName);
        Uri outputUri = Uri.fromFile(new File(outputPath));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(sourcePath)), "image/*");
        AppUtils.putCropExtras(intent, outputUri, AppUtils.getScreenWidth(this), AppUtils.getScreenHeight(this));
        return intent;
    }
}
