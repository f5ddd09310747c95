/*
 * Converts numbers between an internal form (ASCII digits, '.' as decimal point, no grouping) and
 * a display form that uses the locale's decimal and grouping characters with Western or Indian
 * digit grouping. One lazily created instance holds the separators, group sizes and pattern. They
 * are set from the default locale at construction, or later by initFromLocale or
 * initCustomSeparators, and every conversion reads them, so a change affects all later output.
 * toInternal strips bidi marks, maps native digits, removes grouping and sanitizes; toLocale
 * regroups the integer part and prefixes a left-to-right mark, which toInternal removes again. An
 * EditText watcher regroups text as it is typed and reports both forms to a listener.
 */
package com.evlavan.SmartCalculator.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class LocaleNumberFormatter {

    /**
     * Fixed separators of the internal form; they do not depend on the locale.
     */
    public static final String GROUPING_SEPARATOR_FIX = ",";
    public static final String DECIMAL_SEPARATOR_FIX = ".";

    /**
     * INDIAN puts the primary size in the rightmost group and the secondary size in every group to
     * its left; WESTERN uses the primary size for all groups.
     */
    public enum GroupingPattern {
        WESTERN,
        INDIAN
    }

    /**
     * Chooses whether toInternal keeps '.' as the decimal point as given, or first strips the
     * locale grouping separator.
     */
    public enum InputKind {
        FROM_LOCALE,
        FROM_INTERNAL
    }

    private static final String LOG_TAG1 = "LocaleNumberFormatter";
    private static final String LOG_TAG2 = "CALC";

    private static final char INTERNAL_DECIMAL = '.';
    private static final String INTERNAL_DECIMAL_STR = ".";

    /**
     * Created by the first getInstance call and cleared by resetInstance.
     */
    private static LocaleNumberFormatter sInstance;

    /**
     * Start as '.' and ','; the catch in initFromLocale restores these same values when locale
     * setup fails.
     */
    private char mLocaleDecimal = INTERNAL_DECIMAL;
    private char mLocaleGroup = ',';
    private GroupingPattern mGroupingPattern = GroupingPattern.WESTERN;
    /**
     * applyGrouping reads the secondary size only when the pattern is INDIAN.
     */
    private int mPrimaryGroupSize = 3;
    private int mSecondaryGroupSize = 3;
    /**
     * Set only by initFromLocale and returned by getNumberFormat; the conversions in this class
     * use the separator fields instead.
     */
    private DecimalFormat mNumberFormat;

    /**
     * Private so instances come from getInstance; the default locale is read at once.
     */
    private LocaleNumberFormatter() {
        initFromSystemLocale();
    }

    public interface OnNumberFormattedListener {
        void onNumberFormatted(String formattedText, String internalValue);
    }

    /**
     * Lets the watcher's anonymous class read the decimal character of its enclosing formatter.
     */
    public static char getLocaleDecimal(LocaleNumberFormatter formatter) {
        return formatter.mLocaleDecimal;
    }

    /**
     * Expects digits only, with no sign or separators; empty or null input gives "0", and input no
     * longer than the primary size is returned unchanged.
     */
    private String applyGrouping(String digitsOnly) {
        if (digitsOnly == null || digitsOnly.isEmpty()) return "0";

        int len = digitsOnly.length();
        if (len <= mPrimaryGroupSize) return digitsOnly;

        StringBuilder result = new StringBuilder();

        // Takes the rightmost primary group, then walks left in secondary-size steps. With sizes 3
        // and 2, "1234567" gives "567", then "34,567", then "12,34,567".
        if (mGroupingPattern == GroupingPattern.INDIAN) {
            int pos = len;
            int groupLen = mPrimaryGroupSize;

            int start = pos - groupLen;
            if (start < 0) start = 0;
            result.insert(0, digitsOnly.substring(start, pos));
            pos = start;

            groupLen = mSecondaryGroupSize;
            while (pos > 0) {
                start = pos - groupLen;
                if (start < 0) start = 0;
                result.insert(0, mLocaleGroup);
                result.insert(0, digitsOnly.substring(start, pos));
                pos = start;
            }
        } else {
            // Counts digits from the right and inserts a separator before every primary-size
            // block, so "1234567" becomes "1,234,567"; the secondary size is not used here.
            int groupLen = 0;
            for (int i = len - 1; i >= 0; i--) {
                if (groupLen > 0 && groupLen % mPrimaryGroupSize == 0) {
                    result.insert(0, mLocaleGroup);
                }
                result.insert(0, digitsOnly.charAt(i));
                groupLen++;
            }
        }

        return result.toString();
    }

    /**
     * Changes the passed format in place, setting its zero digit to '0' so it prints ASCII digits,
     * and returns the same object; a format that is not a DecimalFormat is returned untouched.
     */
    public static NumberFormat applyWesternDigits(NumberFormat format) {
        if (format instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) format;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setZeroDigit('0');
            df.setDecimalFormatSymbols(symbols);
        }
        return format;
    }

    /**
     * Static entry to the private integer regrouping, used by the watcher.
     */
    public static String formatIntegerPartOf(String rawInteger, LocaleNumberFormatter formatter) {
        return formatter.formatIntegerPart(rawInteger);
    }

    /**
     * Each native digit range holds ten consecutive code points, so subtracting that range's zero
     * and adding '0' gives the ASCII digit. toInternal runs this before it handles separators, so
     * an Arabic decimal separator is already '.' by then.
     */
    private String convertToWesternDigits(String input) {
        if (input == null || input.isEmpty()) return input;

        StringBuilder sb = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);

            if (ch >= '٠' && ch <= '٩') {
                sb.append((char) ('0' + (ch - '٠')));
            } else if (ch >= '۰' && ch <= '۹') {
                sb.append((char) ('0' + (ch - '۰')));
            } else if (ch >= '०' && ch <= '९') {
                sb.append((char) ('0' + (ch - '०')));
            } else if (ch >= '০' && ch <= '৯') {
                sb.append((char) ('0' + (ch - '০')));
            } else if (ch >= '\u0e50' && ch <= '\u0e59') {
                sb.append((char) ('0' + (ch - '\u0e50')));
            } else if (ch == '٫') {
                sb.append('.');
            } else if (ch == '٬' || ch == '،') {
                // Arabic grouping separators are dropped
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Keeps a leading '-', drops a leading '+', removes the grouping character and any space-like
     * characters when grouping uses a space, keeps only digits, then regroups. "+12,34a5" gives
     * "12,345"; "-" or "-abc" gives "-0".
     */
    private String formatIntegerPart(String intDigits) {
        if (intDigits == null || intDigits.isEmpty()) return "0";

        String sign = "";
        if (intDigits.startsWith("-")) {
            sign = "-";
            intDigits = intDigits.substring(1);
        } else if (intDigits.startsWith("+")) {
            intDigits = intDigits.substring(1);
        }

        String cleaned = intDigits.replace(String.valueOf(mLocaleGroup), "");

        // With a space-like grouping character, text may contain any of the four space kinds, so
        // all of them are removed.
        if (isSpaceChar(mLocaleGroup)) {
            cleaned = removeAllSpaces(cleaned);
        }

        if (cleaned.isEmpty()) return sign + "0";

        // Character.isDigit also accepts native digits, which are kept and regrouped without
        // conversion.
        StringBuilder digitsOnly = new StringBuilder();
        for (char c : cleaned.toCharArray()) {
            if (Character.isDigit(c)) {
                digitsOnly.append(c);
            }
        }

        if (digitsOnly.length() == 0) return sign + "0";

        String formatted = applyGrouping(digitsOnly.toString());
        return sign + formatted;
    }

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized LocaleNumberFormatter getInstance() {
        if (sInstance == null) {
            sInstance = new LocaleNumberFormatter();
        }
        return sInstance;
    }

    public static String getInternalDecimalSeparator() {
        return INTERNAL_DECIMAL_STR;
    }

    public static String getInternalGroupSeparator() {
        return ",";
    }

    /**
     * A match on either the country or the language code selects Indian grouping; null arguments
     * are skipped.
     */
    private boolean isIndianLocale(String country, String language) {
        if (country != null) {
            String c = country.toUpperCase();
            switch (c) {
                case "IN":
                case "PK":
                case "BD":
                case "LK":
                case "NP":
                    return true;
            }
        }
        if (language != null) {
            String lang = language.toLowerCase();
            switch (lang) {
                case "hi":
                case "ur":
                case "bn":
                case "ta":
                case "te":
                case "mr":
                case "gu":
                case "kn":
                case "ml":
                case "pa":
                case "si":
                case "ne":
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares the lowercased code with a fixed list of right-to-left language codes; null gives
     * false.
     */
    public static boolean isRTLLanguage(String langCode) {
        if (langCode == null) return false;
        switch (langCode.toLowerCase()) {
            case "ar":
            case "he":
            case "iw":
            case "fa":
            case "ur":
            case "ps":
            case "sd":
            case "ug":
            case "yi":
                return true;
            default:
                return false;
        }
    }

    /**
     * Removes the four space kinds that isSpaceChar treats as a space grouping separator.
     */
    private String removeAllSpaces(String value) {
        if (value == null) return "";

        return value
                .replace(" ", "")
                .replace("\u00A0", "")
                .replace("\u202F", "")
                .replace("\u2009", "");
    }

    /**
     * Removes directional marks, including the left-to-right mark that toLocale prefixes, so
     * display text can be parsed back.
     */
    private String removeBidiControlChars(String value) {
        if (value == null) return "";

        return value
                .replace("\u200E", "")
                .replace("\u200F", "")
                .replace("\u061C", "")
                .replace("\u202A", "")
                .replace("\u202B", "")
                .replace("\u202C", "")
                .replace("\u202D", "")
                .replace("\u202E", "");
    }

    /**
     * The next getInstance call builds a new instance from the default locale of that moment;
     * references already held keep their old separators.
     */
    public static synchronized void resetInstance() {
        sInstance = null;
    }

    /**
     * Keeps digits, only the first '.', and a sign only as the first kept character; everything
     * else is dropped. "+-12.3.4" traces to "+", then "+12.", then "+12.34".
     */
    private String sanitizeNumber(String input) {
        if (input == null || input.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        boolean hasSign = false;
        boolean hasDecimal = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (Character.isDigit(c)) {
                sb.append(c);
            } else if (c == INTERNAL_DECIMAL && !hasDecimal) {
                sb.append(c);
                hasDecimal = true;
            } else if ((c == '-' || c == '+') && sb.length() == 0 && !hasSign) {
                sb.append(c);
                hasSign = true;
            }
        }
        return sb.toString();
    }

    /**
     * Attaches a watcher that regroups the integer part after each edit, moves the cursor by the
     * change in length and reports the shown text and its internal value. It returns null when
     * editText is null.
     */
    public TextWatcher addFormattingTextWatcher(final EditText editText, final OnNumberFormattedListener callback) {
        if (editText == null) return null;

        final TextWatcher watcher = new TextWatcher() {
            // Replacing the Editable fires afterTextChanged again; this flag makes that nested
            // call return at once.
            private boolean isFormatting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;

                String input = s.toString();

                // Empty text and a lone minus report "0" as the internal value without changing
                // the field.
                if (input.isEmpty()) {
                    if (callback != null) {
                        callback.onNumberFormatted("", "0");
                    }
                    return;
                }

                if (input.equals("-")) {
                    if (callback != null) {
                        callback.onNumberFormatted("-", "0");
                    }
                    return;
                }

                String localDecimalStr = String.valueOf(getLocaleDecimal(LocaleNumberFormatter.this));

                // Matches text whose only decimal separator is the last character. The integer
                // part is regrouped and the separator kept, so with ',' as the decimal "1234,"
                // becomes "1.234," and reports "1234".
                if (input.endsWith(localDecimalStr) && input.indexOf(localDecimalStr) == input.length() - 1) {
                    String intPart = input.substring(0, input.length() - 1);
                    String formattedInt = formatIntegerPartOf(intPart, LocaleNumberFormatter.this);
                    String newText = formattedInt + localDecimalStr;

                    if (!newText.equals(input)) {
                        isFormatting = true;
                        // The cursor shifts by the length change: typing the fourth digit of
                        // "1234" with the cursor at 4 gives "1,234" and a new position of 5,
                        // clamped to the text bounds.
                        int cursorPos = editText.getSelectionStart();
                        s.replace(0, s.length(), newText);

                        try {
                            int newPos = cursorPos + (newText.length() - input.length());
                            editText.setSelection(Math.min(Math.max(0, newPos), newText.length()));
                        } catch (Exception ignored) {
                        }

                        isFormatting = false;
                    }

                    if (callback != null) {
                        callback.onNumberFormatted(newText, toInternal(intPart));
                    }
                    return;
                }

                int decimalIndex = input.indexOf(localDecimalStr);

                // Only digits after the first decimal separator are kept, so a second separator is
                // removed: with '.' as the decimal, "1.5.2" becomes "1.52".
                if (decimalIndex >= 0) {
                    String intPart = input.substring(0, decimalIndex);
                    String afterDecimal = input.substring(decimalIndex + 1);

                    StringBuilder cleanAfterDecimal = new StringBuilder();
                    for (char c : afterDecimal.toCharArray()) {
                        if (Character.isDigit(c)) cleanAfterDecimal.append(c);
                    }

                    String formattedInt = formatIntegerPartOf(intPart, LocaleNumberFormatter.this);
                    String newText = formattedInt + localDecimalStr + cleanAfterDecimal;

                    if (!newText.equals(input)) {
                        isFormatting = true;
                        int cursorPos = editText.getSelectionStart();
                        s.replace(0, s.length(), newText);

                        try {
                            int newPos = cursorPos + (newText.length() - input.length());
                            editText.setSelection(Math.min(Math.max(0, newPos), newText.length()));
                        } catch (Exception ignored) {
                        }

                        isFormatting = false;
                    }

                    // toInternal handles the grouped integer part, and the fraction digits are
                    // converted to ASCII separately, because they never pass through toInternal.
                    String internalValue = toInternal(intPart);

                    if (cleanAfterDecimal.length() > 0) {
                        internalValue += INTERNAL_DECIMAL_STR + convertToWesternDigits(cleanAfterDecimal.toString());
                    }

                    if (callback != null) {
                        callback.onNumberFormatted(newText, internalValue);
                    }
                    return;
                }

                // With no decimal separator, the whole input is treated as an integer with an
                // optional sign.
                String formatted = formatIntegerPartOf(input, LocaleNumberFormatter.this);

                if (!formatted.equals(input)) {
                    isFormatting = true;
                    int cursorPos = editText.getSelectionStart();
                    s.replace(0, s.length(), formatted);

                    try {
                        int newPos = cursorPos + (formatted.length() - input.length());
                        editText.setSelection(Math.min(Math.max(0, newPos), formatted.length()));
                    } catch (Exception ignored) {
                    }

                    isFormatting = false;
                }

                if (callback != null) {
                    // The internal value comes from the regrouped text, which toInternal turns
                    // back into plain digits.
                    callback.onNumberFormatted(formatted, toInternal(formatted));
                }
            }
        };

        // The watcher is returned so the caller can remove it later with
        // removeTextChangedListener.
        editText.addTextChangedListener(watcher);
        return watcher;
    }

    /**
     * Uses the default locale's separators but forces the zero digit to '0', so the pattern prints
     * ASCII digits.
     */
    public DecimalFormat createWesternDecimalFormat(String pattern) {
        return createWesternDecimalFormat(pattern, Locale.getDefault());
    }

    public DecimalFormat createWesternDecimalFormat(String pattern, Locale locale) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
        symbols.setZeroDigit('0');
        return new DecimalFormat(pattern, symbols);
    }

    public NumberFormat createWesternIntegerFormat() {
        return createWesternIntegerFormat(Locale.getDefault());
    }

    /**
     * The integer and number variants take the locale's stock format and replace only its zero
     * digit.
     */
    public NumberFormat createWesternIntegerFormat(Locale locale) {
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        if (format instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) format;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setZeroDigit('0');
            df.setDecimalFormatSymbols(symbols);
        }
        return format;
    }

    public NumberFormat createWesternNumberFormat() {
        return createWesternNumberFormat(Locale.getDefault());
    }

    public NumberFormat createWesternNumberFormat(Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) format;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setZeroDigit('0');
            df.setDecimalFormatSymbols(symbols);
        }
        return format;
    }

    /**
     * Same result as toInternal, with the same "0" result for empty input.
     */
    public String extractNumber(String input) {
        return toInternal(input);
    }

    @Deprecated
    public String extractPureNumber(String input) {
        return toInternal(input);
    }

    /**
     * Walks the text once, collecting runs of digits and '.' into numbers that are converted with
     * toLocale; operators, spaces and other characters are copied unchanged.
     */
    public String formatHistoryForDisplay(String historyContent) {
        if (historyContent == null || historyContent.isEmpty()) return "";

        StringBuilder result = new StringBuilder();
        StringBuilder currentNumber = new StringBuilder();

        for (int i = 0; i < historyContent.length(); i++) {
            char ch = historyContent.charAt(i);

            // A '-' starts a number only when none is being collected and a digit follows. In
            // "5-3" and "0 - 5" it stays an operator; in "5*-3" it becomes the sign of -3. Each
            // number goes through toLocale and so carries its own left-to-right mark.
            if (Character.isDigit(ch) || ch == INTERNAL_DECIMAL ||
                    (ch == '-' && currentNumber.length() == 0 && i + 1 < historyContent.length()
                            && Character.isDigit(historyContent.charAt(i + 1)))) {
                currentNumber.append(ch);
            } else {
                if (currentNumber.length() > 0) {
                    result.append(toLocale(currentNumber.toString()));
                    currentNumber.setLength(0);
                }
                // A tag such as <a href="...?val=-1.5"> is copied as stored, so a history link
                // keeps passing the internal number.
                int end = ch == '<' ? Math.max(i, historyContent.indexOf('>', i)) : i;
                result.append(historyContent, i, end + 1);
                i = end;
            }
        }

        // A number at the very end of the text has no following character to flush it, so it is
        // converted here.
        if (currentNumber.length() > 0) {
            result.append(toLocale(currentNumber.toString()));
        }

        String output = result.toString();
        Logger.d(LOG_TAG1, LOG_TAG2, "formatHistoryForDisplay() - input: \"" + historyContent + "\" → output: \"" + output + "\"");

        return output;
    }

    /**
     * Normalizes with toInternal, then cuts the fraction to maxDecimalPlaces without rounding, and
     * formats for display. "12.345" with 0 places becomes "12.", which displays as "12" followed
     * by the decimal separator; a negative limit keeps every digit.
     */
    public String formatInput(String input, int maxDecimalPlaces) {
        if (input == null || input.isEmpty()) return "";

        String internalReal = toInternal(input);

        if (internalReal.isEmpty()) return "";

        int decimalIndex = internalReal.indexOf('.');
        if (decimalIndex >= 0 && maxDecimalPlaces >= 0) {
            int endIndex = decimalIndex + 1 + maxDecimalPlaces;
            if (internalReal.length() > endIndex) {
                internalReal = internalReal.substring(0, endIndex);
            }
        }

        return toLocale(internalReal);
    }

    @Deprecated
    public String formatNumber(String input) {
        return toLocale(toInternal(input));
    }

    /**
     * Picks the fraction digits from the rounded magnitude: 0.3 rounds to 0 and gets 7 places;
     * 1234.5 rounds to 1235 and gets 2 places, giving "1,234.50". Negative rates round below 1 and
     * get 7 places.
     */
    public String formatRate(float rate) {
        int r = Math.round(rate);
        int digits;
        if (r < 1) digits = 7;
        else if (r < 10) digits = 5;
        else if (r < 100) digits = 4;
        else if (r < 1000) digits = 3;
        else if (r < 10000) digits = 2;
        else if (r < 100000) digits = 1;
        else digits = 0;
        return toLocale(rate, digits);
    }

    public String formatRate(double rate) {
        return formatRate((float) rate);
    }

    /**
     * Formats the absolute value to 3 places and adds the sign itself, so 0.1234 gives "+", then
     * the left-to-right mark from toLocale, then "0.123%". Zero has no sign.
     */
    public String formatRatio(double ratio) {
        String formatted = toLocale(Math.abs(ratio), 3);

        if (ratio > 0) return "+" + formatted + "%";
        else if (ratio < 0) return "-" + formatted + "%";
        return formatted + "%";
    }

    @Deprecated
    public String getDebugInfo() {
        return toString();
    }

    public char getDecimalSeparator() {
        return mLocaleDecimal;
    }

    public String getDecimalSeparatorString() {
        return String.valueOf(mLocaleDecimal);
    }

    public String getGroupingNumber(String internalNumber) {
        return toLocale(internalNumber);
    }

    /**
     * A numeric string is rounded half-up to fractionPlaces; a string that Double cannot parse is
     * regrouped as it stands.
     */
    public String getGroupingNumber(String internalNumber, int fractionPlaces) {
        try {
            double value = Double.parseDouble(internalNumber);
            return toLocale(value, fractionPlaces);
        } catch (NumberFormatException e) {
            return toLocale(internalNumber);
        }
    }

    public GroupingPattern getGroupingPattern() {
        return mGroupingPattern;
    }

    public char getGroupingSeparator() {
        return mLocaleGroup;
    }

    public String getGroupingSeparatorString() {
        return String.valueOf(mLocaleGroup);
    }

    public int getGroupingSize() {
        return mPrimaryGroupSize;
    }

    public String getLocalFormatNumber(String internalNumber) {
        return toLocale(internalNumber);
    }

    public DecimalFormat getNumberFormat() {
        return mNumberFormat;
    }

    public int getPrimaryGroupSize() {
        return mPrimaryGroupSize;
    }

    public String getRealNumber(String input) {
        return toInternal(input);
    }

    public int getSecondaryGroupSize() {
        return mSecondaryGroupSize;
    }

    public void initCustomSeparators(String groupingSep, String decimalSep, int groupingSize) {
        initCustomSeparators(groupingSep, decimalSep, groupingSize, groupingSize);
    }

    /**
     * groupingSep and decimalSep must be non-null; only their first characters are used, an empty
     * string selects ',' or '.', and a size of zero or below becomes 3.
     */
    public void initCustomSeparators(String groupingSep, String decimalSep, int primarySize, int secondarySize) {
        mLocaleGroup = groupingSep.isEmpty() ? ',' : groupingSep.charAt(0);
        mLocaleDecimal = decimalSep.isEmpty() ? '.' : decimalSep.charAt(0);
        mPrimaryGroupSize = primarySize > 0 ? primarySize : 3;
        mSecondaryGroupSize = secondarySize > 0 ? secondarySize : 3;

        // Only the size pair 3 and 2 selects INDIAN; every other pair is WESTERN, which ignores
        // the secondary size.
        if (mPrimaryGroupSize == 3 && mSecondaryGroupSize == 2) {
            mGroupingPattern = GroupingPattern.INDIAN;
        } else {
            mGroupingPattern = GroupingPattern.WESTERN;
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "initCustomSeparators() - decimal: '" + mLocaleDecimal + "', group: '" + mLocaleGroup + "', primary: " + mPrimaryGroupSize + "', secondary: " + mSecondaryGroupSize);
    }

    /**
     * Sets the sizes from the pattern, 3 and 2 for INDIAN or 3 and 3 for WESTERN, so the pattern
     * and sizes stay consistent.
     */
    public void initCustomSeparators(String groupingSep, String decimalSep, GroupingPattern pattern) {
        mLocaleGroup = groupingSep.isEmpty() ? ',' : groupingSep.charAt(0);
        mLocaleDecimal = decimalSep.isEmpty() ? '.' : decimalSep.charAt(0);
        mGroupingPattern = pattern;

        if (pattern == GroupingPattern.INDIAN) {
            mPrimaryGroupSize = 3;
            mSecondaryGroupSize = 2;
        } else {
            mPrimaryGroupSize = 3;
            mSecondaryGroupSize = 3;
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "initCustomSeparators() - decimal: '" + mLocaleDecimal + "', group: '" + mLocaleGroup + "', pattern: " + mGroupingPattern);
    }

    /**
     * Reads the separators from the locale's DecimalFormat symbols and takes the grouping pattern
     * from the country and language lists.
     */
    public void initFromLocale(Locale locale) {
        try {
            // A locale whose format is not a DecimalFormat makes this cast throw, and the catch
            // below applies the defaults.
            mNumberFormat = (DecimalFormat) NumberFormat.getInstance(locale);
            mNumberFormat.setGroupingUsed(true);
            mNumberFormat.setMaximumFractionDigits(10);

            DecimalFormatSymbols symbols = mNumberFormat.getDecimalFormatSymbols();
            symbols.setZeroDigit('0');
            mNumberFormat.setDecimalFormatSymbols(symbols);

            mLocaleDecimal = symbols.getDecimalSeparator();
            mLocaleGroup = symbols.getGroupingSeparator();

            if (isIndianLocale(locale.getCountry(), locale.getLanguage())) {
                mGroupingPattern = GroupingPattern.INDIAN;
                mPrimaryGroupSize = 3;
                mSecondaryGroupSize = 2;
            } else {
                mGroupingPattern = GroupingPattern.WESTERN;
                mPrimaryGroupSize = 3;
                mSecondaryGroupSize = 3;
            }

            Logger.d(LOG_TAG1, LOG_TAG2, "initFromLocale() - locale: " + locale + ", decimal: '" + mLocaleDecimal + "' (0x" + Integer.toHexString(mLocaleDecimal) + "), group: '" + mLocaleGroup + "' (0x" + Integer.toHexString(mLocaleGroup) + "), pattern: " + mGroupingPattern);

        } catch (Exception e) {
            // The fallback is '.' decimal, ',' grouping and Western groups of 3.
            mLocaleDecimal = INTERNAL_DECIMAL;
            mLocaleGroup = ',';
            mGroupingPattern = GroupingPattern.WESTERN;
            mPrimaryGroupSize = 3;
            mSecondaryGroupSize = 3;
            Logger.e(LOG_TAG1, LOG_TAG2, "initFromLocale error, using defaults", e);
        }
    }

    public void initFromSystemLocale() {
        initFromLocale(Locale.getDefault());
    }

    /**
     * Reads the current default locale, not the separators this instance was set up with.
     */
    public boolean isArabicLocale() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Also accepts the Arabic decimal separator, which toInternal maps to '.'.
     */
    public boolean isDecimalSeparator(char ch) {
        return ch == mLocaleDecimal || ch == '٫';
    }

    /**
     * When grouping uses a space-like character, any of the four space kinds counts as grouping,
     * along with the Arabic separators that digit conversion drops.
     */
    public boolean isGroupSeparator(char ch) {
        return ch == mLocaleGroup ||
                (isSpaceChar(mLocaleGroup) && isSpaceChar(ch)) ||
                ch == '٬' || ch == '،';
    }

    public boolean isRTLLocale() {
        return isRTLLanguage(Locale.getDefault().getLanguage());
    }

    /**
     * toInternal maps input with no digits to "0", which parses, so only leftovers such as "-" or
     * "." make BigDecimal throw and give false.
     */
    public boolean isValidNumber(String input) {
        if (input == null || input.isEmpty()) return false;
        try {
            String normalized = toInternal(input);
            new BigDecimal(normalized);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works on internal text with '.' and cuts the fraction without rounding: "3.14159" with 2
     * gives "3.14"; with 0 it gives "3", with the point dropped.
     */
    public String limitDecimalPlaces(String input, int maxDecimals) {
        if (input == null || !input.contains(".")) return input;

        int index = input.indexOf('.');
        String after = input.substring(0, index);
        String value = input.substring(index + 1);

        if (value.length() > maxDecimals) {
            value = value.substring(0, maxDecimals);
        }

        if (value.isEmpty()) {
            return after;
        }

        return after + "." + value;
    }

    public void logCurrentState() {
        Logger.d(LOG_TAG1, LOG_TAG2, "=== LocaleNumberFormatter State ===");
        Logger.d(LOG_TAG1, LOG_TAG2, "  Locale: " + Locale.getDefault());
        Logger.d(LOG_TAG1, LOG_TAG2, "  Decimal Separator: '" + mLocaleDecimal + "' (0x" + Integer.toHexString(mLocaleDecimal) + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "  Group Separator: '" + mLocaleGroup + "' (0x" + Integer.toHexString(mLocaleGroup) + ")");
        Logger.d(LOG_TAG1, LOG_TAG2, "  Grouping Pattern: " + mGroupingPattern);
        Logger.d(LOG_TAG1, LOG_TAG2, "  Primary Group Size: " + mPrimaryGroupSize);
        Logger.d(LOG_TAG1, LOG_TAG2, "  Secondary Group Size: " + mSecondaryGroupSize);
        Logger.d(LOG_TAG1, LOG_TAG2, "  Is RTL Locale: " + isRTLLocale());

        Logger.d(LOG_TAG1, LOG_TAG2, "================================");
    }

    /**
     * Empty input, an internal value of "0" and parse failures all give ZERO; "-" sanitizes to
     * "-", which BigDecimal rejects, so it also gives ZERO.
     */
    public BigDecimal parseToBigDecimal(String formattedNumber) {
        if (formattedNumber == null || formattedNumber.isEmpty()) return BigDecimal.ZERO;

        try {
            String internalValue = toInternal(formattedNumber);

            if (internalValue == null || internalValue.isEmpty() || internalValue.equals("0")) {
                return BigDecimal.ZERO;
            }

            BigDecimal result = new BigDecimal(internalValue);
            Logger.d(LOG_TAG1, LOG_TAG2, "parseToBigDecimal() - input: \"" + formattedNumber + "\" → internal: \"" + internalValue + "\" → result: " + result.toPlainString());
            return result;

        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "parseToBigDecimal() - FAILED: input=\"" + formattedNumber + "\", error=" + e.getMessage());
            return BigDecimal.ZERO;
        }
    }

    public double parseToDouble(String formattedNumber) {
        if (formattedNumber == null || formattedNumber.isEmpty()) return 0.0;

        try {
            String internalValue = toInternal(formattedNumber);

            if (internalValue == null || internalValue.isEmpty() || internalValue.equals("0")) {
                return 0.0;
            }

            double result = Double.parseDouble(internalValue);
            Logger.d(LOG_TAG1, LOG_TAG2, "parseToDouble() - input: \"" + formattedNumber + "\" → internal: \"" + internalValue + "\" → result: " + result);
            return result;

        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "parseToDouble() - FAILED: input=\"" + formattedNumber + "\", error=" + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Strips leading zeros from the integer part and keeps the decimal part as written: "-007.50"
     * gives "-7.50" and "000" gives "0". A result of exactly "0" loses its minus, so "-0" gives
     * "0".
     */
    public String removeLeadingZeros(String input) {
        if (input == null || input.isEmpty()) return "0";

        boolean isNegative = input.startsWith("-");
        String temp = isNegative ? input.substring(1) : input;
        if (temp.isEmpty()) return "0";

        // Tries the locale decimal first and falls back to '.', so both display and internal text
        // split correctly.
        int idx = temp.indexOf(mLocaleDecimal);
        if (idx == -1) idx = temp.indexOf('.');

        String intPart = temp;
        String decPart = "";

        if (idx >= 0) {
            intPart = temp.substring(0, idx);
            decPart = temp.substring(idx);
        }

        int firstNonZero = 0;

        while (firstNonZero < intPart.length() && intPart.charAt(firstNonZero) == '0') {
            firstNonZero++;
        }

        if (firstNonZero == intPart.length()) intPart = "0";
        else intPart = intPart.substring(firstNonZero);

        String result = intPart + decPart;

        if (isNegative && !result.equals("0")) {
            result = "-" + result;
        }

        return result;
    }

    /**
     * Limits keystrokes to ASCII and two native digit sets, the locale separators, '-' and the
     * Arabic separators, so toInternal can read whatever is typed.
     */
    public void setupEditText(EditText editText) {
        if (editText == null) return;

        String decimal = String.valueOf(mLocaleDecimal);
        String group = String.valueOf(mLocaleGroup);

        StringBuilder chars = new StringBuilder();
        chars.append("0123456789");
        chars.append(decimal);
        chars.append(group);
        chars.append("-");
        chars.append("٠١٢٣٤٥٦٧٨٩");
        chars.append("۰۱۲۳۴۵۶۷۸۹");
        chars.append("٫٬،");

        // Space characters are allowed only when the grouping character is space-like.
        if (isSpaceChar(mLocaleGroup)) {
            chars.append(" ");
            chars.append("\u00A0");
            chars.append("\u202F");
        }

        editText.setKeyListener(DigitsKeyListener.getInstance(chars.toString()));
    }

    /**
     * Text without '.' is returned as is; otherwise "1.500" gives "1.5", "0.000" gives "0", and
     * unparsable text comes back unchanged.
     */
    public String stripTrailingZeros(String input) {
        if (input == null || !input.contains(".")) return input;

        try {
            BigDecimal bd = new BigDecimal(input);
            // A zero value of any scale is rebuilt at scale 0, so it prints as "0".
            return bd.signum() == 0
                    ? new BigDecimal(BigInteger.ZERO, 0).toPlainString()
                    : bd.stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return input;
        }
    }

    @Deprecated
    public String toFixedFormat(String input) {
        return toInternal(input);
    }

    /**
     * Steps run in a fixed order: remove bidi marks, map native digits, remove grouping, restore
     * the decimal as '.', then sanitize. Empty or null input and input with no digits give "0".
     */
    public String toInternal(String locale) {
        if (locale == null || locale.isEmpty()) return "0";

        String result = locale;

        result = removeBidiControlChars(result);
        result = convertToWesternDigits(result);

        // Protect the locale decimal separator while the grouping separator is removed
        if (mLocaleDecimal != INTERNAL_DECIMAL) {
            // With ',' as decimal and '.' as grouping, "1.234,5" becomes "1.234@@DEC@@5", then
            // "1234@@DEC@@5", then "1234.5". Swapping the decimal straight to '.' first would let
            // the grouping removal delete it.
            result = result.replace(String.valueOf(mLocaleDecimal), "@@DEC@@");
        }

        result = result.replace(String.valueOf(mLocaleGroup), "");

        // Any kind of space is removed, not only the grouping character itself.
        if (isSpaceChar(mLocaleGroup)) {
            result = removeAllSpaces(result);
        }

        result = result.replace("@@DEC@@", INTERNAL_DECIMAL_STR);
        // Drops leftover letters, repeated points and inner signs, which also covers the Arabic
        // decimal mapped to '.' earlier.
        result = sanitizeNumber(result);

        if (result.isEmpty()) result = "0";

        Logger.d(LOG_TAG1, LOG_TAG2, "toInternal() - input: \"" + locale + "\" → output: \"" + result + "\" [decimal='" + mLocaleDecimal + "', group='" + mLocaleGroup + "']");
        return result;
    }

    public String toInternal(String input, InputKind kind) {
        if (input == null || input.isEmpty()) return "0";

        // FROM_INTERNAL skips separator removal, so '.' stays the decimal point: with '.' as the
        // locale grouping character, "1.5" stays "1.5" here but becomes "15" from locale input.
        if (kind == InputKind.FROM_INTERNAL) {
            String normalized = convertToWesternDigits(removeBidiControlChars(input));
            normalized = sanitizeNumber(normalized);

            if (normalized.isEmpty()) normalized = "0";

            Logger.d(LOG_TAG1, LOG_TAG2, "toInternal(FROM_INTERNAL) - input: \"" + input + "\" → output: \"" + normalized + "\"");
            return normalized;
        }

        return toInternal(input);
    }

    /**
     * Expects internal text with a '.' decimal and an optional leading '-'. It regroups the
     * integer part, copies the fraction without grouping, swaps in the locale decimal and prefixes
     * a left-to-right mark so the number keeps its order in right-to-left text.
     */
    public String toLocale(String value) {
        if (value == null || value.isEmpty()) return "0";

        try {
            String plain = value;

            // Exponent notation is expanded first: "1.5E3" becomes "1500" before grouping.
            if (value.contains("E") || value.contains("e")) {
                try {
                    BigDecimal bd = new BigDecimal(value);
                    plain = bd.toPlainString();
                } catch (Exception parseError) {
                    // Unparsable exponent text is returned unchanged, without the left-to-right
                    // mark.
                    return value;
                }
            }

            String sign = "";

            if (plain.startsWith("-")) {
                sign = "-";
                plain = plain.substring(1);
            }

            boolean hadDecimalSeparator = plain.contains(".");
            String integerPart = plain;
            String fractionalPart = "";

            int dotIndex = plain.indexOf('.');

            if (dotIndex >= 0) {
                integerPart = plain.substring(0, dotIndex);

                if (dotIndex + 1 < plain.length()) {
                    fractionalPart = plain.substring(dotIndex + 1);
                }
            }

            // A missing integer part becomes "0", so ".5" displays as "0" plus the decimal
            // separator plus "5".
            if (integerPart.isEmpty()) integerPart = "0";

            String formattedInt = applyGrouping(integerPart);

            StringBuilder result = new StringBuilder();
            result.append(sign);
            result.append(formattedInt);

            if (!fractionalPart.isEmpty()) {
                result.append(mLocaleDecimal);
                result.append(fractionalPart);
            } else if (hadDecimalSeparator) {
                result.append(mLocaleDecimal);
            }

            String displayResult = result.toString();

            Logger.d(LOG_TAG1, LOG_TAG2, "toLocale() - input: \"" + value + "\" → output: \"" + displayResult + "\" [decimal='" + mLocaleDecimal + "', group='" + mLocaleGroup + "']");

            // Only the mark is added; the watcher's text, built without toLocale, has no mark.
            return "\u200E" + displayResult;

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "toLocale error: input=\"" + value + "\", error=" + e.getMessage());
            return "\u200E" + value;
        }
    }

    /**
     * NaN and infinities give "0" without the mark. Negative decimals count as 0, and rounding is
     * half-up at that scale.
     */
    public String toLocale(double value, int fixedDecimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";

        int scale = fixedDecimals < 0 ? 0 : fixedDecimals;
        // BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds to "2.68"
        // at 2 places rather than reflecting its binary expansion.
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);

        return toLocale(rounded.toPlainString());
    }

    public String toLocale(float value, int fixedDecimals) {
        return toLocale((double) value, fixedDecimals);
    }

    public String toLocale(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";

        BigDecimal bd = BigDecimal.valueOf(value);
        // Trailing zeros are stripped, so 1.50 gives "1.5"; negative zero gives a zero BigDecimal
        // and prints as "0".
        String plain = bd.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0).toPlainString() : bd.stripTrailingZeros().toPlainString();

        return toLocale(plain);
    }

    /**
     * Rounds half-up to maxDecimals, then strips trailing zeros: 1.2000001 with 3 gives 1.200,
     * then "1.2".
     */
    public String toLocaleAuto(double value, int maxDecimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";

        int scale = maxDecimals < 0 ? 0 : maxDecimals;
        BigDecimal bd = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
        String plain = bd.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0).toPlainString() : bd.stripTrailingZeros().toPlainString();

        return toLocale(plain);
    }

    public String toLocaleAuto(float value, int maxDecimals) {
        return toLocaleAuto((double) value, maxDecimals);
    }

    @Deprecated
    public String toLocaleFormat(String value) {
        return toLocale(value);
    }

    /**
     * The locale shown is the current default, which can differ from the one used to set the
     * separators.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("LocaleNumberFormatter{");
        sb.append("locale=").append(Locale.getDefault());
        sb.append(", localeDecimal=[").append(mLocaleDecimal).append("] (0x").append(Integer.toHexString(mLocaleDecimal)).append(")");
        sb.append(", localeGroup=[").append(mLocaleGroup).append("] (0x").append(Integer.toHexString(mLocaleGroup)).append(")");
        sb.append(", pattern=").append(mGroupingPattern);
        sb.append(", primary=").append(mPrimaryGroupSize);
        sb.append(", secondary=").append(mSecondaryGroupSize);
        sb.append('}');

        return sb.toString();
    }

    /**
     * Ordinary space, no-break space, narrow no-break space and thin space; a grouping character
     * in this set turns on the space handling in parsing and input.
     */
    private boolean isSpaceChar(char ch) {
        return ch == ' ' || ch == '\u00A0' || ch == '\u202F' || ch == '\u2009';
    }
}
