/*
 * Draws a calculator-shaped preview of a theme directly on a Canvas. generatePreview(ThemeColors)
 * sizes a bitmap from the preview dimensions times display density and fills the background. It
 * then calls drawMonitor and, top to bottom, drawMemoryRow, four drawCalcRow calls and
 * drawLastRow, each laying out four buttons through drawButton. applyRoundedCorners masks the
 * finished image's corners. One Paint is shared by all these calls, so each sets the colour,
 * style, text size and alignment it needs before drawing. The built-in default theme uses the
 * DEFAULT_ constants, other themes take colours from ThemeColors, and every number shown passes
 * through LocaleNumberFormatter.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 테마 미리보기 이미지를 Canvas로 직접 생성하는 유틸리티
 */
public class ThemePreviewGenerator {
    
    // 미리보기 크기
    private static final int PREVIEW_WIDTH = 320;
    /**
     * Together with PREVIEW_WIDTH these are dp values; generatePreview multiplies them by density
     * and truncates to whole pixels, so density 2.75 gives 880 by 605.
     */
    private static final int PREVIEW_HEIGHT = 220;
    
    // 기본 배경 색상
    private static final int DEFAULT_BG_COLOR = 0xFF000000;
    
    // 모니터 3-stop 그라디언트 색상
    private static final int DEFAULT_MONITOR_BEZEL = 0xFF4978A1;
    /**
     * Stops of the default monitor's vertical gradient at 0, 0.55 and 1 of its height; the start
     * colour also fills the monitor's 1.5dp rim.
     */
    private static final int DEFAULT_MONITOR_START = 0xFF4978A1;
    private static final int DEFAULT_MONITOR_CENTER = 0xFF45729D;
    private static final int DEFAULT_MONITOR_END = 0xFF426F9A;
    
    // Default 버튼 색상
    private static final int DEFAULT_MEMORY_BG = 0xFF33485B;     // 메모리 버튼
    private static final int DEFAULT_NUMBER_BG = 0xFF5D6369;     // 숫자 버튼
    private static final int DEFAULT_OPERATOR_BG = 0xFF3B4147;   // operation (%, ±, ., /, x, -, +)
    private static final int DEFAULT_RESULT_BG = 0xFFD32F2F;     // = 버튼
    
    // 모니터 텍스트 색상
    private static final int DEFAULT_INFO_TEXT = 0xFFC9C9C9;     // #C9C9C9
    private static final int DEFAULT_STACK_TEXT = 0xFF99FFFF;    // #99FFFF
    private static final int DEFAULT_DISPLAY_TEXT = 0xFFFFFFFF;  // #FFFFFF (흰색)
    
    // 버튼 텍스트/아이콘 색상
    private static final int DEFAULT_MEMORY_TEXT = 0xFFFFFFFF;
    /**
     * Default-theme label colours, one per button kind, paired with the background constants
     * above.
     */
    private static final int DEFAULT_NUMBER_TEXT = 0xFFFFFFFF;
    private static final int DEFAULT_OPERATOR_TEXT = 0xFFFFFFFF;
    private static final int DEFAULT_RESULT_TEXT = 0xFFFFFFFF;
    
    /**
     * Read only by drawMonitor, to resolve the theme's display name.
     */
    private final Context context;
    private final LocaleNumberFormatter formatter;
    /**
     * Pixels per dp, captured once; every size in the drawing is a dp value multiplied by it.
     */
    private final float density;
    
    public ThemePreviewGenerator(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        // Supplies the localized sample numbers and the decimal separator key label.
        this.formatter = LocaleNumberFormatter.getInstance();
    }
    
    /**
     * 비트맵에 둥근 모서리 적용 (PorterDuff 방식)
     */
    private Bitmap applyRoundedCorners(Bitmap bitmap, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // The output starts fully transparent, and the rounded rectangle drawn next acts only as
        // an alpha mask. SRC_IN then keeps each source pixel only where that mask is opaque,
        // leaving the four corners transparent. A new bitmap is returned and the input is not
        // drawn on.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        
        // 둥근 사각형 마스크 그리기
        canvas.drawRoundRect(rect, radius, radius, paint);
        
        // 마스크 내부에 원본 이미지 그리기
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        
        return output;
    }
    
