/*
 * Adds live number formatting to Android EditText fields for four uses: grouped integers, decimals
 * with fixed limits, grouped amounts, and capped period counts. Each apply method sets a
 * DigitsKeyListener that limits which characters can be typed and replaces the field's input
 * filters. It then adds a TextWatcher that converts the text to the shared LocaleNumberFormatter's
 * internal form, normalizes it, and writes the display form back. Each watcher has its own
 * isUpdating flag, so its own write-back returns early. The get and set methods parse the field's
 * text or write a formatted value, and any watcher already attached sees that text too.
 */
package com.evlavan.SmartCalculator.utils;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * EditText 辅助类 - 统一的数字输入和显示格式化
 *
 * <p>
 * 功能：
 * </p>
 * <ul>
 * <li>支持多种数字：西方数字 + 阿拉伯印度数字 + 扩展阿拉伯数字 + 印度数字 + 孟加拉数字 +
 * 泰数字</li>
 * <li>实时输入格式化：支持任意数字输入，自动格式化</li>
 * <li>精度控制：实时限制小数位数</li>
 * <li>分组分隔符：实时添加千分位分隔符</li>
 * </ul>
 *
 * <p>
 * 使用示例：
 * </p>
 * 
 * <pre>
 * // 设置整数格式（无小数位）
 * EditTextLocaleHelper.applyIntegerFormat(editText);
 * int value = EditTextLocaleHelper.getIntValue(editText);
 *
 * // 设置小数格式（1位小数）
 * EditTextLocaleHelper.applyDecimalFormat(editText, 1);
 * double value = EditTextLocaleHelper.getDoubleValue(editText);
 *
 * // 设置金额格式（2位小数）
 * EditTextLocaleHelper.applyAmountFormat(editText, 2);
 * double amount = EditTextLocaleHelper.getDoubleValue(editText);
 * </pre>
 */
public class EditTextLocaleHelper {

    /**
     * Tag passed to Logger.e when a watcher's formatting step throws.
     */
    private static final String LOG_TAG = "EditTextLocaleHelper";

    // ==================== 数字字符集 ====================

    /** 西方数字 (0-9) */
    private static final String WESTERN_DIGITS = "0123456789";

    /** 扩展阿拉伯数字 Extended Arabic-Indic (0-9) */
    private static final String EXTENDED_ARABIC_INDIC_DIGITS = "۰۱۲۳۴۵۶۷۸۹"; // U+06F0 - U+06F9

    /** 印度数字 Devanagari (0-9) */
    private static final String DEVANAGARI_DIGITS = "०१२३४५६७८९"; // U+0966 - U+096F

    /** 泰数字 Thai (0-9) */
    private static final String THAI_DIGITS = "๐๑๒๓๔๕๖๗๘๙"; // U+0E50 - U+0E59

    /** 阿拉伯印度数字 Arabic-Indic (0-9) */
    private static final String ARABIC_INDIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"; // U+0660-U+0669

    /** 孟加拉数字 Bengali (0-9) */
    private static final String BENGALI_DIGITS = "০১২৩৪৫৬৭৮৯"; // U+09E6-U+09EF

    /** 所有非西方数字 (阿拉伯印度 + 扩展阿拉伯 + 印度 + 孟加拉 + 泰数字) */
    private static final String ALL_NON_WESTERN_DIGITS = ARABIC_INDIC_DIGITS + EXTENDED_ARABIC_INDIC_DIGITS
            + DEVANAGARI_DIGITS + BENGALI_DIGITS + THAI_DIGITS;

    /** 小数分隔符 (. , Arabic Decimal Separator U+066B) */
    private static final String DECIMAL_SEPARATORS = ".,\u066B";

    /** 分组分隔符 (. , ' Arabic Thousands Separator U+066C) */
    private static final String GROUPING_SEPARATORS = ".,'\u066C";

    /** 空格分隔符 (各种空格) */
    private static final String SPACE_SEPARATORS = " \u00A0\u202F\u2009\u2007"; // 普通空格、不间断空格、窄空格等

