/*
 * Lists SavingsDetail rows in a RecyclerView. Each row shows two text cells as given and four
 * numeric values, formatted through the LocaleNumberFormatter instance with 2 as the second
 * argument. The one-argument constructor hands off to the two-argument one with the device locale.
 * getItemCount calls size() on the list, so it must not be null.
 */
package com.evlavan.SmartCalculator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.SavingsDetail;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;

import java.util.List;
import java.util.Locale;

public class SavingsDetailAdapter extends RecyclerView.Adapter<SavingsDetailAdapter.ViewHolder> {

    private List<SavingsDetail> savingsDetails;
    private LocaleNumberFormatter localeFormatter;

    public SavingsDetailAdapter(List<SavingsDetail> list) {
        // Delegates to the two-argument constructor, so the formatter is set up in one place.
        this(list, Locale.getDefault());
    }

    public SavingsDetailAdapter(List<SavingsDetail> list, Locale locale) {
        this.savingsDetails = list;
        // Each adapter gets its formatter from LocaleNumberFormatter.getInstance once, at
        // construction.
        initFormatter();
    }

    private void initFormatter() {
        localeFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_savings_calculator_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // No null check, so a list must be given at construction.
        return savingsDetails.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SavingsDetail item = savingsDetails.get(position);

        holder.text01.setText(item.getStr01());
        holder.text02.setText(item.getStr02());
        // Values are formatted on each bind, so a recycled row always shows the current item's
        // numbers.
        holder.text03.setText(localeFormatter.toLocale(item.getValue03(), 2));
        holder.text04.setText(localeFormatter.toLocale(item.getValue04(), 2));
        holder.text05.setText(localeFormatter.toLocale(item.getValue05(), 2));
        holder.text06.setText(localeFormatter.toLocale(item.getValue06(), 2));
    }

    /**
     * Inner Class: ViewHolder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The cells are found once per inflated row and reused on every rebind.
         */
        DSFontFitTextView text01;
        DSFontFitTextView text02;
        DSFontFitTextView text03;
        DSFontFitTextView text04;
        DSFontFitTextView text05;
        DSFontFitTextView text06;

        public ViewHolder(View v) {
            super(v);
            this.text01 = v.findViewById(R.id.text01);
            this.text02 = v.findViewById(R.id.text02);
            this.text03 = v.findViewById(R.id.text03);
            this.text04 = v.findViewById(R.id.text04);
            this.text05 = v.findViewById(R.id.text05);
            this.text06 = v.findViewById(R.id.text06);
        }
    }
}
