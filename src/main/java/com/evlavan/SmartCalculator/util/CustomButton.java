/*
 * Button that swaps its background resource as the touch state changes: the pressed resource goes
 * on at finger down, and the normal one comes back on release or cancel.
 */
package com.evlavan.SmartCalculator.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class CustomButton extends AppCompatButton {

    private int normalBitmapId = 0;
    /**
     * Resource used while a finger is down; normalBitmapId is used on release or cancel.
     */
    int clickedBitmapId = 0;
    int color = 0;

    public CustomButton(Context context) {
        super(context);
        initialise();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the normal press and click handling still happens. Its result is
        // ignored and true is always returned, so this view keeps receiving the rest of the
        // gesture.
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundResource(normalBitmapId);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setBackgroundResource(clickedBitmapId);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            setBackgroundResource(normalBitmapId);
        }
        this.invalidate();

        return true;

    }

}
