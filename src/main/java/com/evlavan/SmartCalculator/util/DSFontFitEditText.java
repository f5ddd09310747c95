/*
 * Edit box that shrinks its font until the text fits its width, searching down from the size it
 * was built with; both text changes and width changes trigger the refit.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class DSFontFitEditText extends AppCompatEditText {

    private float maxTextSizePx = 0;

    public DSFontFitEditText(Context context) {
        super(context);
        initialise();
    }

    public DSFontFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public DSFontFitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    private void initialise() {
        // Holds the size from XML or the theme; refitText never changes it, so shorter text can
        // return to full size.
        maxTextSizePx = getTextSize();
    }

    /**
     * Resize the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth > 0) {
            TextPaint testPaint = new TextPaint();
            testPaint.set(this.getPaint());
            int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

            float trySize = maxTextSizePx;
            testPaint.setTextSize(trySize);
            // Steps down 1px at a time; e.g. with max 48px, 300px available and the text 320px
            // wide at 48, it tries 47, 46, ... until the text fits or the size reaches 0.
            while ((trySize > 0) && (testPaint.measureText(text) > availableWidth)) {
                trySize -= 1;
                testPaint.setTextSize(trySize);
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    public void onSizeChanged(int textWidth, int h, int oldw, int oldh) {
        super.onSizeChanged(textWidth, h, oldw, oldh);
        if (textWidth != oldw && this.getText() != null) {
            refitText(this.getText().toString(), textWidth);
        }
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Before layout getWidth() is 0, so refitText's width check makes early calls, including
        // those made during construction, do nothing.
        refitText(text.toString(), this.getWidth());
    }

}
