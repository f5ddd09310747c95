/*
 * Turns Android EditText fields into locale-aware number inputs and reads and writes their values.
 * Each apply method sets a key listener that limits which characters can be typed, sets input
 * filters, and installs a TextWatcher that converts the text to LocaleNumberFormatter's internal
 * dot-decimal form, normalizes it, and writes back a display form. The shared updatingEdits set
 * marks a field while its watcher rewrites it, so the nested afterTextChanged caused by that
 * rewrite returns at once. replaceWatcher keeps only one watcher from this class per field across
 * repeated apply calls. The getters parse displayed text back into numbers, and the setters format
 * numbers for display, which also passes through any installed watcher.
 */
package com.evlavan.SmartCalculator.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * EditText dengan format angka locale-aware.
 *
 * Fitur:
 * - applyAmountFormat()   : angka desimal dengan grouping separator
 * - applyIntegerFormat()  : integer positif saja
 * - applyDecimalFormat()  : desimal tanpa negatif, dibatasi jumlah digit integer dan desimal
 * - applyPeriodFormat()   : integer positif, maks = maxValue, panjang = panjang digit maxValue
 */
public class EditTextLocaleHelper {

    private static final String LOG_TAG = "EditTextLocaleHelper";

    /**
     * Fields whose watcher is rewriting their text right now. Because it is backed by a
     * WeakHashMap, a field that is otherwise unreachable drops out. Each watcher adds its field
     * before rewriting and removes it in finally, so an exception cannot leave a field permanently
     * skipped.
     */
    private static final Set<EditText> updatingEdits = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds a weak reference to the one watcher each EditText has from this class, so calling an
     * apply method again replaces the old watcher instead of adding a second one.
     */
    private static final Map<EditText, WeakReference<TextWatcher>> activeWatchers = new WeakHashMap<>();

    private static final String WESTERN_DIGITS = "0123456789";
    private static final String ARABIC_INDIC_DIGITS = "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669";
    private static final String EXTENDED_ARABIC_INDIC_DIGITS = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9";
    private static final String DEVANAGARI_DIGITS = "\u0966\u0967\u0968\u0969\u096a\u096b\u096c\u096d\u096e\u096f";
    private static final String BENGALI_DIGITS = "\u09e6\u09e7\u09e8\u09e9\u09ea\u09eb\u09ec\u09ed\u09ee\u09ef";
    private static final String THAI_DIGITS = "\u0e50\u0e51\u0e52\u0e53\u0e54\u0e55\u0e56\u0e57\u0e58\u0e59";
    private static final String ALL_NON_WESTERN_DIGITS =
            ARABIC_INDIC_DIGITS +
            EXTENDED_ARABIC_INDIC_DIGITS +
            DEVANAGARI_DIGITS +
            BENGALI_DIGITS +
            THAI_DIGITS;
    /**
     * '.' and ',' appear in both separator sets, so the key listener alone cannot tell a decimal
     * point from a grouping mark; the watchers leave that to LocaleNumberFormatter.toInternal.
     */
    private static final String DECIMAL_SEPARATORS = ".,\u066b";
    private static final String GROUPING_SEPARATORS = ".,'\u066c";
    private static final String SPACE_SEPARATORS = " \u00a0\u202f\u2009\u2007";

    /**
     * Digit semua script (Arab, Persia, Hindi, Bengali, Thai) + Latin + separator.
     * Tujuannya agar keyboard punya semua digit.
     */
    private static final String ALL_ALLOWED_CHARS =
            "0123456789" +                         // Latin
            "٠١٢٣٤٥٦٧٨٩" +          // Arabic-Indic
            "۰۱۲۳۴۵۶۷۸۹" +          // Extended Arabic / Persian
            "०१२३४५६७८९" +          // Devanagari (Hindi)
            "০১২৩৪৫৬৭৮৯" +          // Bengali
            "๐๑๒๓๔๕๖๗๘๙" +          // Thai
            DECIMAL_SEPARATORS +
            GROUPING_SEPARATORS +
            SPACE_SEPARATORS;

