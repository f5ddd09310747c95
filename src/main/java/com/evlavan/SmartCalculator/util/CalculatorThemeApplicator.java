/*
 * Styles the calculator screen for one named theme: the colours come from CalculatorThemeManager,
 * and the views to style come from a ThemeTargets holder filled by the caller. applyTheme picks
 * one of two background strategies from the theme's useDrawable flag. The drawable path assigns
 * prepared drawable resource ids. The programmatic path builds layered GradientDrawable,
 * RippleDrawable and InsetDrawable objects in code, so each button gets its own copy of a group's
 * drawable. After either path, the same text-colour and icon-tint passes run, so those colours win
 * over anything the background step set on the same views.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavan.SmartCalculator.R;

/**
 * 海鸥极简计算器主题应用工具类
 * 负责将主题颜色应用到计算器的各个UI卡片上
 */
public class CalculatorThemeApplicator {

    /**
     * Held for its Resources, which dpToPx reads for the display density on every call.
     */
    private final Context context;
    /**
     * Provides the ThemeColors bundle per theme name; it is fetched once through getInstance() and
     * reused for every applyTheme call.
     */
    private final CalculatorThemeManager themeManager;

    // 按钮和显示屏的资源引用
    private final float buttonCornerRadius;
    /**
     * getDimension returns these sizes already scaled to pixels, so the corner radii and the
     * button inset are used without dpToPx. They are read once in the constructor and are not
     * refreshed afterwards.
     */
    private final float monitorCornerRadius;
    private final float buttonInset;

    // 显示屏四周的内边距（dp）
    private static final float MONITOR_INSET_LEFT_DP = 2f;
    /**
     * These dp margins let the monitor background sit inside the view's bounds, leaving more room
     * at the bottom than at the top. At density 3.0 they become 6, 3, 6 and 12 px after the int
     * cast in create3DMonitorDrawable.
     */
    private static final float MONITOR_INSET_TOP_DP = 1f;
    private static final float MONITOR_INSET_RIGHT_DP = 2f;
    private static final float MONITOR_INSET_BOTTOM_DP = 4f;

    /**
     * 主题目标视图集合
     */
    public static class ThemeTargets {
        // 主界面背景
        public LinearLayout mainLayout;

        // 顶部区域
        public LinearLayout monitorArea;
        /**
         * Any field may be left null; every apply step checks for null before touching a view, so
         * a layout without some buttons or icons can still be themed.
         */
        public TextView txtStack;
        public TextView txtCalc;
        public ImageView historyIcon;

        // 设置选项展示区
        public TextView txtCalcInfo;
        public TextView txtCountry;
        public ImageView imgVibration;
        public ImageView imgSound;
        public ImageView imgShake;
        public ImageView imgTheme;

        // 底部区域
        public TextView txtMemory;
        /**
         * The result button has its own colour pair in both theme paths and is not styled as an
         * operator.
         */
        public Button bResult;

        // 操作按钮
        public Button bPlus, bSub, bMul, bDiv, bTrans, bPercent;
        public Button bBackspace, bClear, bMore, bSend;
        public Button bLeftBracket, bRightBracket, bSquareRoot, bSquare;

        // 数字按钮
        public Button b0, b00, b000, bDot;
        public Button b1, b2, b3, b4, b5, b6, b7, b8, b9;

        // 科学计算按钮
        public Button btnSin, btnCos, btnTan, btnLog, btnLn, btn10x, btnEx;
        public Button btnPi, btnE, btnFact, btnPow, btnSqrt, btnCbrt, btnYRoot;
        public Button btnX2, btnX3, btnXY, btn1X, btnMod, btnDeg;

        // 记忆区按钮
        public Button bMemoryClear, bMemoryRead, bMemorySave, bMemoryPlus, bMemoryMinus;
    }

    /**
     * The three dimensions are resolved here from this Context's resources, so one instance keeps
     * the sizes of the configuration it was built in.
     */
    public CalculatorThemeApplicator(Context context) {
        this.context = context;
        this.themeManager = CalculatorThemeManager.getInstance();

        // 初始化资源尺寸
        this.buttonCornerRadius = context.getResources().getDimension(R.dimen.button_radius_03);
        this.monitorCornerRadius = context.getResources().getDimension(R.dimen.monitor_radius_03);
        this.buttonInset = context.getResources().getDimension(R.dimen.button_inset);
    }

