/*
 * Draws a home-screen widget listing up to five recent calculator entries read from the default
 * preferences, each tappable to open MainActivity with a value pulled from that entry. onReceive
 * sends any broadcast carrying widget IDs to onUpdate, which calls widgetDisplay for every
 * instance of this provider; the widget's refresh button sends such a broadcast back to this
 * class. widgetDisplay splits the stored HTML history on double line breaks, extracts each row's
 * value with getSplitVal and pushes one RemoteViews to all instances.
 */
package com.evlavan.SmartCalculator.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.utils.Logger;

public class WidgetProvider01Back20250621 extends AppWidgetProvider {
    private static final String LOG_TAG1 = "WidgetProvider01";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Static context assigned in onReceive and onUpdate; no code in this class reads it.
     */
    @SuppressLint("StaticFieldLeak")
    static Context mContext;
    /**
     * Set at the end of onUpdate; no code in this class reads it.
     */
    SharedPreferences prefsDefault;

    /** String을 실제 HTML로 변환 */
    private static Spanned fromHtml(String str) {
        return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
    }

    /** number String 추출 */
    private static String getSplitVal(String strVal) {
        try {
            Logger.i(LOG_TAG1, LOG_TAG2, "getSplitVal() - historyVal : " + strVal);
            // Takes the text between the fifth '>' and the next '<'. Splitting
            // "<a><b><c><d><e>42</e>" on '>' gives six pieces, the sixth being "42</e", and
            // splitting that on '<' leaves "42".
            String[] historyVal01 = strVal.split(">");
            Logger.i(LOG_TAG1, LOG_TAG2, "widgetDisplay() - historyVal01[5] : " + historyVal01[5]);

            String[] historyVal02 = historyVal01[5].split("<");
            Logger.i(LOG_TAG1, LOG_TAG2, "widgetDisplay() - historyVal02[0] : " + historyVal02[0]);

            return historyVal02[0];
        } catch(Exception e) {
            // An entry with fewer than five '>' or a null input gives an empty string instead of
            // an exception.
            return "";
        }
    }

