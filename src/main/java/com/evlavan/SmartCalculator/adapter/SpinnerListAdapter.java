/*
 * Supplies spinner rows from two parallel arrays, holding a name and a code for each position. It
 * reuses convertView, with a ViewHolder stored in its tag. The row count comes from the name
 * array, so the code array must be at least as long. Both arrays are cloned at construction, so
 * later changes to the caller's arrays do not show.
 */
package com.evlavan.SmartCalculator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.CustomTextView;
import com.evlavan.SmartCalculator.util.Logger;

public class SpinnerListAdapter extends BaseAdapter {

    private static final String LOG_TAG1 = "SpinnerListAdapter";
    private static final String LOG_TAG2 = "CALC";
    private final String mCode[];
    private final String mName[];
    private final LayoutInflater mInflater;

    public SpinnerListAdapter(Context context, String name[], String code[]) {
        super();
        mInflater = LayoutInflater.from(context);
        mName = name.clone();
        mCode = code.clone();
    }

    @Override
    public int getCount() {
        return mName.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the name or the code.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;

            if (convertView == null) {
                // The layout is inflated with no root, so its layout params are left for the
                // parent to decide; this is why the lint warning is suppressed.
                convertView = mInflater.inflate(R.layout.spinner_list, null);
                holder = new ViewHolder();
                holder.code = (CustomTextView) convertView.findViewById(R.id.textCode);
                holder.name = (CustomTextView) convertView.findViewById(R.id.textName);
                // The tag holds the holder, so a reused view skips findViewById.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each cell is checked for null, so a layout missing one of the two ids still shows
            // the other.
            if (holder.code != null)
                holder.code.setText(mCode[position]);

            if (holder.name != null)
                holder.name.setText(mName[position]);

        } catch (Exception ex) {
            // Any exception is logged twice, first as text and then with the exception itself, and
            // the current convertView is still returned.
            Logger.e(LOG_TAG1, LOG_TAG2, "getView:" + ex);
            Logger.e(LOG_TAG1, LOG_TAG2, ex);
        }
        return convertView;
    }

    public static class ViewHolder {
        TextView code;
        TextView name;
    }
}