    /**
     * 应用主题到所有UI元素
     */
    public void applyTheme(String themeName, ThemeTargets targets) {
        // The whole theme is read from this one ThemeColors object; the rest of the method only
        // chooses which of its fields to apply.
        CalculatorThemeManager.ThemeColors colors = themeManager.getThemeColors(themeName);

        // useDrawable selects resource-id backgrounds; otherwise backgrounds are built from the
        // plain colour ints in code.
        if (colors.useDrawable) {
            applyDrawableTheme(colors, targets);
        } else {
            applyProgrammaticTheme(colors, targets);
        }

        // 应用通用颜色（文字颜色等）
        applyTextColors(colors, targets);

        // 应用图标着色
        applyIconTints(colors, targets);
    }

    // ==================== Drawable主题 ====================
    // 使用XML预定义drawable的主题

    private void applyDrawableTheme(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets) {
        // 主界面背景
        if (targets.mainLayout != null) {
            // The root background is a flat colour in both paths, even when the buttons use
            // drawable resources.
            targets.mainLayout.setBackgroundColor(colors.backgroundColor);
        }

        // 显示屏背景
        if (targets.monitorArea != null && colors.monitorBgRes != 0) {
            // A resource id of 0 means no drawable was given, so the monitor keeps whatever
            // background it already has.
            targets.monitorArea.setBackgroundResource(colors.monitorBgRes);
        }

        // 数字按钮背景
        if (colors.numberBtnBgRes != 0) {
            // Each button group is guarded by its own resource id. A theme can leave a group at 0
            // so those buttons keep their current background and text colour.
            applyButtonBackground(targets.b0, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b1, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b2, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b3, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b4, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b5, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b6, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b7, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b8, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b9, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b00, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.b000, colors.numberBtnBgRes, colors.numberBtnText);
            applyButtonBackground(targets.bDot, colors.numberBtnBgRes, colors.numberBtnText);
        }

        // 操作按钮背景
        if (colors.operatorBtnBgRes != 0) {
            applyButtonBackground(targets.bPlus, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bSub, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bMul, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bDiv, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bTrans, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bPercent, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bBackspace, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bClear, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bMore, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bSend, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bLeftBracket, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bRightBracket, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bSquareRoot, colors.operatorBtnBgRes, colors.operatorBtnText);
            applyButtonBackground(targets.bSquare, colors.operatorBtnBgRes, colors.operatorBtnText);

            // 科学计算按钮
            applyScientificButtonsDrawable(colors, targets);
        }

        // 记忆区按钮背景
        if (colors.memoryBtnBgRes != 0) {
            applyButtonBackground(targets.bMemoryClear, colors.memoryBtnBgRes, colors.memoryBtnText);
            applyButtonBackground(targets.bMemoryRead, colors.memoryBtnBgRes, colors.memoryBtnText);
            applyButtonBackground(targets.bMemorySave, colors.memoryBtnBgRes, colors.memoryBtnText);
            applyButtonBackground(targets.bMemoryPlus, colors.memoryBtnBgRes, colors.memoryBtnText);
            applyButtonBackground(targets.bMemoryMinus, colors.memoryBtnBgRes, colors.memoryBtnText);
        }

        // 等号按钮背景
        if (colors.resultBtnBgRes != 0) {
            // The result button gets its own resource, separate from the operators.
            applyButtonBackground(targets.bResult, colors.resultBtnBgRes, colors.resultBtnText);
        }

        // 历史图标
        if (targets.historyIcon != null && colors.historyIconRes != 0) {
            // Only the image is swapped here; applyIconTints later sets its colour filter to
            // infoTextColor.
            targets.historyIcon.setImageResource(colors.historyIconRes);
        }
    }

    // ==================== Programmatic主题 ====================
    // 使用代码动态生成3D效果的主题

