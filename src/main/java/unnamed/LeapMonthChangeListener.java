package unnamed;

import android.widget.CompoundButton;

import com.evlavan.SmartCalculator.fragment.DdayCalculatorFragment;

/**
 * A fragment's check box handler, chosen by its code: 1 toggles the D-day's include-time box.
 */
public final class LeapMonthChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Object fragment;
    private final int code;

    public LeapMonthChangeListener(Object fragment, int code) {
        this.fragment = fragment;
        this.code = code;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (code == 1) {
            DdayCalculatorFragment.onIncludeTimeToggled((DdayCalculatorFragment) fragment, buttonView, isChecked);
        }
    }
}
