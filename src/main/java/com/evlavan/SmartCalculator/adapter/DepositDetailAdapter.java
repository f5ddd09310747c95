/*
 * Shows a list of DepositDetail rows in a RecyclerView, with one inflated row layout and six text
 * cells per item. The constructors fix the list and the locale up front. onBindViewHolder shows
 * two strings as given and asks the item itself to format the other four with that locale and a
 * per-cell integer. The list is kept by reference, so changes to it only appear after the adapter
 * is notified.
 */
package com.evlavan.SmartCalculator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.DepositDetail;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;

import java.util.List;
import java.util.Locale;

public class DepositDetailAdapter extends RecyclerView.Adapter<DepositDetailAdapter.ViewHolder> {

    private List<DepositDetail> depositDetails;
    private LocaleNumberFormatter localeFormatter;
    private Locale locale;

    /**
     * The no-argument form starts with no list, so getItemCount reports zero rows and
     * onBindViewHolder is not reached.
     */
    public DepositDetailAdapter() {
        this.depositDetails = null;
        this.locale = Locale.getDefault();
        initFormatter();
    }

    public DepositDetailAdapter(List<DepositDetail> list, Locale edittextLocale) {
        this.depositDetails = list;
        // A null locale falls back to the device default, so the formatted getters in
        // onBindViewHolder always receive a locale.
        this.locale = edittextLocale != null ? edittextLocale : Locale.getDefault();
        initFormatter();
    }

    private void initFormatter() {
        localeFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_deposit_calculator_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Null-safe count: a missing list gives zero rows instead of an exception.
        return depositDetails == null ? 0 : depositDetails.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        DepositDetail item = depositDetails.get(pos);
        holder.text01.setText(item.getStr01());
        holder.text02.setText(item.getStr02());
        // Each formatted getter gets the adapter's locale and a per-cell integer: 0 for cells
        // three, five and six, and 2 for cell four.
        holder.text03.setText(item.getStr03Formatted(locale, 0));
        holder.text04.setText(item.getStr04Formatted(locale, 2));
        holder.text05.setText(item.getStr05Formatted(locale, 0));
        holder.text06.setText(item.getStr06Formatted(locale, 0));
    }

    /**
     * Holds the six cells, looked up once per inflated row, so rebinding a recycled row does not
     * search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public DSFontFitTextView text01;
        public DSFontFitTextView text02;
        public DSFontFitTextView text03;
        public DSFontFitTextView text04;
        public DSFontFitTextView text05;
        public DSFontFitTextView text06;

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