    private void applyProgrammaticTheme(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets) {
        // Both values are pixel sizes taken from the constructor.
        float radius = buttonCornerRadius;
        float monitorRadius = monitorCornerRadius;

        // 主界面背景
        if (targets.mainLayout != null) {
            targets.mainLayout.setBackgroundColor(colors.backgroundColor);
        }

        // 显示屏背景（3D渐变效果）
        if (targets.monitorArea != null) {
            // A new layered drawable is built on each call rather than loaded from resources.
            Drawable monitorDrawable = create3DMonitorDrawable(colors, monitorRadius);
            targets.monitorArea.setBackground(monitorDrawable);
        }

        // 数字按钮（3D效果）
        int btnBg = colors.numberBtnBg;
        // One prototype per button group: its ripple colour is based on the fill darkened by 0.15.
        // applyProgrammaticButton gives each button its own copy of it.
        Drawable btnDrawable = createRippleButton(btnBg,
                CalculatorThemeManager.darkenColor(btnBg, 0.15f), radius);
        // Null buttons are skipped inside applyProgrammaticButton, but the prototype above is
        // built even if every number button is null.
        applyProgrammaticButton(targets.b0, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b1, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b2, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b3, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b4, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b5, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b6, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b7, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b8, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b9, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b00, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.b000, btnDrawable, colors.numberBtnText);
        applyProgrammaticButton(targets.bDot, btnDrawable, colors.numberBtnText);

        // 操作按钮（3D效果）
        int operatorBg = colors.operatorBtnBg;
        // Operator buttons use the same recipe as number buttons, only with operatorBtnBg as the
        // fill colour.
        Drawable opDrawable = createRippleButton(operatorBg,
                CalculatorThemeManager.darkenColor(operatorBg, 0.15f), radius);
        applyProgrammaticButton(targets.bPlus, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bSub, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bMul, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bDiv, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bTrans, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bPercent, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bBackspace, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bClear, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bMore, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bSend, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bLeftBracket, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bRightBracket, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bSquareRoot, opDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.bSquare, opDrawable, colors.operatorBtnText);

        // 科学计算按钮
        applyScientificButtonsProgrammatic(colors, targets, radius);

        // 记忆区按钮
        int memoryBg = colors.memoryBtnBg;
        // Memory buttons get their own prototype from memoryBtnBg and the memory text colour.
        Drawable memDrawable = createRippleButton(memoryBg,
                CalculatorThemeManager.darkenColor(memoryBg, 0.15f), radius);
        applyProgrammaticButton(targets.bMemoryClear, memDrawable, colors.memoryBtnText);
        applyProgrammaticButton(targets.bMemoryRead, memDrawable, colors.memoryBtnText);
        applyProgrammaticButton(targets.bMemorySave, memDrawable, colors.memoryBtnText);
        applyProgrammaticButton(targets.bMemoryPlus, memDrawable, colors.memoryBtnText);
        applyProgrammaticButton(targets.bMemoryMinus, memDrawable, colors.memoryBtnText);

        // 等号按钮
        int resultBg = colors.resultBtnBg;
        Drawable resDrawable = createRippleButton(resultBg,
                CalculatorThemeManager.darkenColor(resultBg, 0.15f), radius);
        // A single button still goes through the copy step, like every other group.
        applyProgrammaticButton(targets.bResult, resDrawable, colors.resultBtnText);

        // 历史图标
        if (targets.historyIcon != null) {
            // The programmatic path always uses this built-in history icon and ignores
            // historyIconRes.
            targets.historyIcon.setImageResource(R.drawable.ic_history_24px);
            targets.historyIcon.setColorFilter(colors.infoTextColor);
        }
    }

    // ==================== 通用方法 ====================

