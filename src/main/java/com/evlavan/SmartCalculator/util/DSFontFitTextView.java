/*
 * Label whose font shrinks until its text fits the view width, starting each search from the size
 * the view was built with. Width and text changes both call refitText.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class DSFontFitTextView extends AppCompatTextView {

    private float maxTextSizePx = 0;

    public DSFontFitTextView(Context context) {
        super(context);
        initialise();
    }

    public DSFontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public DSFontFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    private void initialise() {
        // Read after the superclass has applied attributes, so it keeps the declared size; refits
        // never overwrite it, letting short text grow back.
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
            // Linear 1px search; e.g. start 40px and 200px available: if the text is 230px wide at
            // 40, sizes 39, 38, ... are measured until it is 200px or less or the size is 0.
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
        // Height-only changes are skipped, since fitting depends on width alone.
        if (textWidth != oldw && this.getText() != null) {
            refitText(this.getText().toString(), textWidth);
        }
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Uses the current width, which is 0 before layout; refitText then returns without
        // resizing.
        refitText(text.toString(), this.getWidth());
    }

}
