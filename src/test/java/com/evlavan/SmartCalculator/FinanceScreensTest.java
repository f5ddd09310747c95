/*
 * Checks the loan, savings and deposit screens and the World Bank info screen by driving
 * MainActivity under Robolectric and reading only its views. open picks a drawer item on one
 * activity, built on first use, and returns the root view of the fragment that lands in
 * fragment_container. calculate fills the three inputs, switches the term toggle on, picks a
 * spinner type and taps Calculate. text, number, rows, cell and columnSum then read the summary
 * fields and the schedule list. Each tap is followed by idling the main looper, so posted work
 * finishes before the asserts run.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.activity.WorldBankInfoActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The loan, savings and deposit screens (drawer items 10, 11, 12) and the World Bank info screen. */
@RunWith(RobolectricTestRunner.class)
public class FinanceScreensTest {

    /**
     * The two arrays run in parallel: index i of SCREENS goes with index i of SPINNERS (loan,
     * savings, deposit), and the loop at the inputs test relies on that pairing.
     */
    private static final int[] SCREENS = {R.id.left_main_menu_10, R.id.left_main_menu_11, R.id.left_main_menu_12};
    private static final int[] SPINNERS = {R.id.spinnerLoanType, R.id.spinnerSavingsType, R.id.spinnerDepositType};

    /**
     * JUnit makes a new test instance for each test method, so this starts out null and each test
     * gets its own activity, shared by all the screens it opens.
     */
    private MainActivity activity;

    private View open(int item) {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the selection handler directly with the menu item instead of clicking through the
        // drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        // Idling lets the fragment transaction commit, so findFragmentById sees the new screen and
        // not the previous one.
        ShadowLooper.idleMainLooper();
        // requireView throws when the fragment has no view yet, which fails the test instead of
        // returning null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    /** Types the inputs with the term in months, picks the type and taps Calculate. */
    private static void calculate(View screen, int spinner, int type, String amount, String rate, String term) {
        ((TextView) screen.findViewById(R.id.editText01)).setText(amount);
        ((TextView) screen.findViewById(R.id.editText02)).setText(rate);
        ((TextView) screen.findViewById(R.id.editText03)).setText(term);
        ((ToggleButton) screen.findViewById(R.id.togglePeriodType)).setChecked(true);
        ((Spinner) screen.findViewById(spinner)).setSelection(type);
        tap(screen, R.id.btnCalculate);
    }

    private static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        // Strips the left-to-right mark that the screens put into the numbers they display, so
        // asserts compare plain text such as "300,000".
        return ((TextView) view.findViewById(id)).getText().toString().replace("\u200E", "");
    }

    private static double number(String text) {
        // Drops the grouping commas, so "272,897.81" parses as 272897.81.
        return Double.parseDouble(text.replace(",", ""));
    }

    private static int rows(View screen) {
        return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static String cell(View screen, int row, int id) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // RecyclerView binds only the rows it lays out, so scrolling to the row and idling gives
        // it a view holder; without this an off-screen row would have none.
        list.scrollToPosition(row);
        ShadowLooper.idleMainLooper();
        return text(list.findViewHolderForAdapterPosition(row).itemView, id);
    }

    private static double columnSum(View screen, int id) {
        double sum = 0;
        // Scrolls to and reads every row in turn, so the sum covers the whole schedule and not
        // just the visible part.
        for (int row = 0; row < rows(screen); row++) sum += number(cell(screen, row, id));
        return sum;
    }

