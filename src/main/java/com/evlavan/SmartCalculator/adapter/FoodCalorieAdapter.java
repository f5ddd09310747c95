/*
 * Shows a food calorie table in a RecyclerView whose first row is a header and whose other rows
 * come from a FoodItem list. getItemViewType gives position 0 type 0 and every other position type
 * 1. onCreateViewHolder styles a type-0 row once as the header, with fixed texts, bold centered
 * cells and a header background. onBindViewHolder fills and restyles only data rows, reading the
 * list at position minus one. Every cell gets the same 3dp horizontal padding when its row is
 * created.
 */
package com.evlavan.SmartCalculator.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.FoodItem;
import com.evlavan.SmartCalculator.util.Logger;

import java.util.List;

public class FoodCalorieAdapter extends RecyclerView.Adapter<FoodCalorieAdapter.FoodViewHolder> {
    private static final String LOG_TAG1 = "FoodCalorieAdapter";
    private static final String LOG_TAG2 = "CALC";

    private final List<FoodItem> foodList;

    private final Context context;

    public FoodCalorieAdapter(Context context, List<FoodItem> foodList) {
        Logger.d(LOG_TAG1, LOG_TAG2, "FoodCalorieAdapter() - foodList.size(): " + foodList.size());
        this.context = context;
        this.foodList = foodList;
    }

    /**
     * Preserve existing TextView padding after programmatically changing its background drawable.
     */
    private void applyCellBackground(@NonNull TextView textView, @DrawableRes int backgroundResId) {
        // The padding is read before the background change and written back after it, because a
        // drawable background can bring its own padding. Left and right are read and restored in
        // the same order, so the values come back unchanged.
        int paddingStart = textView.getPaddingLeft();
        int paddingTop = textView.getPaddingTop();
        int paddingEnd = textView.getPaddingRight();
        int paddingBottom = textView.getPaddingBottom();

        textView.setBackgroundResource(backgroundResId);

        textView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /**
     * Apply a background drawable to the whole row while keeping the row's padding.
     */
    private void applyRowBackground(@NonNull View rowView, @DrawableRes int backgroundResId) {
        // The same save-and-restore as for a cell, applied to the whole row; the header uses it
        // with the table header drawable.
        int paddingStart = rowView.getPaddingLeft();
        int paddingTop = rowView.getPaddingTop();
        int paddingEnd = rowView.getPaddingRight();
        int paddingBottom = rowView.getPaddingBottom();

        rowView.setBackgroundResource(backgroundResId);

        rowView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header: a list of 5 foods gives 6 rows, positions 0 to 5, with
        // position 0 the header.
        return foodList.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull FoodViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == 0) {
            // Header row is already bound in onCreateViewHolder
            return;
        }

        // Data positions are shifted by one for the header, so position 1 reads index 0 and
        // position 5 reads index 4.
        FoodItem item = foodList.get(position - 1);
        holder.codeTv.setText(item.code);
        // nameResId is a string resource id, resolved to text through the row's own context.
        holder.nameTv.setText(holder.nameTv.getContext().getString(item.nameResId));
        holder.kcalTv.setText(item.kcalPer100g);

        // Default styling for data rows
        holder.codeTv.setTypeface(null, Typeface.NORMAL);
        holder.nameTv.setTypeface(null, Typeface.NORMAL);
        holder.kcalTv.setTypeface(null, Typeface.NORMAL);

        holder.codeTv.setBackgroundColor(Color.WHITE);
        holder.nameTv.setBackgroundColor(Color.WHITE);
        holder.kcalTv.setBackgroundColor(Color.WHITE);
    }

    @NonNull
    @Override
    public FoodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_food_calorie_item, parent, false);

        // The three cells are collected once so the padding and header styling can loop over them;
        // the order code, name, kcal is relied on by the cells[0] to cells[2] indexing and by the
        // holder constructor.
        TextView[] cells = {
                view.findViewById(R.id.codeTv),
                view.findViewById(R.id.nameTv),
                view.findViewById(R.id.kcalTv)
        };

        // Fixed 3dp horizontal padding for every cell, vertical spacing unchanged
        int border = 3;
        // Converts 3dp to pixels for the screen density; the int cast drops the fraction, so at
        // density 2.0 this is 6 pixels and at 1.5 it is 4 (from 4.5).
        int horizontalPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                border,
                parent.getResources().getDisplayMetrics());

        for (TextView cell : cells) {
            cell.setPadding(
                    horizontalPadding,
                    cell.getPaddingTop(),
                    horizontalPadding,
                    cell.getPaddingBottom());
        }

        // Header styling happens only here. Type 0 occurs only at position 0, and onBindViewHolder
        // returns early for it, so this styling is never overwritten.
        if (viewType == 0) { //Header row
            TextView codeTv = cells[0];
            TextView nameTv = cells[1];
            TextView kcalTv = cells[2];

            //set header text
            codeTv.setText(R.string.text_food_code);
            nameTv.setText(R.string.text_food_name);
            // The unit label is a literal, so unlike the other two header texts it does not come
            // from string resources.
            kcalTv.setText("kcal/100g");

            // getDimension already returns pixels, which is why setTextSize below uses
            // COMPLEX_UNIT_PX rather than scaling the value again.
            float headerTextSizePx = parent.getResources().getDimension(R.dimen.font_size_small_02);

            for (TextView cell : cells) {
                // Unify header text size and color
                cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSizePx);
                cell.setTextColor(Color.WHITE);
            }

            codeTv.setTypeface(null, Typeface.BOLD);
            nameTv.setTypeface(null, Typeface.BOLD);
            kcalTv.setTypeface(null, Typeface.BOLD);

            // Center all header columns
            codeTv.setGravity(Gravity.CENTER);
            nameTv.setGravity(Gravity.CENTER);
            kcalTv.setGravity(Gravity.CENTER);

            // The header background goes on the whole row, not on each cell.
            applyRowBackground(view, R.drawable.calculator_table_header);

            // Ensure header cells don't override the row background
            codeTv.setBackgroundColor(Color.TRANSPARENT);
            nameTv.setBackgroundColor(Color.TRANSPARENT);
            kcalTv.setBackgroundColor(Color.TRANSPARENT);
        }

        // Passes the cells already found, so the holder does not look them up again.
        return new FoodViewHolder(view, cells[0], cells[1], cells[2]);
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1; // 0=HEADER, 1=ITEM
    }

    public static class FoodViewHolder extends RecyclerView.ViewHolder {
        public TextView codeTv;
        public TextView nameTv;
        public TextView kcalTv;

        public FoodViewHolder(@NonNull View itemView, TextView code, TextView name, TextView kcal) {
            super(itemView);
            this.codeTv = code;
            this.nameTv = name;
            this.kcalTv = kcal;
        }
    }
}
