/*
 * Lists volume units as parallel arrays per index, where unit_value gives how much of each unit
 * equals one cc. It maps each index to a localized name from string resources
 * text_unit_name_volume_<index> through reflection.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsVolume extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
    public static final String[] unit_mark = {"cc", "m\u2113", "\u3397", "\u2113", "cm\u00B3", "m\u00B3", "in\u00B3", "ft\u00B3", "yd\u00B3", "gal", "bbl", "홉", "되", "말"};
    /**
     * cc, mℓ and cm³ all have the value 1 because they are the same amount; e.g. 1 cc = 0.001 ℓ.
     */
    public static final double[] unit_value = {1, 1, 0.01, 0.001, 1, 0.000001, 0.061024, 0.000035, 0.000001308, 0.000264, 0.0000062933, 0.005543545, 0.000554354, 0.000055435};

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsVolume(Context context) {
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
        // All three arrays and the string resources need an entry for each index below
        // unit_code.length.
        for (int i = 0; i < unit_code.length; i++) {
            resID[i] = getId("text_unit_name_volume_" + i, R.string.class);
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
