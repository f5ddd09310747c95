/*
 * Lists the data-size units in three parallel arrays keyed by index and resolves their display
 * names from string resources named text_unit_name_data_<index>, read through the context stored
 * by the constructor.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsData extends Application {
	public static final String[] unit_code = {"0", "1", "2", "3", "4", "5"};
	public static final String[] unit_mark = {"MB", "bit", "B", "KB", "GB", "TB"};
	/**
	 * Amounts per one MB in binary steps: 1 MB = 1024 KB = 1048576 B, and 1048576 × 8 = 8388608
	 * bit.
	 */
	public static final double[] unit_value = {1, 8388608, 1048576, 1024, 0.0009765625, 0.00000095367431640625};

	@SuppressLint("StaticFieldLeak")
	private static Context _context;
	
    public UnitsData(Context context) {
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
	
	/**
	 * A context must have been stored by a constructor first, because the static field starts out
	 * null.
	 */
	public final String[] getUnitName() {
		String[] result = new String[unit_code.length];
		int[] resID = new int[unit_code.length];
		for (int i = 0; i < unit_code.length; i++) {
			resID[i] = getId("text_unit_name_data_" + i, R.string.class);
			result[i] = _context.getResources().getString(resID[i]);
		}
		return result;
	}
}