    /**
     * 버튼 그리기 (둥근 사각형 + 텍스트)
     */
    private void drawButton(Canvas canvas, Paint paint, int bgColor, int textColor,
                           float x, float y, float width, float height, float cornerRadius,
                           String text) {
        RectF rect = new RectF(x, y, x + width, y + height);
        
        // 배경
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        
        // 텍스트
        paint.setColor(textColor);
        // Label size is a fixed 9dp whatever the button size.
        paint.setTextSize(9 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Centres the text vertically. Ascent is negative and descent positive, so subtracting
        // their half-sum from the middle moves the baseline down: with ascent -8 and descent 2,
        // the baseline lands 3px below the centre.
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textY = y + height / 2 - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, x + width / 2, textY, paint);
    }
    
    /**
     * 계산기 버튼 행 그리기 (숫자 3개 + 연산자 1개)
     */
    private void drawCalcRow(Canvas canvas, Paint paint, CalculatorThemeManager.ThemeColors colors,
                            float startX, float startY, float btnWidth, float btnHeight, float gap, 
                            float cornerRadius, String[] labels, String operator, boolean isDefaultTheme) {
        // 색상: Default는 하드코딩, 커스텀 테마는 테마 색상 사용
        int numBg = isDefaultTheme ? DEFAULT_NUMBER_BG : colors.numberBtnBg;
        int numText = isDefaultTheme ? DEFAULT_NUMBER_TEXT : colors.numberBtnText;
        int opBg = isDefaultTheme ? DEFAULT_OPERATOR_BG : colors.operatorBtnBg;
        int opText = isDefaultTheme ? DEFAULT_OPERATOR_TEXT : colors.operatorBtnText;
        
        // labels needs at least three entries. Each button starts btnWidth + gap to the right of
        // the previous one, and the operator fills the fourth column.
        float x = startX;
        
        // 숫자 버튼 3개
        for (int i = 0; i < 3; i++) {
            drawButton(canvas, paint, numBg, numText, x, startY, btnWidth, btnHeight, cornerRadius, labels[i]);
            x += btnWidth + gap;
        }
        
        // 연산자 버튼 (4번째)
        drawButton(canvas, paint, opBg, opText, x, startY, btnWidth, btnHeight, cornerRadius, operator);
    }
    
    /**
     * 마지막 행 그리기 (%, ±, ., =)
     */
    private void drawLastRow(Canvas canvas, Paint paint, CalculatorThemeManager.ThemeColors colors,
                            float startX, float startY, float btnWidth, float btnHeight, float gap, 
                            float cornerRadius, boolean isDefaultTheme) {
        // 색상: Default는 하드코딩, 커스텀 테마는 테마 색상 사용
        int opBg = isDefaultTheme ? DEFAULT_OPERATOR_BG : colors.operatorBtnBg;
        int opText = isDefaultTheme ? DEFAULT_OPERATOR_TEXT : colors.operatorBtnText;
        int eqBg = isDefaultTheme ? DEFAULT_RESULT_BG : colors.resultBtnBg;
        int eqText = isDefaultTheme ? DEFAULT_RESULT_TEXT : colors.resultBtnText;
        
        float x = startX;
        // The third key shows the formatter's decimal separator, so the preview follows the
        // current locale rather than always showing '.'.
        String decimalSep = formatter.getDecimalSeparatorString();
        
        // %, ±, . (operation 배경, operation 아이콘 색상)
        String[] labels = {"%", "±", decimalSep};
        for (int i = 0; i < 3; i++) {
            drawButton(canvas, paint, opBg, opText, x, startY, btnWidth, btnHeight, cornerRadius, labels[i]);
            x += btnWidth + gap;
        }
        
        // = (결과 버튼)
        drawButton(canvas, paint, eqBg, eqText, x, startY, btnWidth, btnHeight, cornerRadius, "=");
    }
    
    /**
     * 메모리 버튼 행 그리기 (MC, MR, MS, M+)
     */
    private void drawMemoryRow(Canvas canvas, Paint paint, CalculatorThemeManager.ThemeColors colors,
                              float startX, float startY, float btnWidth, float btnHeight, float gap,
                              float cornerRadius, boolean isDefaultTheme) {
        // 메모리 버튼 색상: Default는 하드코딩, 커스텀 테마는 테마 색상 사용
        int memBg = isDefaultTheme ? DEFAULT_MEMORY_BG : colors.memoryBtnBg;
        int memText = isDefaultTheme ? DEFAULT_MEMORY_TEXT : colors.memoryBtnText;
        
        // Labels here are fixed, so every memory key uses the memory colours.
        String[] labels = {"MC", "MR", "MS", "M+"};
        
        float x = startX;
        for (int i = 0; i < 4; i++) {
            drawButton(canvas, paint, memBg, memText, x, startY, btnWidth, btnHeight, cornerRadius, labels[i]);
            x += btnWidth + gap;
        }
    }
    
