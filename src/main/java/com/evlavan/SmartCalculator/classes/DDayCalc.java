/*
 * Holds only the title string passed at construction and hands it back unchanged from getTitle.
 */
package com.evlavan.SmartCalculator.classes;

import org.joda.time.DateTime;

public class DDayCalc {
    private final String dDayGapTitle;

    public DDayCalc(String dDayGapTitle, String mDatePattern, DateTime mToday) {
        this.dDayGapTitle = dDayGapTitle;
    }

    public String getTitle() {
        return dDayGapTitle;
    }
}
