/*
 * Drives the shopping and everyday calculator screens of one MainActivity through its navigation
 * drawer: it types into fields, taps buttons and picks spinner rows, then reads the shown text
 * back. Each helper idles the main looper after acting, so posted work such as recalculation or
 * fragment swaps has finished before the next assertion. The open helper builds the activity once
 * per test and reuses it, which lets a test leave a screen and return to check which inputs
 * survived. Activities started by buttons or menu items are read from Robolectric's
 * started-activity queue, and each read takes one intent off it.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.activity.WorldTipsInfoActivity;
import com.evlavan.SmartCalculator.fragment.FuelCalculatorFragment;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tip, discount, percent, price per weight and quantity, fuel and GPA screens, driven from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingScreensTest {
    /**
     * Created by the first open call and kept for the whole test; the lifecycle steps in the
     * price-per-weight test run through it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null until open runs, so menu must not be called before the first open.
     */
    private MainActivity activity;

    /**
     * Returns the root view of whatever fragment is in the container after the switch, so a view
     * kept from an earlier call may belong to a fragment that has since been replaced.
     */
    private View open(int menuId) {
        // The first call creates, starts and resumes the activity; later calls reuse it, so screen
        // state carries across drawer picks.
        if (activity == null) activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the drawer handler directly with the menu item, so no drawer opening or animation
        // is involved.
        activity.onNavigationItemSelected(nav.getMenu().findItem(menuId));
        // Lets the fragment transaction and any posted work run before the container is read.
        ShadowLooper.idleMainLooper();
        // If the menu id opens no fragment, the container lookup returns null and this line throws
        // a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** Picks the action bar item with this title and returns the activity it started. */
    private Intent menu(int titleId) {
        // A fresh menu on each call, filled by the activity's own panel creation so its items
        // reflect the screen that is open now.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Every item with a matching title is selected, not just the first; if none matches, the
        // returned intent is null or one started earlier and never read.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(activity.getString(titleId))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
        ShadowLooper.idleMainLooper();
        // Takes the oldest unread started intent, so an activity started earlier and not yet read
        // would be returned instead of the one from this menu.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * setText fires the field's text watchers as typing would; the idle lets any recalculation
     * they post finish.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The item-selected callback is delivered through the looper, so without the idle the screen
     * would not yet have reacted to the pick.
     */
    private static void pick(View root, int spinnerId, int position) {
        ((Spinner) root.findViewById(spinnerId)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** The shown text without the left-to-right marks the screens put before numbers. */
    private static String text(View root, int id) {
        // Removes only U+200E; thousands separators, currency signs and units stay in the compared
        // string.
        return ((TextView) root.findViewById(id)).getText().toString().replace("\u200E", "");
    }

    /**
     * Needs Spanned text with at least one ForegroundColorSpan; plain text fails the cast, and
     * uncoloured text fails on the empty span array.
     */
    private static int color(View root, int id) {
        Spanned shown = (Spanned) ((TextView) root.findViewById(id)).getText();
        // Reads only the first span returned, so a field coloured in several parts reports just
        // that span's colour.
        return shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void tipSplitsTheBillStepsClearsAndOpensTheTipsGuide() {
        // Stored before the screen opens so the default tip is 18, which the Clear step at the end
        // expects to see restored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREFERENCE_TIP_PERCENT", "18").commit();
        // A bill of 100 at 15 percent split 2 ways gives a tip of 15, a total of 115 and 57.5
        // each, all shown with three decimals.
        View tip = open(R.id.left_main_menu_02);
        type(tip, R.id.editText01, "100");
        type(tip, R.id.editText02, "15");
        type(tip, R.id.editText05, "2");
        tap(tip, R.id.btnCalculate);
        assertEquals("15.000", text(tip, R.id.editText03));
        assertEquals("115.000", text(tip, R.id.editText04));
        assertEquals("57.500", text(tip, R.id.editText06));

        // Going to the discount screen and back checks that the tip inputs survive; the bill
        // returns reformatted to two decimals.
        open(R.id.left_main_menu_16);
        tip = open(R.id.left_main_menu_02);
        assertEquals("100.00", text(tip, R.id.editText01));
        assertEquals("15", text(tip, R.id.editText02));
        assertEquals("2", text(tip, R.id.editText05));

        // Each stepper moves by one: the bill goes from 100 to 101, the tip from 15 to 14 percent
        // and the people count from 2 to 3.
        tap(tip, R.id.imageButtonPlus01);
        tap(tip, R.id.imageButtonMinus02);
        tap(tip, R.id.imageButtonPlus05);
        assertEquals("101.00", text(tip, R.id.editText01));
        assertEquals("14.00", text(tip, R.id.editText02));
        assertEquals("3", text(tip, R.id.editText05));
        assertEquals("38.380", text(tip, R.id.editText06)); // (101 + 14.14) / 3

        // The help button and the menu item must both start the guide; the button's intent is read
        // first, so the menu call reads only its own.
        tap(tip, R.id.imageButtonTipHelp);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorldTipsInfoActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(WorldTipsInfoActivity.class.getName(), menu(R.string.text_tip_info).getComponent().getClassName());
        // Builds the guide from the intent the button sent and expects its title text exactly once
        // in the window.
        Activity shown = Robolectric.buildActivity(WorldTipsInfoActivity.class, guide).setup().get();
        ArrayList<View> title = new ArrayList<>();
        shown.getWindow().getDecorView().findViewsWithText(title, shown.getString(R.string.shop_tips_title), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());

        // Clear empties the bill and the split, but it puts back the stored 18 for the tip and 1
        // for the people count.
        tap(tip, R.id.buttonClear);
        assertEquals("", text(tip, R.id.editText01));
        assertEquals("18", text(tip, R.id.editText02));
        assertEquals("1", text(tip, R.id.editText05));
        assertEquals("", text(tip, R.id.editText06));
    }

    @Test
    public void discountAddsTaxTakesTheDiscountAndSharesTheLines() {
        // Tax comes first and the discount is taken from the taxed price: 10,000 plus 10 percent
        // is 11,000, 20 percent of that is 2,200, which leaves 8,800.
        View discount = open(R.id.left_main_menu_16);
        type(discount, R.id.editTextPrice, "10000");
        type(discount, R.id.editTextTaxRate, "10");
        type(discount, R.id.editTextDiscountRate, "20");
        tap(discount, R.id.btnCalculate);
        // The typed price is regrouped with a thousands separator but gets no decimals, unlike the
        // computed fields.
        assertEquals("10,000", text(discount, R.id.editTextPrice));
        assertEquals("11,000.00", text(discount, R.id.editTextPriceWithTax));
        assertEquals("2,200.00", text(discount, R.id.editTextDiscountAmount));
        assertEquals("8,800.00", text(discount, R.id.editTextFinalPrice));

        // Send is expected to start a chooser; the shared text sits under EXTRA_TEXT in the intent
        // that the chooser wraps.
        tap(discount, R.id.buttonSend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).replace("\u200E", "");
        // Each line is matched as label, spaced colon, value and newline, so a change in that
        // layout fails here even when the numbers are right.
        assertTrue(shared, shared.contains(activity.getString(R.string.text_discount_original_price) + " : 10,000\n"));
        assertTrue(shared, shared.contains(activity.getString(R.string.text_discount_tax_rate) + " : 10%\n"));
        assertTrue(shared, shared.contains(activity.getString(R.string.text_discount_price_with_tax) + " : 11,000.00\n"));
        assertTrue(shared, shared.contains(activity.getString(R.string.text_discount_discount_amount) + " : 2,200.00\n"));
        assertTrue(shared, shared.contains(activity.getString(R.string.text_discount_final_price) + " : 8,800.00\n"));
    }

    @Test
    public void percentStepsLogEachStepAndTheSearchMenuOpensTheSearchScreen() {
        // The rows apply in order to the running result: 10,000 minus 20 percent is 8,000, plus
        // 500 is 8,500, and plus 10 percent of 8,500 (850) is 9,350.
        View percent = open(R.id.left_main_menu_20);
        type(percent, R.id.editTextOriginalValue, "10000");
        type(percent, R.id.editTextValue1, "20");         // - %
        // Position 1 gives plus in an operator spinner and number in a type spinner, as the
        // trailing comments read; the first row is left as it stands, minus and percent.
        pick(percent, R.id.spinnerOp2, 1);
        pick(percent, R.id.spinnerType2, 1);
        type(percent, R.id.editTextValue2, "500");        // + Num
        pick(percent, R.id.spinnerOp3, 1);
        type(percent, R.id.editTextValue3, "10");         // + %
        tap(percent, R.id.btnCalculate);
        // Each log line is checked on its own with contains, so their order and any extra lines
        // are not checked.
        String steps = text(percent, R.id.textViewSteps);
        assertTrue(steps, steps.contains("10,000 - 20% (2,000) = 8,000"));
        assertTrue(steps, steps.contains("8,000 + 500 = 8,500"));
        assertTrue(steps, steps.contains("8,500 + 10% (850) = 9,350"));
        assertEquals("9,350", text(percent, R.id.editTextFinalResult));

        // The search menu only starts SearchActivity; its answer, carrying the chosen drawer id,
        // is fed back by hand as a result.
        Intent search = menu(R.string.text_search);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // receiveResult pairs the result with the started intent, so the intent returned by the
        // menu call must be the one passed here.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("menu_id", R.id.left_main_menu_24));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FuelCalculatorFragment);
    }

    @Test
    public void pricePerWeightMarksDearestAndCheapestAndOpensTheOnlineShops() throws Exception {
        // The price per gram is price over weight: 3000/500 = 6 and 5000/1000 = 5; the 100-gram
        // figures are those values times 100.
        View price = open(R.id.left_main_menu_13);
        type(price, R.id.weight1, "500");
        type(price, R.id.price1, "3000");
        type(price, R.id.weight2, "1000");
        type(price, R.id.price2, "5000");
        tap(price, R.id.btnCalculate);
        assertEquals("6.00", text(price, R.id.price1g1));
        assertEquals("5.00", text(price, R.id.price1g2));
        assertEquals("600.00", text(price, R.id.price100g1));
        assertEquals("500.00", text(price, R.id.price100g2));
        assertEquals(0xFFF44336, color(price, R.id.price1g1));  // red: dearest
        assertEquals(0xFF2196F3, color(price, R.id.price1g2));  // blue: cheapest

        // Opening the shops leaves this activity running; the lifecycle calls below reproduce
        // coming back to it without recreating it.
        Intent shops = menu(R.string.text_online_shop);
        assertEquals(WorldOnlineShopActivity.class.getName(), shops.getComponent().getClassName());
        type(price, R.id.weight3, "200");                       // typed, not calculated
        controller.pause().stop().restart().start().resume();  // back from the shops
        ShadowLooper.idleMainLooper();
        // The uncalculated input and the result panel are both expected to outlive the stop and
        // restart.
        assertEquals("200", text(price, R.id.weight3));
        assertEquals(View.VISIBLE, price.findViewById(R.id.linearLayoutResult).getVisibility());
        // The shops screen is built from the menu's intent and must load the bundled page; opening
        // the asset throws if the file is not packaged.
        Activity shown = Robolectric.buildActivity(WorldOnlineShopActivity.class, shops).setup().get();
        WebView page = shown.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/online_shops.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shown.getAssets().open("html/online_shops.html"));
    }

    @Test
    public void pricePerQuantityGivesUnitAndTenUnitPrices() {
        // The unit price is price over quantity: 3000/10 = 300 and 6000/25 = 240; the ten-unit
        // prices are ten times those.
        View quantity = open(R.id.left_main_menu_15);
        type(quantity, R.id.quantity1, "10");
        type(quantity, R.id.price1, "3000");
        type(quantity, R.id.quantity2, "25");
        type(quantity, R.id.price2, "6000");
        tap(quantity, R.id.btnCalculate);
        assertEquals("300.00", text(quantity, R.id.price1unit1));
        assertEquals("240.00", text(quantity, R.id.price1unit2));
        assertEquals("3,000.00", text(quantity, R.id.price10unit1));
        assertEquals("2,400.00", text(quantity, R.id.price10unit2));

        // After Clear, leaving and returning must not bring old inputs back; joining two fields
        // checks that both are empty in one assertion.
        tap(quantity, R.id.btnClear);
        open(R.id.left_main_menu_13);
        quantity = open(R.id.left_main_menu_15);
        assertEquals("", text(quantity, R.id.quantity1) + text(quantity, R.id.price2));
    }

    @Test
    public void fuelCostEfficiencyAndRangeInEveryUnitThenReset() {
        // There is no Calculate tap here: each typed value is expected to update the result at
        // once. For example, 100 km at 12.5 km/L needs 8 L, which costs 14,400 at 1800 a litre.
        View fuel = open(R.id.left_main_menu_24);
        type(fuel, R.id.editTextDistance, "100");
        type(fuel, R.id.editTextEfficiency, "12.5");
        type(fuel, R.id.editTextPrice, "1800");
        assertEquals("$ 14,400", text(fuel, R.id.textViewResultValue));
        assertEquals("Fuel needed: 8 L", text(fuel, R.id.textViewResultDetail1));
        // A round trip doubles the distance, so fuel and cost double too; One way is restored so
        // the later tabs start from a single trip.
        tap(fuel, R.id.toggleRoundTrip);
        assertEquals("$ 28,800", text(fuel, R.id.textViewResultValue));
        assertEquals("Fuel needed: 16 L", text(fuel, R.id.textViewResultDetail1));
        tap(fuel, R.id.toggleOneWay);

        // 300 km on 20 L gives 15 km/L; unit position 1 switches to litres per 100 km, and 100/15
        // shows as 6.67.
        tap(fuel, R.id.tabEfficiency);
        type(fuel, R.id.editTextDistance, "300");
        type(fuel, R.id.editTextFuelAmount, "20");
        assertEquals("15 km/L", text(fuel, R.id.textViewResultValue));
        pick(fuel, R.id.spinnerEfficiencyUnit, 1);
        assertEquals("6.67 L/100km", text(fuel, R.id.textViewResultValue));

        // The unit goes back to km/L at position 0; 40 L at 15 km/L covers 600 km, and
        // distance-unit position 1 shows that as 600/1.609344 = 372.82 mi.
        tap(fuel, R.id.tabDistance);
        pick(fuel, R.id.spinnerEfficiencyUnit, 0);
        type(fuel, R.id.editTextFuelAmount, "40");
        type(fuel, R.id.editTextEfficiency, "15");
        assertEquals("600 km", text(fuel, R.id.textViewResultValue));
        pick(fuel, R.id.spinnerDistanceUnit, 1);
        assertEquals("372.82 mi", text(fuel, R.id.textViewResultValue));

        // The distance stays in miles from the pick above. 100/30 = 3.33 US gallons, and times 3.5
        // that is 11.67; efficiency positions 2 and 3 are US and UK MPG, and volume positions 1
        // and 2 are US and UK gallons.
        tap(fuel, R.id.tabFuelCost);                 // 100 mi at 30 MPG(US), 3.5 per US gallon
        type(fuel, R.id.editTextDistance, "100");
        pick(fuel, R.id.spinnerEfficiencyUnit, 2);
        pick(fuel, R.id.spinnerVolumeUnit, 1);
        type(fuel, R.id.editTextEfficiency, "30");
        type(fuel, R.id.editTextPrice, "3.5");
        assertEquals("$ 11.67", text(fuel, R.id.textViewResultValue));
        assertEquals("Fuel needed: 3.33 gal(US)", text(fuel, R.id.textViewResultDetail1));
        pick(fuel, R.id.spinnerEfficiencyUnit, 3);   // 100 mi at 40 MPG(UK), per UK gallon
        pick(fuel, R.id.spinnerVolumeUnit, 2);
        type(fuel, R.id.editTextEfficiency, "40");
        // 100/40 = 2.5 UK gallons; the price unit label follows the volume spinner.
        assertEquals("Fuel needed: 2.5 gal(UK)", text(fuel, R.id.textViewResultDetail1));
        assertEquals("/ gal(UK)", text(fuel, R.id.textViewPriceUnit));

        // Reset is pressed from another tab to check that it also returns to the cost tab, whose
        // price input shows again.
        tap(fuel, R.id.tabEfficiency);
        tap(fuel, R.id.buttonReset);
        assertEquals("", text(fuel, R.id.editTextDistance));
        assertEquals("", text(fuel, R.id.editTextFuelAmount));
        assertEquals(View.VISIBLE, fuel.findViewById(R.id.layoutPriceInput).getVisibility()); // back to the cost tab
        assertEquals("$ 0.00", text(fuel, R.id.textViewResultValue));
    }

    @Test
    public void gpaWeighsCoursesDeletesKeepsTheListAndResetsAfterAsking() {
        // The list starts with one row, so the average starts at that row's grade.
        View gpa = open(R.id.left_main_menu_25);
        ViewGroup courses = gpa.findViewById(R.id.layoutCourseList);
        assertEquals(1, courses.getChildCount());             // one course: A, 3 credits
        // Scale positions 2 and 1 show 4.3 and 4.0; 4.0 stays chosen for the sums below.
        pick(gpa, R.id.spinnerGpaScale, 2);
        assertEquals("/ 4.3", text(gpa, R.id.textViewGpaScale));
        pick(gpa, R.id.spinnerGpaScale, 1);
        assertEquals("/ 4.0", text(gpa, R.id.textViewGpaScale));
        tap(gpa, R.id.togglePlusMinusOff);                    // grades A, B, C, D, F
        tap(gpa, R.id.buttonAddCourse);
        // Rows are reached by child index, so the added course is child 1. Credits position 2 is 3
        // credits, so the GPA is (4×3 + 3×3)/6 = 3.50.
        pick(courses.getChildAt(1), R.id.spinnerCredits, 2);  // 3 credits
        pick(courses.getChildAt(1), R.id.spinnerGrade, 1);    // B
        assertEquals("3.50", text(gpa, R.id.textViewGpaValue));
        tap(gpa, R.id.togglePlusMinusOff);                    // already on: the grades stay
        assertEquals("3.50", text(gpa, R.id.textViewGpaValue));
        assertEquals("6", text(gpa, R.id.textViewTotalCredits));
        assertEquals("2", text(gpa, R.id.textViewTotalCourses));

        tap(gpa, R.id.buttonAddCourse);
        // A C over 4 credits gives (12 + 9 + 2×4)/10 = 2.90; deleting that row drops it from the
        // sums, which gives 3.50 again.
        pick(courses.getChildAt(2), R.id.spinnerCredits, 3);  // 4 credits
        pick(courses.getChildAt(2), R.id.spinnerGrade, 2);    // C
        assertEquals("2.90", text(gpa, R.id.textViewGpaValue));
        tap(courses.getChildAt(2), R.id.buttonDeleteCourse);
        assertEquals(2, courses.getChildCount());
        assertEquals("3.50", text(gpa, R.id.textViewGpaValue));

        // The rows, their picks and the result are expected to come back after leaving and
        // reopening the screen.
        open(R.id.left_main_menu_16);
        gpa = open(R.id.left_main_menu_25);
        courses = gpa.findViewById(R.id.layoutCourseList);
        assertEquals(2, courses.getChildCount());
        assertEquals("3.50", text(gpa, R.id.textViewGpaValue));
        assertEquals("B", ((Spinner) courses.getChildAt(1).findViewById(R.id.spinnerGrade)).getSelectedItem());

        // Reset asks first: the list is unchanged while the dialog is open, and the positive
        // button brings back the single default A row, which gives 4.00.
        tap(gpa, R.id.buttonReset);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, courses.getChildCount());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, courses.getChildCount());
        assertEquals("4.00", text(gpa, R.id.textViewGpaValue));
        assertEquals("1", text(gpa, R.id.textViewTotalCourses));
    }

    @Test
    public void emptyInputsAreRefusedWithAMessage() {
        // Only the latest toast is compared, so each refusal is checked right after its own tap.
        View discount = open(R.id.left_main_menu_16);
        tap(discount, R.id.btnCalculate);
        assertEquals(activity.getString(R.string.text_discount_enter_price), ShadowToast.getTextOfLatestToast());
        type(discount, R.id.editTextPrice, "10000");
        tap(discount, R.id.buttonSend);
        assertEquals(activity.getString(R.string.text_discount_no_data), ShadowToast.getTextOfLatestToast());

        View percent = open(R.id.left_main_menu_20);
        tap(percent, R.id.btnCalculate);
        assertEquals(activity.getString(R.string.text_percent_enter_original), ShadowToast.getTextOfLatestToast());
    }
}