    private static void tapMenu(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared without regard to case, and the first match is the one that
            // runs.
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // Reached only when no item has that title, which turns a renamed menu entry into a clear
        // failure.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void loanSchedulesStartTheMonthAfterAndMatchTheirTotals() {
        // January 15 is picked as the start date so that the first schedule row can be expected in
        // February.
        View loan = open(R.id.left_main_menu_10);
        tap(loan, R.id.editText04);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 0 is January and the field reads 2025-01-15.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2025-01-15", text(loan, R.id.editText04));

        // Totals for 10,000,000 at 5% over 12 months. Type 2's 500,000 is 10,000,000 × 5%, paid as
        // 41,666.67 each month. Type 1's 270,833.33 is 41,666.67 × 78 / 12, where 78 = 12 + 11 + …
        // + 1. Type 0's figure comes with equal monthly payments.
        String[] totalInterest = {"272,897.81", "270,833.33", "500,000"};
        for (int type = 0; type < 3; type++) {
            calculate(loan, R.id.spinnerLoanType, type, "10000000", "5", "12");
            assertEquals(totalInterest[type], text(loan, R.id.text11));
            assertEquals(12, rows(loan));
            assertEquals("2025-02", cell(loan, 0, R.id.text02));
            assertEquals("2026-01", cell(loan, 11, R.id.text02));
            // The last row's text06 reads 0.00 for every type.
            assertEquals("0.00", cell(loan, 11, R.id.text06));
            // Each row is rounded to cents, so the column sums may drift from the totals; 0.06
            // covers that over 12 rows.
            assertEquals(number(text(loan, R.id.text11)), columnSum(loan, R.id.text05), 0.06);
            assertEquals(number(text(loan, R.id.text12)), columnSum(loan, R.id.text03), 0.06);
            if (type == 0) assertEquals(cell(loan, 0, R.id.text03), cell(loan, 11, R.id.text03)); // equal payments
            if (type == 2) assertEquals("41,666.67", cell(loan, 0, R.id.text05));
        }
        // The toggle off counts the term in years: 1 year is 12 monthly rows.
        ((ToggleButton) loan.findViewById(R.id.togglePeriodType)).setChecked(false);
        ((TextView) loan.findViewById(R.id.editText03)).setText("1");
        // The toggle stays off, so the "1" is read in years.
        tap(loan, R.id.btnCalculate);
        assertEquals(12, rows(loan));
    }

    @Test
    public void savingsCompoundNeverPaysLessThanSimple() {
        View savings = open(R.id.left_main_menu_11);
        // Savings of 100 a month at 12% a year over 2 months. Simple interest gives 1 + 2 = 3 on
        // 200 paid in. Compound gives 1 + 2.01 = 3.01, because the second month also earns on the
        // first month's interest.
        calculate(savings, R.id.spinnerSavingsType, 0, "100", "12", "2");
        assertEquals("3", text(savings, R.id.text11));
        assertEquals("203", text(savings, R.id.text12));
        calculate(savings, R.id.spinnerSavingsType, 1, "100", "12", "2");
        assertEquals("3.01", text(savings, R.id.text11));
        assertEquals("203.01", text(savings, R.id.text12));

        calculate(savings, R.id.spinnerSavingsType, 0, "1000", "5", "36");
        double simple = number(text(savings, R.id.text11));
        calculate(savings, R.id.spinnerSavingsType, 1, "1000", "5", "36");
        // Over 36 months compounding must pay strictly more, not just as much.
        assertTrue(number(text(savings, R.id.text11)) > simple);
        // The tolerance of 0.2 absorbs the rounding of 36 rows of interest.
        assertEquals(number(text(savings, R.id.text11)), columnSum(savings, R.id.text05), 0.2);
    }

    @Test
    public void depositPaysSimpleAndMonthlyCompoundAndShowsLargeCells() {
        View deposit = open(R.id.left_main_menu_12);
        // A 10,000,000 deposit at 3% a year earns 25,000 a month with simple interest, so it earns
        // 300,000 over 12 months.
        calculate(deposit, R.id.spinnerDepositType, 0, "10000000", "3", "12");
        assertEquals("300,000", text(deposit, R.id.text11));
        assertEquals("10,300,000", text(deposit, R.id.text12));
        // Row 0 shows one month's interest added (10,025,000) next to the untouched principal in
        // text04.
        assertEquals("10,025,000", cell(deposit, 0, R.id.text03));
        assertEquals("10,000,000.00", cell(deposit, 0, R.id.text04));
        assertEquals("10,300,000", cell(deposit, 11, R.id.text06));

        calculate(deposit, R.id.spinnerDepositType, 1, "10000000", "3", "12");
        // Monthly compounding at 0.25% gives 10,000,000 × (1.0025^12 − 1) ≈ 304,159.57. The last
        // row rounds its balance to a whole 10,304,160.
        assertEquals("304,159.57", text(deposit, R.id.text11));
        assertEquals("10,304,160", cell(deposit, 11, R.id.text06));
    }

