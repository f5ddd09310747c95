/*
 * Looks up unit tables by category key, where each key in UNIT_CATEGORY selects one Units class.
 * Codes, marks and rate values are read from that class's static arrays. GetRates reads unit_value
 * at the index where unit_code matches, so those arrays act as parallel tables, and
 * getPositionFromCode and getCodeFromPosition convert between a code and its index. Unit names and
 * spinner adapters use the per-category instances built in the constructor. Keys are matched
 * case-sensitively by switch, and a null key throws NullPointerException.
 */
package com.evlavan.SmartCalculator.classes;

import android.app.Application;
import android.content.Context;

import com.evlavan.SmartCalculator.adapter.SpinnerListAdapter;
import com.evlavan.SmartCalculator.classes.Units.UnitsArea;
import com.evlavan.SmartCalculator.classes.Units.UnitsData;
import com.evlavan.SmartCalculator.classes.Units.UnitsFueleconomy;
import com.evlavan.SmartCalculator.classes.Units.UnitsLength;
import com.evlavan.SmartCalculator.classes.Units.UnitsPressure;
import com.evlavan.SmartCalculator.classes.Units.UnitsSpeed;
import com.evlavan.SmartCalculator.classes.Units.UnitsTemperature;
import com.evlavan.SmartCalculator.classes.Units.UnitsVolume;
import com.evlavan.SmartCalculator.classes.Units.UnitsWeight;

public class UnitClass extends Application {
    Context mContext;
    /**
     * Each entry equals a case label in every lookup method below. A new category needs a case in
     * each switch; otherwise its key falls to the default branch.
     */
    public String[] UNIT_CATEGORY = { "LENGTH", "AREA", "WEIGHT", "VOLUME", "TEMPERATURE", "PRESSURE", "SPEED", "FUELECONOMY", "DATA" };
    /**
     * In the shown code these instances serve only getUnitName calls, in GetNames and
     * getSpinnerListAdapter. Codes, marks and values are read from static fields instead.
     */
    UnitsLength mUnitsLength;
    UnitsArea mUnitsArea;
    UnitsVolume mUnitsVolume;
    UnitsWeight mUnitsWeight;
    UnitsTemperature mUnitsTemperature;
    UnitsPressure mUnitsPressure;
    UnitsSpeed mUnitsSpeed;
    UnitsFueleconomy mUnitsFueleconomy;
    UnitsData mUnitsData;

    /**
     * Each Units instance is created once here and reused, so name lookups don't build new ones
     * per call.
     */
    public UnitClass(Context mContext) {
        // The context is stored first, and every Units instance below receives that same context.
        this.mContext = mContext;
        this.mUnitsArea = new UnitsArea(mContext);
        this.mUnitsData = new UnitsData(this.mContext);
        this.mUnitsFueleconomy = new UnitsFueleconomy(this.mContext);
        this.mUnitsLength = new UnitsLength(this.mContext);
        this.mUnitsPressure = new UnitsPressure(this.mContext);
        this.mUnitsSpeed = new UnitsSpeed(this.mContext);
        this.mUnitsTemperature = new UnitsTemperature(this.mContext);
        this.mUnitsVolume = new UnitsVolume(this.mContext);
        this.mUnitsWeight = new UnitsWeight(this.mContext);
    }

    /**
     * Returns the shared static array itself, so writing into the result changes the table for
     * every caller. An unknown category gets the length codes.
     */
    public String[] GetCodes(String category_name) {
        switch (category_name) {
            // This array is also the index space that getCodeFromPosition and getPositionFromCode
            // use for the category.
            case "LENGTH":              return UnitsLength.unit_code;
            case "AREA":                return UnitsArea.unit_code;
            case "WEIGHT":              return UnitsWeight.unit_code;
            case "VOLUME":              return UnitsVolume.unit_code;
            case "TEMPERATURE":         return UnitsTemperature.unit_code;
            case "PRESSURE":            return UnitsPressure.unit_code;
            case "SPEED":               return UnitsSpeed.unit_code;
            case "FUELECONOMY":         return UnitsFueleconomy.unit_code;
            case "DATA":                return UnitsData.unit_code;
            default:                    return UnitsLength.unit_code;
        }
    }

    /**
     * Same dispatch as GetCodes over unit_mark, falling back to the length marks for an unlisted
     * key.
     */
    public String[] GetMarks(String category_name) {
        switch (category_name) {
            case "LENGTH":              return UnitsLength.unit_mark;
            case "AREA":                return UnitsArea.unit_mark;
            case "WEIGHT":              return UnitsWeight.unit_mark;
            case "VOLUME":              return UnitsVolume.unit_mark;
            case "TEMPERATURE":         return UnitsTemperature.unit_mark;
            case "PRESSURE":            return UnitsPressure.unit_mark;
            case "SPEED":               return UnitsSpeed.unit_mark;
            case "FUELECONOMY":         return UnitsFueleconomy.unit_mark;
            case "DATA":                return UnitsData.unit_mark;
            default:                    return UnitsLength.unit_mark;
        }
    }

