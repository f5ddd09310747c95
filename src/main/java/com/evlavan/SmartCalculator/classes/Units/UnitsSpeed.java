/*
 * Supplies the speed units as parallel arrays of codes, marks and factors per one m/s, and looks
 * up their localized names. getUnitName turns each index i into the resource name
 * text_unit_name_speed_i, finds its ID by reflection on R.string and reads the string through the
 * context that the constructor stored.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsSpeed extends Application {
    /**
     * The three arrays line up by index, and unit_code's length sets how many names getUnitName
     * fetches.
     */
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
    public static final String[] unit_mark = {"m/s", "km/h", "km/s", "cm/s", "mm/s", "mph", "ft/s", "in/s", "yd/s", "kn", "Mach", "c"};
    /**
     * Amount of each unit per one m/s, e.g. 1 m/s = 3.6 km/h = 1.943844 kn.
     */
    public static final double[] unit_value = {1, 3.6, 0.001, 100, 1000, 2.236936, 3.280840, 39.370079, 1.093613, 1.943844, 0.002915, 3.335641e-9};

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsSpeed(Context context) {
        // The field is static, so each new instance replaces the context for all of them.
        _context = context;
    }

    public static int getId(String _Name, Class<?> _class) {
        try {
            // A name with no matching field ends in the RuntimeException below.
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
            // For example, i = 2 reads R.string.text_unit_name_speed_2, the name shown for km/s.
            resID[i] = getId("text_unit_name_speed_" + i, R.string.class);
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