    /** App Widget 업데이터 */
    public static void widgetDisplay(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // appWidgetId is only logged; updateAppWidget on the component applies the same views to
        // every instance, so onUpdate's loop redraws all instances once per ID.
        Logger.i(LOG_TAG1, LOG_TAG2, "widgetDisplay() - appWidgetId : " + appWidgetId);
        try {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_history_01);

            // Widget component
            ComponentName thisWidget = new ComponentName(context, WidgetProvider01Back20250621.class);

            // A missing history gives "", which splits into one empty entry, so the first row gets
            // an empty value and blank text.
            String preferenceCalcHistoryData = PreferenceManager.getDefaultSharedPreferences(context).getString("PREFERENCE_CALC_HISTORY_DATA", "");
            String[] arrayHistoryData;
            Logger.i(LOG_TAG1, LOG_TAG2, "widgetDisplay() - preferenceCalcHistoryData : " + preferenceCalcHistoryData);
            // Entries are separated by two HTML line breaks; e.g. "a<br /><br />b" gives two rows,
            // a and b.
            arrayHistoryData = preferenceCalcHistoryData.split("<br /><br />");
            Logger.i(LOG_TAG1, LOG_TAG2, "widgetDisplay() - arrayHistoryData.length : " + arrayHistoryData.length);

            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PendingIntent pendingIntent = null;
            // 최신 안드로이드버전마다 MUTABLE/IMMUTABLE 플래그를 정해줘야함.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 marks the plain launch intent, which the arrow, the background
                // areas and any row without an entry share.
                pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // 웹화살표
            views.setOnClickPendingIntent(R.id.btn_webview, pendingIntent);
            // 배경클릭시 Activity 이동
            views.setOnClickPendingIntent(R.id.widget_ll_01, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_ll_02, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_ll_03, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_ll_04, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_ll_05, pendingIntent);

            // Always fills five rows, so rows from an earlier, longer history are blanked when it
            // shrinks. View IDs are found by name, e.g. i=0 looks up listBackground01 and
            // widget_textview_01, so the layout needs IDs numbered 01 to 05.
            for(int i=0; i<5; i++){
                // Each row needs its own request code, because intents that differ only in extras
                // would otherwise match one PendingIntent; adding i keeps rows built in the same
                // millisecond apart.
                int requestCode = (int) (System.currentTimeMillis()+i);

                // listBackground 클릭시 Activity 이동
                int listBackgroundId = context.getResources().getIdentifier("listBackground0"+(i+1), "id", context.getPackageName());
                // viwet - textView 지정하기
                int textViewId = context.getResources().getIdentifier("widget_textview_0"+(i+1), "id", context.getPackageName());

                // Only rows with an entry get a value-carrying intent; e.g. with three entries,
                // rows 4 and 5 take the else branch.
                if(arrayHistoryData.length > i) {
                    try {
                        String historyVal = getSplitVal(arrayHistoryData[i]);

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The extracted value, possibly empty, reaches MainActivity under this
                        // key.
                        intent.putExtra("INTENT_VAL", historyVal); // 값 넣기

                        PendingIntent pendingIntent1 = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent1 = PendingIntent.getActivity(context, requestCode,  intent,  PendingIntent.FLAG_MUTABLE);
                        } else {
                            pendingIntent1 = PendingIntent.getActivity(context, requestCode,  intent,  PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        views.setOnClickPendingIntent(listBackgroundId, pendingIntent1);

                        // Stacking all list
                        views.setTextViewText(textViewId, fromHtml(arrayHistoryData[i].replace("\n", "<br />")));
                    }catch(ArrayIndexOutOfBoundsException e){
                        e.printStackTrace();
                        views.setOnClickPendingIntent(listBackgroundId, pendingIntent);
                        views.setTextViewText(listBackgroundId, "");
                    }

                } else {
                    views.setOnClickPendingIntent(listBackgroundId, pendingIntent);
                    views.setTextViewText(textViewId, "");
                } //--arrayHistoryData.length
            } //--for

            // The refresh broadcast carries every current instance ID so that onReceive passes a
            // non-empty array to onUpdate.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider01Back20250621.class));

            // Refresh Button Event
            Intent widgetUpdateIntent = new Intent(context, WidgetProvider01Back20250621.class);
            widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            PendingIntent refreshPendingIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 and the same intent on each redraw mean the refresh PendingIntent
                // is reused.
                refreshPendingIntent = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                refreshPendingIntent = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(thisWidget, views);
        } catch(NullPointerException e){
            // Only null-pointer errors are caught here; other exceptions reach the caller, and
            // onUpdate catches those.
            e.printStackTrace();
        }
    }

    /** onDisabled */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        Logger.i(LOG_TAG1, LOG_TAG2, "onDisabled()");
    }

    /** onEnabled */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is enabled
        Logger.i(LOG_TAG1, LOG_TAG2, "onEnabled()");
    }

    /** onReceive */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any broadcast whose extras hold a non-empty EXTRA_APPWIDGET_IDS array runs onUpdate,
            // whatever its action; super.onReceive is not called, so the base class's per-action
            // dispatch is skipped.
            mContext = context;

            String action = intent.getAction();
            Logger.d(LOG_TAG1, LOG_TAG2, "onReceive() - action : " + action);

            if(intent.getExtras() != null) {
                Logger.d(LOG_TAG1, LOG_TAG2, "onReceive() - extras : " + intent.getExtras());
                int [] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    this.onUpdate(context, appWidgetManager, appWidgetIds);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** onUpdate 설치된 모든 위젯 갱신 */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        mContext = context;

        try {
            // The passed appWidgetIds are not used; all IDs for this class are read again from the
            // manager.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

            for (int widgetId : allWidgetIds) {
                widgetDisplay(context, appWidgetManager, widgetId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
