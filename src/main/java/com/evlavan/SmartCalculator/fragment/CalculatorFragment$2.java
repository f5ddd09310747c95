/*
 * Builds the calculator screen's options menu and handles its selections, using the owner
 * fragment's default SharedPreferences as the store for every toggle. onCreateMenu clears and
 * rebuilds the menu, adding action items, plain entries and checkable toggles whose check marks
 * are read back from prefsDefault. onMenuItemSelected dispatches on the same numeric item IDs, so
 * an ID changed in one method must be changed in the other. Each toggle flips its check mark,
 * writes the new value with apply(), mirrors it into a field and view on the owner, and shows an
 * on/off toast. Enabling the status-bar shortcut on newer Android may first request
 * POST_NOTIFICATIONS and hand sendStatusBarNotification to the owner as the callback to run later.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;
import com.evlavan.SmartCalculator.util.SmartWhoNotificationManager;

import java.util.Locale;

class CalculatorFragment$2 implements MenuProvider {

    /**
     * Fragment whose prefsDefault, preference fields, views and launchers every method here reads
     * or writes; set once in the constructor.
     */
    final CalculatorFragment owner;

    public CalculatorFragment$2(final CalculatorFragment owner) {
        this.owner = owner;
    }

    /**
     * A null formError means the privacy form closed without error, so nothing is logged in that
     * case.
     */
    private static void logPrivacyOptionsFormError(FormError formError) {
        if (formError != null) {
            Logger.d("CalculatorFragment", "CALC", "UserMessagingPlatform.showPrivacyOptionsForm() - formError.getMessage() :" + formError.getMessage());
        }
    }

    /**
     * Dismiss callback passed to showPrivacyOptionsForm for item 1119; its only effect is to log a
     * non-null error.
     */
    private static void onPrivacyOptionsFormDismissed(FormError formError) {
        logPrivacyOptionsFormError(formError);
    }

    /**
     * Reads the stored integration mode, parses it to an int and passes it to the notification
     * manager; it is called directly by the 1006 handler or later as the permission callback.
     */
    private void sendStatusBarNotification() {

        // This method is called when statusBarView changes //
        final String KEY_PREFERENCE_STATUSBAR_INTEGRATION = "PREFERENCE_STATUSBAR_INTEGRATION";
        // Same default as onCreateMenu uses, so a missing key means the shortcut is on and the
        // menu shows it checked.
        final String VALUE_STATUSBAR_INTEGRATION_BOTH = "2";

        String temp_StatusBarIntegration = owner.prefsDefault.getString(KEY_PREFERENCE_STATUSBAR_INTEGRATION, VALUE_STATUSBAR_INTEGRATION_BOTH);

        // The 1006 handler stores only "2" or "0", giving 2 or 0 here; a non-numeric stored string
        // makes parseInt throw NumberFormatException, which only the 1006 handler's try block
        // catches.
        int optionsStatusBar = Integer.parseInt(temp_StatusBarIntegration);

        // SEND NOTIFICATION //
        SmartWhoNotificationManager.sendNotificationForNotiLink(owner.requireActivity(), optionsStatusBar);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

        // The menu is rebuilt from scratch on each call, so clearing first stops entries from
        // being added twice.
        menu.clear();

        Logger.d("CalculatorFragment", "CALC", "onPrepareOptionsMenu()");

        // Scientific Calculator Menu
        MenuItem item1 = menu.add(0, 11102, 0, owner.getString(R.string.sub_menu_08));
        // ID 11102 opens the scientific calculator in onMenuItemSelected.
        item1.setIcon(R.drawable.ic_functions_24px);
        // Kept in the app bar instead of the overflow, like the search item below.
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Search Menu
        MenuItem item3 = menu.add(0, 11103, 0, owner.getString(R.string.text_search));
        item3.setIcon(R.drawable.ic_search_24px);
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Change Color
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.text_calc_theme);

        // Get ads-free purchase state (default : "NULL")
        String inAppAdsfreePurchaseState = owner.prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
        // The default "NULL" means no purchase state has been stored yet.
        Logger.d("CalculatorFragment", "CALC", "IN-APP-BILLING: onPrepareOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

        // Remove Ads
        if (!inAppAdsfreePurchaseState.equals("0")) {
            // Remove Ads is hidden only when the stored state is exactly "0"; "NULL", "1" or any
            // other value still shows the entry.
            menu.add(0, 11002, 0, CommonUtils.stringFirstUpper(owner.getString(R.string.text_inapp_menu_remove_ads)));
        }

        // Set Calculator position
        menu.add(0, 1010, 0, R.string.text_calc_position);

        // Show calclist
        menu.add(0, 1, 0, R.string.text_history);

        // Statusbar Shortcut Setting
        MenuItem item = menu.add(Menu.NONE, 1006, Menu.NONE, R.string.text_statusbar_shortcut);
        // Android does not flip checkable options items on its own, so onMenuItemSelected toggles
        // this one itself; its initial check mark is set further down through findItem(1006).
        item.setCheckable(true);

        // Locale, vibrate, sound and shake toggles follow the same pattern: the item is added
        // here, and a later block sets its check mark from prefsDefault.
        MenuItem item4 = menu.add(0, 1003, 0, CommonUtils.stringFirstUpper(owner.getString(R.string.text_pref_view_lang_locale)));
        item4.setCheckable(true);

        MenuItem item5 = menu.add(0, 1005, 0, CommonUtils.stringFirstUpper(owner.getString(R.string.text_pref_vibrate)));
        item5.setCheckable(true);

        MenuItem item6 = menu.add(0, 1008, 0, CommonUtils.stringFirstUpper(owner.getString(R.string.text_pref_sound)));
        item6.setCheckable(true);

        MenuItem item7 = menu.add(0, 1009, 0, CommonUtils.stringFirstUpper(owner.getString(R.string.text_pref_shake)));
        item7.setCheckable(true);

        // View Rounding Mode
        MenuItem item8 = menu.add(Menu.NONE, 1004, Menu.NONE, CommonUtils.stringFirstUpper(owner.getString(R.string.text_pref_view_rounding_mode)));
        // Checked state comes from PREFERENCE_VIEW_ROUNDING_MODE below, defaulting to true.
        item8.setCheckable(true);

        // Share Link
        menu.add(Menu.NONE, 10008, Menu.NONE, CommonUtils.stringFirstUpper(owner.getString(R.string.text_recom)));

        // Privacy options, only when required by the consent manager
        try {
            // The privacy entry (ID 1119) is added only when the consent manager reports it is
            // required; any exception is logged so the rest of the menu is still built.
            if (CalculatorFragment.getGoogleMobileAdsConsentManager(owner).isPrivacyOptionsRequired()) {
                String strPrivacySet = CommonUtils.stringFirstUpper(owner.getString(R.string.text_privacy_set));
                menu.add(Menu.NONE, 1119, 0, strPrivacySet);
            }
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione Statusbar Integration
        try {
            // Each setup block has its own try, so a bad preference value or a missing item
            // affects only that one check mark.
            boolean statusBarView = false;
            final String VALUE_STATUSBAR_INTEGRATION_BOTH = "2";
            String temp_StatusBarView = owner.prefsDefault.getString("PREFERENCE_STATUSBAR_INTEGRATION", VALUE_STATUSBAR_INTEGRATION_BOTH);
            // Only the string "2" counts as enabled; "0" or any other stored value leaves the item
            // unchecked.
            if (temp_StatusBarView.equals(VALUE_STATUSBAR_INTEGRATION_BOTH)) {
                statusBarView = true;
            } else {
                statusBarView = false;
            }
            // findItem works only because item 1006 was added earlier in this method; otherwise
            // item9 would be null and the catch would log it.
            MenuItem item9 = menu.findItem(1006);
            item9.setChecked(statusBarView);

        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione LangLocale
        try {
            // A missing key defaults to true, so the locale tag starts out visible.
            boolean langLocaleView = owner.prefsDefault.getBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", true);
            MenuItem item9 = menu.findItem(1003);
            item9.setChecked(langLocaleView);
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione RoundingMode
        try {
            // A missing key defaults to true, as for the locale toggle.
            boolean roundingModeView = owner.prefsDefault.getBoolean("PREFERENCE_VIEW_ROUNDING_MODE", true);
            MenuItem item9 = menu.findItem(1004);
            item9.setChecked(roundingModeView);
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione Vibrate
        try {
            // The menu only reads this value and does not refresh an owner field the way the sound
            // and shake blocks do.
            boolean vibrateView = owner.prefsDefault.getBoolean("PREFERENCE_VIBRATE", true);
            MenuItem item9 = menu.findItem(1005);
            item9.setChecked(vibrateView);
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione Sound
        try {
            // Besides setting the check mark, this re-syncs owner.preferenceSound with the stored
            // value; sound is the only toggle that defaults to false.
            owner.preferenceSound = owner.prefsDefault.getBoolean("PREFERENCE_SOUND", false);
            boolean soundView = owner.preferenceSound;
            MenuItem item10 = menu.findItem(1008);
            item10.setChecked(soundView);
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }

        // Setup visualizzazione Shake
        try {
            // Re-syncs owner.preferenceShake as well; a missing key means shake is on.
            owner.preferenceShake = owner.prefsDefault.getBoolean("PREFERENCE_SHAKE", true);
            boolean shakeview = owner.preferenceShake;
            MenuItem item10 = menu.findItem(1009);
            item10.setChecked(shakeview);
        } catch (Exception e) {
            Logger.e("CalculatorFragment", "CALC", e);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Returns true for the fragment switch, search, purchase, share and the toggles, but false
        // for 1010, 1, 2 and 1119 after acting on them.
        if (menuItem.getItemId() == 11102) {
             // Replaces whatever is in fragment_container with a new scientific calculator;
             // addToBackStack(null) lets Back return to this fragment.
             FragmentTransaction transaction = owner.getParentFragmentManager().beginTransaction();
             transaction.replace(R.id.fragment_container, new ScientificCalculatorFragment());
             transaction.addToBackStack(null);
             transaction.commit();
             return true;

        } else if (menuItem.getItemId() == 11103) {
            Intent intent = new Intent(owner.requireActivity(), SearchActivity.class);
            // The launcher is held by the owner, which handles whatever SearchActivity returns.
            CalculatorFragment.getSearchActivityLauncher(owner).launch(intent);
            return true;

        } else if (menuItem.getItemId() == 11002) {
            Intent intent = new Intent(owner.requireActivity(), InAppPurchaseActivity.class);
            // Plain start with no result expected, unlike the search launcher above.
            owner.startActivity(intent);
            return true;

        } else if (menuItem.getItemId() == 10008) {
            // Share flow is handled entirely by SmartAppsUtils.
            SmartAppsUtils.linkAppShare(owner.requireActivity());
            return true;

        } else if (menuItem.getItemId() == 1010) {
            // Position logic lives on the owner; this branch only delegates.
            owner.setCalcPosition();
            return false;

        } else if (menuItem.getItemId() == 1) {
             // show-Hide popup History List //
             ((MainActivity) owner.requireActivity()).showMenuPopupHistory(owner.linearPopupHistory, "PREFERENCE_CALC_HISTORY_DATA");
             // The history popup is shown by the hosting MainActivity, so the cast needs the
             // fragment to be attached to that activity.
             return false;

        } else if (menuItem.getItemId() == 2) {
             owner.setCalcThema();
             // Theme change is delegated to the owner.
             return false;

        } else if (menuItem.getItemId() == 1006) {

            try {
                // The check mark is flipped first, so isChecked() on the next line gives the new
                // state.
                menuItem.setChecked(!menuItem.isChecked());
                boolean optionViewStatusView = menuItem.isChecked();
                String VALUE_STATUSBAR_INTEGRATION_NONE = "0";
                String VALUE_STATUSBAR_INTEGRATION_BOTH = "2";
                // The new state maps to "2" for checked and "0" for unchecked, the two values
                // sendStatusBarNotification later parses.
                String prefStatusBarIntegration = VALUE_STATUSBAR_INTEGRATION_NONE;
                if (optionViewStatusView) {
                    prefStatusBarIntegration = VALUE_STATUSBAR_INTEGRATION_BOTH;
                } else {
                    prefStatusBarIntegration = VALUE_STATUSBAR_INTEGRATION_NONE;
                }
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putString("PREFERENCE_STATUSBAR_INTEGRATION", prefStatusBarIntegration);
                // Writing 0 as the check date when enabling means currentDate >
                // permissionCheckDate below holds, so the permission request is not skipped.
                if (optionViewStatusView) {
                    // reset check date for verify POST_NOTIFICATIONS permission
                    editor.putLong("PREFERENCE_NOTIFICATION_PERMISSION_CHECK_DATE", 0L);
                }
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the getLong below already sees the 0.
                editor.apply();

                // check if the app has POST_NOTIFICATIONS permission
                if (optionViewStatusView == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // POST_NOTIFICATIONS is only checked on Android 13 (TIRAMISU) and later;
                    // turning the shortcut off never reaches this check.
                    String strPermission = "android.permission.POST_NOTIFICATIONS";
                    boolean checkPermission = false;
                    int permissionResult = ContextCompat.checkSelfPermission(owner.requireContext(), strPermission);
                    // Any result other than PERMISSION_DENIED counts as granted.
                    if (permissionResult != PackageManager.PERMISSION_DENIED) {
                        checkPermission = true;
                    }
                    if (checkPermission == false) {
                        // With the date just reset to 0, any current time passes; a stored date
                        // later than now would skip the request and fall through to sending.
                        long permissionCheckDate = owner.prefsDefault.getLong("PREFERENCE_NOTIFICATION_PERMISSION_CHECK_DATE", 0L);
                        long currentDate = System.currentTimeMillis();
                        if (currentDate > permissionCheckDate) {
                            // ask for permission
                            CalculatorFragment.setOnNotificationPermissionGranted(owner, this::sendStatusBarNotification);

                            // The callback is stored on the owner before the launch so it is in
                            // place when the result arrives; returning here means no notification
                            // is sent now and any sending is left to that callback.
                            CalculatorFragment.getNotificationPermissionLauncher(owner).launch(strPermission);
                            return true;
                        }

                    }
                }

                // SEND NOTIFICATION //
                sendStatusBarNotification();
                // Reached when the shortcut is turned off, the permission is already held, the SDK
                // is older, or the request is skipped.
                Logger.d("CalculatorFragment", "CALC", "statusBarView : " + optionViewStatusView);
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            // A failure inside the block is logged, and the click still counts as handled.
            return true;

        } else if (menuItem.getItemId() == 1003) {

            try {
                // Locale toggle: flip the check mark, store it in
                // owner.preferenceViewLanguageLocale, persist it, then update the country label.
                menuItem.setChecked(!menuItem.isChecked());
                owner.preferenceViewLanguageLocale = menuItem.isChecked();
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", owner.preferenceViewLanguageLocale);
                editor.apply();
                if (owner.preferenceViewLanguageLocale == true) {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_off), Toast.LENGTH_SHORT).show();
                }
                if (owner.preferenceViewLanguageLocale == true) {
                    // Upper-casing with Locale.US keeps the code independent of the device
                    // language; for example, "tr" becomes "TR" instead of a dotted capital I.
                    owner.txtCountry.setText(owner.countryCode.toUpperCase(Locale.US));
                } else {
                    // An empty text hides the country tag without changing the view's visibility.
                    owner.txtCountry.setText("");
                }
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            return true;

        } else if (menuItem.getItemId() == 1004) {

            try {
                // Rounding-mode toggle: the info line shows owner.strCalcInfo when on and is
                // emptied when off.
                menuItem.setChecked(!menuItem.isChecked());
                owner.preferenceViewRoundingMode = menuItem.isChecked();
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putBoolean("PREFERENCE_VIEW_ROUNDING_MODE", owner.preferenceViewRoundingMode);
                editor.apply();
                if (owner.preferenceViewRoundingMode == true) {
                    owner.txtCalcInfo.setText(owner.strCalcInfo);
                } else {
                    owner.txtCalcInfo.setText("");
                }
                if (owner.preferenceViewRoundingMode == true) {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_off), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            return true;

        } else if (menuItem.getItemId() == 1005) {

            try {
                menuItem.setChecked(!menuItem.isChecked());
                // Vibrate toggle: the indicator icon is VISIBLE when on and GONE when off, so it
                // takes no space while hidden.
                owner.preferenceVibrate = menuItem.isChecked();
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putBoolean("PREFERENCE_VIBRATE", owner.preferenceVibrate);
                editor.apply();
                if (owner.preferenceVibrate == true) {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_off), Toast.LENGTH_SHORT).show();
                }
                if (owner.preferenceVibrate == true) {
                    owner.imgVibration.setVisibility(View.VISIBLE);
                } else {
                    owner.imgVibration.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            return true;

        } else if (menuItem.getItemId() == 1008) {

            try {
                menuItem.setChecked(!menuItem.isChecked());
                // Sound toggle: same flow as vibrate, driving imgSound.
                owner.preferenceSound = menuItem.isChecked();
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putBoolean("PREFERENCE_SOUND", owner.preferenceSound);
                editor.apply();
                if (owner.preferenceSound == true) {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_off), Toast.LENGTH_SHORT).show();
                }
                if (owner.preferenceSound == true) {
                    owner.imgSound.setVisibility(View.VISIBLE);
                } else {
                    owner.imgSound.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            return true;

        } else if (menuItem.getItemId() == 1009) {

            try {
                menuItem.setChecked(!menuItem.isChecked());
                // Shake toggle: same flow as vibrate, driving imgShake.
                owner.preferenceShake = menuItem.isChecked();
                SharedPreferences.Editor editor = owner.prefsDefault.edit();
                editor.putBoolean("PREFERENCE_SHAKE", owner.preferenceShake);
                editor.apply();
                if (owner.preferenceShake == true) {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_on), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(owner.requireActivity(), owner.getString(R.string.text_setting_off), Toast.LENGTH_SHORT).show();
                }

                if (owner.preferenceShake == true) {
                    owner.imgShake.setVisibility(View.VISIBLE);
                } else {
                    owner.imgShake.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            return true;
        } else if (menuItem.getItemId() == 1119) {

            try {
                // Opens the consent platform's privacy options form over the activity; errors are
                // reported through the dismiss callback, not thrown.
                UserMessagingPlatform.showPrivacyOptionsForm(owner.requireActivity(), CalculatorFragment$2::onPrivacyOptionsFormDismissed);
            } catch (Exception e) {
                Logger.e("CalculatorFragment", "CALC", e);
            }
            // Like 1010, 1 and 2, this item returns false even after it has acted.
            return false;
        }
        // IDs not handled above return false, so other menu providers or the activity can handle
        // them.
        return false;
    }
}