    @Test
    public void termButtonsStepPastTwoDigits() {
        for (int screen : SCREENS) {
            View view = open(screen);
            TextView term = view.findViewById(R.id.editText03);
            term.setText("99");
            // 99 to 100 and 120 to 119 check that the term steps properly across the change in
            // digit count, both up and down.
            tap(view, R.id.imageButtonPlus03);
            assertEquals("100", text(view, R.id.editText03));
            term.setText("120");
            tap(view, R.id.imageButtonMinus03);
            assertEquals("119", text(view, R.id.editText03));
            // The principal and the rate stop at 0 too.
            ((TextView) view.findViewById(R.id.editText01)).setText("0");
            tap(view, R.id.imageButtonMinus01);
            assertEquals("0", text(view, R.id.editText01));
            ((TextView) view.findViewById(R.id.editText02)).setText("0.5");
            tap(view, R.id.imageButtonMinus02);
            // From 0.5 one step down gives 0.00, so the rate never goes below zero.
            assertEquals("0.00", text(view, R.id.editText02));
        }
    }

    @Test
    public void inputsComeBackClearEmptiesThemAndTermZeroShowsTheError() {
        for (int i = 0; i < SCREENS.length; i++) {
            View view = open(SCREENS[i]);
            calculate(view, SPINNERS[i], 1, "2500000", "4.5", "24");
            // Index (i + 1) % 3 wraps, so the deposit screen (i = 2) switches to the loan screen
            // before coming back.
            open(SCREENS[(i + 1) % 3]);
            view = open(SCREENS[i]);
            // The principal comes back with grouping commas, while the rate and term come back as
            // typed.
            assertEquals("2,500,000", text(view, R.id.editText01));
            assertEquals("4.5", text(view, R.id.editText02));
            assertEquals("24", text(view, R.id.editText03));
            assertEquals(1, ((Spinner) view.findViewById(SPINNERS[i])).getSelectedItemPosition());

            tap(view, R.id.btnClear);
            assertEquals("", text(view, R.id.editText01) + text(view, R.id.editText02) + text(view, R.id.editText03));
            // After Clear the summary row is hidden again, not just emptied.
            assertEquals(View.INVISIBLE, view.findViewById(R.id.linearSummary).getVisibility());

            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past the screen's 2 s toast pause
            // A term of 0 must give the error toast and leave the summary hidden.
            calculate(view, SPINNERS[i], 0, "1000", "5", "0");
            assertEquals(activity.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, view.findViewById(R.id.linearSummary).getVisibility());
        }
    }

    @Test
    public void oddInputsAndEveryButtonLeaveTheScreensUsable() {
        // Three input sets are tried: all empty, malformed values ("-5", ",", "x") and values far
        // beyond normal size.
        String[][] inputs = {{"", "", ""}, {"-5", ",", "x"}, {"99999999999999999999", "9999999999999999999999", "999"}};
        int[] buttons = {R.id.imageButtonMinus01, R.id.imageButtonPlus01, R.id.imageButtonMinus02,
                R.id.imageButtonPlus02, R.id.imageButtonMinus03, R.id.imageButtonPlus03, R.id.imageButtonClear01,
                R.id.imageButtonClear02, R.id.imageButtonClear03, R.id.btnClear};
        for (int i = 0; i < SCREENS.length; i++) {
            View view = open(SCREENS[i]);
            for (String[] in : inputs) {
                // Runs every spinner type on each input set, taking the count from the spinner so
                // the loop follows any added types.
                for (int type = 0; type < ((Spinner) view.findViewById(SPINNERS[i])).getCount(); type++) {
                    calculate(view, SPINNERS[i], type, in[0], in[1], in[2]);
                }
            }
            // After the odd inputs, every stepper and clear button is tapped once.
            for (int button : buttons) tap(view, button); // on the largest inputs
            // A normal calculation at the end must still show the summary, which proves none of
            // the steps above left the screen stuck.
            calculate(view, SPINNERS[i], 0, "1000", "5", "12");
            assertEquals(View.VISIBLE, view.findViewById(R.id.linearSummary).getVisibility());
        }
    }

    @Test
    public void worldBankInfoOpensFromEachScreenAndAppInfoAndSharesItsText() {
        for (int screen : SCREENS) {
            open(screen);
            // The World Bank entry must start WorldBankInfoActivity from each of the three
            // screens' toolbars.
            tapMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), activity.getString(R.string.text_world_bank));
            assertEquals(WorldBankInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageInfo).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.buttonWorldBank).performClick();
        assertEquals(WorldBankInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WorldBankInfoActivity bank = Robolectric.buildActivity(WorldBankInfoActivity.class).setup().get();
        tapMenu(shadowOf(bank).getOptionsMenu(), bank.getString(R.string.text_recom));
        // The share item starts a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(bank).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The failure message is the text itself, so a mismatch shows what was actually shared.
        assertTrue(text, text.startsWith(bank.getString(R.string.app_name)) && text.endsWith(bank.getPackageName()));
    }
}
