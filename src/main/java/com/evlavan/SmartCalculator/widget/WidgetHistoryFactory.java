/*
 * Supplies the rows of a home-screen widget's collection view from the calculation history saved
 * in default SharedPreferences. loadData splits the stored history string into at most MAX_ITEMS
 * entries, and it runs on onCreate and on every onDataSetChanged. getViewAt parses one entry into
 * operands, operator and result, and fills a row layout with them. It also attaches a fill-in
 * intent to each number cell, so a tap on that cell carries the cell's value.
 */
package com.evlavan.SmartCalculator.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class WidgetHistoryFactory implements RemoteViewsService.RemoteViewsFactory {

	private static final String LOG_TAG1 = "WidgetHistoryFactory";
	private static final String LOG_TAG2 = "CALC";

	private final Context context;
    private List<String> historyData = new ArrayList<>();
    
    private static final int MAX_ITEMS = 100;
     
	public WidgetHistoryFactory(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate() {
        loadData();
    }
	
	private static String getSplitVal(String strRawVal) {
		try
		{
			return strRawVal.split(">")[5].split("<")[0];
		}
		catch (Exception e)
		{
			return "";
		}				
	}
	
    private void loadData() {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    String rawHistory = sharedPreferences.getString("PREFERENCE_CALC_HISTORY_DATA", "");
	    Logger.i(LOG_TAG1, LOG_TAG2, "loadData() - rawHistory:" + rawHistory);
	    // The list is cleared first, so each reload replaces the rows instead of adding to them.
	    // An empty or missing preference leaves zero rows.
	    historyData.clear();
	    if (!(rawHistory == null || rawHistory.isEmpty())) {
	        
	      	// Entries are separated by two line-break tags. For example, "A<br /><br />B" gives
	      	// ["A","B"], and only the first 100 pieces are kept.
	      	String[] split = rawHistory.split("<br /><br />");
			int iCounter = Math.min(split.length, MAX_ITEMS);
	      	for (int i = 0; i < iCounter; i++) { // 최대 100개만 유지
			    historyData.add(split[i]);
			}    	
            
	    }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
    	return historyData.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
    	String raw = historyData.get(position);
        // Unparsable entries are shown as-is in the first operand
        String op1 = raw, operator = "", op2 = "", val1 = "", val2 = "", result = "", val3 = "";
            
        // The pattern matches three anchor tags in the form "a op b = c". For each tag it captures
        // the val attribute apart from the visible text. Example: <a val=5>5</a> × <a val=5>5</a>
        // = <a val=25>25</a> gives val1 "5", op1 "5", operator "×", val2 "5", op2 "5", val3 "25",
        // result "25".
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(
        	    "<a [^>]*val=([^\">]+)[^>]*>([^<]+)</a>\\s*([×÷+\\-])\\s*<a [^>]*val=([^\">]+)[^>]*>([^<]+)</a>\\s*=\\s*<a [^>]*val=([^\">]+)[^>]*>([^<]+)</a>"
        	);

	    java.util.regex.Matcher m = p.matcher(raw);
	    // find() accepts a match anywhere in the entry, so other markup around it is allowed.
	    if (m.find()) {
	    	val1 = m.group(1);     // 5
	      	op1 = m.group(2);// "5"
	      	operator = m.group(3);     // "×"
	      	val2 = m.group(4);
	      	op2 = m.group(5); // "5"
	       	val3 = m.group(6);
	       	result = m.group(7); // "25"
	    }
            
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout01_item);
        
        // Set values
        views.setTextViewText(R.id.tv_operand_a, op1);
        views.setTextViewText(R.id.tv_operator, operator);
        views.setTextViewText(R.id.tv_operand_b, op2);
        views.setTextViewText(R.id.tv_equal, "=");
        views.setTextViewText(R.id.tv_result, result);

        // Each number cell gets its own fill-in intent holding that cell's val under INTENT_VAL.
        // The three cells therefore send different values, even on the same row.
        Intent passTheIntent1 = new Intent();
        passTheIntent1.putExtra("INTENT_VAL", val1);
        views.setOnClickFillInIntent(R.id.tv_operand_a, passTheIntent1);
        
        Intent passTheIntent2 = new Intent();
        passTheIntent2.putExtra("INTENT_VAL", val2);
        views.setOnClickFillInIntent(R.id.tv_operand_b, passTheIntent2);
        
        Intent passTheIntent3 = new Intent();
        passTheIntent3.putExtra("INTENT_VAL", val3);
        views.setOnClickFillInIntent(R.id.tv_result, passTheIntent3);
        
        return views;        
    }

   	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the widget host show its default loading view.
		return null;
	}
    
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply list positions.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
    
    @Override
    public void onDataSetChanged() {
        // Runs when the widget's collection data is marked as changed, and reloads the preference
        // so the rows match the current history.
        loadData();
    }
}
