/*
 * Rewrites calculator display text (superscript powers, root signs, ×, ÷, π, e, n!, P and C,
 * percent and spaced mod) into a plain expression string, and turns numeric results back into
 * display text. convertScientificExpression is the pipeline and the steps depend on their order:
 * mod is masked first, superscripts become powers or root markers, roots become pow or sqrt/cbrt,
 * implicit '*' is inserted, then constants are replaced and percent is expanded. The degree-mode
 * flag is read only when a percent step needs the evaluator to compute the left operand.
 */
package com.evlavan.SmartCalculator.calc;

import com.evlavan.SmartCalculator.util.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScientificExpressionConverter {
    /**
     * Both tags are passed together to every Logger.d call in this class.
     */
    private static final String LOG_TAG1 = "ScientificExpressionConverter";
    private static final String LOG_TAG2 = "CALC";
    
    
    /**
     * Mutable through setDegreeMode; within this class it is read only by
     * evaluateScientificExpression, so it affects only percent expansion.
     */
    private boolean isDegreeMode;
    
    public ScientificExpressionConverter(boolean isDegreeMode) {
        this.isDegreeMode = isDegreeMode;
    }

    
    /**
     * 評估科學表達式
     */
    private double evaluateScientificExpression(String expr) throws Exception {
        Logger.d(LOG_TAG1, LOG_TAG2, "evaluateScientificExpression() - Starting evaluation of: " + expr);
        // A new evaluator is built for each call; any exception it throws reaches
        // processPercentOperator, which then falls back to the simple B/100 form.
        ScientificExpressionEvaluator evaluator = new ScientificExpressionEvaluator(expr, isDegreeMode);
        double result = evaluator.evaluate();
        Logger.d(LOG_TAG1, LOG_TAG2, "evaluateScientificExpression() - Evaluation result: " + result);
        return result;
    }

    
    /**
     * 結果格式化
     */
    private String formatPercentResult(double result) {
        // Whole values print without ".0", so a percent amount of 20.0 becomes "20".
        if (result == (long) result) {
            return String.valueOf((long) result);
        } else {
            String str = String.valueOf(result);
            // Trailing zeros are stripped only in plain decimal text, because stripping "1.0E10"
            // would turn it into "1.0E1" and change the value.
            if (str.contains(".") && !str.contains("E")) {
                str = str.replaceAll("0+$", "");
                str = str.replaceAll("\\.$", "");
            }
            return str;
        }
    }


    /**
     * 處理帶括號的 y√(x)，括號內可含巢狀括號
     */
    private String convertBracketedRoots(String input) {
        // Matches y followed by the '#√' marker that fromSuperscriptToMarker writes and an opening
        // parenthesis, so "3#√(8+(1))" is found at "3#√(".
        Matcher m = Pattern.compile("(\\d+(?:\\.\\d+)?)#√\\(").matcher(input);
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (m.find(pos)) {
            // Depth starts at 1 for the '(' the match consumed; the scan stops just past the ')'
            // that brings it back to 0.
            int depth = 1;
            int j = m.end();
            while (j < input.length() && depth > 0) {
                char ch = input.charAt(j);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                }
                j++;
            }
            // An unbalanced group stops the rewrite, and the rest of the input is appended
            // unchanged after the loop.
            if (depth > 0) {
                break;
            }
            // The group becomes ((inner))^((1.0)/(y)), and the inner text is converted recursively
            // so roots nested inside it are handled too: "3#√(8+(1))" gives
            // "((8+(1)))^((1.0)/(3))".
            out.append(input, pos, m.start()).append("((")
               .append(convertBracketedRoots(input.substring(m.end(), j - 1)))
               .append("))^((1.0)/(").append(m.group(1)).append("))");
            // Searching resumes after the closing parenthesis, so text already inside a converted
            // group is never matched again.
            pos = j;
        }
        return out.append(input.substring(pos)).toString();
    }


    /**
     * 進階精確的函數逗號保護
     */
    private String protectFunctionCommasAdvanced(String input, String functionName) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        
        // Copies the input and, at each spot where functionName is directly followed by '(',
        // collects that call's arguments, writing commas at the call's own level as ##COMMA##. The
        // argument text is then passed through protectTopLevelCommas, so calls to the other listed
        // functions nested inside are protected as well. Recursion ends because each argument
        // string is shorter than its input.
        while (i < input.length()) {
            // 檢查是否找到函數名
            if (i <= input.length() - functionName.length() - 1 && 
                input.substring(i, i + functionName.length()).equals(functionName) &&
                input.charAt(i + functionName.length()) == '(') {
                
                // 找到函數，開始處理
                result.append(functionName).append('(');
                // The '(' is consumed here, which is why parenLevel starts at 1 below.
                i += functionName.length() + 1; // 跳過函數名和左括號
                
                // 處理函數參數直到找到匹配的右括號
                StringBuilder funcParams = new StringBuilder();
                // Example: with functionName "gcd", "gcd(12,P(5,2))" collects "12##COMMA##P(5,2)";
                // the recursive pass then rewrites the nested call, giving
                // "gcd(12##COMMA##P(5##COMMA##2))".
                int parenLevel = 1;
                
                while (i < input.length() && parenLevel > 0) {
                    char currChar = input.charAt(i);
                    
                    // Nested parentheses are copied but raise the level, so commas inside them are
                    // left for the recursive pass.
                    if (currChar == '(') {
                        parenLevel++;
                        funcParams.append(currChar);
                    } else if (currChar == ')') {
                        parenLevel--;
                        // The closing parenthesis that brings the level to 0 is kept out of
                        // funcParams and written after the processed arguments.
                        if (parenLevel > 0) {
                            funcParams.append(currChar);
                        } else {
                            // 遇到匹配的閉合括號
                            result.append(protectTopLevelCommas(funcParams.toString()))
                                  .append(')');
                        }
                    } else if (currChar == ',' && parenLevel == 1) {
                        // 只替換頂級逗號 (不在嵌套函數內)
                        funcParams.append("##COMMA##");
                    } else {
                        funcParams.append(currChar);
                    }
                    
                    i++;
                }
                // An unclosed call such as "P(5,2" keeps its arguments; the ')' is added later.
                if (parenLevel > 0) {
                    result.append(protectTopLevelCommas(funcParams.toString()));
                }
            } else {
                // 不是目標函數或不是函數調用
                result.append(input.charAt(i));
                i++;
            }
        }
        
        return result.toString();
    }


    /**
     * 保護所有頂級逗號 (不在嵌套函數內的逗號)
     */
    private String protectTopLevelCommas(String expr) {
        // 只保護頂級逗號 (不在嵌套函數內的逗號)
        String[] protectedFunctions = {"P", "C", "gcd", "lcm", "pow", "permutation", "combination"};
        // Each name is applied in list order to the previous pass's output. Markers contain no
        // parentheses or commas, so a later pass leaves them as they are.
        String result = expr;
        
        for (String func : protectedFunctions) {
            result = protectFunctionCommasAdvanced(result, func);
        }
        
        return result;
    }
    
    
    /**
     * 添加隱式乘法
     */
    public String addImplicitMultiplication(String expr) {
        // The chain inserts '*' between adjacent operands: a digit, π, e, ², ³ or ')' followed by
        // a digit, letter, '(', π, e or a root sign. Letter-after-letter is never split, so
        // function names stay whole. The e-lookarounds keep scientific notation such as "1e5" or
        // "2E-3" intact, and the "xp" checks keep "exp" from being read as the constant e.
        // Example: "2π(3)" becomes "2*π(3)", then "2*π*(3)".
        Logger.d(LOG_TAG1, LOG_TAG2, "addImplicitMultiplication() - input: " + expr);

        // 數字後的隱式乘法
        String result = expr.replaceAll("(\\d)(?![eE][+-]?\\d)(?<![eE])([a-zA-Z])", "$1*$2")
                            .replaceAll("(\\d)(?![eE][+-])\\(", "$1*(")
                            .replaceAll("(\\d)(?![eE][+-])(π)", "$1*$2")
                            .replaceAll("(\\d)(?<![eE])\\be(?!xp)(?![+-]?\\d)", "$1*e")
                            .replaceAll("(\\d)(?![eE][+-])(√|∛)", "$1*$2")
                            .replaceAll("(π)(\\d)", "$1*$2")
                            .replaceAll("(π)\\(", "$1*(")
                            .replaceAll("(π)([a-zA-Z])", "$1*$2")
                            .replaceAll("(π)(√|∛)", "$1*$2")
                            .replaceAll("(π)\\be(?!xp)", "$1*e")
                            .replaceAll("\\be(\\d)", "e*$1")
                            .replaceAll("(?<!exp)\\be\\(", "e*(")
                            .replaceAll("(?<!exp)\\be(?!xp)([a-zA-Z])", "e*$1")
                            .replaceAll("\\be(π)", "e*$1")
                            .replaceAll("\\be(√|∛)", "e*$1")
                            .replaceAll("(²|³)(π)", "$1*$2")
                            .replaceAll("(²|³)\\be(?!xp)", "$1*e")
                            .replaceAll("(²|³)(\\d)", "$1*$2")
                            .replaceAll("(²|³)\\(", "$1*(")
                            .replaceAll("(²|³)([a-zA-Z])", "$1*$2")
                            .replaceAll("\\)(\\d)", ")*$1")
                            .replaceAll("\\)\\(", ")*(")
                            .replaceAll("\\)([a-zA-Z])", ")*$1")
                            .replaceAll("\\)(π)", ")*$1")
                            .replaceAll("\\)\\be(?!xp)", ")*e")
                            .replaceAll("\\)(√|∛)", ")*$1");
                
        Logger.d(LOG_TAG1, LOG_TAG2, "addImplicitMultiplication() - output: " + result);
        return result;
    }
    
    
    /**
     * 自動括號閉合
     */
    public String autoCloseParentheses(String expression) {
        // Counts every parenthesis in the string, including those inside names or markers.
        int openCount = 0;
        int closeCount = 0;
        
        for (int i = 0; i < expression.length(); i++) {
            if (expression.charAt(i) == '(') {
                openCount++;
            } else if (expression.charAt(i) == ')') {
                closeCount++;
            }
        }
        
        // A negative difference (more closers than openers) appends nothing and removes nothing;
        // "sin(3+(2" has 2 openers and 0 closers and becomes "sin(3+(2))".
        int difference = openCount - closeCount;
        StringBuilder modifiedExpression = new StringBuilder(expression);
        
        for (int i = 0; i < difference; i++) {
            modifiedExpression.append(")");
        }
        
        Logger.d(LOG_TAG1, LOG_TAG2, "autoCloseParentheses() - input: " + expression + ", output: " + modifiedExpression.toString());
        return modifiedExpression.toString();
    }
    
    
    /**
     * 科學模式特有的表達式轉換 (含百分比支援)
     */
    public String convertScientificExpression(String expression) {
        Logger.d(LOG_TAG1, LOG_TAG2, "convertScientificExpression() - input: " + expression);
        // Only the spaced form " mod " is masked; the marker is made of '%' characters that
        // processPercentOperator recognises and copies unchanged. The next step turns "5!" into
        // "factorial(5)".
        String formatted = expression;
        
        // 保護 mod 運算符，避免被百分比誤判
        // 先將 mod 用特殊標記保護
        formatted = formatted.replace(" mod ", "%%MOD%%");
        Logger.d(LOG_TAG1, LOG_TAG2, "After mod protection: " + formatted);
        
        // 首先處理階乘符號 (n!)
        formatted = formatted.replaceAll("(\\d+\\.?\\d*)!", "factorial($1)");
        
        // 處理上標多位數轉普通指數格式，但不包括平方根和立方根
        formatted = convertSuperscriptPowerToRegular(formatted);
        // Superscripts now appear only before √ or ∛; every other superscript run has become
        // ^digits.
        Logger.d(LOG_TAG1, LOG_TAG2, "After superscript power conversion: " + formatted);
        Logger.d(LOG_TAG1, LOG_TAG2, "Before y-root conversion: " + formatted);
        
        // 將上標轉換為標記
        formatted = fromSuperscriptToMarker(formatted);
        // Superscript runs before √ are now "y#√"; any other leftover superscripts have become
        // plain digits.
        Logger.d(LOG_TAG1, LOG_TAG2, "After superscript conversion: " + formatted);
        
        // 處理 y√x 格式
        // 1. 帶括號
        formatted = convertBracketedRoots(formatted);
        // 2. y√x 格式
        formatted = formatted.replaceAll("(\\d+(?:\\.\\d+)?)#√(\\d+(?:\\.\\d+)?)", "($2)^((1.0)/($1))");
        // 3. y√π 或 y√e
        formatted = formatted.replaceAll("(\\d+(?:\\.\\d+)?)#√(π|e)", "($2)^((1.0)/($1))");
        // The steps above handle a bracketed radicand, then a number, then π or e: "3#√8" becomes
        // "(8)^((1.0)/(3))". Only after this may plain "√(" and "∛(" become sqrt and cbrt, or the
        // marker would be lost.
        Logger.d(LOG_TAG1, LOG_TAG2, "After y-root conversion: " + formatted);
        
        // y 次根號處理後，其餘的平方根和立方根符號才還原為函數形式
        formatted = formatted.replace("√(", "sqrt(").replace("∛(", "cbrt(");
        
        // 添加隱式乘法
        formatted = addImplicitMultiplication(formatted);
        // The snapshot is used only to decide whether the exponential rewrites are logged. The
        // first rewrite turns "10^(" into "pow(10," unless a digit or point comes before it, so
        // "10^(3)" becomes "pow(10,3)" while "210^(" stays; the group's own ')' closes the call.
        String beforeExponential = formatted;

        // 指數函數轉換 - 由前往後尋找符合的字串
        formatted = formatted.replaceAll("(?<![\\d.])10\\^\\(", "pow(10,");
        // "e^(" is rewritten before the unbracketed form, so "e^(2+1)" becomes "exp(2+1)" and is
        // not caught by the digit-only pattern below.
        formatted = formatted.replace("e^(", "exp("); 
        // Only digits and points are taken as the exponent: "e^2.5" becomes "exp(2.5)".
        formatted = formatted.replaceAll("e\\^([0-9.]+)", "exp($1)");

        // Logs only when one of the exponential rewrites changed the text.
        if (!beforeExponential.equals(formatted)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "After exponential conversion: " + formatted);
        }

        // 轉換運算符
        formatted = formatted.replace("×", "*");
        formatted = formatted.replace("÷", "/");
        // π is replaced by its digits only after implicit multiplication, so "2π" has already
        // become "2*π".
        formatted = formatted.replace("π", String.valueOf(Math.PI));
        // Word boundaries match a lone e only: "exp" is untouched and so is "1e5", since no
        // boundary lies between a digit and e.
        formatted = formatted.replaceAll("\\be\\b", String.valueOf(Math.E));

        // 將排列組合轉換為完整函數名稱
        formatted = formatted.replace("P(", "permutation(");
        // The full names let the restored commas below be read as argument separators; any
        // ##COMMA## markers in the text become real commas in the next step.
        formatted = formatted.replace("C(", "combination(");

        // 恢復保護的逗號
        formatted = restoreFunctionCommas(formatted);
        
        // 處理百分比運算符
        formatted = processPercentOperator(formatted);
        // Percent runs after constants and commas are final but while mod is still masked, so a
        // spaced mod cannot be read as a percent.
        Logger.d(LOG_TAG1, LOG_TAG2, "After percent conversion: " + formatted);
        
        // 恢復 mod 運算符
        formatted = formatted.replace("%%MOD%%", "%");
        // From here on, a '%' that came from " mod " is a single character.
        Logger.d(LOG_TAG1, LOG_TAG2, "After mod restoration: " + formatted);
        Logger.d(LOG_TAG1, LOG_TAG2, "convertScientificExpression() - output: " + formatted);
        
        return formatted;
    }

    
    /**
     * 轉換上標指數格式為普通格式
     */
    public String convertSuperscriptPowerToRegular(String input) {
        Logger.d(LOG_TAG1, LOG_TAG2, "convertSuperscriptPowerToRegular() - input: " + input);
        // Example: "x²⁵+1" becomes "x^25+1", while "³√8" keeps its "³" so fromSuperscriptToMarker
        // can build the root marker.
        StringBuilder result = new StringBuilder();
        StringBuilder currentExponent = new StringBuilder();
        boolean inSuperscript = false;

        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            
            if (isSuperscript(currentChar)) {
                // 只有在遇到新的上標序列時才添加^符號
                if (!inSuperscript) {
                    // 跳過整個上標序列，查看其後是否緊接平方根/立方根符號
                    int j = i + 1;
                    // Looks ahead past the whole superscript run to see whether a root sign
                    // follows it.
                    while (j < input.length() && isSuperscript(input.charAt(j))) {
                        j++;
                    }
                    
                    // 只有當不是平方根/立方根前的上標才添加 ^
                    if (j >= input.length() || (input.charAt(j) != '√' && input.charAt(j) != '∛')) {
                        // '^' is written once per run, before the first digit, and only when the
                        // run does not precede √ or ∛.
                        result.append("^");
                    }
                    inSuperscript = true;
                }
                // Stored as ASCII; a run before a root is converted back to superscripts when that
                // root is reached.
                currentExponent.append(convertFromSuperscripts(currentChar));
            } else {
                if (inSuperscript) {
                    // 檢查是否為根號符號
                    if (currentChar == '√' || currentChar == '∛') {
                        // 將上標指數轉回上標形式
                        result.append(toSuperscript(currentExponent.toString()));
                    } else {
                        // 將累積的指數添加到結果中
                        result.append(currentExponent);
                    }
                    // Resetting here lets the next run start a new exponent.
                    currentExponent.setLength(0);
                    inSuperscript = false;
                }
                
                // The 'ʸ' character is dropped from the output.
                if (currentChar != 'ʸ') { // 忽略特殊標記 ʸ
                    result.append(currentChar);
                }
            }
        }

        // 處理最後可能剩餘的指數
        if (currentExponent.length() > 0) {
            // A run at the end of the input is flushed here, so "2³" ends as "2^3".
            result.append(currentExponent);
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "convertSuperscriptPowerToRegular() - output: " + result.toString());
        return result.toString();
    }

    
    /**
     * 將計算結果格式化
     */
    public String formatResult(double result) {
        // Both infinities give the same message.
        if (Double.isNaN(result)) {
            return "Error";
        }
        
        if (Double.isInfinite(result)) {
            return "Number too large";
        }
        
        // 檢查是否為整數
        if (result == (long) result) {
            return String.format(Locale.US, "%d", (long) result);
        }
        
        // 對於非常小或非常大的數使用科學記號
        if (Math.abs(result) < 0.000001 || Math.abs(result) > 10000000000.0) {
            // Java prints at least two exponent digits: 1.5e-7 gives "1.500000E-07" and 1e20 gives
            // "1.000000E+20".
            return String.format(Locale.US, "%.6E", result);
        }
        
        // 常規格式化，移除尾隨零
        DecimalFormat df = new DecimalFormat("#.##########", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(result);
    }
    
    
    /**
     * 從上標字符中轉換
     */
    private char convertFromSuperscripts(char c) {
        // Unlisted characters come back unchanged.
        switch (c) {
            case '⁰': return '0';
            case '¹': return '1';
            case '²': return '2';
            case '³': return '3';
            case '⁴': return '4';
            case '⁵': return '5';
            case '⁶': return '6';
            case '⁷': return '7';
            case '⁸': return '8';
            case '⁹': return '9';
            case '⁻': return '-';
            case '·': return '.';
            default: return c;
        }
    }
    
    
    /**
     * 檢查字符是否為上標
     */
    private boolean isSuperscript(char c) {
        // The middle dot and superscript minus count as superscripts, so "2⁻¹" becomes "2^-1"
        // upstream.
        return (c == '⁰' || c == '¹' || c == '²' || c == '³' || c == '⁴' || 
                c == '⁵' || c == '⁶' || c == '⁷' || c == '⁸' || c == '⁹' ||
                c == '·' || c == '⁻');
    }
    

    /**
     * 將數字字符串轉為上標
     */
    public String toSuperscript(String input) {
        // Each replacement maps ASCII to a non-ASCII character, so a later replacement never
        // reconverts an earlier result; other characters stay as they are.
        String result = input;
        result = result.replace("-", "⁻");
        result = result.replace("0", "⁰");
        result = result.replace("1", "¹");
        result = result.replace("2", "²");
        result = result.replace("3", "³");
        result = result.replace("4", "⁴");
        result = result.replace("5", "⁵");
        result = result.replace("6", "⁶");
        result = result.replace("7", "⁷");
        result = result.replace("8", "⁸");
        result = result.replace("9", "⁹");
        result = result.replace(".", "·");
        return result;
    }
     
    
    /**
     * 將上標轉換為標記(僅用於開根號)
     */
    public String fromSuperscriptToMarker(String input) {
        // Example: "³√8" becomes "3#√8". A superscript run not followed by √ is flushed as plain
        // digits with no '^' added, and ∛ never gets a marker.
        StringBuilder result = new StringBuilder();
        StringBuilder exponentDigits = new StringBuilder();
        boolean inSuperscript = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            // 檢查是否為上標字符
            if (isSuperscript(c)) {
                inSuperscript = true;
                switch (c) {
                    case '²': exponentDigits.append('2'); break;
                    case '³': exponentDigits.append('3'); break;
                    case '⁰': exponentDigits.append('0'); break;
                    case '¹': exponentDigits.append('1'); break;
                    case '⁴': exponentDigits.append('4'); break;
                    case '⁵': exponentDigits.append('5'); break;
                    case '⁶': exponentDigits.append('6'); break;
                    case '⁷': exponentDigits.append('7'); break;
                    case '⁸': exponentDigits.append('8'); break;
                    case '⁹': exponentDigits.append('9'); break;
                    case '·': exponentDigits.append('.'); break;
                    case '⁻': exponentDigits.append('-'); break;
                }
            } else if (c == '√' && inSuperscript && exponentDigits.length() > 0) {
                // 處理 y√ 格式 (y為上標數字)
                result.append(exponentDigits.toString());
                result.append("#√");
                exponentDigits.setLength(0);
                inSuperscript = false;
            } else {
                // 遇到非上標字符
                if (inSuperscript && exponentDigits.length() > 0) {
                    result.append(exponentDigits.toString());
                    exponentDigits.setLength(0);
                    inSuperscript = false;
                }
                result.append(c);
            }
        }
        
        return result.toString();
    }


    /**
     * 百分比處理邏輯
     * 負責處理百分比運算符的所有邏輯，包括：
     * - 區分模運算的百分比符號
     * - 處理各種百分比使用情境
     * - 執行百分比到數值的轉換
     */
    public String processPercentOperator(String expression) {
        Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - input: " + expression);
        
        // Text with no '%' at all is returned as is.
        if (!expression.contains("%")) {
            return expression;
        }
        
        // If every '%' belongs to mod markers, there is nothing to expand.
        String testExpr = expression.replace("%%MOD%%", "");
        if (!testExpr.contains("%")) {
            return expression;
        }
        
        StringBuilder result = new StringBuilder();
        int i = 0;
        
        while (i < expression.length()) {
            char c = expression.charAt(i);
            
            // 檢查是否是模運算的標記
            if (c == '%' && i + 6 < expression.length() && 
                expression.substring(i, i + 7).equals("%%MOD%%")) {
                result.append("%%MOD%%");
                i += 7; // 跳過整個標記
                continue;
            }
            
            if (c == '%') {
                // 檢查是否是模運算（%後面跟數字或括號）
                if (i + 1 < expression.length()) {
                    char nextChar = expression.charAt(i + 1);
                    // A '%' followed by a digit or '(' is kept as modulo, as in "7%3".
                    if (Character.isDigit(nextChar) || nextChar == '(') {
                        // 這是模運算，不是百分比
                        result.append('%');
                        Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - mod operator at " + i);
                        i++;
                        continue;
                    }
                }
                
                // 找到要處理的數字的開始位置
                int numberEnd = result.length();
                int numberStart = numberEnd - 1;
                
                // 往回查找數字
                while (numberStart >= 0) {
                    char prev = result.charAt(numberStart);
                    // E or e counts as part of the number, and a sign counts only right after it,
                    // so "1.5E-3%" takes all of "1.5E-3".
                    if (Character.isDigit(prev) || prev == '.' || prev == 'E' || prev == 'e') {
                        numberStart--;
                    } else if ((prev == '+' || prev == '-') && numberStart > 0) {
                        char beforeSign = result.charAt(numberStart - 1);
                        if (beforeSign == 'E' || beforeSign == 'e') {
                            numberStart--;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                
                numberStart++; // 調整到數字的實際開始位置
                // A bracketed group, with any function name before it, takes the number's place.
                if (numberStart == numberEnd && numberEnd > 0 && result.charAt(numberEnd - 1) == ')') {
                    int depth = 0;
                    numberStart = numberEnd - 1;
                    while (numberStart > 0) {
                        char ch = result.charAt(numberStart);
                        if (ch == ')') {
                            depth++;
                        } else if (ch == '(' && --depth == 0) {
                            break;
                        }
                        numberStart--;
                    }
                    while (numberStart > 0 && Character.isLetter(result.charAt(numberStart - 1))) {
                        numberStart--;
                    }
                }
                
                // Expansion happens only when a number or group was found.
                if (numberStart < numberEnd) {
                    // 提取百分比前的數字
                    String numberStr = result.substring(numberStart, numberEnd);
                    
                    // 查找運算符（在數字的前面，numberStart 的前一個位置）
                    char operator = 0;
                    // Only the single character before the number is checked for +, -, * or /.
                    int operatorPos = numberStart - 1;
                    if (operatorPos >= 0) {
                        char possibleOp = result.charAt(operatorPos);
                        if (possibleOp == '+' || possibleOp == '-' || 
                            possibleOp == '*' || possibleOp == '/') {
                            operator = possibleOp;
                        }
                    }

                    // 處理不同情況的百分比
                    if ((operator == '+' || operator == '-') && operatorPos > 0) {
                        // 加減法的百分比：A ± B% = A ± (A × B/100)
                        String leftExpr = result.substring(0, operatorPos);
                        try {
                            // 計算左側表達式的值
                            double baseValue = evaluateScientificExpression(leftExpr);
                            // 計算百分比值
                            double percentValue = evaluateScientificExpression(numberStr);
                            double percentAmount = baseValue * percentValue / 100.0;
                            
                            // 替換百分比部分為計算後的數值
                            String percentResult = formatPercentResult(percentAmount);
                            result.delete(numberStart, numberEnd);
                            result.append(percentResult);
                            Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - Add/Sub percent: base=" + baseValue + 
                                  ", " + numberStr + "% = " + percentResult);
                        } catch (Exception e) {
                            // 如果無法計算左側表達式，就當作單純的百分比處理
                            result.delete(numberStart, numberEnd);
                            result.append("(").append(numberStr).append("/100)");
                            Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - fallback to simple percent: " + e.getMessage());
                        }
                    } else {
                        // 乘除法或單獨的百分比，直接轉換為除以100
                        result.delete(numberStart, numberEnd);
                        result.append("(").append(numberStr).append("/100)");
                        Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - Mul/Div/Solo percent: " + numberStr + "%");
                    }
                } else {
                    // 沒有找到數字
                    Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - no number before %");
                }
            } else {
                result.append(c);
            }
            
            i++;
        }
        
        String finalResult = result.toString();
        
        Logger.d(LOG_TAG1, LOG_TAG2, "processPercentOperator() - output: " + finalResult);
        return finalResult;
    }

    
    /**
     * 保護函數內部的逗號
     */
    public String protectFunctionCommas(String expression) {
        // Applies the same name list in the same order as protectTopLevelCommas, with logging
        // before and after.
        Logger.d(LOG_TAG1, LOG_TAG2, "protectFunctionCommas() - input: " + expression);
        
        // 首先保護所有的科學函數逗號
        expression = protectFunctionCommasAdvanced(expression, "P");
        expression = protectFunctionCommasAdvanced(expression, "C");
        expression = protectFunctionCommasAdvanced(expression, "gcd");
        expression = protectFunctionCommasAdvanced(expression, "lcm");
        expression = protectFunctionCommasAdvanced(expression, "pow");
        expression = protectFunctionCommasAdvanced(expression, "permutation");
        expression = protectFunctionCommasAdvanced(expression, "combination");
        
        Logger.d(LOG_TAG1, LOG_TAG2, "protectFunctionCommas() - output: " + expression);
        return expression;
    }
    

    /**
     * 幫助方法：恢復保護的逗號
     */
    public String restoreFunctionCommas(String result) {
        // Turns every marker written by the protect methods back into a comma.
        String restored = result.replace("##COMMA##", ",");
        Logger.d(LOG_TAG1, LOG_TAG2, "restoreFunctionCommas() - output: " + restored);
        return restored;
    }
    
    
    /**
     * 設置是否使用度數模式
     */
    public void setDegreeMode(boolean degreeMode) {
        // Applies to percent evaluations made after this call.
        isDegreeMode = degreeMode;
    }    
}
