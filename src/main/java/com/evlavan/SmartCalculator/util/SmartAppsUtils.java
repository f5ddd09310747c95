package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evlavan.SmartCalculator.R;

/**
 * Links to this app's store page: share the app, rate it, check for updates.
 */
public class SmartAppsUtils {
    private static final String LOG_TAG1 = "SmartAppsUtils";
    private static final String LOG_TAG2 = "CALC";

    private static final String MARKET_URI = "market://details?id=";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    private SmartAppsUtils() {
    }

    /** Shares the app's name and store link through the share sheet. */
    public static void linkAppShare(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + "\n" + STORE_URL + context.getPackageName());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.text_menu_recommend));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Opens the app's page in the store app, or on the web when no store app is there. */
    public static void linkRateApp(Context context) {
        openStorePage(context);
    }

    /** The store page shows whether an update is available. */
    public static void linkCheckForUpdates(Context context) {
        openStorePage(context);
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Logger.w(LOG_TAG1, LOG_TAG2, "openStorePage() no store app: " + e.getMessage());
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
