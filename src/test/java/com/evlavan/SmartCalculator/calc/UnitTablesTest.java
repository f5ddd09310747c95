/*
 * Checks the unit tables by converting between units of one category with the rate ratio the
 * converter screen uses. Temperature, which is offset rather than only scaled, is checked through
 * its own helper.
 */
package com.evlavan.SmartCalculator.calc;

import static org.junit.Assert.assertEquals;

import com.evlavan.SmartCalculator.classes.UnitClass;
import com.evlavan.SmartCalculator.util.ConverterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit converter's tables, read the way UnitConverterFragment.updateDisplay converts A to B. */
@RunWith(RobolectricTestRunner.class)
public class UnitTablesTest {
    private final UnitClass units = new UnitClass(RuntimeEnvironment.getApplication());

    /**
     * Dividing the target rate by the source rate gives the factor between the two units, so only
     * their ratio matters; km to m must come out as 1000.
     */
    private double convert(String category, String from, String to, double value) {
        return units.GetRates(category, to) / units.GetRates(category, from) * value;
    }

    @Test
    public void ratesConvertBetweenUnitsOfACategory() {
        assertEquals(1000, convert("LENGTH", "3", "2", 1), 1e-9);                 // km -> m
        assertEquals(27.7778, convert("SPEED", "1", "0", 100), 1e-4);             // km/h -> m/s
        assertEquals(101.325, convert("PRESSURE", "0", "3", 1), 1e-9);            // atm -> kPa
        assertEquals(12, units.GetNames("SPEED").length);
        // Data units step by 1024, so each neighbouring pair must give exactly 1024, hence the
        // zero tolerance.
        assertEquals(1024, convert("DATA", "4", "0", 1), 0);                     // GB -> MB, powers of 1024
        assertEquals(1024, convert("DATA", "5", "4", 1), 0);                     // TB -> GB
    }

    @Test
    public void temperatureGoesThroughCelsius() {
        assertEquals(212, ConverterUtils.getTempConvertDate("0", "1", 100, 0), 1e-9);   // °C -> °F
        assertEquals(0, ConverterUtils.getTempConvertDate("2", "0", 273.15, 0), 1e-9);  // K -> °C
    }
}