    /**
     * 应用文字颜色
     */
    private void applyTextColors(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets) {
        // 显示屏文字
        if (targets.txtCalc != null) {
            // Only non-button text is coloured here; button text colours were set together with
            // their backgrounds.
            targets.txtCalc.setTextColor(colors.displayTextColor);
        }
        if (targets.txtStack != null) {
            targets.txtStack.setTextColor(colors.stackTextColor);
        }

        // 设置展示区文字
        if (targets.txtCalcInfo != null) {
            targets.txtCalcInfo.setTextColor(colors.infoTextColor);
        }
        if (targets.txtCountry != null) {
            targets.txtCountry.setTextColor(colors.infoTextColor);
        }

        // 记忆区文字
        if (targets.txtMemory != null) {
            // The memory colour comes from a method on ThemeColors, not a plain field like the
            // others.
            targets.txtMemory.setTextColor(colors.getMemoryTextColor());
        }
    }

    /**
     * 应用图标着色
     */
    private void applyIconTints(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets) {
        // One tint, infoTextColor, is used for every icon, so the icons match the info text.
        int iconTint = colors.infoTextColor;
        if (targets.historyIcon != null) {
            targets.historyIcon.setColorFilter(iconTint);
        }
        if (targets.imgVibration != null) {
            targets.imgVibration.setColorFilter(iconTint);
        }
        if (targets.imgSound != null) {
            targets.imgSound.setColorFilter(iconTint);
        }
        if (targets.imgShake != null) {
            targets.imgShake.setColorFilter(iconTint);
        }
        if (targets.imgTheme != null) {
            targets.imgTheme.setColorFilter(iconTint);
        }
    }

    /**
     * 应用按钮背景（XML drawable方式）
     */
    private void applyButtonBackground(Button button, int bgRes, int textColor) {
        // Null buttons are skipped, so a layout without this button is fine. The background is
        // loaded by id on each call.
        if (button != null) {
            button.setBackgroundResource(bgRes);
            button.setTextColor(textColor);
        }
    }

    /**
     * 应用代码生成的按钮背景
     */
    private void applyProgrammaticButton(Button button, Drawable drawable, int textColor) {
        if (button != null) {
            // A Drawable keeps one set of bounds, state and callback, so one instance cannot be
            // shared by several views. newDrawable() makes a fresh instance from the prototype,
            // and mutate() keeps later changes to it from reaching the other copies.
            Drawable copy = drawable.getConstantState().newDrawable().mutate();
            button.setBackground(copy);
            button.setTextColor(textColor);
        }
    }

