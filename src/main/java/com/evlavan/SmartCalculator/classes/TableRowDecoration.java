/*
 * Draws a gray divider under every visible row of a RecyclerView, spanning the list's width inside
 * its horizontal padding.
 */
package com.evlavan.SmartCalculator.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class TableRowDecoration extends RecyclerView.ItemDecoration {
    private final int dividerHeight;
    private final Paint paint = new Paint();

    public TableRowDecoration(Context context) {
        paint.setColor(Color.parseColor("#cccccc"));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rounding gives whole pixels: a density of 2.625 becomes 3 and a density of 0.75 becomes
        // 1.
        dividerHeight = Math.round(metrics.density);        // 선의 두께. 1dp 가 나오도록 한다.
    }

    /**
     * onDrawOver paints after the rows, so the line lies on top of row content instead of beneath
     * it.
     */
    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i=0; i<childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the child's bottom margin, so a row with bottomMargin 4 gets
            // its divider 4 pixels lower.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + dividerHeight;

            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
