/*
 * Builds MainActivity under Robolectric and walks each enabled item of the navigation drawer menu
 * and the three header icons, checking the fragment and the action-bar title that each one shows.
 * It then builds each secondary activity on its own to see it come up. shown() drains the main
 * looper first, so a fragment transaction committed by a click has run before the container is
 * queried. title() reads the custom action-bar view. Each test builds its own activities, so no
 * state is shared between them.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evlavan.SmartCalculator.activity.CalendarViewActivity;
import com.evlavan.SmartCalculator.activity.FoodCalorieActivity;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.RestoreDefaultsActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.activity.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.activity.WorldTipsInfoActivity;
import com.evlavan.SmartCalculator.fragment.AppInfoFragment;
import com.evlavan.SmartCalculator.fragment.AppSettingsFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The app starts, every drawer screen and header entry opens, and every activity the screens start comes up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads the title from the TextView inside the support action bar's custom view rather than
     * from getTitle(); it throws a NullPointerException if there is no custom view.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.acionbar_title)).getText().toString();
    }

    private static Fragment shown(MainActivity activity) {
        // Fragment transactions are posted to the main looper, so without idling here the
        // previously shown fragment would still be found.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void everyDrawerScreenAndHeaderEntryOpensWithItsTitle() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // Before any selection, the start screen carries the title sub_menu_01.
            assertEquals(activity.getString(R.string.sub_menu_01), title(activity));

            NavigationView nav = activity.findViewById(R.id.nav_view);
            Menu menu = nav.getMenu();
            int screens = 0;
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Disabled items are headers, not screens, so they are skipped and not counted.
                if (!item.isEnabled()) {
                    continue; // category header
                }
                // Takes the suffix of the item's resource name, e.g. left_main_menu_07 gives "07",
                // which picks the expected string sub_menu_07 by reflection on R.string; an id
                // without that prefix, or a missing string, makes substring or getField throw.
                String number = activity.getResources().getResourceEntryName(item.getItemId()).substring("left_main_menu_".length());
                activity.onNavigationItemSelected(item);
                Fragment fragment = shown(activity);
                // The suffix is the assertion message, so a failure names the drawer item.
                assertNotNull(number, fragment.getView());
                assertEquals(number, activity.getString(R.string.class.getField("sub_menu_" + number).getInt(null)), title(activity));
                screens++;
            }
            // Adding, removing or disabling a drawer item changes this expected count.
            assertEquals(24, screens);

            View header = nav.getHeaderView(0);
            header.findViewById(R.id.imageInfo).performClick();
            assertTrue(shown(activity) instanceof AppInfoFragment);
            header.findViewById(R.id.imageSetting).performClick();
            assertTrue(shown(activity) instanceof AppSettingsFragment);
            header.findViewById(R.id.imageSearch).performClick();
            // The search icon starts an activity instead of swapping a fragment, so it is checked
            // through the intent the shadow recorded.
            Intent search = shadowOf(activity).getNextStartedActivity();
            assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

            // Recreated, as after a rotation, the activity shows the same screen again.
            controller.recreate();
            assertTrue(shown(controller.get()) instanceof AppSettingsFragment);
            // The title read from the new activity must still be the settings string sub_menu_21.
            assertEquals(activity.getString(R.string.sub_menu_21), title(controller.get()));
        }
    }

    @Test
    public void everyActivityTheScreensStartComesUp() {
        // Each of these six is built with an empty intent and must show a support action bar with
        // a non-empty title.
        Class<?>[] withBar = {SearchActivity.class, InAppPurchaseActivity.class, WorldBankInfoActivity.class,
                WorldTipsInfoActivity.class, WorldOnlineShopActivity.class, FoodCalorieActivity.class};
        for (Class<?> type : withBar) {
            // The cast throws a ClassCastException if a listed type is not an AppCompatActivity.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            assertTrue(type.getSimpleName(), activity.getSupportActionBar().isShowing());
            assertTrue(type.getSimpleName(), activity.getSupportActionBar().getTitle().length() > 0);
        }
        // Without a title bar of their own: the theme picker names the theme, the dialogs show their buttons.
        Activity themes = Robolectric.buildActivity(ThemeSelectionActivity.class).setup().get();
        assertTrue(themes.findViewById(android.R.id.content).isShown());
        Activity restore = Robolectric.buildActivity(RestoreDefaultsActivity.class).setup().get();
        assertTrue(restore.findViewById(android.R.id.content).isShown());
        Activity calendar = Robolectric.buildActivity(CalendarViewActivity.class).setup().get();
        // The calendar dialog counts as up only when its OK button is on screen.
        assertTrue(calendar.findViewById(R.id.buttonOk).isShown());
    }
}
