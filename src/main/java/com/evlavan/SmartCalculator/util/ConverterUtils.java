/*
 * Converts and formats numbers for the calculator's converters. getTempConvertDate converts a
 * temperature between four unit codes by first turning the input into Celsius and then into the
 * target unit. setDecimalDigits turns a BigDecimal into a plain string, drops trailing fraction
 * zeros and rounds only when more fraction digits remain than allowed, using a numeric rounding
 * code. setNumberDigits formats a double with up to seven fraction digits, and
 * setNumberDigitsBySystemLocale passes that string to LocaleNumberFormatter. Every method logs its
 * input and result through Logger; the string methods catch exceptions and return the value built
 * so far.
 */
package com.evlavan.SmartCalculator.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * converter Utils
 */
public class ConverterUtils {
    //=============================================================================================
    // Private Static Field
    //=============================================================================================
    // Class 名稱簡碼 1
    private static final String LOG_TAG1 = "ConverterUtils";


    // Class 名稱簡碼 2
    private static final String LOG_TAG2 = "CALC";

    //=============================================================================================
    // Private Method
    //=============================================================================================

    /**
     * 預設建構子
     */
    private ConverterUtils() {
    } // end of ConverterUtils Method


    //=============================================================================================
    // Public Method
    //=============================================================================================

    /**
     * 取得溫度單位 Converter  結果
     *
     * @param params1
     * @param params2
     * @param params3
     * @param params4
     * @return
     */
    public static double getTempConvertDate(String params1, String params2, double params3, double params4) {
        // Unit codes for both the source (params1) and the target (params2): "0" Celsius, "1"
        // Fahrenheit, "2" Kelvin, "3" Rankine. params3 is the value; params4 is only logged.
        Logger.i(LOG_TAG1, LOG_TAG2, "getTempConvertDate() : " + params1 + " " + params2 + " " + params3 + " " + params4);
        // params1
        //  0 攝氏℃
        //  1 華氏℉
        //  2 絕對溫度(K)
        //  3 蘭金溫度(Ra)

        // params2
        // 0 攝氏℃
        // 1 華氏℉
        // 2 絕對溫度(K)
        // 3 蘭金溫度(Ra)
        double retrunVal = 0.0;

        // Celsius is the common intermediate unit, so each of the four units needs only one
        // formula in each direction; a source code outside "0".."3" leaves it at 0.0, and an
        // unknown target code returns 0.0.
        double converterVal = 0.0;
        // 內部 temp 安全值
        switch (params1) {
            case "0":
                // 攝氏℃
                converterVal = params3;
                break;
            case "1":
                // 華氏℉
                converterVal = (params3 - 32) * (5.0 / 9.0);
                break;
            case "2":
                // 絕對溫度(K)
                converterVal = params3 - 273.15;
                break;
            // Rankine times 5/9 gives Kelvin, and subtracting 273.15 gives Celsius, e.g. 491.67 Ra
            // gives 273.15 K, which is 0 °C.
            case "3":
                // 蘭金溫度(Ra)
                converterVal = (params3 * 5 / 9) - 273.15;
                break;
        }
        Logger.i(LOG_TAG1, LOG_TAG2, "getTempConvertDate() innerVal : " + converterVal);

        // 結果資料
        switch (params2) {
            case "0":
                // 攝氏℃
                retrunVal = converterVal;
                break;
            // Celsius × 1.8 + 32, e.g. 100 °F entered gives (100 − 32) × 5/9 ≈ 37.78 °C, which
            // comes back out as 100 °F.
            case "1":
                // 華氏℉
                retrunVal = (converterVal * 1.8) + 32;
                break;
            case "2":
                // 絕對溫度(K)
                retrunVal = converterVal + 273.15;
                break;
            // Kelvin × 1.8, e.g. 0 °C gives 273.15 × 1.8 = 491.67 Ra.
            case "3":
                // 蘭金溫度(Ra)
                retrunVal = (converterVal + 273.15) * 1.8;
                break;

        }
        Logger.i(LOG_TAG1, LOG_TAG2, "getTempConvertDate() returnVal : " + retrunVal);

        return retrunVal;
    }   // end of getTempConvertDate

