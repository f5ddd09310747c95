/*
 * Lists LoanDetail rows in a RecyclerView. Each row binds two text cells as given and four
 * amounts: principal and interest together, principal, interest and balance. The amounts are
 * formatted through the LocaleNumberFormatter instance, each with 2 as the second argument. The
 * list is kept by reference and must not be null, because getItemCount calls size() on it.
 */
package com.evlavan.SmartCalculator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.LoanDetail;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;

import java.util.List;
import java.util.Locale;

public class LoanDetailAdapter extends RecyclerView.Adapter<LoanDetailAdapter.ViewHolder> {

    private List<LoanDetail> loanDetails;
    private LocaleNumberFormatter localeFormatter;
    private Locale locale;

    public LoanDetailAdapter(List<LoanDetail> list) {
        this.loanDetails = list;
        this.locale = Locale.getDefault(); // 預設使用系統語系
        initFormatter();
    }

    public LoanDetailAdapter(List<LoanDetail> list, Locale edittextLocale) {
        this.loanDetails = list;
        // A null locale falls back to the device default, so the locale field is never null.
        this.locale = edittextLocale != null ? edittextLocale : Locale.getDefault();
        initFormatter();
    }

    private void initFormatter() {
        // The formatter comes from LocaleNumberFormatter.getInstance rather than being built here.
        localeFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_loan_calculator_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // No null check here, so the constructor must be given a list.
        return loanDetails.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        LoanDetail item = loanDetails.get(position);

        holder.text01.setText(item.getStr01());
        holder.text02.setText(item.getStr02());
        // Amounts are formatted at bind time, so only rows being shown are formatted.
        holder.text03.setText(localeFormatter.toLocale(item.getPrincipalAndInterest(), 2));
        holder.text04.setText(localeFormatter.toLocale(item.getPrincipal(), 2));
        holder.text05.setText(localeFormatter.toLocale(item.getInterest(), 2));
        holder.text06.setText(localeFormatter.toLocale(item.getBalance(), 2));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The six cells are looked up once in the constructor and reused each time the row is
         * rebound.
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
