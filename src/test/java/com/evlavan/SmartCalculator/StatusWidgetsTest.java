/*
 * Checks the ways MainActivity is reached from outside its own screens: the ongoing status-bar
 * notification, the history and grid home-screen widgets, a callmyapp link, and a PDF download
 * that posts a second notification. Each test builds the activity through start, which keeps the
 * controller so deliver can pass a new intent through pause, stop, new intent and resume, as the
 * system does for a running activity. A PDF shadow and a test provider on the media authority
 * replace native PDF writing and the downloads store, so the file name and the written bytes can
 * be read back.
 */
package com.evlavan.SmartCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.fragment.CalculatorFragment;
import com.evlavan.SmartCalculator.service.StatusBarReceiver;
import com.evlavan.SmartCalculator.widget.WidgetGridService;
import com.evlavan.SmartCalculator.widget.WidgetHistoryViewsFactory;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;
import com.evlavan.SmartCalculator.widget.WidgetProvider02;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Status-bar notification, the two home-screen widgets, the history link and PDF export. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatusWidgetsTest.ShadowPdfDocument.class)
public class StatusWidgetsTest {
    /**
     * Notifications, broadcasts and started activities are all read from this application's
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each start call; deliver and the lifecycle steps in the tests act on the latest
     * controller.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void allowNotifications() {
        // Granted before each test so the app may post its notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void open(MainActivity activity, int menuId) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(menuId));
        ShadowLooper.idleMainLooper();
    }

    private static void press(MainActivity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** What the system does with a PendingIntent to the running MainActivity tapped from outside the app. */
    private MainActivity deliver(Intent intent) {
        // newIntent reaches the activity while it is stopped, then resume and postResume let it
        // apply the intent, in the order used for an existing task.
        controller.pause().stop().newIntent(intent).start().resume().postResume();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String display(MainActivity activity) {
        // Fails unless the calculator fragment is the one shown, so each delivered intent is also
        // checked to switch back to the calculator.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CalculatorFragment);
        return ((TextView) activity.findViewById(R.id.txtCalc)).getText().toString().replace("\u200E", "");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void statusBarNotificationShowsHistoryAndOpensTheCalculatorWithTheLastResult() {
        MainActivity activity = start();
        // The sum 12 + 7 gives 19 and is expected to refresh notification id 1.
        press(activity, R.id.b1, R.id.b2, R.id.bPlus, R.id.b7, R.id.bResult);

        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("strChannelMsgSmartCalculatorID01", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().replace("\u200E", "").contains("12+7 = 19"));

        // Another screen is opened first, so the notification tap must also bring back the
        // calculator with its last result.
        open(activity, R.id.left_main_menu_02);
        activity = deliver(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("19", display(activity));

        // With the preference at 0, asking for the notification again is expected to remove it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFERENCE_STATUSBAR_INTEGRATION", "0").commit();
        activity.showStatusbarNotification();
        assertNull(shadowOf(notifications()).getNotification(1));

        // At 2, the receiver alone is expected to post the notification again on the boot
        // broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFERENCE_STATUSBAR_INTEGRATION", "2").commit();
        new StatusBarReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void historyWidgetListsNewCalculationsAndATapPutsTheRowValueInTheCalculator() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Registers a history widget with its layout, so its rendered list and click template can
        // be read later.
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider01.class, R.layout.widget_layout01);
        MainActivity activity = start();
        press(activity, R.id.b1, R.id.b2, R.id.bPlus, R.id.b7, R.id.bResult);

        // The calculation asks the widget to reload its list, as the refresh button does.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH".equals(i.getAction())
                && WidgetProvider01.class.getName().equals(i.getComponent().getClassName())));

        // The factory is driven by hand, as the widget service would drive it; row 0 holds the
        // only result so far.
        WidgetHistoryViewsFactory rows = new WidgetHistoryViewsFactory(app, new Intent());
        rows.onCreate();
        RemoteViews row = rows.getViewAt(0);
        View rowView = row.apply(app, new FrameLayout(app));
        assertEquals("19", ((TextView) rowView.findViewById(R.id.tv_result)).getText().toString());

        // A row tap: the list's template merged with the row's fill-in, as the launcher sends it.
        View list = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_history_list);
        Intent tap = shadowOf((PendingIntent) list.getTag()).getSavedIntent();
        // fillIn with flags 0 copies only the fields the template left empty, plus the row's
        // extras, the same merge a launcher makes for a list tap.
        tap.fillIn(fillInIntentOf(row), 0);
        // Another screen is opened first, so the delivered tap must switch back to the calculator.
        open(activity, R.id.left_main_menu_03);
        assertEquals("19", display(deliver(tap)));
    }

    /**
     * Reads the row's fill-in intent from the private action list of RemoteViews by field name;
     * only an action whose response carries a fill intent counts.
     */
    private static Intent fillInIntentOf(RemoteViews views) {
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            Object response = ReflectionHelpers.hasField(action.getClass(), "mResponse") ? ReflectionHelpers.getField(action, "mResponse") : null;
            if (response != null && ReflectionHelpers.getField(response, "mFillIntent") != null) {
                return ReflectionHelpers.getField(response, "mFillIntent");
            }
        }
        // Reached when no click action in the row set a fill-in intent.
        throw new AssertionError("no fill-in intent");
    }

    @Test
    public void calculatorGridWidgetOpensEachScreenAndItsHeaderOpensTheApp() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider02.class, R.layout.widget_layout02);
        assertEquals(23, new WidgetGridService.WidgetGridFactory(app).getCount());

        // Clicking the header in the rendered widget fires its PendingIntent, which must start
        // MainActivity.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_header).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        MainActivity activity = start();
        // The grid click broadcast with a drawer id is expected to start MainActivity with that
        // id; delivering the intent opens the matching fragment, which is found by its tag.
        new WidgetProvider02().onReceive(app, new Intent("com.evlavan.SmartCalculator.ACTION_WIDGET_GRID_CLICK")
                .putExtra("EXTRA_WIDGET_MENU_ID", R.id.left_main_menu_10));
        deliver(shadowOf(app).getNextStartedActivity());
        assertEquals("LoanCalculatorFragment", activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
    }

    @Test
    public void historyLinkOpensTheCalculatorWithTheLinkedNumberOnce() {
        start();
        // The link carries val=42, and LinkActivity is expected to start MainActivity with it.
        Robolectric.buildActivity(com.evlavan.SmartCalculator.activity.LinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("callmyapp://sendcalcrecordapp?val=42"))).setup();
        MainActivity activity = deliver(shadowOf(app).getNextStartedActivity());
        assertEquals("42", display(activity));
        // A key after the paste extends the pasted number, as after typing it, so C starts anew.
        press(activity, R.id.bClear, R.id.b4, R.id.bPlus, R.id.b4, R.id.bResult);
        // Pausing and resuming, then a full stop and restart, must not paste 42 again over the new
        // result of 8.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("8", display(activity));
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("8", display(activity));
    }

    @Test
    public void theNotificationOpensAColdAppWithTheLastResult() {
        MainActivity activity = start();
        press(activity, R.id.b4, R.id.b0, R.id.bPlus, R.id.b5, R.id.bResult);
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
        // The first activity is destroyed, so the saved intent must also work when it starts a new
        // activity, not only through onNewIntent.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("45", display(controller.get()));
    }

    /** Robolectric has no native PDF writer: pages are drawn on a bitmap and written as a PDF header. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        /**
         * Left empty so no native document is created.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Each page draws onto a throwaway bitmap of the page size; Page has no public
            // constructor, so it is built by reflection.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ReflectionHelpers.ClassParameter.from(Canvas.class, canvas),
                    ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws java.io.IOException {
            // Writes only a header line, which is exactly what the download test expects in the
            // saved file.
            out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void close() {
        }
    }

    /** The media store, as far as a download needs it: it names each new file content://media/downloads/7. */
    public static class MediaStoreDownloads extends ContentProvider {
        /**
         * Every insert returns this same uri, which the download test maps to an in-memory stream.
         */
        static final Uri SAVED = Uri.parse("content://media/downloads/7");
        /**
         * Static so the test can read the values after the app inserts them; it keeps only the
         * latest insert.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return SAVED; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pdfDownloadWritesTheResultAreaAndNotifiesBesideTheCalculatorNotification() {
        // Registers the provider under the media authority, so the app's MediaStore insert reaches
        // it.
        Robolectric.setupContentProvider(MediaStoreDownloads.class, "media");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Anything the app writes to the saved uri lands in this buffer instead of a file.
        shadowOf(app.getContentResolver()).registerOutputStream(MediaStoreDownloads.SAVED, written);
        MainActivity activity = start();
        open(activity, R.id.left_main_menu_16);
        shadowOf(activity).clickMenuItem(11003); // the discount screen's download item

        // The name must be SmartCalculator_ followed by groups of eight, six and five digits, then
        // .pdf.
        assertTrue(MediaStoreDownloads.inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("SmartCalculator_\\d{8}_\\d{6}_\\d{5}\\.pdf"));
        assertEquals("%PDF-1.4\n", written.toString());
        // The finished download gets notification id 2 on its own channel and points at the saved
        // uri, while id 1 keeps its calculator channel.
        Notification done = shadowOf(notifications()).getNotification(2);
        assertEquals("pdf_download_channel", done.getChannelId());
        assertEquals(MediaStoreDownloads.SAVED, shadowOf(done.contentIntent).getSavedIntent().getData());
        assertEquals("strChannelMsgSmartCalculatorID01", shadowOf(notifications()).getNotification(1).getChannelId());
    }
}
