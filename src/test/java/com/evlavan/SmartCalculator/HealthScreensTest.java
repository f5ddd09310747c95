/*
 * Checks the health analysis screen (drawer item 14) and the food calorie table it links to, under
 * Robolectric. openHealth builds a fresh MainActivity each time, so a second call within a test
 * shows what the screen restores from the default shared preferences. type fills height, weight
 * and waist, results turns the result cards into a label-to-value map, and tapMenu runs an options
 * item by its localized title. The expected card values are worked out from the inputs, and the
 * trailing comments give the arithmetic.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.activity.FoodCalorieActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** Drawer left_main_menu_14 (HealthAnalyzeFragment) and the food calorie table it opens. */
@RunWith(RobolectricTestRunner.class)
public class HealthScreensTest {

    private static MainActivity openHealth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.left_main_menu_14));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity removes one intent per call, so the empty loop drains the queue,
        // and later checks see only intents the test itself caused.
        while (shadowOf(activity).getNextStartedActivity() != null) { }  // the start's notification permission request
        return activity;
    }

    private static String text(AppCompatActivity activity, int id) {
        // Unlike results, this keeps any left-to-right mark, which is fine for the raw input
        // fields it reads.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(AppCompatActivity activity, String height, String weight, String waist) {
        ((EditText) activity.findViewById(R.id.et_height)).setText(height);
        ((EditText) activity.findViewById(R.id.et_weight)).setText(weight);
        ((EditText) activity.findViewById(R.id.et_waist)).setText(waist);
    }

    /** Result cards: label → value, without the left-to-right mark. */
    private static Map<String, String> results(AppCompatActivity activity) {
        // A LinkedHashMap keeps the cards in screen order; two cards with the same label would
        // leave only the later one.
        Map<String, String> cards = new LinkedHashMap<>();
        ViewGroup container = activity.findViewById(R.id.result_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Each card is taken as a ViewGroup whose child 0 is the label and child 1 the value;
            // any other layout fails on the cast.
            ViewGroup card = (ViewGroup) container.getChildAt(i);
            cards.put(((TextView) card.getChildAt(0)).getText().toString(),
                    ((TextView) card.getChildAt(1)).getText().toString().replace("\u200E", ""));
        }
        return cards;
    }

    /** Taps the options menu item with this title. */
    private static void tapMenu(Menu menu, AppCompatActivity activity, int titleId) {
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared without regard to case, and the first match runs.
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void analysisShowsEveryCardFromTheInputsAndKeepsThem() {
        MainActivity activity = openHealth();
        // Height 175 cm, weight 70 kg, waist 80 cm.
        type(activity, "175", "70", "80");
        ((Spinner) activity.findViewById(R.id.sp_age)).setSelection(25);       // age 30
        activity.findViewById(R.id.rb_male).performClick();
        ((Spinner) activity.findViewById(R.id.sp_activity)).setSelection(2);   // × 1.55
        ((Spinner) activity.findViewById(R.id.sp_goal)).setSelection(0);      // lose: −500 kcal
        activity.findViewById(R.id.btn_calculate).performClick();

        Map<String, String> cards = results(activity);
        assertEquals("22.9 (Normal)", cards.get(activity.getString(R.string.text_bmi)));            // 70 / 1.75²
        assertEquals("67.4 (2.6 kg to lose)", cards.get(activity.getString(R.string.text_proper_weight))); // 22 × 1.75²
        assertEquals("18.1%", cards.get(activity.getString(R.string.text_body_fat)));               // 1.2 × BMI + 6.9 − 16.2
        assertEquals("1,702 kcal", cards.get(activity.getString(R.string.text_bmr)));               // Harris-Benedict, male
        // 1,702 × 1.55 ≈ 2,638.
        assertEquals("2,638 kcal", cards.get(activity.getString(R.string.text_tdee)));
        // The 500 kcal cut gives 2,638 − 500 = 2,138.
        assertEquals("2,138 kcal", cards.get(activity.getString(R.string.text_target_cal)));
        // The expected string is written in English and the labels are then swapped for their
        // string resources, so the check holds in any locale. As a check, 105 × 4 + 296 × 4 + 59 ×
        // 9 = 2,135, within rounding of the 2,138 target.
        assertEquals("Protein 105g, Carbs 296g, Fat 59g".replace("Protein", activity.getString(R.string.text_protein))
                        .replace("Carbs", activity.getString(R.string.text_carb)).replace("Fat", activity.getString(R.string.text_fat)),
                cards.get(activity.getString(R.string.text_macro)));
        // 2,450 ml is 70 × 35.
        assertEquals("2,450 ml", cards.get(activity.getString(R.string.text_water)));
        assertEquals("80.0 cm (normal)", cards.get(activity.getString(R.string.text_waist)));
        // With every input filled, the prompt message stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.result_msg).getVisibility());

        // A brand-new activity that shows the values saved by the calculation above.
        MainActivity again = openHealth();
        assertEquals("175", text(again, R.id.et_height));
        assertEquals("70", text(again, R.id.et_weight));
        assertEquals("80", text(again, R.id.et_waist));
        // The age spinner holds strings, so the restored item is compared as "30".
        assertEquals("30", ((Spinner) again.findViewById(R.id.sp_age)).getSelectedItem());
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_activity)).getSelectedItemPosition());
    }

    @Test
    public void unitsConvertBackAndForthAndStepperAndClearWork() {
        MainActivity activity = openHealth();
        type(activity, "170", "65", "80");
        activity.findViewById(R.id.tv_height_unit).performClick();
        // 170 / 2.54 ≈ 66.93.
        assertEquals("66.93", text(activity, R.id.et_height));
        assertEquals("inch", text(activity, R.id.tv_height_unit));
        activity.findViewById(R.id.tv_weight_unit).performClick();
        // 65 kg ≈ 143.3 lb.
        assertEquals("143.3", text(activity, R.id.et_weight));
        assertEquals("lb", text(activity, R.id.tv_weight_unit));
        activity.findViewById(R.id.tv_waist_unit).performClick();
        // 80 / 2.54 ≈ 31.5.
        assertEquals("31.5", text(activity, R.id.et_waist));

        // The analysis turns inch and lb back into cm and kg: 65 / 1.7² ≈ 22.5.
        activity.findViewById(R.id.btn_calculate).performClick();
        assertTrue(results(activity).get(activity.getString(R.string.text_bmi)).startsWith("22.5 "));

        activity.findViewById(R.id.tv_height_unit).performClick();
        // Converting back shows exactly 170, not the 170.0022 that 66.93 × 2.54 would give.
        assertEquals("170", text(activity, R.id.et_height));
        assertEquals("cm", text(activity, R.id.tv_height_unit));
        activity.findViewById(R.id.tv_weight_unit).performClick();
        assertEquals("65", text(activity, R.id.et_weight));
        activity.findViewById(R.id.tv_waist_unit).performClick();
        assertEquals("80", text(activity, R.id.et_waist));

        // Each stepper moves its field by one in the current unit.
        activity.findViewById(R.id.imageButtonPlus01).performClick();
        assertEquals("171", text(activity, R.id.et_height));
        activity.findViewById(R.id.imageButtonMinus02).performClick();
        assertEquals("64", text(activity, R.id.et_weight));
        activity.findViewById(R.id.imageButtonPlus03).performClick();
        assertEquals("81", text(activity, R.id.et_waist));
        activity.findViewById(R.id.imageButtonClear01).performClick();
        activity.findViewById(R.id.imageButtonClear02).performClick();
        activity.findViewById(R.id.imageButtonClear03).performClick();
        // The three per-field clear buttons empty their fields.
        assertEquals("", text(activity, R.id.et_height) + text(activity, R.id.et_weight) + text(activity, R.id.et_waist));
    }

    @Test
    public void clearEmptiesTheHealthInputsOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Keys that belong to other screens are seeded here so the test can prove that Clear
        // leaves them alone.
        prefs.edit().putString("fuel_price", "1.9").putString("PREFERENCE_CALC_HISTORY_DATA", "1+1=2")
                .putString("IN_APP_ADSFREE_PURCHASE_STATE", "0")
                .putLong("PREFERENCE_CALC_HISTORY_SAVE_DATE", System.currentTimeMillis()).apply();  // history not yet expired
        MainActivity activity = openHealth();
        type(activity, "175", "70", "80");
        activity.findViewById(R.id.btn_calculate).performClick();
        // A calculation saves the height under "height", which is what lets a new activity restore
        // it.
        assertEquals("175", prefs.getString("height", null));

        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(activity.getString(R.string.text_reset_all), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.et_height) + text(activity, R.id.et_weight) + text(activity, R.id.et_waist));
        // Clear also removes every result card.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.result_container)).getChildCount());
        // Both the inputs ("height") and the spinner positions ("age_pos") are dropped from
        // preferences.
        assertFalse(prefs.contains("height"));
        assertFalse(prefs.contains("age_pos"));
        assertEquals("1.9", prefs.getString("fuel_price", null));
        assertEquals("1+1=2", prefs.getString("PREFERENCE_CALC_HISTORY_DATA", null));
        assertEquals("0", prefs.getString("IN_APP_ADSFREE_PURCHASE_STATE", null));
    }

    @Test
    public void missingInputPromptsAndWomenHaveTheirOwnFormulas() {
        MainActivity activity = openHealth();
        type(activity, "160", "", "86");
        activity.findViewById(R.id.btn_calculate).performClick();
        // An empty weight stops the analysis with a prompt toast and draws no cards.
        assertEquals(activity.getString(R.string.text_input_all), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.result_container)).getChildCount());

        ((EditText) activity.findViewById(R.id.et_weight)).setText("62");
        ((Spinner) activity.findViewById(R.id.sp_age)).setSelection(25);       // age 30
        activity.findViewById(R.id.rb_female).performClick();
        activity.findViewById(R.id.btn_calculate).performClick();
        Map<String, String> cards = results(activity);
        // The body fat lines below use BMI 62 / 1.6² ≈ 24.22.
        assertEquals("1,404 kcal", cards.get(activity.getString(R.string.text_bmr)));  // 9.563 × 62 + 655.1 + 1.85 × 160 − 4.676 × 30
        assertEquals("30.6%", cards.get(activity.getString(R.string.text_body_fat)));  // 1.2 × 24.22 + 6.9 − 5.4
        assertEquals("86.0 cm (at risk)", cards.get(activity.getString(R.string.text_waist)));  // women from 85 cm

        ((Spinner) activity.findViewById(R.id.sp_age)).setSelection(5);        // age 10: the child formula
        activity.findViewById(R.id.btn_calculate).performClick();
        assertEquals("31.0%", results(activity).get(activity.getString(R.string.text_body_fat)));  // 1.51 × 24.22 − 7 + 1.4
        activity.findViewById(R.id.rb_male).performClick();
        activity.findViewById(R.id.btn_calculate).performClick();
        // With everything else the same, the boy's figure is 3.6 lower: 31.0 − 3.6 = 27.4.
        assertEquals("27.4%", results(activity).get(activity.getString(R.string.text_body_fat)));  // boys take 3.6 off
    }

    @Test
    public void foodTableOpensFromTheMenuAndAppInfoWithItsHeadersAndShares() {
        MainActivity activity = openHealth();
        tapMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), activity, R.string.text_calorie_info);
        // This intent is kept and later used to build the FoodCalorieActivity, so the table is
        // tested as it is actually started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoodCalorieActivity.class.getName(), started.getComponent().getClassName());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.imageInfo).performClick();
        ShadowLooper.idleMainLooper();
        // The app info view opened from the header has its own way into the table.
        activity.findViewById(R.id.buttonCalorieInfo).performClick();
        assertEquals(FoodCalorieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FoodCalorieActivity food = Robolectric.buildActivity(FoodCalorieActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView table = food.findViewById(R.id.rvFoodTable);
        assertEquals(94, table.getAdapter().getItemCount());                  // header + 93 foods
        // The list is at the top, so laid-out child 0 is the header row and child 1 the first
        // food.
        View header = table.getChildAt(0);
        assertEquals("Code", ((TextView) header.findViewById(R.id.codeTv)).getText().toString());
        assertEquals("Name", ((TextView) header.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("kcal/100g", ((TextView) header.findViewById(R.id.kcalTv)).getText().toString());
        View pizza = table.getChildAt(1);
        assertEquals("PIZZA", ((TextView) pizza.findViewById(R.id.codeTv)).getText().toString());
        assertEquals(food.getString(R.string.text_food_PIZZA), ((TextView) pizza.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("266", ((TextView) pizza.findViewById(R.id.kcalTv)).getText().toString());

        // The share item must build a chooser whose wrapped ACTION_SEND text ends with the store
        // query "details?id=" plus the package name.
        tapMenu(shadowOf(food).getOptionsMenu(), food, R.string.text_recom);
        Intent chooser = shadowOf(food).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + food.getPackageName()));
    }
}
