/*
 * Forwards a date picker's change to one of two static handlers on the date calculator fragment,
 * chosen by the value of which given at construction.
 */
package unnamed;

import android.widget.DatePicker;

import com.evlavan.SmartCalculator.fragment.DateCalculatorFragment;

/**
 * The date difference pickers' change handler: 0 the start date, 1 the end date.
 */
public final class DatePickerListener implements DatePicker.OnDateChangedListener {
    private final int which;

    public DatePickerListener(int which) {
        this.which = which;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only 0 selects the start-date handler; every other value, not just 1, goes to the
        // end-date handler.
        if (which == 0) {
            DateCalculatorFragment.ignoreFromDateChange(view, year, monthOfYear, dayOfMonth);
        } else {
            DateCalculatorFragment.ignoreToDateChange(view, year, monthOfYear, dayOfMonth);
        }
    }
}
