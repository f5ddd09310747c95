/*
 * Lists weight units as parallel arrays per index, with unit_value giving how much of each unit
 * equals one mg. It resolves each index to a localized name from string resources
 * text_unit_name_weight_<index> via reflection.
 */
package com.evlavan.SmartCalculator.classes.Units;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.lang.reflect.Field;

public class UnitsWeight extends Application {
    public static final String[] unit_code = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
    /**
     * Marks are not unique: indexes 8 and 9 both show st with different values, so only the index
     * or the resource name tells them apart.
     */
    public static final String[] unit_mark = {"mg", "g", "kg", "t", "kt", "gr", "oz", "lb", "st", "st", "돈", "근", "관", "냥"};
    /**
     * For example, 1 mg = 0.001 g = 0.015432 gr.
     */
    public static final double[] unit_value = {1, 0.001, 0.000001, 0.000000001, 0.000000000001, 0.015432, 0.000035, 0.0000022046, 0.00000015747304, 0.00000017636981, 0.000266667, 0.000001667, 0.000000267, 0.000026667};

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public UnitsWeight(Context context) {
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
            resID[i] = getId("text_unit_name_weight_" + i, R.string.class);
            result[i] = _context.getResources().getString(resID[i]);
        }
        return result;
    }
}