    /**
     * Names come from instance methods, unlike codes and marks. Whatever getUnitName returns is
     * passed straight through, with the length names as the fallback.
     */
    public String[] GetNames(String category_name) {
        switch (category_name) {
            case "LENGTH":              return mUnitsLength.getUnitName();
            case "AREA":                return mUnitsArea.getUnitName();
            case "WEIGHT":              return mUnitsWeight.getUnitName();
            case "VOLUME":              return mUnitsVolume.getUnitName();
            case "TEMPERATURE":         return mUnitsTemperature.getUnitName();
            case "PRESSURE":            return mUnitsPressure.getUnitName();
            case "SPEED":               return mUnitsSpeed.getUnitName();
            case "FUELECONOMY":         return mUnitsFueleconomy.getUnitName();
            case "DATA":                return mUnitsData.getUnitName();
            default:                    return mUnitsLength.getUnitName();
        }
    }

    /**
     * Scans the category's codes with case-sensitive equals and returns unit_value at the matching
     * index. A category or unit that matches nothing yields the initial 0.
     */
    public double GetRates(String category_name, String unit) {
        // A result of 0 can't be told apart from a table entry whose rate is 0.
        double value = 0;

        switch (category_name) {
            case "LENGTH":
                // The loop has no break, so if a code appears twice the later index wins: with
                // codes ["a","b","a"], the value at index 2 is returned. A null unit throws
                // NullPointerException once it is compared.
                for (int i=0; i<UnitsLength.unit_code.length; i++) {
                    if (unit.equals(UnitsLength.unit_code[i])) {
                        value = UnitsLength.unit_value[i];
                    }
                }
                // This break ends the switch after the scan. Without it, execution would fall
                // through into the AREA case and overwrite value from that table.
                break;
            case "AREA":
                for (int i=0; i<UnitsArea.unit_code.length; i++) {
                    if (unit.equals(UnitsArea.unit_code[i])) {
                        value = UnitsArea.unit_value[i];
                    }
                }
                break;
            case "WEIGHT":
                for (int i=0; i<UnitsWeight.unit_code.length; i++) {
                    if (unit.equals(UnitsWeight.unit_code[i])) {
                        value = UnitsWeight.unit_value[i];
                    }
                }
                break;
            case "VOLUME":
                for (int i=0; i<UnitsVolume.unit_code.length; i++) {
                    if (unit.equals(UnitsVolume.unit_code[i])) {
                        value = UnitsVolume.unit_value[i];
                    }
                }
                break;
            case "TEMPERATURE":
                for (int i=0; i<UnitsTemperature.unit_code.length; i++) {
                    if (unit.equals(UnitsTemperature.unit_code[i])) {
                        value = UnitsTemperature.unit_value[i];
                    }
                }
                break;
            case "PRESSURE":
                for (int i=0; i<UnitsPressure.unit_code.length; i++) {
                    if (unit.equals(UnitsPressure.unit_code[i])) {
                        value = UnitsPressure.unit_value[i];
                    }
                }
                break;
            case "SPEED":
                for (int i=0; i<UnitsSpeed.unit_code.length; i++) {
                    if (unit.equals(UnitsSpeed.unit_code[i])) {
                        value = UnitsSpeed.unit_value[i];
                    }
                }
                break;
            case "FUELECONOMY":
                for (int i=0; i<UnitsFueleconomy.unit_code.length; i++) {
                    if (unit.equals(UnitsFueleconomy.unit_code[i])) {
                        value = UnitsFueleconomy.unit_value[i];
                    }
                }
                break;
            case "DATA":
                for (int i=0; i<UnitsData.unit_code.length; i++) {
                    if (unit.equals(UnitsData.unit_code[i])) {
                        value = UnitsData.unit_value[i];
                    }
                }
                break;
            // Unlike the other lookups, an unknown category gets no length fallback here.
            default:
                break;
        }

        return value;
    }

    /**
     * Rates in the index order that GetRates pairs with the codes. Unlisted keys get the length
     * values, and the array is shared, not copied.
     */
    public double[] GetValues(String category_name) {
        switch (category_name) {
            case "LENGTH":              return UnitsLength.unit_value;
            case "AREA":                return UnitsArea.unit_value;
            case "WEIGHT":              return UnitsWeight.unit_value;
            case "VOLUME":              return UnitsVolume.unit_value;
            case "TEMPERATURE":         return UnitsTemperature.unit_value;
            case "PRESSURE":            return UnitsPressure.unit_value;
            case "SPEED":               return UnitsSpeed.unit_value;
            case "FUELECONOMY":         return UnitsFueleconomy.unit_value;
            case "DATA":                return UnitsData.unit_value;
            default:                    return UnitsLength.unit_value;
        }
    }

