/*
 * Lists the fuel-economy units and converts between them through km/l, since two of them measure
 * litres per distance rather than distance per litre. Names come from string resources
 * text_unit_name_fueleconomy_<index>, resolved through reflection with a context that the
 * constructor stores statically.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsFueleconomy extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4"};
    public static final String[] unit_mark = {"km/l", "mi/l", "mi/g", "l/100km", "l/100m"};
    /**
     * Entries per one km/l, e.g. 1 km/l = 0.621 mi/l = 100 l/100km. The litres-per-distance units
     * (codes 3 and 4) are the inverse of km/l, so they are converted with convert, not by ratio.
     */
    public static final double[] unit_value = {1, 0.621, 2.352146, 100, 160.934};

    /**
     * Converts through km/l, e.g. 10 km/l = 100 / 10 = 10 l/100km.
     */
    public static double convert(String from, String to, double value) {
        // Codes must be numeric strings, or parseInt throws NumberFormatException.
        int a = Integer.parseInt(from), b = Integer.parseInt(to);
        // Codes 3 and up are treated as inverse units, so those units must stay at the end of the
        // arrays; e.g. 20 mi/g gives 20 / 2.352146 ≈ 8.503 km/l.
        double kml = a >= 3 ? unit_value[a] / value : value / unit_value[a];
        // Continuing, 100 / 8.503 ≈ 11.76 l/100km; a zero divisor in double arithmetic yields
        // Infinity rather than an exception.
        return b >= 3 ? unit_value[b] / kml : unit_value[b] * kml;
    }

    @SuppressLint("StaticFieldLeak")
    private static Context _context;
	
    public UnitsFueleconomy(Context context) {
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
			resID[i] = getId("text_unit_name_fueleconomy_" + i, R.string.class);
			result[i] = _context.getResources().getString(resID[i]);
		}
		return result;
	}
}