    /**
     * Not instantiable; every member is static.
     */
    private EditTextLocaleHelper() {}

    // =========================================================================
    // Public API
    // =========================================================================

    public static void applyAmountFormat(EditText editText, int maxDecimal) {
        // Same as the three-argument form with no callback.
        applyAmountFormat(editText, maxDecimal, null);
    }

    public static void applyAmountFormat(EditText editText, int maxDecimal, OnValueChangedCallback callback) {
        // A maxDecimal of zero or less switches to integer formatting with a 20-character limit.
        // That means the decimal truncation below never runs with a negative count.
        if (maxDecimal <= 0) {
            applyIntegerFormat(editText, 20, callback);
            return;
        }

        final LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        final char decimalSep = formatter.getDecimalSeparator();

        // The key listener accepts digits from every listed script plus separators and spaces,
        // whatever the current locale, so text typed in any of them reaches the watcher to be
        // converted.
        editText.setKeyListener(DigitsKeyListener.getInstance(ALL_ALLOWED_CHARS));
        // The 25-character limit counts the displayed text, grouping separators included.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(25)
        });

        final TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the nested callback that the rewrite below triggers on the same field.
                if (updatingEdits.contains(editText)) return;
                String raw = s.toString();
                // Empty text is left empty and only notifies the callback, so the user can clear
                // the field.
                if (raw.isEmpty()) {
                    if (callback != null) callback.onValueChanged();
                    return;
                }
                updatingEdits.add(editText);
                try {
                    // Recorded from the raw text before conversion, so a separator the user has
                    // just typed can be put back below if the converted form lacks it.
                    boolean endsWithSep = raw.endsWith(String.valueOf(decimalSep)) || raw.endsWith(".") || raw.endsWith(",") || raw.endsWith("٫");
                    String internal = formatter.toInternal(raw);

                    // When conversion yields nothing, or yields "0" from text other than "0", the
                    // typed text is left untouched and only the callback runs.
                    if (internal.isEmpty() || (internal.equals("0") && !raw.equals("0"))) {
                        if (callback != null) callback.onValueChanged();
                        return;
                    }

                    // Strips leading zeros unless the value is zero point something. For example,
                    // "007.5" becomes "7.5", and "00.5" becomes ".5", which is then re-prefixed to
                    // "0.5".
                    if (internal.length() > 1 && internal.startsWith("0") && !internal.startsWith("0.")) {
                        internal = internal.replaceFirst("^0+", "");
                        if (internal.isEmpty() || internal.startsWith(".")) internal = "0" + internal;
                    }

                    // Truncate desimal saja, jangan batasi integer
                    int dotIdx = internal.indexOf('.');
                    // Only digits after the point are cut; the integer part is unlimited apart
                    // from the length filter. With maxDecimal 2 and "12.3456", dotIdx is 2 and the
                    // length of 7 exceeds 5, so substring(0, 5) gives "12.34".
                    if (dotIdx >= 0 && internal.length() > dotIdx + maxDecimal + 1)
                        internal = internal.substring(0, dotIdx + maxDecimal + 1);

                    String locale = formatter.toLocale(internal);

                    // Keeps a trailing separator while the user is mid-entry, so typing "12" and
                    // then the separator does not lose the separator on reformat.
                    if (endsWithSep && !locale.contains(String.valueOf(decimalSep)))
                        locale = locale + decimalSep;

                    // Writes only when the text changed, so an already formatted value is not
                    // rewritten. The filters limit typing, so this rewrite of the same value
                    // passes by them: the key filter would drop the sign of a computed -17.777777.
                    if (!locale.equals(raw)) {
                        InputFilter[] filters = s.getFilters();
                        s.setFilters(new InputFilter[0]);
                        s.replace(0, s.length(), locale);
                        s.setFilters(filters);
                    }

                    if (callback != null) callback.onValueChanged();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "applyAmountFormat error", e);
                } finally {
                    // Always clears the mark, so the next user edit is formatted again.
                    updatingEdits.remove(editText);
                }
            }
        };
        // Installs this watcher in place of any earlier one from this class, so formats do not
        // stack.
        replaceWatcher(editText, watcher);
    }

    public static void applyDecimalFormat(EditText editText, int maxDecimal) {
        // Defaults to at most 10 integer digits.
        applyDecimalFormat(editText, maxDecimal, 10, null);
    }

    public static void applyDecimalFormat(EditText editText, int maxDecimal, OnValueChangedCallback callback) {
        applyDecimalFormat(editText, maxDecimal, 10, callback);
    }

    public static void applyDecimalFormat(EditText editText, int maxDecimal, int maxInteger, OnValueChangedCallback callback) {
        final LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        final char decimalSep = formatter.getDecimalSeparator();

        // Unlike the amount format, grouping separators and spaces are not typeable here, since
        // this format never shows grouping.
        final String allowedChars = "0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹०१२३४५६७८९০১২৩৪৫৬৭৮৯๐๑๒๓๔๕๖๗๘๙" +
                DECIMAL_SEPARATORS;
        editText.setKeyListener(DigitsKeyListener.getInstance(allowedChars));

        // Filter yang memblokir input di luar batas maxInteger + maxDecimal
        final String regex = "^\\d{0," + maxInteger + "}(\\.\\d{0," + maxDecimal + "})?$";

        // The filter builds the text the edit would produce from the part before the change, the
        // inserted text and the part after, converts it to internal form, and tests it. With
        // maxInteger 10 and maxDecimal 2, the pattern is ^\d{0,10}(\.\d{0,2})?$, so "123.456"
        // fails. Returning "" cancels the inserted characters, and returning null keeps the edit
        // as typed.
        editText.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    String before = dest.subSequence(0, dstart).toString();
                    String after = dest.subSequence(dend, dest.length()).toString();
                    String insert = source.toString();

                    // Normalisasi ke format internal sebelum dicek dengan RegEx
                    String testValue = formatter.toInternal(before + insert + after);

                    // Batasi maksimal satu titik desimal
                    int dotCount = 0;
                    for (char c : testValue.toCharArray()) {
                        if (c == '.') dotCount++;
                    }
                    if (dotCount > 1) return "";

                    // Blokir jika keluar dari batas maxInteger + maxDecimal
                    if (!testValue.matches(regex)) return "";

                    // null = izinkan ketikan default Android
                    return null;
                }
        });

        final TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingEdits.contains(editText)) return;
                String raw = s.toString();
                if (raw.isEmpty()) {
                    if (callback != null) callback.onValueChanged();
                    return;
                }
                updatingEdits.add(editText);
                try {
                    // No grouping is applied here: the internal form only has its '.' swapped for
                    // the locale separator. A difference from raw, such as digits typed in another
                    // script, marks the text for rewrite.
                    String internal = formatter.toInternal(raw);
                    String mappedLocale = internal.replace('.', decimalSep);

                    boolean modified = !mappedLocale.equals(raw);

                    // Leading zeros are stripped as in the amount format: "00.5" becomes "0.5" in
                    // locale form, and "000" becomes "0".
                    if (internal.length() > 1 && internal.startsWith("0") && !internal.startsWith("0.")) {
                        String stripped = internal.replaceFirst("^0+", "");
                        if (stripped.isEmpty() || stripped.startsWith(".")) {
                            stripped = "0" + stripped;
                        }
                        mappedLocale = stripped.replace('.', decimalSep);
                        modified = true;
                    }

                    if (modified) {
                        // Unlike the amount and integer watchers, the filters stay in place during
                        // this rewrite, so the regex filter also checks the normalized text.
                        s.replace(0, s.length(), mappedLocale);
                    }

                    if (callback != null) callback.onValueChanged();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "applyDecimalFormat error", e);
                } finally {
                    updatingEdits.remove(editText);
                }
            }
        };
        replaceWatcher(editText, watcher);
    }

    public static void applyIntegerFormat(EditText editText) {
        // Default limit of 20 characters with no callback.
        applyIntegerFormat(editText, 20, null);
    }

    public static void applyIntegerFormat(EditText editText, OnValueChangedCallback callback) {
        applyIntegerFormat(editText, 20, callback);
    }

    public static void applyIntegerFormat(EditText editText, int maxLength, OnValueChangedCallback callback) {
        final LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        editText.setKeyListener(DigitsKeyListener.getInstance(ALL_ALLOWED_CHARS));

        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });

        final TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingEdits.contains(editText)) return;
                String raw = s.toString();
                if (raw.isEmpty()) {
                    if (callback != null) callback.onValueChanged();
                    return;
                }
                updatingEdits.add(editText);
                try {
                    String internal = formatter.toInternal(raw);

                    // Anything from the point onward is dropped, so "12.7" becomes "12"
                    // (truncation, not rounding).
                    if (internal.contains(".")) internal = internal.substring(0, internal.indexOf('.'));
                    // "007" becomes "7", and "000" strips to "" and is reset to "0".
                    if (internal.length() > 1 && internal.startsWith("0")) {
                        internal = internal.replaceFirst("^0+", "");
                        if (internal.isEmpty()) internal = "0";
                    }
                    // Covers text that converts to nothing, which shows as "0" rather than staying
                    // blank.
                    if (internal.isEmpty()) internal = "0";

                    String clean = formatter.toLocale(internal);
                    if (!clean.equals(raw)) {
                        // Filters are lifted for the rewrite and then restored, the same way as in
                        // the amount watcher.
                        InputFilter[] filters = s.getFilters();
                        s.setFilters(new InputFilter[0]);
                        s.replace(0, s.length(), clean);
                        s.setFilters(filters);
                    }

                    if (callback != null) callback.onValueChanged();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "applyIntegerFormat error", e);
                } finally {
                    updatingEdits.remove(editText);
                }
            }
        };
        replaceWatcher(editText, watcher);
    }

    public static void applyPeriodFormat(EditText editText, int maxPeriod) {
        applyPeriodFormat(editText, maxPeriod, null);
    }

    public static void applyPeriodFormat(EditText editText, int maxPeriod, OnValueChangedCallback callback) {
        // Digits only, with no separators typeable, because a period is a plain integer.
        final LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        // Period hanya integer — tidak perlu grouping separators
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹०१२३४५६७८९০১২৩৪৫৬৭৮৯๐๑๒๓๔๕๖๗๘๙"));

        // Batasi panjang input sesuai panjang digit maxPeriod (misal: 31 -> maxLength 2)
        final int maxLength = String.valueOf(maxPeriod).length();
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });

        final TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (updatingEdits.contains(editText)) return;
                String raw = s.toString();
                if (raw.isEmpty()) {
                    if (callback != null) callback.onValueChanged();
                    return;
                }
                updatingEdits.add(editText);
                try {
                    String internal = formatter.toInternal(raw);

                    if (internal.contains(".")) internal = internal.substring(0, internal.indexOf('.'));
                    if (internal.length() > 1 && internal.startsWith("0")) {
                        internal = internal.replaceFirst("^0+", "");
                        if (internal.isEmpty()) internal = "0";
                    }

                    // Clamp: tidak boleh melebihi maxPeriod; jika tidak bisa di-parse jadi "0"
                    String clamped = "0";
                    // Clamps to maxPeriod. With maxPeriod 31, "45" becomes "31" and "09" becomes
                    // "9", while text that cannot be parsed as an int becomes "0".
                    try {
                        int value = Integer.parseInt(internal);
                        clamped = value > maxPeriod ? String.valueOf(maxPeriod) : internal;
                    } catch (NumberFormatException ignored) {}

                    // clamped is written in internal form without toLocale, matching the plain
                    // digits setPeriodValue writes.
                    if (!clamped.equals(raw))
                        s.replace(0, s.length(), clamped);

                    if (callback != null) callback.onValueChanged();
                } catch (Exception e) {
                    Logger.e(LOG_TAG, "applyPeriodFormat error", e);
                } finally {
                    updatingEdits.remove(editText);
                }
            }
        };
        replaceWatcher(editText, watcher);
    }

    /**
     * Called at the end of every watcher pass that is not a nested rewrite, including when the
     * text is empty.
     */
    public interface OnValueChangedCallback {
        void onValueChanged();
    }

    // Set EditText yang sedang diformat ulang oleh watcher
    public static java.util.Set<EditText> getUpdatingEdits() {
        // Returns the live set, not a copy. A caller that adds a field here makes its watcher skip
        // formatting until the field is removed.
        return updatingEdits;
    }

    // =========================================================================
    // Getter — baca nilai EditText sebagai internal format (titik desimal)
    // =========================================================================

    public static double getDoubleValue(EditText editText) {
        // Any failure reads as 0.0, the same as empty text, so malformed input never throws to the
        // caller.
        try {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) return 0.0;
            return LocaleNumberFormatter.getInstance().parseToDouble(text);
        } catch (Exception e) {
            return 0.0;
        }
    }

    public static long getLongValue(EditText editText) {
        try {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) return 0L;
            // The decimal part is cut rather than rounded, so "12.9" reads as 12. A value
            // Long.parseLong rejects, such as one with more than 19 digits, reads as 0 through the
            // catch.
            String internal = LocaleNumberFormatter.getInstance().toInternal(text);
            // Ambil bagian integer jika ada desimal
            if (internal.contains(".")) internal = internal.substring(0, internal.indexOf('.'));
            if (internal.isEmpty()) return 0L;
            return Long.parseLong(internal);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static int getIntValue(EditText editText) {
        // A value beyond the int range is clamped to it: 3000000000 becomes 2147483647.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, getLongValue(editText)));
    }

    // =========================================================================
    // Setter — tampilkan nilai sebagai string locale-format di EditText
    // =========================================================================

    public static void setDoubleValue(EditText editText, double amount, int maxDecimal) {
        try {
            // setText runs any installed watcher, which normalizes the value again and calls its
            // callback. If formatting throws, the field shows "0".
            editText.setText(LocaleNumberFormatter.getInstance().toLocale(amount, maxDecimal));
        } catch (Exception e) {
            editText.setText("0");
        }
    }

    public static void setLongValue(EditText editText, long value) {
        try {
            // The long is passed as its decimal string so LocaleNumberFormatter applies the same
            // conversion used for typed text.
            editText.setText(LocaleNumberFormatter.getInstance().toLocale(String.valueOf(value)));
        } catch (Exception e) {
            editText.setText("0");
        }
    }

    public static void setIntValue(EditText editText, int value) {
        // Widening to long is exact, so int values display the same way as long values.
        setLongValue(editText, (long) value);
    }

    /** setPeriodValue: integer biasa tanpa grouping separator. */
    public static void setPeriodValue(EditText editText, int value) {
        // Plain Western digits with no range check here; an installed period watcher clamps the
        // value to maxPeriod when setText fires it.
        editText.setText(String.valueOf(value));
    }

    // =========================================================================
    // Private helpers
    // =========================================================================

    private static void replaceWatcher(EditText editText, TextWatcher newWatcher) {
        // Only a weak reference is stored. While the watcher is attached, the EditText's own
        // listener list holds it strongly, so it is found again here.
        WeakReference<TextWatcher> oldRef = activeWatchers.get(editText);
        TextWatcher old = oldRef != null ? oldRef.get() : null;
        // The old watcher is removed before the new one is added, so each field keeps a single
        // watcher from this class.
        if (old != null) editText.removeTextChangedListener(old);
        activeWatchers.put(editText, new WeakReference<>(newWatcher));
        editText.addTextChangedListener(newWatcher);
    }
}
