/*
 * Holds the area units as three parallel arrays indexed by unit code. It turns each index into a
 * localized name by looking up the string resource text_unit_name_area_<index> through reflection,
 * using a context that the constructor stores in a static field.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsArea extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    public static final String[] unit_mark = {"m\u00B2", "a", "ha", "km\u00B2", "ft\u00B2", "yd\u00B2", "ac", "평", "평방자", "단보", "정보"};
    /**
     * Entry i is how much of unit i equals one m², e.g. 1 m² = 10.76391 ft² = 0.01 a.
     */
    public static final double[] unit_value = {1, 0.01, 0.0001, 0.000001, 10.76391, 1.19599, 0.000247, 0.3025, 10.89, 0.001008333, 0.000100833};

    @SuppressLint("StaticFieldLeak")
	private static Context _context;

    public UnitsArea(Context context) {
        _context = context;
    }

    public static int getId(String _Name, Class<?> _class) {
        try {
            Field idField = _class.getDeclaredField(_Name);
            // The field is static, so the object passed to getInt is ignored.
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + _Name + " / " + _class, e);
        }
    }

	public final String[] getUnitName() {
		String[] result = new String[unit_code.length];
		int[] resID = new int[unit_code.length];
		for (int i = 0; i < unit_code.length; i++) {
			resID[i] = getId("text_unit_name_area_" + i, R.string.class);
			result[i] = _context.getResources().getString(resID[i]);
		}
		return result;
	}
}
