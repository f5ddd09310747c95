/*
 * Lists length units as parallel arrays per index, with entry i of unit_value giving how much of
 * unit i equals one cm, and builds localized names from string resources
 * text_unit_name_length_<index>. Unlike the other unit tables here, a missing resource field is
 * logged rather than thrown.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.Logger;

import java.lang.reflect.Field;

public class UnitsLength extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"};
    public static final String[] unit_mark = {"cm", "mm", "m", "km", "\u339b", "nm", "in", "ft", "yd", "mile", "자(尺)", "간(間)", "정(町)", "리(里)", "해리(海里)"};
    /**
     * For example, 1 cm = 10 mm = 0.393701 in.
     */
    public static final double[] unit_value = {1, 10, 0.01, 0.00001, 10000, 10000000, 0.393701, 0.032808, 0.010936, 0.0000062137, 0.033000023, 0.005500004, 0.000091667, 0.000025463, 0.0000054};

    private static final String LOG_TAG1 = "UnitsLength";
    private static final String LOG_TAG2 = "CALC";

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsLength(Context context) {
        _context = context;
    }

    /**
     * Failures are logged under the two tags and yield 0 instead of an exception.
     */
    public static int getId(String _Name, Class<?> _class) {
		try {
			Field idField = _class.getDeclaredField(_Name);
			return idField.getInt(idField);
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
			return 0;
		}
	}

    public final String[] getUnitName() {
        String[] result = new String[unit_code.length];
        int[] resID = new int[unit_code.length];
        for (int i = 0; i < unit_code.length; i++) {
            resID[i] = getId("text_unit_name_length_" + i, R.string.class);
            // A 0 id from getId is passed to getString unchanged.
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
