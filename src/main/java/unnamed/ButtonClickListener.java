package unnamed;

import android.view.View;

import com.evlavan.SmartCalculator.fragment.DateCalculatorFragment;

/**
 * A fragment's click handler, chosen by its code: 12 copies the date difference result.
 */
public final class ButtonClickListener implements View.OnClickListener {
    private final Object fragment;
    private final int code;

    public ButtonClickListener(Object fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onClick(View view) {
        if (code == 12) {
            DateCalculatorFragment.copyResultToClipboard((DateCalculatorFragment) fragment, view);
        }
    }
}
