/*
 * Lists the pressure units as three parallel arrays indexed by unit code. Each index resolves to a
 * localized name from string resource text_unit_name_pressure_<index> via reflection on R.string.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsPressure extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
    public static final String[] unit_mark = {"atm", "Pa", "hPa", "kPa", "MPa", "dyne/cm\u00B2", "mb", "bar", "kgf/cm\u00B2", "psi", "mmHg", "inchHg", "mmH\u2082O", "inchH\u2082O"};
    /**
     * Entry i is how much of unit i equals one atm, e.g. 1 atm = 101325 Pa = 760 mmHg = 14.696
     * psi.
     */
    public static final double[] unit_value = {1, 101325, 1013.25, 101.325, 0.101325, 1013250, 1013.25, 1.01325, 1.033227, 14.696, 760, 29.92126, 10332.2676, 406.782188};

    /**
     * The field is shared by all instances, so the last constructed instance decides which context
     * getUnitName uses.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsPressure(Context context) {
        _context = context;
    }

    /**
     * Reads a static int field by name; any lookup failure becomes a RuntimeException naming the
     * field and class.
     */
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
            resID[i] = getId("text_unit_name_pressure_" + i, R.string.class);
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