    /**
     * 创建3D效果的显示屏Drawable
     */
    private Drawable create3DMonitorDrawable(CalculatorThemeManager.ThemeColors colors, float radius) {
        int baseColor = colors.monitorColor;
        // The edge stroke is the monitor colour lightened by 0.08.
        int darkEdge = CalculatorThemeManager.lightenColor(baseColor, 0.08f);

        // 主体
        GradientDrawable base = new GradientDrawable();
        // The layers below are drawn in array order: this solid fill, then the highlight, then the
        // shadow, then the outline on top.
        base.setShape(GradientDrawable.RECTANGLE);
        base.setColor(baseColor);
        base.setCornerRadius(radius);

        // 高光
        GradientDrawable highlight = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        Color.argb(colors.isDark ? 24 : 16, 255, 255, 255),
                        Color.TRANSPARENT
                });
        // A white fade from the top; alpha 24 of 255 on dark themes and 16 on light ones. Every
        // layer uses the same radius so the corners line up.
        highlight.setCornerRadius(radius);

        // 底部阴影
        GradientDrawable shadow = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {
                        Color.argb(colors.isDark ? 32 : 16, 0, 0, 0),
                        Color.TRANSPARENT
                });
        // A black fade from the bottom, alpha 32 on dark themes and 16 on light ones.
        shadow.setCornerRadius(radius);

        // 描边
        GradientDrawable stroke = new GradientDrawable();
        stroke.setShape(GradientDrawable.RECTANGLE);
        stroke.setColor(Color.TRANSPARENT);
        // The width is 1 raw pixel, not dp, so it stays one pixel at any density.
        stroke.setStroke(1, darkEdge);
        stroke.setCornerRadius(radius);

        // With no per-layer insets, all four layers fill the same bounds.
        LayerDrawable ld = new LayerDrawable(new Drawable[] { base, highlight, shadow, stroke });

        // The int casts drop fractions, so at density 2.75 the 1 dp top margin becomes 2 px and
        // the 4 dp bottom margin becomes 11 px.
        int l = (int) dpToPx(MONITOR_INSET_LEFT_DP);
        int t = (int) dpToPx(MONITOR_INSET_TOP_DP);
        int r = (int) dpToPx(MONITOR_INSET_RIGHT_DP);
        int b = (int) dpToPx(MONITOR_INSET_BOTTOM_DP);

        // The inset shrinks the drawn area inside the view, leaving the parent's background
        // visible around it.
        return new InsetDrawable(ld, l, t, r, b);
    }

    /**
     * 创建带水波纹的按钮Drawable
     */
    public Drawable createRippleButton(int color, int rippleColor, float radius) {
        // Sizes come from the instance fields, the same for every button built here.
        float inset = buttonInset;
        float cornerRadius = buttonCornerRadius;
        float strokeWidth = dpToPx(0.2f);

        // 普通状态：3D透视效果（上浅下深）
        int startColor = CalculatorThemeManager.darkenColor(color, 0.05f);
        // With BOTTOM_TOP the first colour (the fill darkened by 0.05) is at the bottom and the
        // second (the fill lightened by 0.05) is at the top, so the face is lighter at the top.
        int endColor = CalculatorThemeManager.lightenColor(color, 0.05f);
        int strokeColor = CalculatorThemeManager.lightenColor(color, 0.15f);

        // The stroke is the fill lightened by 0.15. Its width is cast to int, which truncates the
        // fraction.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { startColor, endColor });
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(cornerRadius);
        background.setStroke((int) strokeWidth, strokeColor);

        // 遮罩层：裁剪水波纹
        GradientDrawable mask = new GradientDrawable();
        // Only the mask's shape matters: the ripple is clipped to this rounded rectangle, so it
        // stays inside the button's corners.
        mask.setShape(GradientDrawable.RECTANGLE);
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(cornerRadius);

        // RippleDrawable：水波纹效果
        ColorStateList rippleColorStateList = ColorStateList.valueOf(CalculatorThemeManager.getRippleColor(rippleColor));
        // The ripple colour passes through CalculatorThemeManager.getRippleColor before use, and
        // the gradient is the content drawn under it.
        RippleDrawable rippleDrawable = new RippleDrawable(rippleColorStateList, background, mask);

        // InsetDrawable：缩小按钮
        return new InsetDrawable(rippleDrawable, (int) inset, (int) inset, (int) inset, (int) inset);
    }

    /**
     * 创建普通的3D按钮（支持按下状态）
     */
    public Drawable create3DButton(int color, int pressedColor, float radius) {
        // Builds the same normal-state face as createRippleButton, but shows touch feedback with a
        // state list instead of a ripple.
        float inset = buttonInset;
        float cornerRadius = buttonCornerRadius;
        float pressedCornerRadius = cornerRadius;
        float strokeWidth = dpToPx(0.2f);

        // 普通状态：顶部浅，底部深，左右对称
        int startColor = CalculatorThemeManager.darkenColor(color, 0.05f);
        int endColor = CalculatorThemeManager.lightenColor(color, 0.05f);
        int strokeColor = CalculatorThemeManager.lightenColor(color, 0.15f);

        GradientDrawable normal = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { startColor, endColor });
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadius(cornerRadius);
        normal.setStroke((int) strokeWidth, strokeColor);

        // 按下状态：顶部深，底部浅，左右对称
        int pressedTop = CalculatorThemeManager.darkenColor(pressedColor, 0.15f);
        // The pressed face uses TOP_BOTTOM, so pressedColor darkened by 0.15 is at the top and by
        // 0.1 at the bottom. This reverses the normal shading, so the key looks sunken; its stroke
        // is darkened by 0.2.
        int pressedBottom = CalculatorThemeManager.darkenColor(pressedColor, 0.1f);
        int pressedStroke = CalculatorThemeManager.darkenColor(pressedColor, 0.2f);

        GradientDrawable pressed = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { pressedTop, pressedBottom });
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setCornerRadius(pressedCornerRadius);
        pressed.setStroke((int) strokeWidth, pressedStroke);

        // 状态选择器
        StateListDrawable states = new StateListDrawable();
        // Pressed and focused share one drawable, so a focused key looks pressed.
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { android.R.attr.state_focused }, pressed);
        // StateListDrawable uses the first entry that matches, and an empty state set matches
        // anything. This default must stay last, or it would hide the pressed and focused entries.
        states.addState(new int[] {}, normal);

        // 缩小容器，露出背景
        return new InsetDrawable(states, (int) inset, (int) inset, (int) inset, (int) inset);
    }

    /**
     * Public entry to the same monitor construction used by the programmatic theme.
     */
    public Drawable createMonitorDrawable(CalculatorThemeManager.ThemeColors colors, float radius) {
        return create3DMonitorDrawable(colors, radius);
    }

    public void applyScientificButtonsProgrammatic(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets,
            float radius) {
        // Scientific keys share the operator colours and get their own prototype, built from
        // operatorBtnBg the same way as in applyProgrammaticTheme.
        int sciOpBg = colors.operatorBtnBg;
        Drawable btnDrawable = createRippleButton(sciOpBg,
                CalculatorThemeManager.darkenColor(sciOpBg, 0.15f), radius);

        applyProgrammaticButton(targets.btnSin, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnCos, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnTan, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnLog, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnLn, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btn10x, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnEx, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnPi, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnE, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnFact, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnPow, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnSqrt, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnCbrt, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnYRoot, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnX2, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnX3, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnXY, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btn1X, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnMod, btnDrawable, colors.operatorBtnText);
        applyProgrammaticButton(targets.btnDeg, btnDrawable, colors.operatorBtnText);
    }

    /**
     * It is only reached when operatorBtnBgRes is non-zero, so every scientific key here gets the
     * operator resource and text colour.
     */
    private void applyScientificButtonsDrawable(CalculatorThemeManager.ThemeColors colors, ThemeTargets targets) {
        int bgRes = colors.operatorBtnBgRes;
        int textColor = colors.operatorBtnText;
        applyButtonBackground(targets.btnSin, bgRes, textColor);
        applyButtonBackground(targets.btnCos, bgRes, textColor);
        applyButtonBackground(targets.btnTan, bgRes, textColor);
        applyButtonBackground(targets.btnLog, bgRes, textColor);
        applyButtonBackground(targets.btnLn, bgRes, textColor);
        applyButtonBackground(targets.btn10x, bgRes, textColor);
        applyButtonBackground(targets.btnEx, bgRes, textColor);
        applyButtonBackground(targets.btnPi, bgRes, textColor);
        applyButtonBackground(targets.btnE, bgRes, textColor);
        applyButtonBackground(targets.btnFact, bgRes, textColor);
        applyButtonBackground(targets.btnPow, bgRes, textColor);
        applyButtonBackground(targets.btnSqrt, bgRes, textColor);
        applyButtonBackground(targets.btnCbrt, bgRes, textColor);
        applyButtonBackground(targets.btnYRoot, bgRes, textColor);
        applyButtonBackground(targets.btnX2, bgRes, textColor);
        applyButtonBackground(targets.btnX3, bgRes, textColor);
        applyButtonBackground(targets.btnXY, bgRes, textColor);
        applyButtonBackground(targets.btn1X, bgRes, textColor);
        applyButtonBackground(targets.btnMod, bgRes, textColor);
        applyButtonBackground(targets.btnDeg, bgRes, textColor);
    }

    private float dpToPx(float dp) {
        // Multiplies by the current display density; for example, 2 dp at density 3.0 gives 6.0
        // px. Callers truncate the result with an int cast.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A flat rounded rectangle with one fill colour, used as a face for createStateListButton.
     */
    private GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * A flat version of create3DButton: the same order of state entries, solid fills with no
     * gradient or stroke, and no outer inset.
     */
    private StateListDrawable createStateListButton(int normalColor, int pressedColor, float radius) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable pressed = createRoundedDrawable(pressedColor, radius);
        GradientDrawable normal = createRoundedDrawable(normalColor, radius);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { android.R.attr.state_focused }, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }
}
