/*
 * Drives the date screens under Robolectric: each test builds one MainActivity and switches its
 * fragment through the drawer with open, which returns the fragment's root view for lookups.
 * Helpers pick spinner positions one at a time, find a day's cell in a Sunday-first month grid,
 * read the text of the last started chooser, and add, list and delete world clock cards through
 * their dialogs. Leaving for another screen and opening the same one again checks what each screen
 * stored. One test changes the JVM's default time zone and restores it in a finally block so later
 * tests keep theirs.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The date screens of the drawer: date difference, D-day, lunar calendar, period and world clock. */
@RunWith(RobolectricTestRunner.class)
public class DateScreensTest {

    /**
     * Switches the fragment inside the same activity; requireView throws if the fragment in the
     * container has no view, so the idle before it must have let the switch finish.
     */
    private static View open(MainActivity activity, int menuId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(menuId));
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Selects the spinner positions one after the other, as a user picks year, month and day. */
    private static void pick(View screen, int[] ids, int... positions) {
        // Each selection is idled before the next, because a change of year or month can refill
        // the following spinner, as April's 30 days in the lunar test show; positions must hold at
        // least as many entries as ids.
        for (int i = 0; i < ids.length; i++) {
            ((Spinner) screen.findViewById(ids[i])).setSelection(positions[i]);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The grid cell of the given day of a month grid that starts on Sunday. */
    private static View cell(View screen, int recyclerId, LocalDate date) {
        // getDayOfWeek numbers Monday 1 to Sunday 7, so the modulo gives Sunday 0 blanks and
        // Saturday 6. October 2025 begins on a Wednesday, 3 blanks, so the 6th sits at position 3
        // + 6 - 1 = 8.
        int blanks = date.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        RecyclerView grid = screen.findViewById(recyclerId);
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, which
        // fails here with a NullPointerException.
        return grid.findViewHolderForAdapterPosition(blanks + date.getDayOfMonth() - 1).itemView;
    }

    /** The text shared through the chooser the screen started last. */
    private static String sharedText(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each shared text can be read
        // only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void dateDifferenceCountsCopiesResetsAndFollowsTheFormatSetting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, R.id.left_main_menu_09);
        DatePicker from = screen.findViewById(R.id.datePickerFrom);
        DatePicker to = screen.findViewById(R.id.datePickerTo);
        // DatePicker months count from 0, so this is 2024-01-01 to 2024-12-25: 359 days in the
        // leap year, which is 51 weeks and 2 days, or 11 months and 24 days.
        from.updateDate(2024, 0, 1);
        to.updateDate(2024, 11, 25);
        screen.findViewById(R.id.buttonCalc).performClick();
        String result = text(screen, R.id.textResult);
        // The default format writes dates month first.
        assertTrue(result, result.startsWith("[ 01/01/2024 ~ 12/25/2024 ]"));
        assertTrue(result, result.contains("* +359 days\n* +51 weeks 2 days\n"));
        assertTrue(result, result.contains("* +11 months 24 days\n"));

        // Tapping the result panel copies the whole result text.
        screen.findViewById(R.id.linearLayoutResult).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(result, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // commit writes the format setting at once; the next calculation shows day first, so the
        // screen reads the setting on each calculation.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PREFERENCE_DATE_FORMAT", "2").commit();
        screen.findViewById(R.id.buttonCalc).performClick();
        result = text(screen, R.id.textResult);
        assertTrue(result, result.startsWith("[ 01/01/2024 ~ 25/12/2024 ]"));
        assertTrue(result, result.contains("* +359 days\n"));

        // Reset moves both pickers to today and hides the result panel while it keeps its place in
        // the layout.
        screen.findViewById(R.id.buttonReset).performClick();
        LocalDate today = LocalDate.now();
        for (DatePicker picker : new DatePicker[]{from, to}) {
            assertEquals(today, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        }
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.linearLayoutResult).getVisibility());
    }

    @Test
    public void ddayCountsToTheTargetFromGridOrSpinnersTicksSavesAndShares() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, R.id.left_main_menu_23);
        LocalDate today = LocalDate.now();
        // Before any choice the target is today, shown as D-Day.
        assertEquals("D-Day", text(screen, R.id.textViewDdayNumber));

        // When ten days ahead falls in the next month, the grid is moved forward first so that
        // day's cell exists.
        LocalDate later = today.plusDays(10);
        if (later.getMonthValue() != today.getMonthValue()) {
            screen.findViewById(R.id.btnNextMonth).performClick();
            ShadowLooper.idleMainLooper();
        }
        cell(screen, R.id.recyclerViewCalendar, later).performClick();
        // A future target counts down with D-, and the day spinner follows the grid at position
        // day - 1.
        assertEquals("D-10", text(screen, R.id.textViewDdayNumber));
        assertEquals(later.getDayOfMonth() - 1, ((Spinner) screen.findViewById(R.id.spinnerDay)).getSelectedItemPosition());

        LocalDate before = today.minusDays(10);
        int[] date = {R.id.spinnerYear, R.id.spinnerMonth, R.id.spinnerDay};
        // Year spinner positions start at 1900 and months and days at 0, hence the subtractions.
        pick(screen, date, before.getYear() - 1900, before.getMonthValue() - 1, before.getDayOfMonth() - 1);
        assertEquals("D+10", text(screen, R.id.textViewDdayNumber));
        String day = before.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        assertEquals(day, text(screen, R.id.textViewTargetDate));

        // Ticking include time shows the time row; hour position 12 then adds 12:00:00 after the
        // date.
        screen.findViewById(R.id.checkBoxIncludeTime).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutTimeRow).getVisibility());
        pick(screen, new int[]{R.id.spinnerHour}, 12);
        assertEquals(day + " 12:00:00", text(screen, R.id.textViewTargetDate));
        String seconds = text(screen, R.id.textViewCountdownSeconds);
        // A real second passes and the looper is advanced a second, so the ticking countdown must
        // have changed its seconds text.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(seconds, text(screen, R.id.textViewCountdownSeconds));

        // Opening another screen and coming back shows the target, the time flag and the time were
        // stored.
        open(activity, R.id.left_main_menu_09);
        screen = open(activity, R.id.left_main_menu_23);
        assertEquals("D+10", text(screen, R.id.textViewDdayNumber));
        assertTrue(((CheckBox) screen.findViewById(R.id.checkBoxIncludeTime)).isChecked());
        assertEquals(day + " 12:00:00", text(screen, R.id.textViewTargetDate));

        screen.findViewById(R.id.buttonSend).performClick();
        String shared = sharedText(activity);
        assertTrue(shared, shared.contains(day + " 12:00:00\nD+10\n"));

        // In a zone with daylight saving, a target with a 23-hour spring-forward day in between
        // still counts whole days.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            ZoneId newYork = ZoneId.of("America/New_York");
            LocalDate now = LocalDate.now(newYork);
            LocalDate target = null;
            // Steps k outward one day at a time, future first, until a day's midnight lies less
            // than 24 × k hours from today's; that happens when the span crosses a spring-forward
            // day, a 23-hour day, making the gap 24k - 1 hours. The target == null check inside
            // keeps the future candidate when both qualify at the same k.
            for (int k = 1; target == null; k++) {
                for (LocalDate candidate : new LocalDate[]{now.plusDays(k), now.minusDays(k)}) {
                    Duration gap = Duration.between(now.atStartOfDay(newYork), candidate.atStartOfDay(newYork)).abs();
                    if (target == null && gap.toHours() < 24L * k) {
                        target = candidate;
                    }
                }
            }
            pick(screen, date, target.getYear() - 1900, target.getMonthValue() - 1, target.getDayOfMonth() - 1);
            // The expected count is calendar days between the dates, k, even though only 24k - 1
            // hours separate the two midnights.
            long days = ChronoUnit.DAYS.between(now, target);
            assertEquals((days > 0 ? "D-" : "D+") + Math.abs(days), text(screen, R.id.textViewDdayNumber));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lunarCalendarConvertsBothWaysRefusesAWrongLeapFlagAndLabelsTheGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, R.id.left_main_menu_22);
        int[] solar = {R.id.spinnerSolarYear, R.id.spinnerSolarMonth, R.id.spinnerSolarDay};
        int[] lunar = {R.id.spinnerLunarYear, R.id.spinnerLunarMonth, R.id.spinnerLunarDay};
        CheckBox leap = screen.findViewById(R.id.checkBoxLeapMonth);

        // Month position 1 is February and day position 9 is the 10th, so this is 2024-02-10,
        // lunar new year day 2024.1.1.
        pick(screen, solar, 2024 - 1900, 1, 9);
        assertTrue(text(screen, R.id.textViewSelectedDate).endsWith(": 2024.2.10 (Solar) / 2024.1.1 (Lunar)"));
        // April leaves the day spinner with 30 entries; picking May 31 next needs the refill to 31
        // that the idle in pick lets happen.
        pick(screen, solar, 2024 - 1900, 3, 0);
        assertEquals(30, ((Spinner) screen.findViewById(R.id.spinnerSolarDay)).getCount());
        pick(screen, solar, 2024 - 1900, 4, 30);
        assertTrue(text(screen, R.id.textViewSelectedDate).contains(": 2024.5.31 (Solar) / "));
        // 2023-03-22 falls in a leap second lunar month, and the screen ticks the leap flag by
        // itself.
        pick(screen, solar, 2023 - 1900, 2, 21);
        assertTrue(leap.isChecked());
        assertTrue(text(screen, R.id.textViewSelectedDate).endsWith(": 2023.3.22 (Solar) / 2023.2.1 (Leap month) (Lunar)"));

        // With the flag cleared, lunar 2025 with month position 7 and day position 14 is 8/15,
        // which the solar spinners turn into 2025-10-06 at month position 9 and day position 5.
        leap.performClick();
        pick(screen, lunar, 2025 - 1900, 7, 14);
        assertEquals(2025 - 1900, ((Spinner) screen.findViewById(R.id.spinnerSolarYear)).getSelectedItemPosition());
        assertEquals(9, ((Spinner) screen.findViewById(R.id.spinnerSolarMonth)).getSelectedItemPosition());
        assertEquals(5, ((Spinner) screen.findViewById(R.id.spinnerSolarDay)).getSelectedItemPosition());
        String selected = text(screen, R.id.textViewSelectedDate);
        assertTrue(selected, selected.endsWith(": 2025.10.6 (Solar) / 2025.8.15 (Lunar)"));
        // The difference text counts whole days from today to the solar date, saying later or ago
        // by the sign.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2025, 10, 6));
        String diff = text(screen, R.id.textViewDateDiff);
        assertTrue(diff, diff.startsWith(Math.abs(days) + (days > 0 ? " days later (" : " days ago (")));
        // The day's grid cell carries its lunar month/day, and the title names the solar month
        // shown.
        TextView label = cell(screen, R.id.recyclerViewCalendar, LocalDate.of(2025, 10, 6)).findViewById(R.id.textViewLunarDay);
        assertEquals("8/15", label.getText().toString());
        assertEquals("2025Y 10M", text(screen, R.id.textViewCalendarTitle));

        leap.performClick(); // 2025 has only leap month 6
        // Refusing the flag leaves the selected date text exactly as it was.
        assertEquals(selected, text(screen, R.id.textViewSelectedDate));
        screen.findViewById(R.id.buttonSend).performClick();
        String shared = sharedText(activity);
        assertTrue(shared, shared.contains("Solar date: 2025Y 10M 6D\nLunar date: 2025Y 8M 15D\n"));

        // Today jumps back to the current date, so the difference reads Today.
        screen.findViewById(R.id.buttonToday).performClick();
        assertEquals("Today", text(screen, R.id.textViewDateDiff));
    }

    @Test
    public void periodPredictsTheCycleColoursItsDaysResetsAndShares() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, R.id.left_main_menu_26);
        assertEquals("28 days", ((Spinner) screen.findViewById(R.id.spinnerCycleLength)).getSelectedItem());
        assertEquals("5 days", ((Spinner) screen.findViewById(R.id.spinnerPeriodDuration)).getSelectedItem());
        DateTimeFormatter md = DateTimeFormatter.ofPattern("M/d");
        LocalDate today = LocalDate.now();

        // The start day itself: menstrual phase, day 1.
        screen.findViewById(R.id.buttonReset).performClick();
        // Idled so the reset's update is on screen before the fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals(today.toString(), text(screen, R.id.textViewLastPeriodDate));
        assertEquals("Menstrual phase", text(screen, R.id.textViewCurrentPhase));
        assertEquals("D+1", text(screen, R.id.textViewPhaseDay));

        // With a start two days ago, the day count is 2 + 1 = 3 and the next period is 28 - 2 = 26
        // days off.
        LocalDate start = today.minusDays(2);
        screen.findViewById(R.id.layoutDatePicker).performClick();
        // Clicking the date row opens a DatePickerDialog as the latest dialog; its month is
        // 0-based like DatePicker's.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(start.toString(), text(screen, R.id.textViewLastPeriodDate));
        assertEquals("Menstrual phase", text(screen, R.id.textViewCurrentPhase));
        assertEquals("D+3", text(screen, R.id.textViewPhaseDay));
        assertEquals("D-26", text(screen, R.id.textViewToNextPeriod));
        // The next period runs for the 5-day duration from day 28, start + 28 to start + 32;
        // ovulation is start + 14 and the fertile window start + 9 to start + 15 with the default
        // lengths.
        String next = start.plusDays(28).format(md) + " ~ " + start.plusDays(32).format(md);
        assertEquals(next, text(screen, R.id.textViewNextPeriodDate));
        assertEquals(start.plusDays(14).format(md), text(screen, R.id.textViewOvulationDate));
        assertEquals(start.plusDays(9).format(md) + " ~ " + start.plusDays(15).format(md), text(screen, R.id.textViewFertileWindow));

        screen.findViewById(R.id.buttonShare).performClick();
        assertTrue(sharedText(activity).contains(": " + next + "\n"));

        // Calendar colours: period red, fertile green, ovulation amber, each on a background.
        int[][] marks = {{0, 0xFFEF4444}, {9, 0xFF22C55E}, {14, 0xFFF59E0B}, {15, 0xFF22C55E}};
        // shown tracks the month the grid displays, starting at today's; the loops below step it
        // back or forward to each marked day's month, since the start and start + 15 can fall in
        // different months.
        LocalDate shown = today.withDayOfMonth(1);
        for (int[] mark : marks) {
            LocalDate day = start.plusDays(mark[0]);
            while (shown.isAfter(day.withDayOfMonth(1))) {
                screen.findViewById(R.id.buttonPrevMonth).performClick();
                shown = shown.minusMonths(1);
            }
            while (shown.isBefore(day.withDayOfMonth(1))) {
                screen.findViewById(R.id.buttonNextMonth).performClick();
                shown = shown.plusMonths(1);
            }
            // One idle after the month clicks lets the grid lay out its cells before one is looked
            // up.
            ShadowLooper.idleMainLooper();
            TextView number = cell(screen, R.id.recyclerViewCalendar, day).findViewById(R.id.textViewDay);
            assertEquals(String.valueOf(day.getDayOfMonth()), number.getText().toString());
            // The day's date is the failure message, so a wrong colour names the day it was on.
            assertEquals(day.toString(), mark[1], number.getCurrentTextColor());
            assertNotNull(day.toString(), number.getBackground());
        }
    }

    /** Ticks the given zones in the add dialog and confirms it. */
    private static void addClocks(View screen, String... zones) {
        // Dialog rows follow the order of TimeZone.getAvailableIDs, so a zone's index there is its
        // row; a zone not in the list gives -1.
        screen.findViewById(R.id.buttonAddWorldClock).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> ids = Arrays.asList(TimeZone.getAvailableIDs());
        for (String zone : zones) {
            dialog.getListView().performItemClick(null, ids.indexOf(zone), ids.indexOf(zone));
        }
        // Confirming adds a card for each ticked zone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of each card: zone name, flag, abbreviation, hours:minutes, seconds, date line. */
    private static List<List<String>> cards(View screen) {
        // Walks each card depth first: children are pushed to the front in reverse, so texts come
        // out in layout order, and views that are neither TextView nor ViewGroup are skipped.
        ViewGroup list = screen.findViewById(R.id.linear00001);
        List<List<String>> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            List<View> views = new ArrayList<>(Arrays.asList(list.getChildAt(i)));
            while (!views.isEmpty()) {
                View view = views.remove(0);
                if (view instanceof TextView) {
                    texts.add(((TextView) view).getText().toString());
                } else if (view instanceof ViewGroup) {
                    for (int j = ((ViewGroup) view).getChildCount() - 1; j >= 0; j--) {
                        views.add(0, ((ViewGroup) view).getChildAt(j));
                    }
                }
            }
            cards.add(texts);
        }
        return cards;
    }

    /**
     * Finds the card by the exact prefix of the zone followed by space, dash, space, so UTC does
     * not match Etc/UTC, and clicks the second child of its first child as the delete button; the
     * confirm dialog must name the zone in single quotes.
     */
    private static void deleteClock(View screen, String zone) {
        ViewGroup list = screen.findViewById(R.id.linear00001);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (cards(screen).get(i).get(0).startsWith(zone + " - ")) {
                ViewGroup header = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                header.getChildAt(1).performClick();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("'" + zone + "'", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void worldClockAddsCardsWithTimeAndFlagDeletesOneAndSavesTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = open(activity, R.id.left_main_menu_17);
        addClocks(screen, "Asia/Seoul", "Europe/London");
        Date now = new Date(ShadowSystem.currentTimeMillis()); // the clock the framework's TextClock reads
        List<List<String>> cards = cards(screen);
        assertEquals(2, cards.size());
        // Each zone is paired with the flag string its card is expected to show.
        String[][] zones = {{"Asia/Seoul", "\uD83C\uDDF0\uD83C\uDDF7"}, {"Europe/London", "\uD83C\uDDEC\uD83C\uDDE7"}};
        for (int i = 0; i < 2; i++) {
            TimeZone zone = TimeZone.getTimeZone(zones[i][0]);
            // One pattern with | between the parts gives hours:minutes, seconds and the date line
            // from a single format of the same instant, split apart afterwards.
            SimpleDateFormat time = new SimpleDateFormat("HH:mm|:ss|yyyy/MM/dd (E) aa hh:mm:ss", Locale.US);
            time.setTimeZone(zone);
            // The expected card starts with ID - display name, then the flag, then the short name
            // for standard or daylight time at that instant.
            List<String> expected = new ArrayList<>(Arrays.asList(zone.getID() + " - " + zone.getDisplayName(), zones[i][1],
                    zone.getDisplayName(zone.inDaylightTime(now), TimeZone.SHORT)));
            expected.addAll(Arrays.asList(time.format(now).split("\\|")));
            assertEquals(expected, cards.get(i));
        }

        deleteClock(screen, "Asia/Seoul");
        assertEquals(1, cards(screen).size());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The list is stored as each remaining ID followed by #.
        assertEquals("Europe/London#", prefs.getString("PREFERENCE_WORLD_CLOCK", null));
        // Leaving and reopening rebuilds the cards from the stored list.
        open(activity, R.id.left_main_menu_09);
        screen = open(activity, R.id.left_main_menu_17);
        assertEquals(1, cards(screen).size());
        assertTrue(cards(screen).get(0).get(0).startsWith("Europe/London - "));

        // Etc/UTC and UTC are distinct IDs; deleting UTC must leave Etc/UTC, and the saved string
        // keeps the same order as the cards.
        addClocks(screen, "Etc/UTC", "UTC");
        deleteClock(screen, "UTC");
        List<String> left = new ArrayList<>();
        for (List<String> card : cards(screen)) {
            left.add(card.get(0).substring(0, card.get(0).indexOf(" - ")));
        }
        assertEquals(Arrays.asList("Etc/UTC", "Europe/London"), left);
        assertEquals("Etc/UTC#Europe/London#", prefs.getString("PREFERENCE_WORLD_CLOCK", null));
    }
}