    /**
     * 所有允许的数字字符、小数分隔符、分组分隔符和空格
     * 用户可以从以下任一输入：
     * - 西方数字: 0123456789
     * - 阿拉伯印度数字 (中东): ٠١٢٣٤٥٦٧٨٩ (U+0660-U+0669)
     * - 印度数字 (印地语): ०१२३४५६७८९ (U+0966-U+096F)
     * - 扩展阿拉伯数字 (波斯语/乌尔都语): ۰۱۲۳۴۵۶۷۸۹ (U+06F0-U+06F9)
     * - 孟加拉数字: ০১২৩৪৫৬৭৮৯ (U+09E6-U+09EF)
     * - 泰数字: ๐๑๒๓๔๕๖๗๘๙ (U+0E50-U+0E59)
     * - 小数/分组分隔符: . , (包括阿拉伯小数点 U+066B、阿拉伯千位分隔符 U+066C)
     * - 空格: 普通空格、不间断空格、窄空格等
     */
    private static final String ALL_ALLOWED_CHARS = WESTERN_DIGITS + ALL_NON_WESTERN_DIGITS + DECIMAL_SEPARATORS
            + GROUPING_SEPARATORS + SPACE_SEPARATORS;

    // ==================== 工具类，禁止实例化 ====================

    private EditTextLocaleHelper() {
        // 禁止实例化
    }

    // ========== 格式化设置方法 ==========

    /**
     * 设置整数格式
     *
     * <p>
     * 功能：
     * </p>
     * <ul>
     * <li>仅保留整数部分（小数部分被去除）</li>
     * <li>实时添加千分位分隔符</li>
     * <li>支持多种数字</li>
     * </ul>
     *
     * @param editText 目标 EditText
     */
    public static void applyIntegerFormat(EditText editText) {
        // The 20-character cap counts the grouping separators on the field when typing; the
        // rewrite in afterTextChanged sets it aside, so it never cuts the grouped value.
        applyIntegerFormat(editText, 20, null);
    }

    /**
     * 设置整数格式（带回调，默认最大 20 个字符）
     *
     * @param editText               目标 EditText
     * @param onValueChangedCallback 值变更回调
     */
    public static void applyIntegerFormat(EditText editText,
            OnValueChangedCallback onValueChangedCallback) {
        // Callback form of the integer setup; it keeps the same 20-character cap as the
        // no-callback form.
        applyIntegerFormat(editText, 20, onValueChangedCallback);
    }

