/*
 * Builds the settings screen's options menu and acts on its items. Creating the menu clears it,
 * then adds remove-ads unless the stored purchase state is "0", always adds recommend, and adds
 * privacy options when the consent manager reports them required. Selection dispatches on the ID
 * constants in AppSettingsFragment to the consent privacy form, app sharing, or the in-app
 * purchase activity. It reads the fragment's preferences and consent manager fields directly, so
 * it must be added after onCreatePreferences has set them, as onViewCreated does.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

class AppSettingsMenuProvider implements MenuProvider {

    final AppSettingsFragment appSettingsFragment;

    public AppSettingsMenuProvider(final AppSettingsFragment appSettingsFragment) {
        this.appSettingsFragment = appSettingsFragment;
    }

    /**
     * Callback for the privacy form; a null error means it closed normally, so only real errors
     * are logged.
     */
    private static void logPrivacyFormError(FormError formError) {
        if (formError != null) {
            Logger.d(AppSettingsFragment.LOG_TAG1, AppSettingsFragment.LOG_TAG2,
                    "ADS UserMessagingPlatform.showPrivacyOptionsForm() - formError.getMessage() :" + formError.getMessage());
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Drops any items already in the menu so only this screen's items show.
        menu.clear();

        try {
            // IN-APP BILLING
            String inAppAdsfreePurchaseState = appSettingsFragment.sharedPreferences.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
            Logger.d(AppSettingsFragment.LOG_TAG1, AppSettingsFragment.LOG_TAG2,
                    "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

            // check IN-APP BILLING state
            if (!inAppAdsfreePurchaseState.equals("0")) {
                menu.add(0, AppSettingsFragment.MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(appSettingsFragment.getString(R.string.text_inapp_menu_remove_ads)));
            }

            menu.add(0, AppSettingsFragment.MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(appSettingsFragment.getString(R.string.text_recom)));

            // ADS GDPR
            try {
                // Nested try, so a consent failure loses only the privacy item and keeps the items
                // already added.
                if (appSettingsFragment.getGoogleMobileAdsConsentManager().isPrivacyOptionsRequired()) {
                    menu.add(0, AppSettingsFragment.MENU_PRIVACY_OPTION, 0, CommonUtils.stringFirstUpper(appSettingsFragment.getString(R.string.text_privacy_set)));
                }
            } catch (Exception e) {
                Logger.e(AppSettingsFragment.LOG_TAG1, AppSettingsFragment.LOG_TAG2, e);
            }
        } catch (Exception e) {
            Logger.e(AppSettingsFragment.LOG_TAG1, AppSettingsFragment.LOG_TAG2, e);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case AppSettingsFragment.MENU_PRIVACY_OPTION:
                try {
                    UserMessagingPlatform.showPrivacyOptionsForm(appSettingsFragment.requireActivity(), AppSettingsMenuProvider::logPrivacyFormError);
                } catch (Exception e) {
                    Logger.e(AppSettingsFragment.LOG_TAG1, AppSettingsFragment.LOG_TAG2, e);
                }
                // Reports the item handled even when showing the form failed and was only logged.
                return true;
            case AppSettingsFragment.MENU_RECOMMEND:
                SmartAppsUtils.linkAppShare(appSettingsFragment.requireActivity());
                return true;
            case AppSettingsFragment.MENU_REMOVE_ADS:
                Intent inAppPurchaseIntent = new Intent(appSettingsFragment.requireActivity(), InAppPurchaseActivity.class);
                appSettingsFragment.startActivity(inAppPurchaseIntent);
                return true;
        }

        // False leaves unknown items for other menu providers or the activity to handle.
        return false;
    }

}
