/*
 * Lists the calculator themes from CalculatorThemeManager as radio rows, each with a name and
 * three color swatches, and tracks one selection. The selection is kept in two fields.
 * selectedThemeKey decides each row's checked state on bind, and selectedPosition is used to
 * refresh the old and new rows after a tap. A tap updates both fields, rebinds the affected rows
 * and then informs the listener, if one is set.
 */
package com.evlavan.SmartCalculator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.util.ThemePreviewGenerator;

public class ThemeSelectionAdapter extends RecyclerView.Adapter<ThemeSelectionAdapter.ThemeViewHolder> {

    // Theme keys used by CalculatorThemeManager
    private final String[] themeKeys;
    /**
     * Stays NO_POSITION when the current key matches no theme; then no row is checked, because
     * binding compares keys.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final Context context;
    private OnThemeSelectedListener listener;
    private final ThemePreviewGenerator previewGenerator;
    private String selectedThemeKey;

    public interface OnThemeSelectedListener {
        void onThemeSelected(String themeKey, int position);
    }

    public ThemeSelectionAdapter(Context context, String currentThemeKey) {
        this.context = context;
        this.themeKeys = CalculatorThemeManager.getInstance().getThemeKeys();
        this.previewGenerator = new ThemePreviewGenerator(context);
        this.selectedThemeKey = currentThemeKey;

        // Determine initially selected index
        for (int i = 0; i < themeKeys.length; i++) {
            if (themeKeys[i].equals(currentThemeKey)) {
                selectedPosition = i;
                break;
            }
        }
    }

    public void setOnThemeSelectedListener(OnThemeSelectedListener listener) {
        this.listener = listener;
    }

    public String getSelectedThemeKey() {
        return selectedThemeKey;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_theme_radio, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, final int position) {
        final String themeKey = themeKeys[position];
        CalculatorThemeManager.ThemeColors colors = CalculatorThemeManager.getInstance().getThemeColors(themeKey);

        holder.tvThemeName.setText(context.getString(colors.nameResId));
        // A color value of 0 counts as unset: a theme with primaryColor 0 shows its background
        // color in the first swatch, and one with resultBtnBg 0 shows memoryBtnBg.
        holder.viewColorPrimary.setBackgroundColor(colors.primaryColor != 0 ? colors.primaryColor : colors.backgroundColor);
        holder.viewColorBg.setBackgroundColor(colors.backgroundColor);
        holder.viewColorAccent.setBackgroundColor(colors.resultBtnBg != 0 ? colors.resultBtnBg : colors.memoryBtnBg);

        // 選取狀態
        boolean isSelected = themeKey.equals(selectedThemeKey);
        // The check is worked out again from the key on each bind, so a recycled row never keeps
        // an old check.
        holder.radioButton.setChecked(isSelected);

        // 點擊事件
        View.OnClickListener selectTheme = v -> {
            int previousPosition = selectedPosition;
            // The holder's position is read at tap time rather than the position captured at bind,
            // since the row may have moved since then.
            selectedPosition = holder.getAdapterPosition();
            selectedThemeKey = themeKey;
            // Example: moving from row 1 to row 3 rebinds row 1 to uncheck it and row 3 to check
            // it; tapping row 3 again skips the first notify and only rebinds row 3.
            if (previousPosition != RecyclerView.NO_POSITION && previousPosition != selectedPosition) {
                notifyItemChanged(previousPosition);
            }
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onThemeSelected(themeKey, selectedPosition);
            }
        };

        // The row and the radio button share one handler, so tapping the radio itself updates the
        // fields and notifies like a row tap.
        holder.itemView.setOnClickListener(selectTheme);
        holder.radioButton.setOnClickListener(selectTheme);
    }

    @Override
    public int getItemCount() {
        // The count is fixed by the theme keys read at construction.
        return themeKeys.length;
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        TextView tvThemeName;
        View viewColorPrimary;
        View viewColorBg;
        View viewColorAccent;

        public ThemeViewHolder(@NonNull View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radioButton);
            tvThemeName = itemView.findViewById(R.id.tvThemeName);
            viewColorPrimary = itemView.findViewById(R.id.viewColorPrimary);
            viewColorBg = itemView.findViewById(R.id.viewColorBg);
            viewColorAccent = itemView.findViewById(R.id.viewColorAccent);
        }
    }
}
