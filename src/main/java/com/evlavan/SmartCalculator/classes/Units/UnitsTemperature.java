/*
 * Lists the temperature scales by index and resolves their localized names from string resources
 * text_unit_name_temperature_<index>, using a context that the constructor stores in a static
 * field.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsTemperature extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3"};
    public static final String[] unit_mark = {"℃", "℉", "K", "°R"};
    /**
     * Each entry is the reading of 1 ℃ in that scale: 1 × 1.8 + 32 = 33.8 ℉, 1 + 273.15 = 274.15
     * K. The scales are offset from one another, so these values are readings rather than
     * multipliers.
     */
    public static final double[] unit_value = {1, 33.8, 274.15, 493.47};

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsTemperature(Context context) {
        _context = context;
    }

    public static int getId(String _Name, Class<?> _class) {
        try {
            Field idField = _class.getDeclaredField(_Name);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + _Name + " / " + _class, e);
        }
    }

    public final String[] getUnitName() {
        String[] result = new String[unit_code.length];
        int[] resID = new int[unit_code.length];
        for (int i = 0; i < unit_code.length; i++) {
            resID[i] = getId("text_unit_name_temperature_" + i, R.string.class);
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