    /**
     * 모니터 영역 그리기
     * - Default 테마: 고정 그라디언트 색상
     * - 커스텀 테마: monitorColor 기반 그라디언트 (밝게 → monitorColor → 어둡게)
     * - 좌상단 타이틀: infoTextColor
     * - 우측 스택 텍스트: stackTextColor, 메인 값: displayTextColor
     * - 좌하단 MemoryView: memoryTextColor
     */
    private void drawMonitor(Canvas canvas, Paint paint, CalculatorThemeManager.ThemeColors colors,
                            float x, float y, float width, float height, float cornerRadius,
                            boolean isDefaultTheme) {
        RectF rect = new RectF(x, y, x + width, y + height);
        
        int gradientStart, gradientCenter, gradientEnd, infoTextColor, stackTextColor, displayTextColor;
        
        if (isDefaultTheme) {
            // Default 테마: 하드코딩된 색상
            gradientStart = DEFAULT_MONITOR_START;
            gradientCenter = DEFAULT_MONITOR_CENTER;
            gradientEnd = DEFAULT_MONITOR_END;
            infoTextColor = DEFAULT_INFO_TEXT;
            stackTextColor = DEFAULT_STACK_TEXT;
            displayTextColor = DEFAULT_DISPLAY_TEXT;
        } else {
            // 커스텀 테마: start, monitorColor(center), end로 그라디언트
            gradientStart = CalculatorThemeManager.lightenColor(colors.monitorColor, 0.08f);
            gradientCenter = colors.monitorColor;
            gradientEnd = CalculatorThemeManager.darkenColor(colors.monitorColor, 0.05f);
            infoTextColor = colors.infoTextColor;
            stackTextColor = colors.stackTextColor;
            displayTextColor = colors.displayTextColor;
        }
        
        // 테두리 (그라디언트 외곽)
        paint.setColor(gradientStart);
        // The whole rectangle is filled with the start colour first; the gradient drawn 1.5dp
        // inside it leaves that colour showing as a rim.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        
        // 내부 모니터 그라디언트
        float inset = 1.5f * density;
        RectF innerRect = new RectF(x + inset, y + inset, x + width - inset, y + height - inset);
        
        android.graphics.LinearGradient gradient = new android.graphics.LinearGradient(
            innerRect.left, innerRect.top, innerRect.left, innerRect.bottom,
            new int[] { gradientStart, gradientCenter, gradientEnd },
            new float[] { 0f, 0.55f, 1f },
            android.graphics.Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        // The inner radius is 1dp smaller than the outer one so the inner corners sit inside the
        // outer ones. The shader is cleared right after so the text below draws in plain colour.
        canvas.drawRoundRect(innerRect, cornerRadius - density, cornerRadius - density, paint);
        paint.setShader(null);
        
        float padding = 6 * density;
        
        // 좌상단 타이틀 (TitleView): infoTextColor
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(infoTextColor);
        paint.setTextSize(14 * density);
        String themeName = colors.getDisplayName(context);
        // The title baseline sits 18dp below the monitor top: 6dp of padding plus 12dp.
        canvas.drawText(themeName, x + padding, y + padding + 12 * density, paint);
        
        // 표시할 텍스트 (현지화된 숫자 형식 적용)
        String displayExpr = formatForDisplay(formatter.toLocale("1234567")); // 예: 1,234,567
        // These fixed sample numbers, like the one above, are localized by toLocale and stripped
        // of U+200E marks by formatForDisplay, so grouping and separators follow the current
        // locale.
        String displayTop = formatForDisplay(formatter.toLocale("1")); // 스택 텍스트의 두 번째 값
        String displayMemory = formatForDisplay(formatter.toLocale("100")); // 메모리 값
        String displayValue = formatForDisplay(formatter.toLocale("1234567.89")); // 예: 1,234,567.89
        
        // 스택 텍스트 스타일
        paint.setTextSize(9 * density);
        paint.setColor(stackTextColor);
        // The stack line and main value both right-align 8dp inside the monitor's right edge;
        // their baselines sit 12dp and 32dp below the monitor top.
        paint.setTextAlign(Paint.Align.RIGHT);
        
        // 스택 텍스트
        String stackText = displayExpr + " × " + displayTop;
        canvas.drawText(stackText, x + width - 8 * density, y + padding + 6 * density, paint);
        
        // 메인 값 (큰 텍스트) - 우측 정렬
        paint.setColor(displayTextColor);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(displayValue, x + width - 8 * density, y + 32 * density, paint);
        
        // 좌하단 MemoryView: memoryTextColor
        paint.setTextAlign(Paint.Align.LEFT);
        // Unlike the other monitor colours, the memory text colour comes from colors even for the
        // default theme.
        paint.setColor(colors.getMemoryTextColor());
        paint.setTextSize(7 * density);
        String memoryText = "M " + displayMemory;
        // The memory line's baseline sits 6dp above the monitor's bottom edge.
        canvas.drawText(memoryText, x + padding, y + height - padding, paint);
        
        // 원래 상태로 복원
        paint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * 현지화된 텍스트에서 방향 표시자(LRM) 제거
     */
    private String formatForDisplay(String text) {
        // A null from the formatter becomes an empty string, so the preview draws nothing there
        // instead of failing or showing "null".
        if (text == null) {
            return "";
        }
        // LRM (Left-to-Right Mark, \u200E) 제거
        return text.replace("\u200E", "");
    }
    
    /**
     * 테마 미리보기 이미지를 생성하여 Bitmap으로 반환
     * 
     * @param themeKey 테마 키
     * @return 미리보기 Bitmap
     */
    public Bitmap generatePreview(String themeKey) {
        // Looks the key up through CalculatorThemeManager and draws with whatever ThemeColors it
        // returns.
        CalculatorThemeManager.ThemeColors colors = 
            CalculatorThemeManager.getInstance().getThemeColors(themeKey);
        return generatePreview(colors);
    }
    
    /**
     * 테마 색상으로 미리보기 이미지 생성
     */
    public Bitmap generatePreview(CalculatorThemeManager.ThemeColors colors) {
        int scaledWidth = (int) (PREVIEW_WIDTH * density);
        int scaledHeight = (int) (PREVIEW_HEIGHT * density);
        
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        // Default 테마 확인
        boolean isDefaultTheme = colors.useDrawable && "default".equals(colors.key);
        
        // 배경 그리기
        // Default → 검정, 커스텀 → backgroundColor
        int bgColor = isDefaultTheme ? DEFAULT_BG_COLOR : colors.backgroundColor;
        // Only a theme that both uses drawables and has the key "default" counts as the default
        // theme. Any other theme, including "default" without useDrawable, takes its background
        // and most colours from colors.
        canvas.drawColor(bgColor);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        float gap = 1.5f * density;
        float padding = 6 * density;
        // Content spans the width minus 6dp of padding on each side, which is 308px at density 1.
        float contentWidth = scaledWidth - padding * 2;
        float monitorHeight = 50 * density;

        float y = padding;

        // 모니터 영역
        drawMonitor(canvas, paint, colors, padding, y, contentWidth, monitorHeight, 6 * density, isDefaultTheme);
        // A double gap follows the monitor, so at density 1 the memory row starts at y = 6 + 50 +
        // 3 = 59.
        y += monitorHeight + gap * 2;

        // 버튼 영역
        float btnHeight = 22 * density;
        // Four buttons and three gaps fill contentWidth exactly: at density 1 each button is (308
        // - 4.5) / 4 = 75.875px, and 4 × 75.875 + 3 × 1.5 = 308.
        float btnWidth = (contentWidth - gap * 3) / 4;
        float cornerRadius = density * 3;

        // 메모리 행: MC, MR, MS, M+
        drawMemoryRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius, isDefaultTheme);
        y += btnHeight + gap;
        
        // 숫자 행: 7, 8, 9, ÷
        drawCalcRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius,
                   new String[]{"7", "8", "9"}, "÷", isDefaultTheme);
        y += btnHeight + gap;

        // 숫자 행: 4, 5, 6, ×
        drawCalcRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius,
                   new String[]{"4", "5", "6"}, "×", isDefaultTheme);
        y += btnHeight + gap;

        // 숫자 행: 1, 2, 3, −
        drawCalcRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius,
                   new String[]{"1", "2", "3"}, "−", isDefaultTheme);
        y += btnHeight + gap;

        // 하단 행: 000, 00, 0, +
        drawCalcRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius,
                   new String[]{"000", "00", "0"}, "+", isDefaultTheme);
        // Each row advances by btnHeight + gap, 23.5px at density 1, so the six button rows end at
        // 59 + 5 × 23.5 + 22 = 198.5, inside the 220px height.
        y += btnHeight + gap;

        // 마지막 행: %, ±, ., =
        drawLastRow(canvas, paint, colors, padding, y, btnWidth, btnHeight, gap, cornerRadius, isDefaultTheme);

        // 둥근 모서리 적용 (PorterDuff 방식)
        float mainCornerRadius = 10 * density;
        // The rounded copy is what callers receive; the square bitmap drawn above is not returned.
        return applyRoundedCorners(bitmap, mainCornerRadius);
    }
}
