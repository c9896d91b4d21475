/*
 * Turns store addresses into ACTION_VIEW intents that an installed app can open. initAppLinks must
 * run first, because rateApp and shareApp both read the address it stores in appLink.
 */
package com.evralio.app.optimizer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.evralio.app.optimizer.pin.lockscreen.R;

/**
 * Store and share links, each handed to the system as an intent.
 */
public final class AppLinkHelper {

    /**
     * A package name is appended to this prefix to form an app's store page address.
     */
    private static final String STORE_DETAILS = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_SEARCH = "https://play.google.com/store/search?q=com.evralio&c=apps";

    /** The store address of this app, set by initAppLinks. */
    private static String appLink;

    private AppLinkHelper() {
    }

    public static void initAppLinks(Activity activity) {
        appLink = STORE_DETAILS + activity.getPackageName();
    }

    public static void rateApp(Activity activity) {
        // Uses the address stored by initAppLinks.
        open(activity, appLink);
    }

    public static void openAppLink(Activity activity, String packageName) {
        open(activity, STORE_DETAILS + packageName);
    }

    /** Opens the store's search for the maker's other apps. */
    public static void openMoreApps(Activity activity, boolean performanceMode) {
        open(activity, STORE_SEARCH);
    }

    public static void shareApp(Activity activity) {
        String name = activity.getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name + " " + appLink);
        // The chooser lets the user pick the sending app and is titled with the app name.
        activity.startActivity(Intent.createChooser(intent, name));
    }

    private static void open(Activity activity, String link) {
        try {
            // When no app can open the link, the error is only logged and the activity carries on.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
