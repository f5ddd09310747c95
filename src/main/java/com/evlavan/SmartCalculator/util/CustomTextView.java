/*
 * Subclasses AppCompatTextView without adding any behaviour; each constructor hands its arguments
 * to the matching superclass constructor, so layouts can inflate it like the base view.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view of the unit spinner rows (SpinnerListAdapter).
 */
public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
