/*
 * Click listener that passes each click and its view to one of four static handlers on
 * ScientificCalculatorFragment, picked by kind: 0 for the history icon, 1 for the history button
 * and 2 for the theme button.
 */
package unnamed;

import android.view.View;

import com.evlavan.SmartCalculator.fragment.ScientificCalculatorFragment;

public final class ScientificClickListener implements View.OnClickListener {
    public final int kind;
    public final ScientificCalculatorFragment fragment;

    public ScientificClickListener(ScientificCalculatorFragment scientificCalculatorFragment, int i) {
        this.kind = i;
        this.fragment = scientificCalculatorFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ScientificCalculatorFragment.onHistoryIconClick(this.fragment, view);
                return;
            case 1:
                ScientificCalculatorFragment.onHistoryButtonClick(this.fragment, view);
                return;
            case 2:
                ScientificCalculatorFragment.onThemeButtonClick(this.fragment, view);
                return;
            // Kind 3, like every other unmatched value, reaches the theme icon handler here.
            default:
                ScientificCalculatorFragment.onThemeIconClick(this.fragment, view);
                return;
        }
    }
}
