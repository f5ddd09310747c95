/*
 * Holds one calculator color scheme as fifteen public, mutable int fields, some named as colors
 * and some as resources. No logic is attached: code that creates a theme fills every field once
 * through the constructor, and readers take the values straight from the fields.
 */
package com.evlavan.SmartCalculator.util;

public class CalculatorTheme {
    public int mainBgColor;
    public int mainBgResource;
    public int monitorBgResource;
    public int textCalcColor;
    public int textCountryColor;
    public int textStackColor;
    public int textCalcInfoColor;
    public int buttonNumberTextColor;
    public int buttonOperatorTextColor;
    public int buttonMemoryTextColor;
    public int buttonNumberBg;
    public int buttonOperatorBg;
    public int buttonMemoryBg;
    public int buttonResultBg;
    public int historyIconResource;

    /**
     * Parameters are positional and all ints, so two swapped arguments still compile and quietly
     * exchange values. The argument order must match the field order shown above.
     */
    public CalculatorTheme(int mainBgColor, int mainBgResource, int monitorBgResource,
                           int textCalcColor, int textCountryColor, int textStackColor, int textCalcInfoColor,
                           int buttonNumberTextColor, int buttonOperatorTextColor, int buttonMemoryTextColor,
                           int buttonNumberBg, int buttonOperatorBg, int buttonMemoryBg, int buttonResultBg,
                           int historyIconResource) {
        // Values are stored exactly as given. Nothing checks that a color is a valid color or that
        // a resource identifier exists.
        this.mainBgColor = mainBgColor;
        this.mainBgResource = mainBgResource;
        this.monitorBgResource = monitorBgResource;
        this.textCalcColor = textCalcColor;
        this.textCountryColor = textCountryColor;
        this.textStackColor = textStackColor;
        this.textCalcInfoColor = textCalcInfoColor;
        this.buttonNumberTextColor = buttonNumberTextColor;
        this.buttonOperatorTextColor = buttonOperatorTextColor;
        this.buttonMemoryTextColor = buttonMemoryTextColor;
        this.buttonNumberBg = buttonNumberBg;
        this.buttonOperatorBg = buttonOperatorBg;
        this.buttonMemoryBg = buttonMemoryBg;
        this.buttonResultBg = buttonResultBg;
        this.historyIconResource = historyIconResource;
    }
}