    /**
     * 透過預設值  設定相關預設值 decimal
     *
     * @param value
     * @return
     */
    public static String setDecimalDigits(BigDecimal value, int DecimalDigits, int rounding) {
        // Gives the shortest plain-string form of value and rounds only when the trimmed fraction
        // has more than DecimalDigits digits, e.g. 1.23456 with 2 digits gives "1.23" for HALF_UP
        // (4) and "1.24" for UP (0), while 1.50 with 2 digits gives "1.5" unrounded.
        Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() value :" + value);

        BigDecimal bigdecimal = null;
        String temp1 = "";
        String temp2 = "";
        String temp3 = "";
        String temp4 = "";
        String temp5 = "";
        String returnValue = "";

        try {
            // The plain form, without exponent notation, so "3.3E-8" is split as "0.000000033".
            String tempVal = value.toPlainString();

            // Without a decimal point there is nothing to trim or round; the plain string is
            // returned as it is.
            if (tempVal.contains(".")) {
                // 小數點
                String[] stringArray = {"", ""};
                int count = 0;
                // A plain string holds at most one '.', so the split fills the two slots with the
                // integer part and the fraction digits.
                StringTokenizer st = new StringTokenizer(tempVal, ".");
                while (st.hasMoreElements()) {
                    stringArray[count] = st.nextToken();
                    count++;
                }

                temp1 = stringArray[0];
                // 小數點後
                temp2 = stringArray[1];

                // 進行反轉
                StringBuilder sb = new StringBuilder(temp2);
                // The fraction is reversed so its trailing zeros become leading zeros, which
                // BigDecimal parsing drops, e.g. "3400" reversed is "0043", parsed as "43", and
                // reversed back as "34".
                temp3 = sb.reverse().toString();
                // 去除前導0 (即原小數尾端的0), 這樣比較好做處理
                temp4 = new BigDecimal(temp3).toString();

                // 再反轉回來
                StringBuilder sb2 = new StringBuilder(temp4);
                temp5 = sb2.reverse().toString();

                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() temp1 :" + temp1);
                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() temp2 :" + temp2);
                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() temp3 :" + temp3);
                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() temp4 :" + temp4);
                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() temp5 :" + temp5);

                // A fraction of all zeros collapses to "0" after the round trip, e.g. "12.000"
                // becomes just the integer part "12".
                if ("0".equals(temp5)) {
                    Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() here0 - 1");
                    returnValue = temp1;
                } else {
                    Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() here0 - 2");
                    returnValue = temp1 + "." + temp5;
                }

                // 重新判斷 小數點後 是否超出 配置的 數量
                if (temp5.length() > DecimalDigits) {
                    // 需要去除超出的部份, 並且依 rounding 模式進位
                    // rounding : 0 UP, 1 DOWN, 4 HALF_UP, 5 HALF_DOWN, 其他 HALF_EVEN
                    bigdecimal = new BigDecimal(returnValue);
                    // Rounding works on the trimmed string, so setScale pads nothing and only cuts
                    // the excess digits; a rounding code other than 0, 1, 4 or 5 falls back to
                    // HALF_EVEN.
                    returnValue = (
                            rounding == 0 ? bigdecimal.setScale(DecimalDigits, RoundingMode.UP) :
                                    rounding == 1 ? bigdecimal.setScale(DecimalDigits, RoundingMode.DOWN) :
                                            rounding == 4 ? bigdecimal.setScale(DecimalDigits, RoundingMode.HALF_UP) :
                                                    rounding == 5 ? bigdecimal.setScale(DecimalDigits, RoundingMode.HALF_DOWN) :
                                                            bigdecimal.setScale(DecimalDigits, RoundingMode.HALF_EVEN)
                    ).toPlainString();

                    Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() here2 - rounding:" + rounding);
                } else {
                    Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() here1");
                }
            } else {
                Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() here3");
                returnValue = value.toPlainString();
            }

            Logger.i(LOG_TAG1, LOG_TAG2, "setDecimalDigits() returnValue :" + returnValue + "---------------------- end");

            return returnValue;
        } catch (Exception e) {
            // After an exception the method returns whatever returnValue held at that point, which
            // is "" if the failure came before it was set.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        return returnValue;
    }

    /**
     * 設定相關預設值
     *
     * @param value
     * @return
     */
    public static String setNumberDigits(double value) {
        // Formats with a '.' decimal point, no grouping separators, no trailing zeros and at most
        // seven fraction digits, e.g. 10.0 gives "10" and 1234567.123456789 gives
        // "1234567.1234568".
        Logger.i(LOG_TAG1, LOG_TAG2, "setNumberDigits() value :" + value);
        String returnValue = "";
        try {
            String MAX_FRACTION_DIGITS = "0.#######";
            // US symbols fix the decimal separator to '.', whatever the device locale, so the
            // result can be parsed again and converted to the local form later.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat df = new DecimalFormat(MAX_FRACTION_DIGITS, otherSymbols);
            df.setGroupingUsed(false);
            df.setMinimumFractionDigits(0);  // 設定最小的小數位數
            df.setMaximumFractionDigits(7);  // 設定最大的小數位數為 7
            returnValue = df.format(value);
            Logger.i(LOG_TAG1, LOG_TAG2, "setNumberDigits() returnValue :" + returnValue);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        return returnValue;
    }

    /**
     * 設定相關預設值  依據 系統語系
     *
     * @param value
     * @return
     */
    public static String setNumberDigitsBySystemLocale(double value) {
        Logger.i(LOG_TAG1, LOG_TAG2, "setNumberDigitsBySystemLocale() value :" + value);
        String returnValue = "";
        try {
            // The number is first formatted in the fixed '.' form by setNumberDigits and only then
            // converted by LocaleNumberFormatter; if any step throws, "" is returned.
            String innerVal = setNumberDigits(value);
            returnValue = LocaleNumberFormatter.getInstance().toLocale(innerVal);
            Logger.i(LOG_TAG1, LOG_TAG2, "setNumberDigitsBySystemLocale() returnValue :" + returnValue);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        return returnValue;
    }

}
