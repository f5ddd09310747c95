/*
 * Feeds the rows of a widget's calculation-history list from two strings in the default
 * SharedPreferences, one for the standard calculator and one for the scientific calculator.
 * onCreate and onDataSetChanged both rebuild the shared historyItems list through loadHistoryData,
 * which parses each string with parseHistoryData and keeps at most 20 rows. getCount and getViewAt
 * then read that list, and formatExpression shortens long expressions for display only. Each row
 * carries a fill-in intent with the full expression and the result, which the list's click
 * template delivers to MainActivity.
 */
package com.evlavan.SmartCalculator.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WidgetHistoryViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String LOG_TAG1 = "WidgetHistoryViewsFactory";
    private static final String LOG_TAG2 = "CALC";

    private static final int MAX_EXPRESSION_LENGTH = 100;
    private static final int TRUNCATE_START = 40;
    private static final int TRUNCATE_END = 40;

    private SharedPreferences prefsDefault;

    private Context context;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the extra is missing; it is only logged and does not
     * choose which history is shown.
     */
    private int appWidgetId;

    private List<HistoryItem> historyItems;

    public WidgetHistoryViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        this.historyItems = new ArrayList<>();

        prefsDefault = PreferenceManager.getDefaultSharedPreferences(context);

        Logger.d(LOG_TAG1, LOG_TAG2, "Constructor - widgetId: " + appWidgetId);

    }

    /**
     * 수식 전처리
     * - 100자 이하: 그대로 반환
     * - 100자 초과: 앞 40자 + ... + 뒤 40자
     */
    private String formatExpression(String expression) {
        if (expression == null) {
            return "";
        }

        // The limit is inclusive, so a 100-character expression is shown whole.
        if (expression.length() <= MAX_EXPRESSION_LENGTH) {
            return expression;
        }

        // 100자 초과: 앞 40자 + ... + 뒤 40자
        String front = expression.substring(0, TRUNCATE_START);
        // Because 40 + 40 is below the limit, front and back never overlap. Example: a
        // 150-character expression becomes characters 0-39, then "...", then characters 110-149,
        // 83 characters in all.
        String back = expression.substring(expression.length() - TRUNCATE_END);

        return front + "..." + back;
    }

    private void loadHistoryData() {
        // Cleared first so that a reload never duplicates rows; if an exception is thrown later,
        // the list keeps only the rows added before it.
        historyItems.clear();

        try {
            // 각 화면의 히스토리 데이터 가져오기
            String calcHistory = prefsDefault.getString("PREFERENCE_CALC_HISTORY_DATA", "");
            String scientificHistory = prefsDefault.getString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA", "");

            Logger.d(LOG_TAG1, LOG_TAG2, "loadHistoryData() - calc: " + calcHistory.length()
                    + " chars, scientific: " + scientificHistory.length() + " chars");

            // 일반계산기 / 공학용계산기 기록 파싱
            List<HistoryItem> calcItems = parseHistoryData(calcHistory);
            List<HistoryItem> scientificItems = parseHistoryData(scientificHistory);

            // 합산: 일반계산기 + 공학용계산기
            if (!calcItems.isEmpty()) {
                // Standard rows come first, then scientific ones, and each group keeps its stored
                // order.
                historyItems.addAll(calcItems);
            }
            if (!scientificItems.isEmpty()) {
                historyItems.addAll(scientificItems);
            }

            // 20개로 제한
            if (historyItems.size() > 20) {
                // Copied into a new list because subList is only a view of the old one. Example:
                // 15 standard and 10 scientific rows give all 15 standard rows plus the first 5
                // scientific rows.
                historyItems = new ArrayList<>(historyItems.subList(0, 20));
            }

            Logger.d(LOG_TAG1, LOG_TAG2, "loadHistoryData() - total items: " + historyItems.size());

        } catch (Exception e) {
            // Errors are logged and swallowed, so the widget shows whatever was loaded instead of
            // failing.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 히스토리 데이터를 파싱하여 HistoryItem 리스트로 변환
     * 형식: "expression = result"
     *
     * 파싱 순서:
     * 1. fromHtml(.toString())로 HTML 태그 제거 (<b>, <font> 등)
     * 2. 줄 단위로 나눈 뒤 trim()으로 양쪽 공백 제거
     * 3. 마지막 '=' 기준으로 수식과 결과 분리
     *
     * @param historyData 파싱할 히스토리 문자열
     * @return HistoryItem 리스트
     */
    private List<HistoryItem> parseHistoryData(String historyData) {
        List<HistoryItem> items = new ArrayList<>();

        if (historyData == null || historyData.trim().isEmpty()) {
            return items;
        }

        try {
            // HTML 태그 제거 후 파싱
            Spanned temp = Html.fromHtml(historyData, Html.FROM_HTML_MODE_LEGACY);
            String plainText = temp.toString();
            // The split runs on plain text, so line breaks that fromHtml makes from markup such as
            // <br> also separate entries.
            String[] lines = plainText.split("\n");

            // 현재 시간을 HH:mm 형식으로 가져오기
            String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

            for (String line : lines) {
                // trim()으로 양쪽 공백 제거
                line = line.trim();
                if (!line.isEmpty()) {
                    // '=' 기준으로 좌우 분리하여 expression과 result 구분
                    int lastEqualIndex = line.lastIndexOf('=');
                    // The split uses the last '=' so that expressions containing '=' still work.
                    // Example: "2+3 = 5" gives index 4, expression "2+3" and result "5", and
                    // "a=b=c" gives "a=b" and "c". A line that starts or ends with '=', or has
                    // none, is skipped.
                    if (lastEqualIndex > 0 && lastEqualIndex < line.length() - 1) {
                        String fullExpression = line.substring(0, lastEqualIndex).trim();
                        String result = line.substring(lastEqualIndex + 1).trim();
                        if (!fullExpression.isEmpty() && !result.isEmpty()) {
                            // Every row from one parse gets the same time, the moment of loading,
                            // not the moment of the calculation.
                            items.add(new HistoryItem(fullExpression, result, currentTime));
                        }
                    }
                }
            }
            Logger.d(LOG_TAG1, LOG_TAG2, "parseHistoryData() - parsed " + items.size() + " items");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        return items;
    }

    @Override
    public int getCount() {
        return historyItems != null ? historyItems.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (position < 0 || position >= historyItems.size()) {
            return null;
        }

        HistoryItem item = historyItems.get(position);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout01_item);

        // 식 전처리 적용
        String displayExpression = formatExpression(item.expression);
        // Only the displayed text is shortened; the click extras below carry the untruncated
        // fullExpression.
        views.setTextViewText(R.id.tv_expression, displayExpression);

        // 결과 설정
        views.setTextViewText(R.id.tv_result, item.result);

        // 시간 설정 (값이 있을 때만)
        if (item.time != null && !item.time.isEmpty()) {
            // Without a time, the text view keeps what the layout supplies.
            views.setTextViewText(R.id.tv_time, item.time);
        }

        // 클릭 시 메인 화면으로 이동
        // EXTRA로 전체 수식과 결과를 전달
        Intent fillInIntent = new Intent();
        // Merged into the list's click template set in WidgetProvider01. MainActivity puts
        // INTENT_VAL into the calculator's display.
        fillInIntent.putExtra("EXTRA_WIDGET_EXPRESSION", item.fullExpression);
        fillInIntent.putExtra("INTENT_VAL", item.result);
        // Bound to the whole row container, so a tap anywhere on the row sends both extras.
        views.setOnClickFillInIntent(R.id.widget_item_container, fillInIntent);

        Logger.d(LOG_TAG1, LOG_TAG2, "getViewAt(" + position + ") - expr: " + displayExpression + ", result: " + item.result);

        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        loadHistoryData();
    }

    @Override
    public void onDataSetChanged() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDataSetChanged() - reloading data");
        // Runs when notifyAppWidgetViewDataChanged targets the history list, as WidgetProvider01's
        // refresh does, and re-reads both preference strings.
        loadHistoryData();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (historyItems != null) {
            historyItems.clear();
        }
    }

    /**
     * 히스토리 아이템 데이터 클래스
     */
    public static class HistoryItem {
        public String fullExpression; // 전체 수식
        public String expression; // 표시용 수식
        public String result;
        public String time; // 시간 (HH:mm 형식)

        /**
         * The display expression starts equal to the full one; getViewAt shortens only the text it
         * shows and changes neither field.
         */
        public HistoryItem(String fullExpression, String result, String time) {
            this.fullExpression = fullExpression;
            this.expression = fullExpression;
            this.result = result;
            this.time = time;
        }
    }
}
