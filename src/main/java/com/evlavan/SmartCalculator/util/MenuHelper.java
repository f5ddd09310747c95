/*
 * Builds the shared options-menu entries and handles their selection. addCommonMenu always adds
 * the recommend item and adds settings and info unless a bitmask hides them. It adds privacy
 * options only when the consent manager says they are required, and remove-ads unless the stored
 * purchase state is exactly "0". handleCommonMenuItem maps the same ids back to actions, and the
 * settings and info actions go through navigateToFragment.
 */
package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.fragment.AppInfoFragment;
import com.evlavan.SmartCalculator.fragment.AppSettingsFragment;

public final class MenuHelper {

    private static final String LOG_TAG1 = "MenuHelper";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Each id is also passed to menu.add as the order value, so the items appear in ascending id
     * order: recommend first, remove-ads last.
     */
    public static final int MENU_RECOMMEND = 100;
    public static final int MENU_APP_SETTINGS = 101;
    public static final int MENU_APP_INFO = 102;
    public static final int MENU_PRIVACY_OPTIONS = 103;
    public static final int MENU_REMOVE_ADS = 104;

    /**
     * Bit flags meant to be OR-ed together; for example HIDE_APP_INFO | HIDE_APP_SETTINGS = 3
     * passes both the == 0 tests below as nonzero, hiding both items.
     */
    public static final int HIDE_NONE = 0;
    public static final int HIDE_APP_INFO = 1;
    public static final int HIDE_APP_SETTINGS = 2;

    private MenuHelper() {
    }

    public static void addCommonMenu(@NonNull Activity activity,
                                     @NonNull Menu menu) {
        addCommonMenu(activity, menu, HIDE_NONE);
    }

    public static void addCommonMenu(@NonNull Activity activity,
                                     @NonNull Menu menu,
                                     int hideItems) {
        menu.add(Menu.NONE, MENU_RECOMMEND, MENU_RECOMMEND,
                activity.getString(R.string.text_menu_recommend));

        if ((hideItems & HIDE_APP_SETTINGS) == 0) {
            menu.add(Menu.NONE, MENU_APP_SETTINGS, MENU_APP_SETTINGS,
                    activity.getString(R.string.text_menu_app_settings));
        }

        if ((hideItems & HIDE_APP_INFO) == 0) {
            menu.add(Menu.NONE, MENU_APP_INFO, MENU_APP_INFO,
                    activity.getString(R.string.text_menu_app_info));
        }

        // Each conditional item has its own try block, so an exception in the consent lookup is
        // only logged and the remove-ads check still runs.
        try {
            GoogleMobileAdsConsentManager googleMobileAdsConsentManager =
                    GoogleMobileAdsConsentManager.getInstance(activity);

            if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                menu.add(Menu.NONE, MENU_PRIVACY_OPTIONS, MENU_PRIVACY_OPTIONS,
                        CommonUtils.stringFirstUpper(activity.getString(R.string.text_privacy_set)));
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        try {
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(activity);

            // When no state is stored, the "NULL" default is not "0", so the remove-ads item is
            // shown; only the exact string "0" hides it.
            String adsfreePurchaseState =
                    sharedPreferences.getString(
                            "IN_APP_ADSFREE_PURCHASE_STATE",
                            "NULL");

            if (!"0".equals(adsfreePurchaseState)) {
                menu.add(Menu.NONE, MENU_REMOVE_ADS, MENU_REMOVE_ADS,
                        CommonUtils.stringFirstUpper(activity.getString(R.string.text_inapp_menu_remove_ads)));
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Returns true for each of the five menu ids even when the action inside threw and was only
     * logged, and false for any other id so the caller can handle it.
     */
    public static boolean handleCommonMenuItem(@NonNull Activity activity,
                                               int itemId) {
        if (itemId == MENU_RECOMMEND) {
            try {
                SmartAppsUtils.linkAppShare(activity);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            return true;
        }

        if (itemId == MENU_APP_SETTINGS) {
            navigateToFragment(activity, new AppSettingsFragment(), "AppSettingsFragment");

            return true;
        }

        if (itemId == MENU_APP_INFO) {
            navigateToFragment(activity, new AppInfoFragment(), "AppInfoFragment");

            return true;
        }

        if (itemId == MENU_PRIVACY_OPTIONS) {
            try {
                UserMessagingPlatform.showPrivacyOptionsForm(activity, MenuHelper::handlePrivacyFormError);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            return true;
        }

        if (itemId == MENU_REMOVE_ADS) {
            try {
                Intent intent = new Intent(activity, InAppPurchaseActivity.class);

                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            return true;
        }

        return false;
    }

    /**
     * Logs the form error at debug level; a null formError is ignored.
     */
    private static void handlePrivacyFormError(FormError formError) {
        if (formError != null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "showPrivacyOptionsForm() error: " + formError.getMessage());
        }
    }

    /**
     * Inside MainActivity the fragment is swapped in place. From any other activity, MainActivity
     * is started with the tag in the "navigate_to_fragment" extra, REORDER_TO_FRONT and SINGLE_TOP
     * favour reusing an existing instance, and the calling activity finishes. In that branch the
     * fragment object passed in is not used.
     */
    private static void navigateToFragment(@NonNull Activity activity,
                                           @NonNull Fragment fragment,
                                           @NonNull String fragmentTag) {
        try {
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;

                mainActivity.replaceFragment(fragment, fragmentTag);
            } else {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("navigate_to_fragment", fragmentTag);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }
}
