/*
 * Shows calculator search results as icon-and-title rows in a RecyclerView and reports row taps
 * through OnItemClickListener. The adapter owns its own ArrayList. updateList copies the given
 * items into it and rebinds every row, so later changes to the caller's list do not show. Each
 * bound row gets a click lambda that goes through onItemClicked, which does nothing when no
 * listener was given.
 */
package com.evlavan.SmartCalculator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.model.CalculatorItem;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    private List<CalculatorItem> items;
    private Context context;
    private OnItemClickListener listener;

    // 定義介面
    public interface OnItemClickListener {
        /**
         * Receives the item of the tapped row.
         */
        void onItemClick(CalculatorItem item);
    }

    // 建構子
    public SearchResultAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        // Starts empty, so the counts are zero until updateList is called.
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * All clicks come through here, both from row taps and from forwardItemClick, so the
     * null-listener check sits in one place.
     */
    private void onItemClicked(CalculatorItem item, View view) {
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    /**
     * 獲取目前列表中的項目數量
     */
    public int getCurrentItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context passed to the constructor rather than the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CalculatorItem item = items.get(position);
        holder.titleText.setText(item.getTitle(context));
        holder.iconImage.setImageResource(item.getIconResId());
        // SRC_ATOP tints only the icon's drawn pixels with the item color and leaves its
        // transparent areas clear.
        holder.iconImage.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(item.getIconColor(), BlendModeCompat.SRC_ATOP));

        // The lambda captures the item bound right now, so a recycled holder gets a new listener
        // for its new item on each bind.
        holder.itemView.setOnClickListener(v -> {
            onItemClicked(item, v);
        });
    }

    /**
     * Lets outside code send a click through the same listener check as a row tap.
     */
    public static void forwardItemClick(SearchResultAdapter adapter, CalculatorItem item, View view) {
        adapter.onItemClicked(item, view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 更新列表內容並刷新 UI
     */
    public void updateList(List<CalculatorItem> newItems) {
        // Clearing first means a null argument leaves the list empty. notifyDataSetChanged rebinds
        // every row because no per-item difference is worked out.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        TextView titleText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.item_icon);
            titleText = itemView.findViewById(R.id.item_title);
        }
    }
}
