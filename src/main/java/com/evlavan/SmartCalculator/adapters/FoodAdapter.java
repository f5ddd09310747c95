/*
 * Shows a list of FoodItem as a three-column table (code, name, kcal per 100 g) in a RecyclerView,
 * with an extra header row at position 0. The item count and view type both reserve position 0 for
 * the header, and data row n reads foodList[n-1]. Header cells get their text and bold styling
 * once, when the holder is created, so binding skips them. Data rows get their values and a plain
 * white style on each bind.
 */
package com.evlavan.SmartCalculator.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R_2;
import com.evlavan.SmartCalculator.classes.FoodItem;

import java.util.List;

public class FoodAdapter extends RecyclerView.Adapter<FoodAdapter.FoodViewHolder> {
    private final static String LOG_TAG1 = FoodAdapter.class.getSimpleName();
    private final static String LOG_TAG2 = "CALC";

    private final Context context;
    /**
     * The adapter keeps this list by reference and reads it on every count and bind.
     */
    private final List<FoodItem> foodList;

    public FoodAdapter(Context context, List<FoodItem> foodList) {
        this.context = context;
        this.foodList = foodList;
    }

    @Override
    public int getItemCount() {
        // An empty list still yields 1, so the header is always shown.
        return foodList.size() + 1; // header + data rows
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1; // 0: header, 1: data
    }

    private void applyCellBackground(@NonNull TextView tv, @DrawableRes int backgroundRes) {
        // Setting a background resource can replace the view's padding with the drawable's
        // padding, so the padding is saved and restored around it.
        int l = tv.getPaddingLeft(), t = tv.getPaddingTop(), r = tv.getPaddingRight(), b = tv.getPaddingBottom();
        tv.setBackgroundResource(backgroundRes);
        tv.setPadding(l, t, r, b);
    }

    @Override
    public void onBindViewHolder(@NonNull FoodViewHolder holder, int position) {
        if (getItemViewType(position) == 0) return; // header already bound

        // Example: position 3 maps to foodList index 2, because position 0 is the header.
        FoodItem item = foodList.get(position - 1);
        holder.codeTv.setText(item.code);
        // nameResId is a string resource, resolved through the view's context.
        holder.nameTv.setText(holder.nameTv.getContext().getString(item.nameResId));
        holder.kcalTv.setText(item.kcalPer100g);

        // Data cells are set to a normal typeface and an opaque white background on each bind, so
        // they never take on the header's bold bordered look.
        holder.codeTv.setTypeface(null, Typeface.NORMAL);
        holder.nameTv.setTypeface(null, Typeface.NORMAL);
        holder.kcalTv.setTypeface(null, Typeface.NORMAL);

        holder.codeTv.setBackgroundColor(0xFFFFFFFF);
        holder.nameTv.setBackgroundColor(0xFFFFFFFF);
        holder.kcalTv.setBackgroundColor(0xFFFFFFFF);
    }

    @NonNull
    @Override
    public FoodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R_2.layout.activity_food_calorie_item, parent, false);
        TextView codeTv = v.findViewById(R_2.id.codeTv);
        TextView nameTv = v.findViewById(R_2.id.nameTv);
        TextView kcalTv = v.findViewById(R_2.id.kcalTv);

        if (viewType == 0) {
            // Header row
            codeTv.setText(R_2.string.text_food_code);
            nameTv.setText(R_2.string.text_food_name);
            kcalTv.setText("kcal/100g");

            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX below
            // rather than as sp.
            float hdrSize = parent.getResources().getDimension(R_2.dimen.font_size_small_02);
            int hdrColor  = ContextCompat.getColor(parent.getContext(), R_2.color.colorHeaderText);

            TextView[] headers = new TextView[]{codeTv, nameTv, kcalTv};

            for (TextView tv : headers) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize);
                tv.setTextColor(hdrColor);
            }
            // Make header bold and nicer
            codeTv.setTypeface(null, Typeface.BOLD);
            nameTv.setTypeface(null, Typeface.BOLD);
            kcalTv.setTypeface(null, Typeface.BOLD);

            codeTv.setGravity(Gravity.CENTER);
            nameTv.setGravity(Gravity.CENTER);
            kcalTv.setGravity(Gravity.CENTER);

            // 헤더 전용 배경 적용
            applyCellBackground(codeTv, R_2.drawable.table_header_border);
            applyCellBackground(nameTv, R_2.drawable.table_header_border);
            applyCellBackground(kcalTv, R_2.drawable.table_header_border);
        }

        // Both row types share one holder class and layout; only the header cells were restyled
        // above.
        return new FoodViewHolder(v, codeTv, nameTv, kcalTv);
    }

    public static class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView codeTv, nameTv, kcalTv;

        public FoodViewHolder(@NonNull View itemView, TextView codeTv, TextView nameTv, TextView kcalTv) {
            super(itemView);
            this.codeTv = codeTv;
            this.nameTv = nameTv;
            this.kcalTv = kcalTv;
        }
    }
}
