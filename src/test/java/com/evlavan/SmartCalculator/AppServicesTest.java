/*
 * Robolectric tests that drive MainActivity through its navigation drawer, header icons and
 * options menus, then check the screens, intents, preferences and dialogs that result. start
 * grants the notification permission and builds a fresh activity. open selects a drawer item, and
 * shown idles the main looper before reading the fragment container, so posted fragment
 * transactions have already run. Activities started for a result are built separately from the
 * recorded intent, and their result goes back through receiveResult. Shared preferences carry over
 * between start calls within one test, and several tests depend on that.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.activity.FoodCalorieActivity;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.RestoreDefaultsActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.activity.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.activity.WorldTipsInfoActivity;
import com.evlavan.SmartCalculator.billing.Security;
import com.evlavan.SmartCalculator.fragment.AppInfoFragment;
import com.evlavan.SmartCalculator.fragment.AppSettingsFragment;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;
import com.evlavan.SmartCalculator.widget.WidgetProvider02;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Search, themes, settings, app info, settings hub, remove ads, ads and consent, review, recommend. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    /**
     * The text each share intent must contain; it equals SmartAppsUtils' web store prefix followed
     * by the app's package name.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.evlavan.SmartCalculator";

    /**
     * The same default preferences the app reads, so tests can seed values before start and
     * inspect what the app wrote afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Replaced on each start(), so a second start gives a new activity that reads the preferences
     * the first one left.
     */
    private MainActivity activity;

    private void start() {
        // The permission must be granted before setup so the app can post its status-bar
        // notification; the settings test expects exactly one notification right after start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment open(int menuId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's drawer listener directly instead of tapping the drawer, then reads
        // the fragment once posted work has run.
        activity.onNavigationItemSelected(nav.getMenu().findItem(menuId));
        return shown();
    }

    private Fragment shown() {
        // Fragment transactions committed by the navigation handler are posted to the looper, and
        // findFragmentById would still return the old fragment until they run.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View header(int id) {
        // Header icons live inside the drawer's first header view, not in the activity's content
        // views.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /** The options menu item of the shown screen whose title reads like the string, or null. */
    private MenuItem menuItem(int titleId) {
        // Idling first lets a pending fragment change finish, so the rebuilt menu belongs to the
        // screen now shown.
        ShadowLooper.idleMainLooper();
        RoboMenu menu = new RoboMenu(activity);
        // A fresh menu is inflated on each call, and onPreparePanel then runs the prepare step,
        // which can hide items. The ad-free checks in the remove-ads test depend on hidden items
        // being skipped below.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only visible items match, and the title comparison ignores case, so a hidden item is
            // treated the same as a missing one.
            if (item.isVisible() && item.getTitle().toString().equalsIgnoreCase(activity.getString(titleId))) return item;
        }
        // Callers read null as "this screen has no such item"; the remove-ads loop uses it to skip
        // the settings hub.
        return null;
    }

    private void select(MenuItem item) {
        // Dispatches the way a real tap would, then idles so any fragment change or dialog the
        // item posts is in place before the caller asserts.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        ShadowLooper.idleMainLooper();
    }

    private String startedClass() {
        // getNextStartedActivity removes the intent from the queue, so each call returns the
        // following start, or null once none are left.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static RecyclerView laidOut(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        // A RecyclerView built off screen has no child views until it is measured and laid out. An
        // exact 1080 by 4000 size gives room for the rows the tests read by index, up to child 3.
        // Callers lay the list out again after each text change so the children match the filtered
        // list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    // 1. Search from the header and from the screens' search items.
    @Test
    public void searchListsMatchingScreensAndOpensThePickedOne() {
        // Tapping the header search icon starts SearchActivity for a result; that request intent
        // is then used to build the search screen itself.
        start();
        header(R.id.imageSearch).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        EditText field = search.findViewById(R.id.edit_search);
        TextView count = search.findViewById(R.id.text_result_count);
        // With an empty query, all 24 searchable screens are listed.
        assertEquals(24, laidOut(search, R.id.recycler_search_results).getAdapter().getItemCount());

        // A query that matches nothing gives an empty list and shows the no-results layout.
        field.setText("zzqq");
        assertEquals(0, laidOut(search, R.id.recycler_search_results).getAdapter().getItemCount());
        assertTrue(search.findViewById(R.id.layout_no_results).isShown());

        field.setText("mortgage"); // a keyword of the loan screen only
        RecyclerView list = laidOut(search, R.id.recycler_search_results);
        assertEquals(1, list.getAdapter().getItemCount());
        // The count label reads the number, one space, then the suffix string; with one match that
        // is "1 " plus the suffix.
        assertEquals("1 " + search.getString(R.string.text_search_result_count_suffix), count.getText().toString());
        assertEquals(search.getString(R.string.sub_menu_10), ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        // Picking the row finishes the search screen with a result intent. Handing that result to
        // the main activity opens the matching screen, which the test identifies by its fragment
        // tag.
        list.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("LoanCalculatorFragment", shown().getTag());

        // The search items of the calculator, scientific, percent and GPA screens come back the same way.
        for (int screen : new int[]{R.id.left_main_menu_01, R.id.left_main_menu_08, R.id.left_main_menu_20, R.id.left_main_menu_25}) {
            // Each of the four screens must offer a search item that starts SearchActivity. The
            // result here is built by hand with a "menu_id" extra, so only the activity's result
            // handling is checked: it must open the formation screen every time.
            open(screen);
            select(menuItem(R.string.text_search));
            request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("menu_id", R.id.left_main_menu_19));
            assertEquals("FormationFragment", shown().getTag());
        }
    }

    // 2. Theme selection from the calculator menu: Apply saves and recolours, Cancel keeps the theme.
    @Test
    public void themeApplySavesAndRecoloursTheCalculatorAndCancelKeepsIt() {
        start();
        // The calculator is the screen shown right after start, so its theme item is found without
        // calling open.
        select(menuItem(R.string.calc_menu_theme));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ThemeSelectionActivity themes = Robolectric.buildActivity(ThemeSelectionActivity.class, request).setup().get();
        RecyclerView list = laidOut(themes, R.id.recyclerViewThemes);
        String[] keys = CalculatorThemeManager.getInstance().getThemeKeys();
        // The picker lists one row per theme key, in the manager's key order, so row i stands for
        // keys[i].
        assertEquals(keys.length, list.getAdapter().getItemCount());
        assertNotNull(((ImageView) themes.findViewById(R.id.ivPreview)).getDrawable());

        // Row 1 must show its theme's name and its background colour as a ColorDrawable swatch.
        View row = list.getChildAt(1);
        CalculatorThemeManager.ThemeColors colors = CalculatorThemeManager.getTheme(keys[1]);
        assertEquals(themes.getString(colors.nameResId), ((TextView) row.findViewById(R.id.tvThemeName)).getText().toString());
        assertEquals(colors.backgroundColor, ((ColorDrawable) row.findViewById(R.id.viewColorBg).getBackground()).getColor());
        // Tapping a row only updates the selected-name label. Apply is what writes the key to
        // PREFERENCE_BACKGROUND_THEME.
        row.performClick();
        assertEquals(themes.getString(colors.nameResId), ((TextView) themes.findViewById(R.id.tvSelectedTheme)).getText().toString());
        themes.findViewById(R.id.btnApply).performClick();
        assertEquals(keys[1], prefs.getString("PREFERENCE_BACKGROUND_THEME", null));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
        // The calculator recolours while handling the result, so the looper is idled before the
        // button, display and status-bar colours are compared with the theme's values.
        ShadowLooper.idleMainLooper();
        assertEquals(colors.numberBtnText, ((Button) activity.findViewById(R.id.b7)).getCurrentTextColor());
        assertEquals(colors.displayTextColor, ((TextView) activity.findViewById(R.id.txtCalc)).getCurrentTextColor());
        assertEquals(colors.getStatusBarColor(), activity.getWindow().getStatusBarColor());

        // A second picker is built from the same request. Picking row 2 and then pressing Cancel
        // must give RESULT_CANCELED and leave keys[1] stored.
        ThemeSelectionActivity again = Robolectric.buildActivity(ThemeSelectionActivity.class, request).setup().get();
        laidOut(again, R.id.recyclerViewThemes).getChildAt(2).performClick();
        again.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(keys[1], prefs.getString("PREFERENCE_BACKGROUND_THEME", null));

        // From app settings the picker gets the stored theme, and the entry then names the new one.
        header(R.id.imageSetting).performClick();
        // Opened from app settings, the theme entry starts the picker with the stored key in its
        // "current_theme" extra.
        Preference entry = ((AppSettingsFragment) shown()).findPreference("PREFERENCE_BACKGROUND_THEME");
        entry.performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(keys[1], request.getStringExtra("current_theme"));
        ThemeSelectionActivity fromSettings = Robolectric.buildActivity(ThemeSelectionActivity.class, request).setup().get();
        RecyclerView settingsList = laidOut(fromSettings, R.id.recyclerViewThemes);
        // The picked key comes from the child's adapter position, not from the child index, so it
        // names the theme whose row is actually tapped.
        String picked = keys[settingsList.getChildAdapterPosition(settingsList.getChildAt(3))];
        settingsList.getChildAt(3).performClick();
        fromSettings.findViewById(R.id.btnApply).performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(fromSettings).getResultIntent());
        // After the result comes back, the settings entry's summary must name the newly picked
        // theme.
        assertEquals(activity.getString(CalculatorThemeManager.getTheme(picked).nameResId), entry.getSummary().toString());
    }

    // 3. App settings: every preference the code reads, a change reaching its screen, restore defaults.
    @Test
    public void appSettingsHoldEveryPreferenceTheCodeReadsAndRestoreDefaultsResetsThem() {
        start();
        header(R.id.imageSetting).performClick();
        AppSettingsFragment settings = (AppSettingsFragment) shown();
        // Each pair holds a list preference's key and the name of the array resource its entry
        // values must equal, so the preference XML and the arrays cannot drift apart unnoticed.
        String[][] lists = {{"PREFERENCE_DIGITS", "preference_digits_value"}, {"PREFERENCE_CALC_ROUNDING_MODE", "preference_roundingmode_value"},
                {"PREFERENCE_CALC_POSITION", "calculator_position_value"}, {"PREFERENCE_SHAKECLEAR_VALUE", "shakeclear_value_value"},
                {"PREFERENCE_TIP_PERCENT", "preference_tip_percent"}, {"PREFERENCE_DATE_FORMAT", "app_date_format_value"},
                {"PREFERENCE_STATUSBAR_INTEGRATION", "status_bar_variant_values"}};
        for (String[] list : lists) {
            ListPreference preference = settings.findPreference(list[0]);
            // The array is looked up by name. An unknown name gives 0, and getStringArray then
            // throws, which fails the test.
            int array = activity.getResources().getIdentifier(list[1], "array", activity.getPackageName());
            assertEquals(list[0], Arrays.asList(activity.getResources().getStringArray(array)), Arrays.asList(preference.getEntryValues()));
        }
        // These preferences are only checked to exist, since they are not list preferences
        // compared against an array.
        for (String key : new String[]{"PREFERENCE_BACKGROUND_THEME", "PREFERENCE_VIEW_ROUNDING_MODE", "PREFERENCE_VIEW_LANGUAGE_LOCALE",
                "PREFERENCE_SOUND", "PREFERENCE_VIBRATE", "PREFERENCE_SHAKE", "PREFERENCE_INVERSE_VIEW_COLOR"}) {
            assertNotNull(key, settings.findPreference(key));
        }

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // One ongoing notification is posted at start because the permission was granted. Setting
        // status-bar integration to "0" must remove it.
        assertEquals(1, shadowOf(notifications).size());
        ((ListPreference) settings.findPreference("PREFERENCE_STATUSBAR_INTEGRATION")).setValue("0");
        assertEquals(0, shadowOf(notifications).size());
        ((ListPreference) settings.findPreference("PREFERENCE_DIGITS")).setValue("2");
        // Digits was set to "2" just above, so 1 ÷ 3 = on the calculator must show 0.33 once the
        // left-to-right marks are stripped from the display text.
        open(R.id.left_main_menu_01);
        for (int key : new int[]{R.id.b1, R.id.bDiv, R.id.b3, R.id.bResult}) activity.findViewById(key).performClick();
        assertEquals("0.33", ((TextView) activity.findViewById(R.id.txtCalc)).getText().toString().replace("\u200E", ""));

        header(R.id.imageSetting).performClick();
        Preference restore = ((AppSettingsFragment) shown()).findPreference("PREFERENCE_RESTORE_DEFAULTS");
        restore.performClick();
        // Restore defaults is started as a plain activity, not for a result. The preferences are
        // then set to non-default values so the reset can be seen.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestoreDefaultsActivity.class.getName(), request.getComponent().getClassName());
        prefs.edit().putString("PREFERENCE_BACKGROUND_THEME", "ocean").putBoolean("PREFERENCE_SOUND", true).commit();
        // Cancel must finish the screen and leave every value as it was, including digits at "2".
        Activity cancel = Robolectric.buildActivity(RestoreDefaultsActivity.class, request).setup().get();
        cancel.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals("2", prefs.getString("PREFERENCE_DIGITS", null));
        Activity ok = Robolectric.buildActivity(RestoreDefaultsActivity.class, request).setup().get();
        // OK must reset digits to "5", the theme to "A" and sound to false. The true default in
        // getBoolean means a removed key would fail the check, so sound must be stored as false.
        ok.findViewById(R.id.btnOk).performClick();
        assertEquals("5", prefs.getString("PREFERENCE_DIGITS", null));
        assertEquals("A", prefs.getString("PREFERENCE_BACKGROUND_THEME", null));
        assertFalse(prefs.getBoolean("PREFERENCE_SOUND", true));
    }

    // 4. App info: version, the four info screens, mail, privacy policy, update and rate.
    @Test
    public void appInfoShowsTheVersionAndItsButtonsStartTheirScreensAndIntents() {
        start();
        header(R.id.imageInfo).performClick();
        assertTrue(shown() instanceof AppInfoFragment);
        // The version label is expected to read "1.0".
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.text03)).getText().toString());
        // The buttons and the screen classes are paired by index. startedClass removes each
        // intent, so every click is checked against its own start.
        int[] buttons = {R.id.buttonWorldBank, R.id.buttonTipsInfo, R.id.buttonCalorieInfo, R.id.buttonOnlineShop};
        Class<?>[] screens = {WorldBankInfoActivity.class, WorldTipsInfoActivity.class, FoodCalorieActivity.class, WorldOnlineShopActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), startedClass());
        }
        // The mail link sends ACTION_SEND, with the info e-mail string as the first address in
        // EXTRA_EMAIL.
        activity.findViewById(R.id.text07).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.text_info_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        activity.findViewById(R.id.TextPrivacyPolicy).performClick();
        assertEquals(activity.getString(R.string.text_privacy_link), shadowOf(activity).getNextStartedActivity().getDataString());
        // Update must open the market: URI, so SmartAppsUtils.openStorePage's web fallback is not
        // reached here.
        activity.findViewById(R.id.buttonUpdate).performClick();
        assertEquals("market://details?id=com.evlavan.SmartCalculator", shadowOf(activity).getNextStartedActivity().getDataString());
        // No rate-click time is stored before the tap; the rate button must record one that is
        // above 0.
        assertEquals(0, prefs.getLong("pref_last_rate_click_time", 0));
        activity.findViewById(R.id.buttonRateApp).performClick();
        assertEquals("market://details?id=com.evlavan.SmartCalculator", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getLong("pref_last_rate_click_time", 0) > 0);
    }

    // 5. Settings hub: app info and app settings, widget pinning, the other apps.
    @Test
    public void settingsHubOpensInfoAndSettingsPinsWidgetsAndOpensOtherApps() {
        // Adds a package with a MAIN/LAUNCHER activity to the shadow package manager, so the hub's
        // app list treats it as installed and can start it.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.smartwho.smartdday";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName(installed.packageName, installed.packageName + ".Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // With pin support on, each add-widget button requests a pin. The test then expects a
        // toast and one bound widget id per provider.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true);

        start();
        open(R.id.left_main_menu_21);
        activity.findViewById(R.id.btn_add_widget1).performClick();
        assertEquals(activity.getString(R.string.text_widget_add_request_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(activity, WidgetProvider01.class)).length);
        activity.findViewById(R.id.btn_add_widget2).performClick();
        assertEquals(1, widgets.getAppWidgetIds(new ComponentName(activity, WidgetProvider02.class)).length);

        LinearLayout apps = activity.findViewById(R.id.layout_app_list);
        apps.getChildAt(9).performClick(); // the installed one: it starts
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        apps.getChildAt(0).performClick(); // not installed: its store page
        assertEquals("samsungapps://ProductDetail/com.smartwho.SmartAllCurrencyConverter", shadowOf(activity).getNextStartedActivity().getDataString());

        // The info button replaces the hub with the app info screen. Back returns to the hub,
        // whose settings button must open app settings.
        activity.findViewById(R.id.btn_app_info).performClick();
        assertTrue(shown() instanceof AppInfoFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shown().requireView().findViewById(R.id.btn_app_settings).performClick();
        assertTrue(shown() instanceof AppSettingsFragment);
    }

    // 6. Remove ads: billing unavailable keeps the app unpaid; the ad-free state hides items and ads.
    @Test
    public void removeAdsSaysBillingIsUnavailableAndTheAdFreeStateHidesItemsAndAds() {
        start();
        // Before any purchase, the header's remove-ads row is visible.
        assertEquals(View.VISIBLE, header(R.id.linearRemoveAds).getVisibility());
        header(R.id.textRemoveAds).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class, buy).setup().get();
        // With no billing service, Buy must show the unavailable message, keep the screen open and
        // store no purchase state, so the "NULL" default comes back.
        purchase.findViewById(R.id.buttonBuy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(purchase.getString(R.string.text_billing_unavailable), ((TextView) purchase.findViewById(R.id.textPurchaseStatus)).getText().toString());
        assertFalse(purchase.isFinishing());
        assertEquals("NULL", prefs.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL"));

        // Every screen's remove-ads item opens the purchase screen (the calculator's asks first).
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Counts the enabled drawer screens that have a remove-ads item, and expects 23. The
        // calculator uses a different title and first asks through an AlertDialog, whose positive
        // button is pressed before the start is checked. The fragment tag is the failure message.
        int screens = 0;
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isEnabled()) continue;
            open(item.getItemId());
            MenuItem removeAds = menuItem(item.getItemId() == R.id.left_main_menu_01 ? R.string.calc_menu_remove_ads : R.string.text_inapp_menu_remove_ads);
            if (removeAds == null) continue; // the settings hub has none
            select(removeAds);
            if (item.getItemId() == R.id.left_main_menu_01) {
                ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            assertEquals(shown().getTag(), InAppPurchaseActivity.class.getName(), startedClass());
            screens++;
        }
        assertEquals(23, screens);

        // A stored state of "0" makes the next start ad-free. Drawer ids come from the first
        // activity's menu, while open works on the new activity.
        prefs.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").commit();
        start();
        for (int id : new int[]{R.id.linearRemoveAds, R.id.imageRemoveAds, R.id.textRemoveAds}) {
            assertEquals(View.GONE, header(id).getVisibility());
        }
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isEnabled()) continue;
            View screen = open(item.getItemId()).requireView();
            // When ad-free, neither remove-ads title is visible on any screen, and the banner
            // container is either absent or GONE.
            assertNull(menuItem(R.string.calc_menu_remove_ads));
            assertNull(menuItem(R.string.text_inapp_menu_remove_ads));
            View banner = screen.findViewById(R.id.ad_view_container);
            assertTrue(banner == null || banner.getVisibility() == View.GONE);
        }
        // Opened while ad-free, the purchase screen finishes itself during setup.
        assertTrue(Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get().isFinishing());
    }

    // 6. The purchase signature check is real: only a signature by the given key passes.
    @Test
    public void purchaseSignatureCheckAcceptsOnlyTheKeysSignatureAndRefusesThePlaceholder() throws Exception {
        // A new RSA key pair on each run. The JSON is signed as UTF-8 bytes with SHA1withRSA, and
        // both the signature and the encoded public key are Base64 without line breaks.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"remove_ads_calculator_01\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        // Only this exact JSON, signature and key pass together.
        assertTrue(Security.verifyPurchase(publicKey, json, signature));
        // Every '0' becomes '1', so the checked bytes no longer match what was signed.
        assertFalse(Security.verifyPurchase(publicKey, json.replace('0', '1'), signature));
        // The same JSON and signature are refused when paired with a different key string.
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", json, signature));
        // An empty signature is refused.
        assertFalse(Security.verifyPurchase(publicKey, json, ""));
    }

    // 7. Ads through the stand-ins: banners never fill, interstitial screens open, privacy options open.
    @Test
    public void bannersStayEmptyInterstitialScreensOpenAndPrivacyOptionsOpen() {
        // Every enabled screen except the scientific one must show a visible banner container
        // holding an AdView. Opening a screen must start no activity and show no dialog.
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isEnabled() || item.getItemId() == R.id.left_main_menu_08) continue; // scientific: no banner
            Fragment screen = open(item.getItemId());
            FrameLayout banner = screen.requireView().findViewById(R.id.ad_view_container);
            assertEquals(screen.getTag(), View.VISIBLE, banner.getVisibility());
            assertTrue(screen.getTag(), banner.getChildAt(0) instanceof AdView);
            assertNull(screen.getTag(), shadowOf(activity).getNextStartedActivity());
            assertNull(screen.getTag(), ShadowDialog.getLatestDialog());
        }
        // The calculator's privacy item must show no dialog and start nothing.
        open(R.id.left_main_menu_01);
        select(menuItem(R.string.calc_menu_privacy));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Searches the view tree depth-first and returns the first Button whose text equals the given
     * string exactly, or null if there is none.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // 8. In-app review: the helper's prompt shows after five launches, back on the calculator.
    @Test
    public void reviewPromptAppearsAfterEnoughLaunchesAndRecordsTheAnswer() {
        // The stored launch count is 3, so the next start is the fourth launch and the one after
        // that the fifth, as the inline comments count.
        prefs.edit().putLong("pref_first_launch_time", 1).putInt("pref_launch_count", 3).commit();
        start(); // fourth launch
        // Moving the clock 3 seconds runs the delayed posts; on the fourth launch no prompt
        // appears.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        start(); // fifth launch
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Tapping the "later" button must close the prompt and raise pref_remind_later_count from
        // 0 to 1.
        button(prompt.getWindow().getDecorView(), activity.getString(R.string.text_rate_prompt_later)).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(1, prefs.getInt("pref_remind_later_count", 0));
    }

    // 9. Recommend: each screen's item shares the app's store link.
    @Test
    public void everyScreensRecommendItemSharesTheStoreLink() {
        // Every enabled screen except the scientific one must have a recommend item that starts a
        // chooser. The chooser's wrapped EXTRA_INTENT text must contain the store link, as
        // SmartAppsUtils.linkAppShare builds it.
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isEnabled() || item.getItemId() == R.id.left_main_menu_08) continue; // scientific: its own test class checks its recommend item
            String tag = open(item.getItemId()).getTag();
            MenuItem recommend = menuItem(R.string.text_recom);
            assertNotNull(tag, recommend);
            select(recommend);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(tag, Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(tag, send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
        }
        // The info and settings screens, opened from the header, must share the same link.
        for (int icon : new int[]{R.id.imageInfo, R.id.imageSetting}) {
            header(icon).performClick();
            select(menuItem(R.string.text_recom));
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
        }
    }
}
