/*
 * Holds a calculator memory value as an internal decimal string and mirrors it to one
 * SharedPreferences key so it is persisted. The constructor loads the stored text through the
 * locale formatter. Each arithmetic method parses memory and the operand as BigDecimal, normalizes
 * the result, updates the cache, saves it and returns it. Display goes the other way, through
 * toLocale. An empty string means no value and counts as zero in arithmetic.
 */
package com.evlavan.SmartCalculator.calc;

import android.content.SharedPreferences;

import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;

import java.math.BigDecimal;
import java.math.BigInteger;

import unnamed.MessageFormatter;

public class CalculatorMemoryManager {
    private static final String LOG_TAG1 = "CalculatorMemoryManager";
    private static final String LOG_TAG2 = "CALC";

    private final SharedPreferences prefs;
    /**
     * Internal form of the memory; "" means empty. Mutating methods set this before calling
     * saveToPrefs, so reads see the new value at once.
     */
    private String memoryCache = "";
    private final LocaleNumberFormatter formatter;

    public CalculatorMemoryManager(SharedPreferences prefs, LocaleNumberFormatter formatter) {
        this.prefs = prefs;
        this.formatter = formatter;
        loadFromPrefs();
    }

    /**
     * A missing key falls back to "", which leaves the memory empty. Stored text passes through
     * toInternal with the same input kind that setMemoryValue uses.
     */
    private void loadFromPrefs() {
		String s = prefs.getString("PREFERENCE_CALC_MEMORY_VALUE", "");
		Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("loadFromPrefs() raw: ", s));
        if (s != null && !s.isEmpty()) {
            memoryCache = formatter.toInternal(s, LocaleNumberFormatter.InputKind.FROM_INTERNAL);
        } else {
            memoryCache = "";
        }
        Logger.d(LOG_TAG1, LOG_TAG2, "loadFromPrefs() internal: " + memoryCache);
    }

    private void saveToPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREFERENCE_CALC_MEMORY_VALUE", memoryCache);
        // apply() writes asynchronously, so the cache, not the preferences file, is what other
        // methods read immediately afterwards.
        editor.apply();
        Logger.d(LOG_TAG1, LOG_TAG2, "saveToPrefs() value: " + memoryCache);
    }

    public void clearMemory() {
        memoryCache = "";
        saveToPrefs();
        Logger.d(LOG_TAG1, LOG_TAG2, "clearMemory()");
    }

    public String getDebugInfo() {
        return "MemoryManager[cache=" + memoryCache + ", display=" + getDisplayValue() + "]";
    }

    /**
     * Returns "" for empty memory without calling the formatter.
     */
    public String getDisplayValue() {
        if (isEmpty()) {
            return "";
        }
        // strip left-to-right marks added by the locale formatting
        return formatter.toLocale(memoryCache).replace("\u200E", "");
    }

    /**
     * Reloads from preferences only when the cache is empty, picking up a value saved under the
     * same key since construction; refresh reloads unconditionally.
     */
    public String getMemoryValue() {
        if (memoryCache == null || memoryCache.isEmpty()) {
            loadFromPrefs();
        }
        return memoryCache;
    }

    public boolean isEmpty() {
        return memoryCache == null || memoryCache.isEmpty();
    }

    /**
     * Empty memory counts as zero, so memory "" plus "2.50" gives 2.50, stripped to "2.5". An
     * unparsable operand is logged, and the unchanged cache is returned.
     */
    public String memoryAdd(String currentValue) {
        Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("memoryAdd() currentValue: ", currentValue));
        try {
            BigDecimal current = new BigDecimal(currentValue);
            BigDecimal stored = isEmpty() ? BigDecimal.ZERO : new BigDecimal(memoryCache);
            BigDecimal res = stored.add(current);
            // A zero result becomes a scale-0 zero so it is stored as "0"; for example 1.5 + -1.5
            // gives 0.0, stored as "0".
            if (res.signum() == 0) {
                res = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                res = res.stripTrailingZeros();
            }
            // toPlainString avoids exponent form: 1200 stripped becomes 1.2E+3, whose plain string
            // is "1200".
            memoryCache = res.toPlainString();
            saveToPrefs();
            Logger.d(LOG_TAG1, LOG_TAG2, "memoryAdd() result: " + memoryCache);
            return memoryCache;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "memoryAdd() error: " + e.getMessage());
        }
        return memoryCache;
    }

    /**
     * Computes memory divided by the operand, using the caller's scale and int rounding mode.
     * Empty memory divided by 4 stores "0", and 10 / 3 at scale 4 with half-up rounding stores
     * "3.3333".
     */
    public String memoryDivide(String currentValue, int scale, int roundingMode) {
        Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("memoryDivide() currentValue: ", currentValue));
        try {
            BigDecimal current = new BigDecimal(currentValue);
            BigDecimal stored = isEmpty() ? BigDecimal.ZERO : new BigDecimal(memoryCache);
            // A zero divisor is logged and the memory is left untouched instead of reaching
            // divide.
            if (current.compareTo(BigDecimal.ZERO) == 0) {
                Logger.e(LOG_TAG1, LOG_TAG2, "memoryDivide() division by zero");
                return memoryCache;
            }
            BigDecimal res = stored.divide(current, scale, roundingMode);
            if (res.signum() == 0) {
                res = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                res = res.stripTrailingZeros();
            }
            memoryCache = res.toPlainString();
            saveToPrefs();
            Logger.d(LOG_TAG1, LOG_TAG2, "memoryDivide() result: " + memoryCache);
            return memoryCache;
        } catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, MessageFormatter.describe(e, new StringBuilder("memoryDivide() error: ")));
        }
        return memoryCache;
    }

    /**
     * Because empty memory counts as zero, multiplying into empty memory stores and returns "0".
     */
    public String memoryMultiply(String currentValue) {
        Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("memoryMultiply() currentValue: ", currentValue));
        try {
            BigDecimal current = new BigDecimal(currentValue);
            BigDecimal stored = isEmpty() ? BigDecimal.ZERO : new BigDecimal(memoryCache);
            BigDecimal res = stored.multiply(current);
            if (res.signum() == 0) {
                res = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                res = res.stripTrailingZeros();
            }
            memoryCache = res.toPlainString();
            saveToPrefs();
            Logger.d(LOG_TAG1, LOG_TAG2, "memoryMultiply() result: " + memoryCache);
            return memoryCache;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "memoryMultiply() error: " + e.getMessage());
        }
        return memoryCache;
    }

    /**
     * Computes memory minus the operand; empty memory minus "5" stores "-5".
     */
    public String memorySubtract(String currentValue) {
		Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("memorySubtract() currentValue: ", currentValue));
        try {
            BigDecimal current = new BigDecimal(currentValue);
            BigDecimal stored = isEmpty() ? BigDecimal.ZERO : new BigDecimal(memoryCache);
            BigDecimal res = stored.subtract(current);
            if (res.signum() == 0) {
                res = new BigDecimal(BigInteger.ZERO, 0);
            } else {
                res = res.stripTrailingZeros();
            }
            memoryCache = res.toPlainString();
            saveToPrefs();
            Logger.d(LOG_TAG1, LOG_TAG2, "memorySubtract() result: " + memoryCache);
            return memoryCache;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "memorySubtract() error: " + e.getMessage());
        }
        return memoryCache;
    }

    public void refresh() {
        loadFromPrefs();
    }

    /**
     * A null or empty value empties the memory, like clearMemory. Either way the result is
     * persisted.
     */
    public void setMemoryValue(String value) {
        if (value != null && !value.isEmpty()) {
            memoryCache = formatter.toInternal(value, LocaleNumberFormatter.InputKind.FROM_INTERNAL);
        } else {
            memoryCache = "";
        }
        saveToPrefs();
        Logger.d(LOG_TAG1, LOG_TAG2, "setMemoryValue() saved: " + memoryCache);
    }
}