    /**
     * 设置整数格式（带回调）
     *
     * @param editText           目标 EditText
     * @param maxLength          最大字符数
     * @param onValueChangedCallback 值变更回调
     */
    public static void applyIntegerFormat(EditText editText, int maxLength,
            OnValueChangedCallback onValueChangedCallback) {
        // The formatter is fetched once here and captured by the watcher, which uses it on every
        // edit.
        LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();

        // 设置键盘（允许数字、小数/分组分隔符、空格）
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance(ALL_ALLOWED_CHARS);
        // Separators and spaces are accepted even though the field holds integers, so text typed
        // with grouping gets through; the watcher then reduces it to digits.
        editText.setKeyListener(keyListener);

        // 设置最大字符数
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        // setFilters replaces every filter already on the field, including any maxLength set in a
        // layout.
        editText.setFilters(new InputFilter[]{lengthFilter});

        // 监听文本变化，实时格式化整数
        editText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: s.replace below fires afterTextChanged again on this same
            // watcher.
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is the nested call caused by this watcher's own replace; formatting it
                // again would loop.
                if (isUpdating) {
                    return;
                }

                String text = s.toString();
                // An empty field is not rewritten to "0", so the user can clear it; listeners are
                // still told about the change.
                if (text.isEmpty()) {
                    if (onValueChangedCallback != null) {
                        onValueChangedCallback.onValueChanged();
                    }
                    return;
                }

                // The flag is set before any edit to s, so the nested callback from replace sees
                // it.
                isUpdating = true;
                try {
                    // 转换为西方数字
                    String westernDigits = formatter.toInternal(text);

                    // 只保留整数部分
                    String digitsOnly = westernDigits;
                    // The fraction is cut off, not rounded. For example, internal "12.7" becomes
                    // "12".
                    if (digitsOnly.contains(".")) {
                        digitsOnly = digitsOnly.substring(0, digitsOnly.indexOf('.'));
                    }

                    // 移除前导零（但保留单个"0"）
                    if (digitsOnly.length() > 1 && digitsOnly.startsWith("0")) {
                        // Strips all leading zeros: "007" becomes "7", and "000" becomes "" and
                        // then is set back to "0".
                        digitsOnly = digitsOnly.replaceFirst("^0+", "");
                        if (digitsOnly.isEmpty()) {
                            digitsOnly = "0";
                        }
                    }

                    // 添加分组分隔符
                    String internalValue = !digitsOnly.isEmpty() ? digitsOnly : "0";

                    // The digits are turned into the locale display form; the overview example in
                    // the class doc calls this the grouping step.
                    String formatted = formatter.toLocale(internalValue);

                    // Replacing only when the text differs avoids a needless rewrite, which would
                    // reset the cursor, when the text is already in display form.
                    if (!formatted.equals(text)) {
                        // The Editable's own filters are saved here and put back after the
                        // replace, so the length cap still applies to the next keystroke.
                        InputFilter[] filters = s.getFilters();
                        s.setFilters(new InputFilter[0]);
                        s.replace(0, s.length(), formatted);
                        s.setFilters(filters);
                    }

                    // 触发回调
                    if (onValueChangedCallback != null) {
                        // Runs after the rewrite, so a listener reading the field with getIntValue
                        // or getLongValue sees the normalized text.
                        onValueChangedCallback.onValueChanged();
                    }
                } catch (Exception e) {
                    // On any failure the text is left as it was and the error is only logged.
                    Logger.e(LOG_TAG, "applyIntegerFormat error", e);
                } finally {
                    // Clearing the flag in finally matters: if it stayed true after an exception,
                    // this watcher would skip every later edit.
                    isUpdating = false;
                }
            }
        });
    }

    /**
     * 设置小数格式（可配置小数位数和整数位数）
     *
     * @param editText          目标 EditText
     * @param decimalPlaces     小数位数（例如：1 表示 1 位小数，2 表示 2 位小数）
     * @param maxIntegerDigits  最大整数位数
     * @param onValueChangedCallback 值变更回调
     */
    public static void applyDecimalFormat(EditText editText, int decimalPlaces, int maxIntegerDigits,
            OnValueChangedCallback onValueChangedCallback) {
        // The formatter and its decimal separator are read once at setup, so the field keeps that
        // separator for its whole life.
        LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        char decimalSeparator = formatter.getDecimalSeparator();

        // 设置键盘（允许所有数字、所有小数分隔符）
        String allowedChars = WESTERN_DIGITS + ALL_NON_WESTERN_DIGITS + DECIMAL_SEPARATORS;
        // Unlike the integer and amount setups, no grouping separators or spaces are allowed here,
        // so decimal fields are never grouped.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance(allowedChars);
        editText.setKeyListener(keyListener);

        // 设置输入过滤器（限制小数位数和整数位数）
        InputFilter decimalFilter = (source, start, end, dest, dstart, dend) -> {
            // 构建完整的输入文本
            String result = dest.subSequence(0, dstart).toString() +
                    source.toString() +
                    dest.subSequence(dend, dest.length()).toString();

            // 转换为西方数字格式进行验证
            String internalResult = formatter.toInternal(result);

            // 计算小数点数量
            int dotCount = 0;
            // Only '.' in the internal form counts as a decimal point here; the check runs on the
            // whole candidate text built from dest with source spliced in at dstart..dend.
            for (char c : internalResult.toCharArray()) {
                if (c == '.') {
                    dotCount++;
                }
            }

            // 不允许多个小数点
            if (dotCount > 1) {
                // Returning "" from an InputFilter drops the typed source, so the field keeps its
                // old text.
                return "";
            }

            // 验证格式
            if (internalResult.matches("^\\d{0,"+maxIntegerDigits+"}(\\.\\d{0,"+decimalPlaces+"})?$")) {
                // Returning null from an InputFilter keeps the source exactly as typed.
                return null; // 允许输入
            }

            return ""; // 拒绝输入
        };

        // Only this filter is installed, so there is no separate length cap; the regex bounds the
        // digit counts instead.
        editText.setFilters(new InputFilter[] { decimalFilter });

        // 监听文本变化，实时格式化
        editText.addTextChangedListener(new TextWatcher() {
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }

                String text = s.toString();
                if (text.isEmpty()) {
                    if (onValueChangedCallback != null) {
                        onValueChangedCallback.onValueChanged();
                    }
                    return;
                }

                isUpdating = true;
                try {
                    // 使用formatter的toInternal方法，这已经处理了所有数字字符和阿拉伯小数点
                    String internalValue = formatter.toInternal(text);

                    // 根据语言环境替换小数分隔符用于显示/输入
                    String displayValue = internalValue.replace('.', decimalSeparator);
                    // Differs when, for example, the locale separator is ',' and the internal form
                    // of the text is "1.5": the display form is then "1,5", so the field is
                    // rewritten.
                    boolean needsReplace = !displayValue.equals(text);

                    // 移除前导零
                    if (internalValue.length() > 1 && internalValue.startsWith("0") && !internalValue.startsWith("0.")) {
                        String withoutLeadingZeros = internalValue.replaceFirst("^0+", "");
                        if (withoutLeadingZeros.isEmpty() || withoutLeadingZeros.startsWith(".")) {
                            withoutLeadingZeros = "0" + withoutLeadingZeros;
                        }
                        // 转换小数点用于显示
                        displayValue = withoutLeadingZeros.replace('.', decimalSeparator);
                        // Forced true because the leading-zero rewrite always changes the text.
                        needsReplace = true;
                    }

                    // 如果需要替换，更新显示文本
                    if (needsReplace) {
                        // Filters are not cleared here, so this replace passes through
                        // decimalFilter, which checks the whole new text as its result.
                        s.replace(0, s.length(), displayValue);
                    }

                    // 触发回调
                    if (onValueChangedCallback != null) {
                        // Listeners are notified after any rewrite, so getDoubleValue reads the
                        // normalized text.
                        onValueChangedCallback.onValueChanged();
                    }
                } catch (Exception e) {
                    // Errors are logged and the text is left as typed.
                    Logger.e(LOG_TAG, "applyDecimalFormat error", e);
                } finally {
                    // Reset in finally so that an exception cannot leave the watcher stuck
                    // ignoring every later edit.
                    isUpdating = false;
                }
            }
        });
    }

    /**
     * 设置小数格式（使用默认 10 位整数）
     *
     * @param editText                     目标 EditText
     * @param decimalPlaces                小数位数
     * @param onValueChangedCallback 值变更回调
     */
    public static void applyDecimalFormat(EditText editText, int decimalPlaces,
            OnValueChangedCallback onValueChangedCallback) {
        // Callback form with a default of 10 integer digits.
        applyDecimalFormat(editText, decimalPlaces, 10, onValueChangedCallback);
    }

    /**
     * 设置小数格式（不带回调，使用默认 10 位整数）
     *
     * @param editText      目标 EditText
     * @param decimalPlaces 小数位数
     */
    public static void applyDecimalFormat(EditText editText, int decimalPlaces) {
        // Same as the callback form, with a default of 10 integer digits and no listener.
        applyDecimalFormat(editText, decimalPlaces, 10, null);
    }

    /**
     * 设置金额格式（小数位数可配置）
     *
     * @param editText      目标 EditText
     * @param decimalPlaces 小数位数（例如：2 表示 2 位小数，0 表示只保留整数）
     */
    public static void applyAmountFormat(EditText editText, int decimalPlaces) {
        // Amount format with no change listener.
        applyAmountFormat(editText, decimalPlaces, null);
    }

    /**
     * 设置金额格式（可配置小数位数，带回调）
     *
     * @param editText               目标 EditText
     * @param decimalPlaces          小数位数，0 或更小表示只保留整数
     * @param onValueChangedCallback 值变更回调，当文本变化时触发
     */
    public static void applyAmountFormat(EditText editText, int decimalPlaces,
            OnValueChangedCallback onValueChangedCallback) {
        // 如果小数位数为0，使用整数格式
        if (decimalPlaces <= 0) {
            // Zero or negative places fall back to the integer setup, with its grouping and its
            // 20-character cap, and none of the amount logic below is installed.
            applyIntegerFormat(editText, onValueChangedCallback);
            return;
        }

        LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
        // The separator is captured once and used below both to detect a just-typed point and to
        // re-append it.
        char decimalSeparator = formatter.getDecimalSeparator();

        // 设置键盘（允许所有数字、所有小数分隔符和所有分组分隔符）
        String allowedChars = ALL_ALLOWED_CHARS;  // 已包含DECIMAL_SEPARATORS和GROUPING_SEPARATORS
        // Unlike applyDecimalFormat, this accepts grouping separators and spaces, since amounts
        // are shown grouped.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance(allowedChars);
        editText.setKeyListener(keyListener);

        // 设置最大字符数
        int maxLength = 25; // 足够容纳各种格式
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        // These filters stay active during the watcher's own replace, so the length cap of 25
        // applies to the formatted output as well.
        editText.setFilters(new InputFilter[]{lengthFilter});

        // 监听文本变化，实时格式化
        editText.addTextChangedListener(new TextWatcher() {
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }

                String text = s.toString();
                if (text.isEmpty()) {
                    if (onValueChangedCallback != null) {
                        onValueChangedCallback.onValueChanged();
                    }
                    return;
                }

                isUpdating = true;
                // First it notes whether the text ends in the locale separator, '.', ',' or
                // U+066B. A trailing ',' counts as a decimal point even where ',' is used for
                // grouping.
                try {
                    // 检测用户输入状态
                    // 1. 是否刚输入了小数点（需要保持原样）
                    boolean justTypedDecimal = (text.endsWith(String.valueOf(decimalSeparator)) ||
                                                 text.endsWith(".") || text.endsWith(",") ||
                                                 text.endsWith("\u066B"));

                    // 转换为西方数字格式用于处理
                    String internalValue = formatter.toInternal(text);
                    // An empty internal form, or an internal form of exactly "0" from any text
                    // other than "0", returns early without rewriting. In both cases only the
                    // listener is notified and the text stays as typed.
                    if (internalValue.isEmpty() || (internalValue.equals("0") && !text.equals("0"))) {
                        // 处理空字符串或无效输入
                        if (onValueChangedCallback != null) {
                            onValueChangedCallback.onValueChanged();
                        }
                        return;
                    }

                    // 移除前导零（但保留小数点后的零、单个"0"和刚输入的小数点）
                    if (internalValue.length() > 1 && internalValue.startsWith("0") && !internalValue.startsWith("0.")) {
                        // Same leading-zero rule as the decimal format: "007" becomes "7", "00.5"
                        // becomes "0.5", and "0.5" is not touched.
                        internalValue = internalValue.replaceFirst("^0+", "");
                        if (internalValue.isEmpty() || internalValue.startsWith(".")) {
                            internalValue = "0" + internalValue;
                        }
                    }

                    // 限制小数位数
                    int dotIndex = internalValue.indexOf('.');
                    // Extra decimal digits are cut, not rounded. With decimalPlaces 2, "3.14159"
                    // has dotIndex 1 and length 7, which is more than 4, so it becomes "3.14".
                    if (dotIndex >= 0) {
                        // 如果小数位数超过限制，截断
                        if (internalValue.length() > dotIndex + decimalPlaces + 1) {
                            internalValue = internalValue.substring(0, dotIndex + decimalPlaces + 1);
                        }
                    }
                    // 不在输入时添加小数位，保持用户输入的原始状态

                    // 转换为当前语言格式显示（保持用户输入的小数点状态）
                    String formatted = formatter.toLocale(internalValue);

                    // 如果刚输入了小数点，确保显示出来
                    if (justTypedDecimal && !formatted.contains(String.valueOf(decimalSeparator))) {
                        // If toLocale drops a trailing point, for example "12." shown as "12", the
                        // locale separator is put back so the user can keep typing decimals.
                        formatted = formatted + decimalSeparator;
                    }

                    // 更新文本
                    if (!formatted.equals(text)) {
                        // No filter clearing here, so the 25-character LengthFilter can still cut
                        // a long grouped result.
                        s.replace(0, s.length(), formatted);
                    }

                    // 触发回调
                    if (onValueChangedCallback != null) {
                        // Listeners are notified after the rewrite, so they read the truncated,
                        // normalized amount.
                        onValueChangedCallback.onValueChanged();
                    }
                } catch (Exception e) {
                    // Errors are only logged; the field keeps whatever text it had.
                    Logger.e(LOG_TAG, "applyAmountFormat error", e);
                } finally {
                    // Reset in finally so that the next real edit is formatted again.
                    isUpdating = false;
                }
            }
        });
    }

    // ==================== 值获取方法 ====================

    /**
     * 获取 double 值
     *
     * @param editText 目标 EditText
     * @return double 值，解析失败返回 0.0
     */
    public static double getDoubleValue(EditText editText) {
        // Any failure, including a parse error, returns 0.0, so callers cannot tell a real zero
        // from invalid text.
        try {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                return 0.0;
            }
            LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
            // The trimmed display text is handed to the formatter as is; digit and separator
            // handling is left to parseToDouble.
            return formatter.parseToDouble(text);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * 获取 long 值
     *
     * @param editText 目标 EditText
     * @return long 值，解析失败返回 0
     */
    public static long getLongValue(EditText editText) {
        try {
            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                return 0L;
            }
            LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
            // The internal form is expected to use '.' as its only decimal point, which the next
            // step relies on.
            String internalValue = formatter.toInternal(text);

            // 移除小数部分
            if (internalValue.contains(".")) {
                // The fraction is dropped, not rounded: "12.9" gives 12.
                internalValue = internalValue.substring(0, internalValue.indexOf('.'));
            }

            // Text such as "." leaves nothing before the point and is read as 0.
            if (internalValue.isEmpty()) {
                return 0L;
            }
            // More digits than a long can hold make parseLong throw, and the catch turns that into
            // 0.
            return Long.parseLong(internalValue);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 获取 int 值
     *
     * @param editText 目标 EditText
     * @return int 值，解析失败返回 0
     */
    public static int getIntValue(EditText editText) {
        // Clamps instead of overflowing. A field reading 3000000000 gives Integer.MAX_VALUE
        // (2147483647) rather than a wrapped negative number.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, getLongValue(editText)));
    }

    // ==================== 值设置方法 ====================

    /**
     * 设置数值到 EditText（自动转换为当前语言格式）
     *
     * <p>
     * 保存的数据不变，仅改变显示数字（西方 ↔ 印度阿拉伯）
     * </p>
     *
     * @param editText     目标 EditText
     * @param value        双浮点类型的值
     * @param decimalPlaces    小数位数（0表示只保留整数）
     */
    public static void setDoubleValue(EditText editText, double value, int decimalPlaces) {
        try {
            LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
            // setText fires any watcher already installed on the field, which may normalize this
            // text once more.
            editText.setText(formatter.toLocale(value, decimalPlaces));
        } catch (Exception e) {
            // If formatting fails, the field shows a plain "0".
            editText.setText("0");
        }
    }

    /**
     * 设置 int 值到 EditText（自动转换为当前语言格式）
     *
     * <p>
     * 保存的数据不变，仅改变显示数字（西方 ↔ 印度阿拉伯）
     * </p>
     *
     * @param editText 目标 EditText
     * @param value    整数值
     */
    public static void setIntValue(EditText editText, int value) {
        // Widens to long so that ints and longs share one formatting path.
        setLongValue(editText, (long) value);
    }

    /**
     * 设置 long 值到 EditText（自动转换为当前语言格式）
     *
     * <p>
     * 保存的数据不变，仅改变显示数字（西方 ↔ 印度阿拉伯）
     * </p>
     *
     * @param editText 目标 EditText
     * @param value    长整数值
     */
    public static void setLongValue(EditText editText, long value) {
        try {
            LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();
            // The value goes through the same string toLocale call that the integer watcher uses
            // for its display form.
            editText.setText(formatter.toLocale(String.valueOf(value)));
        } catch (Exception e) {
            // Same "0" fallback as setDoubleValue.
            editText.setText("0");
        }
    }

    // ==================== 常用格式快捷方法 ====================

    /**
     * 设置时间周期格式（用于控制输入的周期数字）
     * 不包含小数点或千分位
     *
     * @param editText 目标 EditText
     * @param maxValue 最大允许值（例如：如果maxValue=999，则maxLength=3）
     */
    public static void applyPeriodFormat(EditText editText, int maxValue) {
        // Period format with no change listener.
        applyPeriodFormat(editText, maxValue, null);
    }

    /**
     * 设置时间周期格式（带回调）
     *
     * @param editText              目标 EditText
     * @param maxValue              最大允许值（例如：如果maxValue=999，则maxLength=3）
     * @param onValueChangedCallback 值变更回调
     */
    public static void applyPeriodFormat(EditText editText, int maxValue,
            OnValueChangedCallback onValueChangedCallback) {
        LocaleNumberFormatter formatter = LocaleNumberFormatter.getInstance();

        // 设置键盘（仅允许数字）
        String allowedChars = WESTERN_DIGITS + ALL_NON_WESTERN_DIGITS;
        // Only digits can be typed, with no separators or spaces, so period values are never
        // grouped.
        DigitsKeyListener keyListener = DigitsKeyListener.getInstance(allowedChars);
        editText.setKeyListener(keyListener);

        // 计算最大长度：从maxValue的位数来确定
        int maxLength = String.valueOf(maxValue).length();
        // The cap comes from the digit count of maxValue. With maxValue 1000 the cap is 4, so
        // "9999" can be typed and is then clamped to "1000" below.
        InputFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(new InputFilter[]{lengthFilter});

        // 监听文本变化，确保输入值不超过最大值
        editText.addTextChangedListener(new TextWatcher() {
            // Same re-entry guard as the other watchers, needed because the clamp below rewrites
            // s.
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }

                String text = s.toString();
                if (text.isEmpty()) {
                    if (onValueChangedCallback != null) {
                        onValueChangedCallback.onValueChanged();
                    }
                    return;
                }

                isUpdating = true;
                try {
                    // 转换为西方数字
                    String internalValue = formatter.toInternal(text);

                    // 只保留整数部分
                    if (internalValue.contains(".")) {
                        // Kept in case the internal form carries a point even though none can be
                        // typed.
                        internalValue = internalValue.substring(0, internalValue.indexOf('.'));
                    }

                    // 移除前导零（但保留单个"0"）
                    if (internalValue.length() > 1 && internalValue.startsWith("0")) {
                        // "0042" becomes "42", and a field of all zeros becomes "0".
                        internalValue = internalValue.replaceFirst("^0+", "");
                        if (internalValue.isEmpty()) {
                            internalValue = "0";
                        }
                    }

                    // 限制最大值
                    String result = "0";
                    try {
                        // A 10-digit entry that does not fit in an int, such as "9999999999",
                        // throws here and is replaced by "0".
                        int numValue = Integer.parseInt(internalValue);
                        // Clamps rather than refusing input. With maxValue 365, typing "400"
                        // leaves "365".
                        if (numValue > maxValue) {
                            result = String.valueOf(maxValue);
                        } else {
                            result = internalValue;
                        }
                    } catch (NumberFormatException e) {
                        // 无效输入时使用 "0"
                    }

                    if (!result.equals(text)) {
                        // The result is the internal form and is not passed back through toLocale.
                        // So whenever it differs from the text, for example digits typed in
                        // another script, the field shows that internal form.
                        s.replace(0, s.length(), result);
                    }

                    // 触发回调
                    if (onValueChangedCallback != null) {
                        // Listeners run after the clamp, so they never see a value above maxValue.
                        onValueChangedCallback.onValueChanged();
                    }
                } catch (Exception e) {
                    // Errors are logged and the text is left unchanged.
                    Logger.e(LOG_TAG, "applyPeriodFormat error", e);
                } finally {
                    // Reset in finally so that the next edit is checked again.
                    isUpdating = false;
                }
            }
        });
    }

    /**
     * 设置周期数值到 EditText（纯数字，无格式化）
     *
     * @param editText 目标 EditText
     * @param value    周期值
     */
    public static void setPeriodValue(EditText editText, int value) {
        // The value is written as String.valueOf digits with no locale conversion; a period
        // watcher on the field, if present, still processes this text.
        editText.setText(String.valueOf(value));
    }

    /**
     * 值变更回调接口
     */
    public interface OnValueChangedCallback {
        /**
         * 当 EditText 的值发生变化时调用
         */
        void onValueChanged();
    }

}
