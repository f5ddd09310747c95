/*
 * Drives several converter screens of MainActivity under Robolectric, each test opening a fresh
 * activity through a drawer item and then working its views, clipboard, started intents and
 * toasts. The helpers chain together: open builds and sets up the activity and selects the item,
 * select and type change a widget and idle the main looper, and convert stacks these to pick a
 * category, units A and B and a value. Every test that checks memory opens a second activity with
 * open, so what that activity shows must have been stored by the first. Spinner behaviour is
 * switched by a system property that each test sets first and clears last.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.fragment.UnitConverterFragment;
import com.evlavan.SmartCalculator.util.ColorMapView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Unit converter, data sizes, number bases, colour picker and size tables, driven from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ConverterScreensTest {

    /** Spinners report a selection at the next layout, and only a change of it, as on a device. */
    @Before
    public void realSpinners() {
        // Set before the test builds any activity, so every spinner it creates follows this
        // behaviour; select depends on it by idling after each change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Clearing the property afterwards means later tests in the same JVM see the default shadow
     * spinners again.
     */
    @After
    public void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Builds a new activity through create, start and resume, then calls the drawer listener with
     * the menu item directly; idling the looper afterwards lets work the selection posted finish
     * before the caller looks up views.
     */
    private static MainActivity open(int item) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Menu toolbar(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The category spinner is the action view of a toolbar menu item, not part of the screen's
     * layout, so it is reached through the toolbar menu.
     */
    private static Spinner categories(Activity activity) {
        return (Spinner) toolbar(activity).findItem(R.id.menu_spinner1).getActionView();
    }

    /**
     * With real spinner selection the listener fires only at the next layout and only when the
     * position changes, so the idle is what delivers it; selecting the current position again
     * triggers nothing.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /** The text without the direction marks the locale formatter puts in front of numbers. */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace("\u200E", "");
    }

    /**
     * Reads the first item of the primary clip; with nothing copied yet getPrimaryClip returns
     * null and this throws.
     */
    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString().replace("\u200E", "");
    }

    /**
     * Focuses the field before setting its text, as a user typing into it would, then idles so any
     * posted recalculation lands before the caller reads other fields.
     */
    private static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(value);
        ShadowLooper.idleMainLooper();
    }

    /** In category `category`, long-presses row `from` (unit A), taps row `to` (unit B), types `value` in A and presses Done. */
    private static String convert(MainActivity activity, int category, int from, int to, String value) {
        // For example category 0, from 3, to 2 and value 1 puts km in A and m in B, and the method
        // returns 1,000.
        select(categories(activity), category);
        ListView list = activity.findViewById(android.R.id.list);
        // The long-click listener is called directly with no row view and the position doubling as
        // the id; the tap below passes the position as the id the same way.
        list.getOnItemLongClickListener().onItemLongClick(list, null, from, from);
        ShadowLooper.idleMainLooper();
        list.performItemClick(null, to, to);
        ShadowLooper.idleMainLooper();
        EditText a = activity.findViewById(R.id.EditTextA);
        a.setText(value);
        // The Done action lets the editor action handler run the conversion; B is read only after
        // the idle that follows.
        a.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        return text(activity, R.id.EditTextB);
    }

    /**
     * Rows of the unit list are Package objects; in these tests getData03 is compared with a unit
     * symbol and getData04 with the converted value.
     */
    private static UnitConverterFragment.Package row(MainActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return (UnitConverterFragment.Package) list.getAdapter().getItem(position);
    }

    private static String rowValue(MainActivity activity, int position) {
        return row(activity, position).getData04().replace("\u200E", "");
    }

    @Test
    public void unitConverterConvertsInEveryCategory() {
        MainActivity activity = open(R.id.left_main_menu_03);
        assertEquals(9, categories(activity).getCount());

        assertEquals("1,000", convert(activity, 0, 3, 2, "1"));         // km -> m
        assertEquals("100,000", rowValue(activity, 0));                 // and cm in the list
        assertEquals("212", convert(activity, 4, 0, 1, "100"));         // °C -> °F
        assertEquals("-17.777777", convert(activity, 4, 1, 0, "0"));    // °F -> °C, cut to 6 decimals with its sign
        EditText b = activity.findViewById(R.id.EditTextB);             // typed into B (°C), A (°F) follows
        b.requestFocus();
        b.setText("100");
        b.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertEquals("212", text(activity, R.id.EditTextA));
        assertEquals("101.325", convert(activity, 5, 0, 3, "1"));       // atm -> kPa
        assertEquals("MPa", row(activity, 4).getData03());
        assertEquals("0.101325", rowValue(activity, 4));
        // 100 km/h is 100 / 3.6 = 27.7777… m/s; rounding would give 27.777778, so the expected
        // 27.777777 shows the value is cut at six decimals.
        assertEquals("27.777777", convert(activity, 6, 1, 0, "100"));   // km/h -> m/s
        // 10 km/l needs 100 / 10 = 10 litres per 100 km, so this pair reads the same on both
        // sides.
        assertEquals("10", convert(activity, 7, 0, 3, "10"));           // km/l -> l/100km
        // The list row follows from the same result: 10 l/100km times 1.60934 km per mile is
        // 16.0934 l/100mi.
        assertEquals("16.0934", rowValue(activity, 4));                 // l/100mi
    }

    @Test
    public void unitConverterSwapsCopiesClearsAndRemembers() throws InterruptedException {
        // A shadow accelerometer is added before the screen opens, so the screen finds a sensor to
        // register with and the test can feed it events later.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = open(R.id.left_main_menu_03);
        Spinner category = categories(activity);
        convert(activity, 0, 3, 2, "1");
        // Copy puts both sides with their units on the clipboard, A on the left.
        activity.findViewById(R.id.buttonCopy).performClick();
        assertEquals("1 km = 1,000 m", clip());

        // Swapping exchanges the field values and, as checked after the category round trip below,
        // the unit spinners too: A becomes m at position 2 and B km at position 3.
        activity.findViewById(R.id.buttonChange).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1,000", text(activity, R.id.EditTextA));
        assertEquals("1", text(activity, R.id.EditTextB));

        // Each category keeps its own pair: length comes back as m -> km after a visit to speed.
        select(category, 6);
        select(category, 0);
        assertEquals(2, ((Spinner) activity.findViewById(R.id.SpinnerA)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.SpinnerB)).getSelectedItemPosition());

        // Speed is left selected here, which is what the reopened activity is expected to restore
        // at the end.
        select(category, 6);
        activity.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(activity.getString(R.string.text_copy_favorite), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonClear).performClick();
        assertEquals("", text(activity, R.id.EditTextA));
        assertEquals("", text(activity, R.id.EditTextB));

        type(activity, R.id.EditTextA, "5");    // a shake clears too: still, then a jolt (samples are 100 ms apart at least)
        // The sleeps are real, so the samples are spaced whichever clock the screen compares; the
        // reading jumps from 0 on each axis to 300 on each axis between them.
        for (float jolt : new float[] {0, 300}) {
            Thread.sleep(150);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {jolt, jolt, jolt}).build());
        }
        assertEquals("", text(activity, R.id.EditTextA));

        // A second activity restores speed, category 6, and shows its unit list, with mph in row
        // 5.
        MainActivity again = open(R.id.left_main_menu_03);
        assertEquals(6, categories(again).getSelectedItemPosition());
        assertEquals("mph", row(again, 5).getData03());
    }

    @Test
    public void dataStorageConvertsEverySizeInFullAndKeepsIt() {
        // 1 GB is 2^30 = 1,073,741,824 bytes, that is 1,024 MB, and times 8 gives 8,589,934,592
        // bits.
        MainActivity activity = open(R.id.left_main_menu_27);
        type(activity, R.id.input_gb, "1");
        assertEquals("1,024", text(activity, R.id.input_mb));
        assertEquals("1,073,741,824", text(activity, R.id.input_byte));
        assertEquals("8,589,934,592", text(activity, R.id.input_bit));

        // 1 EB is 2^60 bytes; its 2^63 bits are one more than Long.MAX_VALUE, so this value cannot
        // come from a long.
        type(activity, R.id.input_eb, "1");
        assertEquals("1,152,921,504,606,846,976", text(activity, R.id.input_byte));
        assertEquals("9,223,372,036,854,775,808", text(activity, R.id.input_bit));
        // Computed values longer than the fields' typing limit are shown whole.
        type(activity, R.id.input_eb, "2");
        assertEquals("18,446,744,073,709,551,616", text(activity, R.id.input_bit));
        type(activity, R.id.input_eb, "9");
        assertEquals("10,376,293,541,461,622,784", text(activity, R.id.input_byte));
        type(activity, R.id.input_eb, "1");
        activity.findViewById(R.id.btn_copy_byte).performClick();
        assertEquals("1,152,921,504,606,846,976", clip());
        // Send starts a chooser; the wrapped intent under EXTRA_INTENT carries one line per unit,
        // and 1 EB shows as 1,024 PB.
        activity.findViewById(R.id.btn_send).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).replace("\u200E", "").contains("PB: 1,024\nEB: 1\n"));

        // The last entry, 1 EB, must survive into a new activity, checked through the PB field.
        MainActivity again = open(R.id.left_main_menu_27);
        assertEquals("1,024", text(again, R.id.input_pb));
        again.findViewById(R.id.btn_clear_all).performClick();
        assertEquals("", text(again, R.id.input_byte));
        // Clear all also removes the stored data_storage_bytes preference, not just the fields.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(again).contains("data_storage_bytes"));
    }

    @Test
    public void numberBasesConvertFromEveryField() {
        MainActivity activity = open(R.id.left_main_menu_19);
        // 255 is FF in base 16, 377 in base 8 (3×64 + 7×8 + 7) and eight ones in base 2.
        type(activity, R.id.input_decimal, "255");
        assertEquals("FF", text(activity, R.id.input_hexadecimal));
        assertEquals("377", text(activity, R.id.input_octal));
        assertEquals("11111111", text(activity, R.id.input_binary));

        // Lower-case hex input is accepted: 1f is 16 + 15 = 31.
        type(activity, R.id.input_hexadecimal, "1f");
        assertEquals("31", text(activity, R.id.input_decimal));
        // Octal 17 is 8 + 7 = 15, which is F in hex.
        type(activity, R.id.input_octal, "17");
        assertEquals("F", text(activity, R.id.input_hexadecimal));
        // Binary 101 is 4 + 1 = 5; each time, the other fields follow from the one typed last.
        type(activity, R.id.input_binary, "101");
        assertEquals("5", text(activity, R.id.input_decimal));

        activity.findViewById(R.id.btn_copy_binary).performClick();
        assertEquals("101", clip());
        // The shared text has one line per base; decimal 5 is also 5 in octal.
        activity.findViewById(R.id.btn_send).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.text_formation_octal) + ": 5\n"));
        activity.findViewById(R.id.btn_clear_all).performClick();
        assertEquals("", text(activity, R.id.input_decimal));
        assertEquals("", text(activity, R.id.input_binary));
    }

    /**
     * Builds one event with equal down and event times and no meta state and sends it through
     * dispatchTouchEvent, so the view's own touch handling runs; coordinates are in the view's own
     * space.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the six channel texts as R G B / H S L, the form the assertions compare with.
     */
    private static String rgbHsl(Activity activity) {
        return text(activity, R.id.tv_r) + " " + text(activity, R.id.tv_g) + " " + text(activity, R.id.tv_b) + " / "
                + text(activity, R.id.tv_h) + " " + text(activity, R.id.tv_s) + " " + text(activity, R.id.tv_l);
    }

    @Test
    public void colourPickerKeepsHexRgbHslAndMapTogether() {
        MainActivity activity = open(R.id.left_main_menu_18);
        // FF8800 has max 255 and min 0, so lightness is (255 + 0) / 2 / 255 = 50%, saturation
        // 100%, and hue 60 × 136 / 255 = 32 degrees.
        type(activity, R.id.hex_input, "FF8800");
        assertEquals("255 136 0 / 32 100 50", rgbHsl(activity));
        activity.findViewById(R.id.btn_copy_hex).performClick();
        assertEquals("FF8800", clip());
        activity.findViewById(R.id.btn_copy_rgb).performClick();
        assertEquals("R:255 G:136 B:0", clip());
        activity.findViewById(R.id.btn_copy_hsl).performClick();
        assertEquals("H:32 S:100 L:50", clip());

        SeekBar blue = activity.findViewById(R.id.seek_b);
        // Dragging the blue bar from its left edge to one pixel inside its right edge takes blue
        // to its maximum, turning FF8800 into FF88FF.
        touch(blue, MotionEvent.ACTION_DOWN, 1, blue.getHeight() / 2f);
        touch(blue, MotionEvent.ACTION_MOVE, blue.getWidth() - 1, blue.getHeight() / 2f);
        touch(blue, MotionEvent.ACTION_UP, blue.getWidth() - 1, blue.getHeight() / 2f);
        assertEquals("#FF88FF", text(activity, R.id.hex_input));

        View map = activity.findViewById(R.id.color_map);
        touch(map, MotionEvent.ACTION_DOWN, 0, 0);     // no saturation, full value
        // The hex field now shows a leading #, unlike the text that was typed.
        assertEquals("#FFFFFF", text(activity, R.id.hex_input));
        assertEquals("255 255 255 / 0 0 100", rgbHsl(activity));

        type(activity, R.id.hex_input, "FF8800");
        // Typing FF8800 again before reopening makes it the stored colour the new activity must
        // show.
        MainActivity again = open(R.id.left_main_menu_18);
        assertEquals("255 136 0 / 32 100 50", rgbHsl(again));   // comes back on reopening, the map too
        // getCurrentColor is compared with the opaque ARGB form of the same colour, 0xFFFF8800.
        assertEquals(0xFFFF8800, ((ColorMapView) again.findViewById(R.id.color_map)).getCurrentColor());
    }

    @Test
    public void colourMapTakesAGalleryImageAndDeleteRestoresTheDefault() throws Exception {
        MainActivity activity = open(R.id.left_main_menu_18);
        ColorMapView map = activity.findViewById(R.id.color_map);
        touch(map, MotionEvent.ACTION_DOWN, 0, 0);     // no saturation, full value
        // A 20 by 20 bitmap filled with Color.BLUE is written as PNG to the cache, so any point
        // taken from it is blue.
        File image = new File(activity.getCacheDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image permission is granted first, so the activity the button starts is the picker
        // itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.btn_upload_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker result is delivered by hand, with a file URI pointing at the PNG.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ShadowLooper.idleMainLooper();
        assertEquals("#0000FF", text(activity, R.id.hex_input));
        assertEquals(Color.BLUE, map.getColorAtPoint(1, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_delete_image).getVisibility());

        // Deleting the image must toast, hide the delete button and bring the default map back.
        activity.findViewById(R.id.btn_delete_image).performClick();
        assertEquals(activity.getString(R.string.text_image_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_delete_image).getVisibility());
        // Point (0, 0) is white again, as the first touch found on the default map.
        assertEquals(Color.WHITE, map.getColorAtPoint(0, 0));
        assertEquals("#FF0000", text(activity, R.id.hex_input));   // the marker's corner: full saturation and value
    }

    @Test
    public void sizeTablesLoadTheirPagesAndOpenTheShops() throws Exception {
        // The size tables show pages in a WebView under a row of three buttons built at runtime;
        // clothing starts on the women page.
        MainActivity activity = open(R.id.left_main_menu_04);
        WebView web = activity.findViewById(R.id.webView);
        ViewGroup buttons = activity.findViewById(R.id.linearDynamicMenu);
        assertEquals(3, buttons.getChildCount());
        assertEquals("file:///android_asset/html/clothing_women.html", shadowOf(web).getLastLoadedUrl());
        buttons.getChildAt(1).performClick();
        assertEquals("file:///android_asset/html/clothing_men.html", shadowOf(web).getLastLoadedUrl());

        Spinner kind = categories(activity);
        assertEquals(2, kind.getCount());
        // Switching to shoes loads the women page, the first button, although men was chosen for
        // clothing.
        select(kind, 1);
        assertEquals("file:///android_asset/html/shoes_women.html", shadowOf(web).getLastLoadedUrl());
        buttons.getChildAt(2).performClick();
        assertEquals("file:///android_asset/html/shoes_kids.html", shadowOf(web).getLastLoadedUrl());
        // Every file listed under the html asset folder must open as an asset stream.
        for (String page : activity.getAssets().list("html")) {
            assertNotNull(activity.getAssets().open("html/" + page));
        }

        // Firing the toolbar item with id 11004 must start WorldOnlineShopActivity.
        toolbar(activity).performIdentifierAction(11004, 0);
        assertEquals(WorldOnlineShopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