    /**
     * The index is used directly, so a value outside 0 to length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getCodeFromPosition(String category_name, int i) {
        switch (category_name) {
            // For a code array ["x","y"], i = 1 returns "y" and i = 2 throws.
            case "LENGTH":              return UnitsLength.unit_code[i];
            case "AREA":                return UnitsArea.unit_code[i];
            case "WEIGHT":              return UnitsWeight.unit_code[i];
            case "VOLUME":              return UnitsVolume.unit_code[i];
            case "TEMPERATURE":         return UnitsTemperature.unit_code[i];
            case "PRESSURE":            return UnitsPressure.unit_code[i];
            case "SPEED":               return UnitsSpeed.unit_code[i];
            case "FUELECONOMY":         return UnitsFueleconomy.unit_code[i];
            case "DATA":                return UnitsData.unit_code[i];
            default:                    return UnitsArea.unit_code[i];
        }
    }

    /**
     * Mark counterpart of getCodeFromPosition, with the same index rule.
     */
    public String getMarkFromPosition(String category_name, int i) {
        switch (category_name) {
            case "LENGTH":              return UnitsLength.unit_mark[i];
            case "AREA":                return UnitsArea.unit_mark[i];
            case "WEIGHT":              return UnitsWeight.unit_mark[i];
            case "VOLUME":              return UnitsVolume.unit_mark[i];
            case "TEMPERATURE":         return UnitsTemperature.unit_mark[i];
            case "PRESSURE":            return UnitsPressure.unit_mark[i];
            case "SPEED":               return UnitsSpeed.unit_mark[i];
            case "FUELECONOMY":         return UnitsFueleconomy.unit_mark[i];
            case "DATA":                return UnitsData.unit_mark[i];
            default:                    return UnitsArea.unit_mark[i];
        }
    }

    /**
     * Matches case-insensitively through compareToIgnoreCase and returns the first hit, so "AbC"
     * finds an entry "abc". A miss returns 0, the same as a hit on the first entry.
     */
    public int getPositionFromCode(String category_name, String code) {
        switch (category_name) {
            case "LENGTH":
                for (int i=0; i<UnitsLength.unit_code.length; i++) {
                    // A null code throws NullPointerException here, while an unknown category
                    // returns 0 without ever touching code.
                    if (code.compareToIgnoreCase(UnitsLength.unit_code[i]) == 0) {
                        return i;
                    }
                }
                // Reached only when no code matched, so an unknown code maps to the first unit in
                // the list.
                return 0;
            case "AREA":
                for (int i=0; i<UnitsArea.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsArea.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "WEIGHT":
                for (int i=0; i<UnitsWeight.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsWeight.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "VOLUME":
                for (int i=0; i<UnitsVolume.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsVolume.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "TEMPERATURE":
                for (int i=0; i<UnitsTemperature.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsTemperature.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "PRESSURE":
                for (int i=0; i<UnitsPressure.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsPressure.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "SPEED":
                for (int i=0; i<UnitsSpeed.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsSpeed.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "FUELECONOMY":
                for (int i=0; i<UnitsFueleconomy.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsFueleconomy.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            case "DATA":
                for (int i=0; i<UnitsData.unit_code.length; i++) {
                    if (code.compareToIgnoreCase(UnitsData.unit_code[i]) == 0) {
                        return i;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Builds a new adapter on each call from the category's names and its static marks, passed in
     * that order.
     */
    public SpinnerListAdapter getSpinnerListAdapter(String category_name) {
        switch (category_name) {
            case "LENGTH":              return new SpinnerListAdapter(mContext, mUnitsLength.getUnitName(), UnitsLength.unit_mark);
            case "AREA":                return new SpinnerListAdapter(mContext, mUnitsArea.getUnitName(), UnitsArea.unit_mark);
            case "WEIGHT":              return new SpinnerListAdapter(mContext, mUnitsWeight.getUnitName(), UnitsWeight.unit_mark);
            case "VOLUME":              return new SpinnerListAdapter(mContext, mUnitsVolume.getUnitName(), UnitsVolume.unit_mark);
            case "TEMPERATURE":         return new SpinnerListAdapter(mContext, mUnitsTemperature.getUnitName(), UnitsTemperature.unit_mark);
            case "PRESSURE":            return new SpinnerListAdapter(mContext, mUnitsPressure.getUnitName(), UnitsPressure.unit_mark);
            case "SPEED":               return new SpinnerListAdapter(mContext, mUnitsSpeed.getUnitName(), UnitsSpeed.unit_mark);
            case "FUELECONOMY":         return new SpinnerListAdapter(mContext, mUnitsFueleconomy.getUnitName(), UnitsFueleconomy.unit_mark);
            case "DATA":                return new SpinnerListAdapter(mContext, mUnitsData.getUnitName(), UnitsData.unit_mark);
            // This fallback matches GetNames and GetMarks, so an unknown key gets the names and
            // marks those methods return for it.
            default:                    return new SpinnerListAdapter(mContext, mUnitsLength.getUnitName(), UnitsLength.unit_mark);
        }
    }
}
