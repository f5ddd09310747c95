/*
 * Checks the scientific calculator fragment that MainActivity shows for drawer item 08, under
 * Robolectric. open returns the ActivityController so a test can pause and resume the activity.
 * type taps keys on the screen or, for String names, in the More dialog, then returns the display
 * text. select runs toolbar items by the ids below. The tests cover results, the angle mode,
 * history, memory and the menu, and they check what each action writes to the default shared
 * preferences.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.fragment.CalculatorFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The scientific calculator (drawer item 08), driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScientificCalculatorTest {

    // The menu item ids ScientificCalculatorFragment gives its options menu.
    private static final int MENU_HISTORY = 1, MENU_THEME = 2, MENU_VIBRATE = 1005, MENU_SOUND = 1008,
            MENU_SHAKE = 1009, MENU_POSITION = 1010, MENU_RECOMMEND = 10008, MENU_REMOVE_ADS = 11002,
            MENU_CALCULATE = 11102, MENU_SEARCH = 11103, MENU_USER_GUIDE = 12002;

    /**
     * The app's default preferences, which are the same store the tests find the calculator's keys
     * in.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<MainActivity> open(int drawerItem) {
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before the drawer item is picked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(drawerItem));
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Taps keys of the screen (view ids) and of the More dialog (strings naming its button ids). */
    private static String type(Activity activity, Object... keys) {
        for (Object key : keys) {
            if (key instanceof String) {
                // Each String key opens the More dialog again, and the newest dialog is taken, so
                // a key tapped earlier in the dialog does not matter.
                activity.findViewById(R.id.Btn_more_id).performClick();
                Dialog more = ShadowDialog.getLatestDialog();
                // The name is looked up as an id resource in the app package, for example "btn_ln"
                // → R.id.btn_ln.
                more.findViewById(activity.getResources().getIdentifier((String) key, "id", activity.getPackageName())).performClick();
            } else {
                activity.findViewById((Integer) key).performClick();
            }
        }
        // Removes the left-to-right mark so results compare as plain text such as "1,024".
        return ((TextView) activity.findViewById(R.id.txtCalc)).getText().toString().replace("\u200e", "");
    }

    private static Menu menu(Activity activity) {
        // Idles first so pending menu updates are in place before the toolbar menu is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void select(Activity activity, int itemId) {
        // performIdentifierAction only returns false for an id the menu lacks, so a wrong id shows
        // up later as a failed assertion.
        menu(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void functionsAndOperatorsGiveTheirResults() {
        Activity a = open(R.id.left_main_menu_08).get();
        int C = R.id.Btn_c_id, EQ = R.id.Btn_equal_id;
        // Degrees is the default mode, so sin 30 gives 0.5.
        assertEquals("0.5", type(a, R.id.Btn_sin_id, R.id.Btn_3_id, R.id.Btn_0_id, EQ));
        // DEG/RAD from the More dialog, saved
        a.findViewById(R.id.Btn_more_id).performClick();
        // btn_deg_rad switches the angle mode; it is stored as false under PREFERENCE_ANGLE_MODE,
        // and the info line shows RAD.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_deg_rad).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(prefs().getBoolean("PREFERENCE_ANGLE_MODE", true));
        assertEquals("RAD", ((TextView) a.findViewById(R.id.txtCalcInfo)).getText().toString());
        // In radians, sin(π / 2) = 1.
        assertEquals("1", type(a, C, R.id.Btn_sin_id, R.id.Btn_pi_id, R.id.Btn_div_id, R.id.Btn_2_id, EQ));

        assertEquals("2", type(a, C, R.id.Btn_log_id, R.id.Btn_1_id, R.id.Btn_0_id, R.id.Btn_0_id, EQ));
        assertEquals("1", type(a, C, "btn_ln", "btn_e", EQ));
        // 5! = 120.
        assertEquals("120", type(a, C, R.id.Btn_5_id, R.id.Btn_n_fact, EQ));
        // 2^10 = 1,024, shown with a grouping comma.
        assertEquals("1,024", type(a, C, R.id.Btn_2_id, R.id.Btn_x_y, R.id.Btn_1_id, R.id.Btn_0_id, EQ));
        assertEquals("5,000", type(a, C, R.id.Btn_5_id, R.id.Btn_10_x_id, R.id.Btn_3_id, EQ)); // 5 × 10³
        // √16 = 4 and the cube root of 27 is 3.
        assertEquals("4", type(a, C, R.id.Btn_sq_id, R.id.Btn_1_id, R.id.Btn_6_id, EQ));
        assertEquals("3", type(a, C, R.id.Btn_3_root_x, R.id.Btn_2_id, R.id.Btn_7_id, EQ));
        assertEquals("1", type(a, C, R.id.Btn_1_id, R.id.Btn_0_id, R.id.Btn_mod_id, R.id.Btn_3_id, EQ));
        // 50 + 10% gives 55: the percent is taken of the left operand, 50.
        assertEquals("55", type(a, C, R.id.Btn_5_id, R.id.Btn_0_id, R.id.Btn_plus_id, R.id.Btn_1_id, R.id.Btn_0_id, R.id.Btn_perc_id, EQ));
        assertEquals("6", type(a, R.id.Btn_mod_id, R.id.Btn_7_id, EQ)); // mod goes on from the result 55
        // A bracketed percent works the same way: 200 + (10)% = 220.
        assertEquals("220", type(a, C, R.id.Btn_2_id, R.id.Btn_0_id, R.id.Btn_0_id, R.id.Btn_plus_id, R.id.Btn_l_b,
                R.id.Btn_1_id, R.id.Btn_0_id, R.id.Btn_r_b, R.id.Btn_perc_id, EQ));
        // 5P2 = 20, 5C2 = 10, gcd(12, 18) = 6, lcm(4, 6) = 12, with the arguments split by the
        // dialog's comma key.
        assertEquals("20", type(a, C, "btn_npr", R.id.Btn_5_id, "btn_comma", R.id.Btn_2_id, EQ));
        assertEquals("10", type(a, C, "btn_ncr", R.id.Btn_5_id, "btn_comma", R.id.Btn_2_id, EQ));
        assertEquals("6", type(a, C, "btn_gcd", R.id.Btn_1_id, R.id.Btn_2_id, "btn_comma", R.id.Btn_1_id, R.id.Btn_8_id, EQ));
        assertEquals("12", type(a, C, "btn_lcm", R.id.Btn_4_id, "btn_comma", R.id.Btn_6_id, EQ));
        // y-root with a bracketed radicand: 3 y√x ( 8 ) is the cube root of 8
        assertEquals("2", type(a, C, R.id.Btn_3_id, R.id.Btn_y_root_x, R.id.Btn_l_b, R.id.Btn_8_id, R.id.Btn_r_b, EQ));

        // Dividing by zero shows 0 and a toast that starts with "Calculation error".
        assertEquals("0", type(a, C, R.id.Btn_1_id, R.id.Btn_div_id, R.id.Btn_0_id, EQ));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Calculation error"));
        // After the error, a new digit starts a fresh expression instead of building on the 0.
        assertEquals("7", type(a, R.id.Btn_7_id, EQ));
    }

    @Test
    public void historyIsSavedUnderItsOwnKeyShownAndCleared() {
        Activity a = open(R.id.left_main_menu_08).get();
        type(a, R.id.Btn_7_id, R.id.Btn_mul_id, R.id.Btn_6_id, R.id.Btn_equal_id);
        // The scientific history goes under its own key and leaves the basic calculator's history
        // key empty.
        assertTrue(prefs().getString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA", "").startsWith("7×6 = 42"));
        assertEquals("", prefs().getString("PREFERENCE_CALC_HISTORY_DATA", ""));

        a.findViewById(R.id.HistoryIcon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        String shown = ((TextView) content.findViewById(R.id.text_calc_history)).getText().toString();
        // The popup shows the saved entry once the left-to-right marks are removed.
        assertTrue(shown.replace("\u200e", "").contains("7×6 = 42"));

        TextView clear = null;
        // The clear entry is found among the popup's touchable views by its text; if several
        // match, the last one wins.
        for (View v : content.getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(R.string.text_clear_history))) {
                clear = (TextView) v;
            }
        }
        clear.performClick();
        assertFalse(popup.isShowing());
        // The default of "x" proves the key was written as an empty string, not removed.
        assertEquals("", prefs().getString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA", "x"));
    }

    @Test
    public void memoryIsSharedWithTheBasicCalculator() {
        ActivityController<MainActivity> controller = open(R.id.left_main_menu_08);
        MainActivity a = controller.get();
        TextView memory = a.findViewById(R.id.txtMemory);
        // The sequence is 5 MS, then 3 M+ (8), then 1 M− (7), then MR, each followed through the
        // label and the stored value.
        type(a, R.id.Btn_5_id, R.id.Btn_ms_id);
        assertEquals(a.getString(R.string.text_memory) + " 5", memory.getText().toString());
        type(a, R.id.Btn_c_id, R.id.Btn_3_id, R.id.Btn_m_plus_id);
        assertEquals("8", prefs().getString("PREFERENCE_CALC_MEMORY_VALUE", ""));
        type(a, R.id.Btn_c_id, R.id.Btn_1_id, R.id.Btn_m_minus_id);
        assertEquals("7", prefs().getString("PREFERENCE_CALC_MEMORY_VALUE", ""));
        assertEquals("7", type(a, R.id.Btn_c_id, R.id.Btn_mr_id));
        type(a, R.id.Btn_mc_id);
        assertEquals("", memory.getText().toString());
        // MC stores an empty string (not "x"), and the memory label goes blank.
        assertEquals("", prefs().getString("PREFERENCE_CALC_MEMORY_VALUE", "x"));

        // A value stored here is recalled in the basic calculator
        type(a, R.id.Btn_c_id, R.id.Btn_9_id, R.id.Btn_ms_id);
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Switching to the basic calculator (item 01) in the same activity must read back the 9
        // stored here.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.left_main_menu_01));
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.bMemoryRead).performClick();
        assertEquals("9", ((TextView) a.findViewById(R.id.txtCalc)).getText().toString().replace("\u200e", ""));
    }

    @Test
    public void memoryRefusesAnUnfinishedExpression() {
        MainActivity a = open(R.id.left_main_menu_08).get();
        TextView memory = a.findViewById(R.id.txtMemory);
        // MS on the unfinished "2×3" refuses with a toast and stores nothing.
        type(a, R.id.Btn_2_id, R.id.Btn_mul_id, R.id.Btn_3_id, R.id.Btn_ms_id);
        assertEquals("", memory.getText().toString());
        assertEquals("Invalid number", ShadowToast.getTextOfLatestToast());

        type(a, R.id.Btn_c_id, R.id.Btn_1_id, R.id.Btn_2_id, R.id.Btn_3_id, R.id.Btn_4_id, R.id.Btn_dot_id, R.id.Btn_5_id, R.id.Btn_ms_id);
        // The label groups the stored value as 1,234.5, but preferences keep the plain 1234.5.
        assertEquals(a.getString(R.string.text_memory) + " 1,234.5", memory.getText().toString());
        type(a, R.id.Btn_c_id, R.id.Btn_sin_id, R.id.Btn_3_id, R.id.Btn_0_id, R.id.Btn_m_plus_id);
        // M+ and then M− on the unfinished "sin30" both leave the stored 1234.5 as it was.
        assertEquals("1234.5", prefs().getString("PREFERENCE_CALC_MEMORY_VALUE", ""));
        type(a, R.id.Btn_m_minus_id);
        assertEquals("1234.5", prefs().getString("PREFERENCE_CALC_MEMORY_VALUE", ""));
    }

    @Test
    public void menuItemsDoTheirJobs() {
        ActivityController<MainActivity> controller = open(R.id.left_main_menu_08);
        MainActivity a = controller.get();

        select(a, MENU_SEARCH);
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        select(a, MENU_REMOVE_ADS);
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        int keyColour = ((TextView) a.findViewById(R.id.Btn_7_id)).getCurrentTextColor();
        select(a, MENU_THEME);
        Intent theme = shadowOf(a).getNextStartedActivity();
        assertEquals(ThemeSelectionActivity.class.getName(), theme.getComponent().getClassName());
        // receiveResult hands the theme picker's answer back to the activity as if
        // ThemeSelectionActivity had returned "tokyo".
        shadowOf(a).receiveResult(theme, Activity.RESULT_OK, new Intent().putExtra("selected_theme", "tokyo"));
        // The new theme must change the key text colour from the one read before.
        assertNotEquals(keyColour, ((TextView) a.findViewById(R.id.Btn_7_id)).getCurrentTextColor());

        select(a, MENU_USER_GUIDE);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.text_guide_title),
                ((TextView) guide.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        guide.dismiss();

        select(a, MENU_HISTORY);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // Vibrate (on by default), sound (off) and shake (on) flip, are saved and show their icons
        select(a, MENU_VIBRATE);
        select(a, MENU_SOUND);
        select(a, MENU_SHAKE);
        assertFalse(prefs().getBoolean("PREFERENCE_VIBRATE", true));
        assertTrue(prefs().getBoolean("PREFERENCE_SOUND", false));
        // Each toggle flips its default once: vibrate true to false, sound false to true, shake
        // true to false.
        assertFalse(prefs().getBoolean("PREFERENCE_SHAKE", true));
        assertEquals(View.GONE, a.findViewById(R.id.imgVibration).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgSound).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imgShake).getVisibility());
        // The sound item's checked state follows its saved preference.
        assertTrue(menu(a).findItem(MENU_SOUND).isChecked());

        select(a, MENU_RECOMMEND);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getPackageName()));

        // Keypad position: the top-left padding stays the same however often the screen resumes
        select(a, MENU_POSITION);
        ListView positions = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 4 is the one saved as "TL".
        shadowOf(positions).performItemClick(4);
        ShadowLooper.idleMainLooper();
        assertEquals("TL", prefs().getString("PREFERENCE_CALC_POSITION", ""));
        View main = a.findViewById(R.id.mainLayout);
        int bottom = main.getPaddingBottom();
        controller.pause().resume();
        controller.pause().resume();
        // Two pause/resume cycles must leave the padding as it was, so resuming does not add the
        // padding again.
        assertEquals(bottom, main.getPaddingBottom());
        float density = a.getResources().getDisplayMetrics().density;
        // The expected padding is 94 dp converted to pixels and truncated to int.
        assertEquals((int) (94 * density), bottom);

        select(a, MENU_CALCULATE);
        // The calculate item replaces the screen with the basic CalculatorFragment.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CalculatorFragment);
    }

    @Test
    public void removeAdsIsHiddenWhenAdFree() {
        // commit() writes the ad-free state before the activity is built, so its menu is created
        // with it.
        prefs().edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").commit();
        Activity a = open(R.id.left_main_menu_08).get();
        // When the app is ad-free the remove-ads item is left out, while the recommend item stays.
        assertNull(menu(a).findItem(MENU_REMOVE_ADS));
        assertNotNull(menu(a).findItem(MENU_RECOMMEND));
    }
}
