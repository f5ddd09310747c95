/*
 * Drives the basic calculator screen inside MainActivity under Robolectric by clicking keypad
 * buttons, toolbar menu items and popup buttons. It reads back the display, stack, memory and
 * history texts and the app's default shared preferences. start() pins the digits preference to
 * 10, sets up MainActivity and selects drawer item 01. Tests that change preferences select that
 * item again so the new values take effect. type() maps key labels through KEYS to button ids,
 * clicks them, idles the looper and returns the display; popup() and tapPopupButton() reach the
 * latest PopupWindow, and menu() fires toolbar items. Memory and history are checked to outlive
 * the activity by closing the controller and building a fresh one.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.LinkActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.fragment.TipCalculatorFragment;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The basic calculator (drawer item 01), driven from MainActivity through its keys, popups and menu. */
@RunWith(RobolectricTestRunner.class)
public class BasicCalculatorTest {
    /**
     * Maps each key label used in type() strings to its button id; a label missing here makes
     * KEYS.get return null, and unboxing it for findViewById throws a NullPointerException.
     */
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        // Labels and ids are paired by position, 30 of each, so both arrays must keep the same
        // order and length; a shorter ids array makes the loop throw.
        String[] names = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "00", "000", ".", "+", "-", "×", "÷", "%",
                "(", ")", "√", "²", "±", "⌫", "C", "=", "MC", "MR", "MS", "M+"};
        int[] ids = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.b00,
                R.id.b000, R.id.bDot, R.id.bPlus, R.id.bSub, R.id.bMul, R.id.bDiv, R.id.bPercent, R.id.bLeftBracket,
                R.id.bRightBracket, R.id.bSquareRoot, R.id.bSquare, R.id.bTrans, R.id.bBackspace, R.id.bClear,
                R.id.bResult, R.id.bMemoryClear, R.id.bMemoryRead, R.id.bMemorySave, R.id.bMemoryPlus};
        for (int i = 0; i < names.length; i++) {
            KEYS.put(names[i], ids[i]);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default store the app reads, so tests can preset preferences and assert on the
     * PREFERENCE_ keys it writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Replaced when a test rebuilds MainActivity; stop() closes whichever controller is current.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Set before setup so results have a known precision; apply() updates the in-memory values
        // at once, so the new activity sees them.
        prefs.edit().putString("PREFERENCE_DIGITS", "10").apply();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openCalculator();
    }

    @After
    public void stop() {
        controller.close();
    }

    private void openCalculator() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer handler directly, then idles so the fragment transaction is committed
        // before keys are looked up.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.left_main_menu_01));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the keys named in the space-separated text; returns the display. */
    private String type(String keys) {
        // Keys are split on single spaces, and "00" and "000" are keys of their own, so "1 00" is
        // two clicks while "1 0 0" is three.
        for (String key : keys.split(" ")) {
            activity.findViewById(KEYS.get(key)).performClick();
        }
        // Idles once after all clicks, so any posted display update lands before the text is read.
        ShadowLooper.idleMainLooper();
        return text(R.id.txtCalc);
    }

    private String text(int id) {
        // Strips U+200E left-to-right marks, so comparisons see only digits, separators and
        // operators.
        return ((TextView) activity.findViewById(id)).getText().toString().replace("\u200E", "");
    }

    private View popup() {
        // Robolectric records the most recent popup shown in the app; with none shown,
        // getContentView throws a NullPointerException.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup.getContentView();
    }

    private void tapPopupButton(String label) {
        // Assumes the popup root is a LinearLayout with buttons as direct children; every button
        // with the label is clicked, and nothing happens if none matches.
        LinearLayout content = (LinearLayout) popup();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                child.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private boolean menu(int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Dispatches the item as if the user chose it; the result reports whether anything handled
        // it.
        boolean handled = toolbar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void keypadArithmeticInStackAndExpressionModes() {
        assertEquals("19", type("1 2 + 7 ="));
        // The stack line keeps the expression with its result after =.
        assertEquals("12+7 = 19", text(R.id.txtStack));
        assertEquals("3.5", type("C 7 ÷ 2 ="));
        assertEquals("20", type("C ( 2 + 3 ) × 4 ="));
        // The percent is taken of the left operand: 10% of 200 is 20, so 200 + 20 = 220.
        assertEquals("220", type("C 2 0 0 + 1 0 % ="));
        // √16 + 2² = 4 + 4 = 8.
        assertEquals("8", type("C √ 1 6 + 2 ² ="));
        // Stack mode starts from 0: the operator comes first.
        assertEquals("-8", type("C - 8 ="));

        // Division by zero shows a toast and leaves the expression 5÷0 on the display instead of a
        // result.
        type("C 5 ÷ 0 =");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.text_error_divide_by_zero)));
        assertEquals("5÷0", text(R.id.txtCalc));
        type("C ÷ 0 =");
        // Starting from 0, this is 0÷0 and gives the same toast.
        assertEquals(activity.getString(R.string.text_error_divide_by_zero), ShadowToast.getTextOfLatestToast());

        // ± flips 12 to -12 and back; ⌫ then leaves 1, and 00 and 000 append five zeros, shown as
        // 100,000 with a grouping separator.
        assertEquals("-12", type("C 1 2 ±"));
        assertEquals("12", type("±"));
        assertEquals("1", type("⌫"));
        assertEquals("100,000", type("00 000"));
        assertEquals("100,000.5", type(". 5"));
        assertEquals("0", type("C"));
        assertEquals("", text(R.id.txtStack));
        type("1 + 2 =");
        // The toolbar clear item resets both the display and the stack, as C does.
        menu(R.id.menuItemCalcClear);
        assertEquals("0", text(R.id.txtCalc));
        assertEquals("", text(R.id.txtStack));
    }

    @Test
    public void digitsAndRoundingSettingsShapeResults() {
        // With 2 digits, 2÷3 = 0.666…; the mode stored as "4" gives 0.67, while the one stored as
        // "1" below gives 0.66.
        prefs.edit().putString("PREFERENCE_DIGITS", "2").putString("PREFERENCE_CALC_ROUNDING_MODE", "4").apply();
        openCalculator();
        assertEquals("0.67", type("2 ÷ 3 ="));
        prefs.edit().putString("PREFERENCE_CALC_ROUNDING_MODE", "1").apply();
        openCalculator();
        assertEquals("0.66", type("2 ÷ 3 ="));

        prefs.edit().putString("PREFERENCE_DIGITS", "10").apply();
        openCalculator();
        // 1 ÷ 30,000,000 = 0.0000000333…, which 10 decimal places cut to 0.0000000333 in plain
        // notation.
        assertEquals("0.0000000333", type("1 ÷ 3 0 0 0 0 0 0 0 ="));
    }

    private String memory() {
        // Removes the memory label, leaving the value, or an empty string when memory is empty.
        return text(R.id.txtMemory).replace(activity.getString(R.string.text_memory), "").trim();
    }

    @Test
    public void memoryKeysAndPopupKeepASharedLastingMemory() {
        type("5 MS");
        assertEquals("5", memory());
        type("3 M+");
        // The M+ key opens a popup of memory operations; its M+ button adds the shown 3 to the
        // stored 5, giving 8.
        tapPopupButton("M+");
        assertEquals("8", memory());
        assertEquals("8", type("C MR"));
        type("C 2 M+");
        // Multiplies memory by the shown 2: 8 × 2 = 16.
        tapPopupButton("M×");
        type("C 4");
        // The toolbar memory item opens the same popup: 16 ÷ 4 = 4, then 4 − 1 = 3.
        menu(R.id.menuItemCalcMemory);
        tapPopupButton("M÷");
        type("C 1 M+");
        tapPopupButton("M−");
        assertEquals("3", memory());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Switching to drawer item 08 keeps the memory line, so memory is shared across screens.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.left_main_menu_08));
        ShadowLooper.idleMainLooper();
        assertEquals("3", memory());

        controller.close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A fresh activity reads memory back from preferences.
        assertEquals("3", memory());
        type("MC");
        assertEquals("", memory());
        // MC stores an empty string rather than removing the key; a removed key would return the
        // null default.
        assertEquals("", prefs.getString("PREFERENCE_CALC_MEMORY_VALUE", null));

        // An unfinished expression is not saved.
        type("2 + MS");
        // MS on an expression ending in an operator stores nothing and shows this toast.
        assertEquals("", memory());
        assertEquals("", prefs.getString("PREFERENCE_CALC_MEMORY_VALUE", null));
        assertEquals(activity.getString(R.string.text_error_ends_with_operator), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void memoryKeepsAGermanDecimalNumber() {
        // In the German locale the . key enters the decimal separator, shown as a comma, with
        // periods as grouping separators.
        assertEquals("1.234,5", type("1 2 3 4 . 5"));
        type("MS");
        assertEquals("1.234,5", memory());
        controller.close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The stored value is parsed back in the same locale, so MR shows it unchanged.
        assertEquals("1.234,5", type("MR"));
    }

    @Test
    public void historyListsResultsNewestFirstAndPastesATappedNumber() {
        // The second sum starts from 0 in stack mode, so it is logged as 0 - 5 = -5.
        type("1 2 + 7 = C - 5 =");
        type("C");
        activity.findViewById(R.id.linearPopupHistory).performClick();
        TextView history = popup().findViewById(R.id.text_calc_history);
        String shown = history.getText().toString().replace("\u200E", "");
        // Newest entry first, each entry followed by a blank line.
        assertEquals("0 - 5 = -5\n\n12+7 = 19\n\n", shown);
        shadowOf(app).getLatestPopupWindow().dismiss();
        menu(R.id.menuItemCalcHistory);
        // The toolbar history item shows the same TextView instance, compared by identity since
        // View does not override equals.
        assertEquals(history, popup().findViewById(R.id.text_calc_history));

        // Tap "-5", the result of the newest entry.
        assertEquals("-5", tapLink(history, 2));

        // Back in the app the popup is still open; Clear empties the history.
        tapPopupButton(activity.getString(R.string.text_clear_history));
        // Clearing stores an empty string under the history key rather than removing it.
        assertEquals("", prefs.getString("PREFERENCE_CALC_HISTORY_DATA", null));
    }

    /** Taps the history popup's link at the index, as the system routes it through LinkActivity; returns the display. */
    private String tapLink(TextView history, int index) {
        Spanned links = (Spanned) history.getText();
        // The test relies on spans coming in text order with three number links per entry, so in 0
        // - 5 = -5 index 2 is -5 and index 5 is the result of the second entry.
        links.getSpans(0, links.length(), URLSpan.class)[index].onClick(history);
        // URLSpan.onClick starts an ACTION_VIEW intent; resolving it through the package manager
        // checks that LinkActivity is declared to handle it.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Only create() runs, so LinkActivity must start the return intent while it is being
        // created.
        Activity link = Robolectric.buildActivity(LinkActivity.class, view).create().get();
        Intent back = shadowOf(link).getNextStartedActivity();
        // Sends MainActivity to the background and back with the return intent, as the system
        // would deliver it through onNewIntent.
        controller.pause().stop().newIntent(back).restart().start().resume();
        ShadowLooper.idleMainLooper();
        return text(R.id.txtCalc);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void historyLinksPasteGermanNumbersWhole() {
        // The leading + starts from 0, giving 0 + 1.234,5.
        type("+ 1 2 3 4 . 5 = C - 1 . 5 =");
        activity.findViewById(R.id.linearPopupHistory).performClick();
        TextView history = popup().findViewById(R.id.text_calc_history);
        assertEquals("0 - 1,5 = -1,5\n\n0 + 1.234,5 = 1.234,5\n\n", history.getText().toString().replace("\u200E", ""));
        assertEquals("-1,5", tapLink(history, 2));
        assertEquals("1.234,5", tapLink(history, 5));

        // An expression is stored in the internal form too.
        type("C 1 . 5 + 2 =");
        // History is stored with <br /> separators and numbers in the internal form 1.5, whatever
        // the display locale.
        assertTrue(prefs.getString("PREFERENCE_CALC_HISTORY_DATA", "").startsWith("1.5+2 = 3.5<br />"));
    }

    @Test
    public void copyAndSendTheDisplay() {
        type("0");
        activity.findViewById(R.id.bMore).performClick();
        // A display of 0 counts as no data, so nothing is copied.
        assertEquals(activity.getString(R.string.text_no_data), ShadowToast.getTextOfLatestToast());

        type("1 2 3 4");
        activity.findViewById(R.id.bMore).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text keeps the grouping separator as displayed.
        assertEquals("1,234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.bSend).performClick();
        // Sharing starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT; this
        // getParcelableExtra overload needs API 33.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("1,234", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuTogglesSettingsAndOpensItsScreens() {
        assertEquals("EN", text(R.id.txtCountry));
        menu(R.id.menuItemCalcLang);
        assertEquals("", text(R.id.txtCountry));
        assertEquals("10 DECIMAL POINT, HALF UP", text(R.id.txtCalcInfo));
        menu(R.id.menuItemCalcInfo);
        assertEquals("", text(R.id.txtCalcInfo));
        menu(R.id.menuItemCalcSound);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgSound).getVisibility());
        menu(R.id.menuItemCalcShake);
        assertEquals(View.GONE, activity.findViewById(R.id.imgShake).getVisibility());
        menu(R.id.menuItemCalcVibeOnTap);
        assertEquals(View.GONE, activity.findViewById(R.id.imgVibration).getVisibility());
        // After one toggle each, the locale, rounding info, shake and vibrate flags are off and
        // sound is on.
        assertEquals("[false, false, true, false, false]", "[" + prefs.getBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", true)
                + ", " + prefs.getBoolean("PREFERENCE_VIEW_ROUNDING_MODE", true) + ", " + prefs.getBoolean("PREFERENCE_SOUND", false)
                + ", " + prefs.getBoolean("PREFERENCE_SHAKE", true) + ", " + prefs.getBoolean("PREFERENCE_VIBRATE", true) + "]");

        // Keypad position: bottom right leaves a gap on the left and at the top.
        menu(R.id.menuItemCalcPosition);
        ListView positions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the dialog's list is the option stored as BR.
        positions.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        View keypad = activity.findViewById(R.id.mainLayout);
        float dp = activity.getResources().getDisplayMetrics().density;
        assertEquals("BR", prefs.getString("PREFERENCE_CALC_POSITION", null));
        // The 60 dp and 90 dp gaps are converted with the screen density and rounded, e.g. 60 ×
        // 2.0 = 120 px.
        assertEquals(Math.round(60 * dp), keypad.getPaddingLeft());
        assertEquals(Math.round(90 * dp), keypad.getPaddingTop());

        int keyColor = ((Button) activity.findViewById(R.id.b7)).getCurrentTextColor();
        menu(R.id.menuItemCalcThema);
        Intent themes = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeSelectionActivity.class.getName(), themes.getComponent().getClassName());
        // Simulates ThemeSelectionActivity returning the tokyo theme.
        shadowOf(activity).receiveResult(themes, Activity.RESULT_OK, new Intent().putExtra("selected_theme", "tokyo"));
        ShadowLooper.idleMainLooper();
        assertEquals(CalculatorThemeManager.getTheme("tokyo").numberBtnText, ((Button) activity.findViewById(R.id.b7)).getCurrentTextColor());
        // Guards against a theme whose key color equals the one shown before.
        assertNotEquals(keyColor, ((Button) activity.findViewById(R.id.b7)).getCurrentTextColor());

        // The status bar notification, once allowed, is posted through MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        menu(R.id.menuItemCalcNotification);
        // Advances the looper clock by 100 ms, so any work posted with a short delay runs before
        // the count.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, shadowOf(notifications).size());

        menu(R.id.menuItemCalcScientific);
        assertEquals(activity.getString(R.string.text_function_not_unavailable), ShadowToast.getTextOfLatestToast());
        menu(R.id.menuItemCalcRecommend);
        // The chooser is started through the application context, so it is read from the app's
        // shadow rather than the activity's.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        // Only checks that the privacy item is handled.
        assertTrue(menu(R.id.menuItemCalcPrivacyOptions));
        menu(R.id.menuItemRemoveAds);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu(R.id.menuItemCalcImageSearch);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // A search result carrying drawer id 02 switches the screen to the tip calculator.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("menu_id", R.id.left_main_menu_02));
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof TipCalculatorFragment);
    }
}
