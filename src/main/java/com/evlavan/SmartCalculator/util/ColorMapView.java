/*
 * Draws a color picker made of a saturation/value square on the left and a vertical hue strip on
 * the right; in custom mode a caller's bitmap replaces the square and the strip stops taking
 * touches. onSizeChanged lays out svRect and hueRect and builds the gradient bitmap for the
 * current hue. Touches go through onTouchEvent to updateSvSelector or updateHueSelector, which
 * update currentHue, currentSat, currentVal and the selector positions, then redraw and report the
 * color to the listener. onDraw paints the square and strip inside a rounded clip and draws both
 * selectors on top. The view recycles the gradient bitmap and any custom bitmap when they are
 * replaced or when it is detached.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Sv Map 用 , 多顏色漸變
 */
public class ColorMapView extends View {

    // 接口，用于通知外部颜色发生了变化
    public interface OnColorChangedListener {
        /**
         * Called with an ARGB color int after a touch, setHue, resetToDefault or setCustomBitmap.
         * setColor does not call it.
         */
        void onColorChanged(int color);
    }

    // 顏色色彩畫筆
    private Paint colorPaint;

    // 調整主題樣式的顏色畫筆
    private Paint huePaint;

    // 邊角畫筆
    private Paint borderPaint;

    // 用於繪製選擇器的畫筆
    private Paint selectorPaint;

    // 邊角半徑
    private final float cornerRadius = 24f;

    // SV選取器 圓形選取器半徑
    private final float selectorRadius = 16f;

    // 色彩顏色調整主題樣式的顏色 寬度(dp)
    private final float HUE_STRIP_WIDTH_DP = 32f;

    // 留白(dp)
    private final float PADDING_DP = 8f;

    // 色彩顏色調整主題樣式寬度(px)
    private float hueStripWidth;

    // 留白(px)
    private float padding;

    // 當前色相 (0至360)
    private float currentHue = 0f;

    /**
     * Saturation in 0..1, taken from the selector's horizontal fraction of svRect: left edge 0,
     * right edge 1.
     */
    private float currentSat = 1f;

    /**
     * Value in 0..1, taken from the selector's vertical position: top edge 1, bottom edge 0.
     */
    private float currentVal = 1f;

    // sv選擇器(x軸) 色彩顏色
    private float selectorX = 0f;

    // sv選擇器(y軸)
    private float selectorY = 0f;

    // 色彩主題色選擇器  0至360  色彩顏色
    private float hueSelectorY = 0f;

    // Image Bitmap
    private Bitmap customBitmap;

    // 色彩顏色bitmap
    private Bitmap colorBitmap;

    // SV 選取 區塊
    private RectF svRect;

    // 色相條 區塊
    private RectF hueRect;

    /**
     * Bounds of the whole view, set in onSizeChanged and used only to build clipPath.
     */
    private RectF rectF;
    /**
     * Rounded rectangle over the whole view; onDraw clips the square and the strip to it so both
     * share rounded corners.
     */
    private Path clipPath;

    // 是否使用自定義圖片模式
    private boolean isCustomMode = false;

    // 色彩顏色選中時 通知 Listener
    private OnColorChangedListener listener;

    /**
     * Every constructor calls init, so the paints and rects exist before the first onSizeChanged
     * or onDraw.
     */
    public ColorMapView(Context context) {
        super(context);
        init();
    }

    public ColorMapView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorMapView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Dp 轉換成Px
     *
     * @param dp dp
     * @return px
     */
    private float dpToPx(float dp) {
        // Scales by the display density factor, e.g. 32 dp at density 2.0 gives 64 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * 繪製右側 垂直顏色條 選擇一個顏色
     *
     * @param canvas
     */
    private void drawHueSelector(Canvas canvas) {

        // rect 區塊 X軸中心的位置
        float centerX = hueRect.centerX();

        // 右側主題色 y軸位置
        float selectorY = Math.max(hueRect.top, Math.min(hueSelectorY, hueRect.bottom));

        // 當前主題 色彩顏色
        int currentHueColor = Color.HSVToColor(new float[]{currentHue, 1f, 1f});

        // 設定顏色 畫筆 黑色
        selectorPaint.setColor(Color.BLACK);
        // 寬度
        selectorPaint.setStrokeWidth(8f);
        // 繪製圓形
        canvas.drawCircle(centerX, selectorY, selectorRadius, selectorPaint);

        // 設定顏色 畫筆 色彩顏色
        selectorPaint.setColor(currentHueColor);
        // 畫筆 設定 填充一個色彩顏色
        selectorPaint.setStyle(Paint.Style.FILL);
        // 繪製圓形
        canvas.drawCircle(centerX, selectorY, selectorRadius - 4f, selectorPaint);

        // 畫筆恢復成 只畫框線
        selectorPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 繪製顏色條 垂直漸變
     *
     * @param canvas
     */
    private void drawHueStrip(Canvas canvas) {
        // 垂直漸變  六種顏色
        int[] hueColors = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

        // 梯度效果
        LinearGradient linearGradient = new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hueColors, null, Shader.TileMode.CLAMP);
        // 設置huePaint畫筆使用線性漸變著色器
        huePaint.setShader(linearGradient);

        // 繪製顏色條
        canvas.drawRect(hueRect, huePaint);

        // 繪製邊框
        canvas.drawRoundRect(hueRect, cornerRadius, cornerRadius, borderPaint);
    }

    /**
     * 繪製 SV 二維選擇器
     *
     * @param canvas
     */
    private void drawSelector(Canvas canvas) {

        // 確保 X軸 不超
        float ensureX = Math.max(svRect.left, Math.min(selectorX, svRect.right));

        // 確保 Y軸 不超
        float ensureY = Math.max(svRect.top, Math.min(selectorY, svRect.bottom));

        // A thick white ring with a thin black ring of the same radius on top keeps the selector
        // visible on both light and dark parts of the square.
        selectorPaint.setColor(Color.WHITE);
        selectorPaint.setStrokeWidth(8f);
        canvas.drawCircle(ensureX, ensureY, selectorRadius, selectorPaint);


        selectorPaint.setColor(Color.BLACK);
        selectorPaint.setStrokeWidth(3f);
        canvas.drawCircle(ensureX, ensureY, selectorRadius, selectorPaint);
    }


    /**
     * 初始化 相關參數
     */
    private void init() {
        // 計算色彩顏色主題寬度
        hueStripWidth = dpToPx(HUE_STRIP_WIDTH_DP);

        // 計算留白
        padding = dpToPx(PADDING_DP);

        // 設定渲染層級， LAYER_TYPE_SOFTWARE 是確保視圖繪製會在軟件圖層中進行，這通常是針對某些特定繪圖操作需要軟件渲染的情況
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // 色彩顏色
        colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 啟動抖動效果 , 避免色彩顏色出現異常
        colorPaint.setDither(true);

        // 邊角畫筆  空心
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // borderPaint only outlines, so the rounded borders can be drawn over the filled square
        // and strip.
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        // 半透明黑
        borderPaint.setColor(0x20000000);

        // 選框畫筆  空心
        selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // selectorPaint is shared by drawSelector and drawHueSelector, and drawSelector relies on
        // this STROKE style; drawHueSelector sets FILL and then sets STROKE back.
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(6f);

        // 色彩顏色主題式樣
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The rects and the path are allocated once here and filled in onSizeChanged, so onDraw
        // allocates none of them.
        rectF = new RectF();
        // 色彩顏色bitmap 區塊
        svRect = new RectF();
        // 色彩主題色 區塊
        hueRect = new RectF();

        clipPath = new Path();
    }


    /**
     * 生成 漸變bitmap
     * 不使用customMode
     */
    private void updateColorBitmap() {

        // 自定義圖片無需進行位图更新
        if (isCustomMode) {
            return;
        }

        // 確認顏色色彩 寬度 高度 大於0
        int width = (int) svRect.width();
        int height = (int) svRect.height();
        // Before layout svRect is empty and the casts give 0, so no bitmap is built; onSizeChanged
        // calls this again once the size is known.
        if (width <= 0 || height <= 0) {
            return;
        }

        // 回收舊的 bitmap
        if (colorBitmap != null && !colorBitmap.isRecycled()) {
            // The old bitmap is recycled before a new one replaces it, because every hue change or
            // resize rebuilds the bitmap.
            colorBitmap.recycle();
        }

        // 建立 bitmap
        colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // 設置畫 布
        Canvas canvas = new Canvas(colorBitmap);

        // 獲取當前主題色的color
        int color = Color.HSVToColor(new float[]{currentHue, 1f, 1f});
        // 畫布 顏色
        canvas.drawColor(color);

        // 水平 飽和度漸變 (白色至透明)
        LinearGradient satGradient = new LinearGradient(0, 0, width, 0, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);

        // sv選擇器 選取方格
        Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        satPaint.setShader(satGradient);
        canvas.drawRect(0, 0, width, height, satPaint);


        // The second layer runs from transparent at the top to opaque black at the bottom. Over
        // the white-to-transparent layer on the pure hue, the top-left is white, the top-right is
        // the pure hue and the bottom row is black, which matches how updateSvSelector maps x to
        // saturation and y to value.
        LinearGradient valGradient = new LinearGradient(0, 0, 0, height, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
        satPaint.setShader(valGradient);
        canvas.drawRect(0, 0, width, height, satPaint);
    }

    /**
     * 更新色彩顏色主題式樣選擇器
     *
     * @param y
     */
    private void updateHueSelector(float y) {

        // 確認右側 垂直顏色條的位置
        hueSelectorY = Math.max(hueRect.top, Math.min(y, hueRect.bottom));


        // The hue is the fraction of the strip height, e.g. on a strip 200 px tall, y = 50 gives
        // 50/200 × 360 = 90.
        currentHue = ((hueSelectorY - hueRect.top) / hueRect.height()) * 360f;

        // The bottom edge gives exactly 360, which is folded to 0; both ends of the strip are red,
        // so the color does not change.
        if (currentHue >= 360f) {
            currentHue = 0f;
        }


        // The square's gradient depends on the hue, so it is rebuilt before the redraw.
        updateColorBitmap();

        invalidate();

        // 通知色彩 顏色 變化
        if (listener != null) {
            listener.onColorChanged(getCurrentColor());
        }
    }

    /**
     * Inverse of updateHueSelector: puts the strip marker at the currentHue fraction of the
     * height, e.g. hue 180 on a 200 px strip gives top + 100.
     */
    private void updateHueSelectorPosition() {
        float hueRange = hueRect.height();
        hueSelectorY = hueRect.top + (currentHue / 360f) * hueRange;
    }


    /**
     * 更新色彩顏色主題色 , 色彩顏色及自定義圖片模式選擇
     *
     * @param x
     * @param y
     */
    private void updateSvSelector(float x, float y) {
        // 確定在範圍內
        selectorX = Math.max(svRect.left, Math.min(x, svRect.right));
        selectorY = Math.max(svRect.top, Math.min(y, svRect.bottom));

        // In custom mode the color comes from the bitmap pixel and the HSV fields are left
        // unchanged; in the gradient mode saturation and value come from the clamped position,
        // e.g. on a 320×200 square a touch at (80, 50) gives sat 0.25 and val 1 − 0.25 = 0.75.
        if (isCustomMode) {
            // 自定义图片模式：获取真实像素点的颜色
            int color = getColorAtPoint(selectorX, selectorY);
            if (listener != null) {
                listener.onColorChanged(color);
            }
        } else {
            // 普通模式：更新HSV值
            currentSat = (selectorX - svRect.left) / svRect.width();
            currentVal = 1f - ((selectorY - svRect.top) / svRect.height());

            if (listener != null) {
                listener.onColorChanged(getCurrentColor());
            }
        }
        invalidate();
    }

    /**
     * Returns the color under a view coordinate without moving any selector. Points in the hue
     * strip give the pure hue there, except in custom mode; any other point outside the square
     * gives black.
     */
    public int getColorAtPoint(float x, float y) {

        // svRect 是否包含  x y 座標
        if (!svRect.contains(x, y)) {

            // 色相條 區塊 (自定義圖片模式下不使用)
            if (hueRect.contains(x, y) && !isCustomMode) {

                // 右側 顏色條
                float hueValue = ((y - hueRect.top) / hueRect.height()) * 360f;
                if (hueValue >= 360f) {
                    hueValue = 0f;
                }
                return Color.HSVToColor(new float[]{hueValue, 1f, 1f});
            }
            return Color.BLACK;
        }

        // The custom bitmap is stretched to svRect, so the view coordinate is scaled by the size
        // ratio, e.g. x = 160 on a 320 px square over a 1000 px wide bitmap gives pixel column
        // 500.
        if (isCustomMode && customBitmap != null && !customBitmap.isRecycled()) {
            float relX = x - svRect.left;
            float relY = y - svRect.top;
            float bitmapX = (relX / svRect.width()) * customBitmap.getWidth();
            float bitmapY = (relY / svRect.height()) * customBitmap.getHeight();

            // A point on the right or bottom edge scales to exactly width or height, one past the
            // last pixel, so the index is clamped into range.
            int pixelX = Math.max(0, Math.min((int) bitmapX, customBitmap.getWidth() - 1));
            int pixelY = Math.max(0, Math.min((int) bitmapY, customBitmap.getHeight() - 1));

            return customBitmap.getPixel(pixelX, pixelY);
        } else {
            float relX = x - svRect.left;
            float relY = y - svRect.top;

            float s = relX / svRect.width();
            float v = 1f - (relY / svRect.height());

            return Color.HSVToColor(new float[]{currentHue, s, v});
        }
    }

    /**
     * Built from the stored HSV fields, so in custom mode it may differ from the color last sent
     * to the listener.
     */
    public int getCurrentColor() {
        return Color.HSVToColor(new float[]{currentHue, currentSat, currentVal});
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow recycles the gradient bitmap, so it is rebuilt when the view is
        // attached again.
        updateColorBitmap();
    }

    /**
     * Recycles the custom bitmap passed in by the caller and drops back to the gradient mode, so
     * that bitmap cannot be used after the view is detached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (colorBitmap != null && !colorBitmap.isRecycled()) {
            colorBitmap.recycle();
            colorBitmap = null;
        }
        if (customBitmap != null && !customBitmap.isRecycled()) {
            customBitmap.recycle();
            customBitmap = null;
            isCustomMode = false;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The save/restore pair limits the clip to the square, the borders and the strip.
        canvas.save();
        canvas.clipPath(clipPath);

        if (isCustomMode && customBitmap != null && !customBitmap.isRecycled()) {
            canvas.drawBitmap(customBitmap, null, svRect, colorPaint);
        } else if (colorBitmap != null && !colorBitmap.isRecycled()) {
            canvas.drawBitmap(colorBitmap, null, svRect, colorPaint);
        }

        //  顏色 邊框
        canvas.drawRoundRect(svRect, cornerRadius, cornerRadius, borderPaint);

        // 画色相条
        drawHueStrip(canvas);

        canvas.restore();

        // Selectors are drawn after restore so the circles are not cut off by the rounded clip at
        // the edges.
        drawSelector(canvas);

        // 画色相选择器
        drawHueSelector(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0) return;

        // 界面尺寸
        rectF.set(0, 0, w, h);

        // The square takes the width left after the hue strip and a padding gap, e.g. w = 400 at
        // density 2.0 gives 400 − 64 − 16 = 320 px, with the strip from 336 to 400.
        float satWidth = w - hueStripWidth - padding;
        svRect.set(0, 0, satWidth, h);

        hueRect.set(w - hueStripWidth, 0, w, h);

        clipPath.reset();
        // The clip path is rebuilt on every size change because it depends on the new bounds.
        clipPath.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);

        // Both coordinates at zero means "not placed yet". The selector is placed from the
        // saturation and value, which start at 1 (the top-right corner) or come from setColor.
        if (selectorX == 0 && selectorY == 0) {
            // Default saturation and value of 1 put the selector at the top-right corner (320, 0)
            // for a 320 px wide square.
            selectorX = currentSat * svRect.width();
            selectorY = (1f - currentVal) * svRect.height();
        }
        if (hueSelectorY == 0) {
            hueSelectorY = 0f;
        }

        if (!isCustomMode) {
            updateColorBitmap();
        }
        // The hue marker is always placed from currentHue, so a hue set before layout appears at
        // the right place.
        updateHueSelectorPosition();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Returning true for events inside either area keeps the following move events coming, so
        // dragging updates the color continuously; other points go to the default handling.
        if (svRect.contains(x, y)) {
            updateSvSelector(x, y);
            return true;
        } else if (hueRect.contains(x, y) && !isCustomMode) { // 自定义图片模式下禁用色相条
            updateHueSelector(y);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 回復 色彩顏色 預設主題框
     */
    public void resetToDefault() {
        // Only the custom bitmap is dropped; currentHue is kept, so the square returns to the
        // gradient of the last hue.
        if (customBitmap != null && !customBitmap.isRecycled()) {
            customBitmap.recycle();
        }

        customBitmap = null;
        isCustomMode = false;

        updateColorBitmap();

        // The selector is moved only after layout, otherwise its position would be derived from an
        // empty rect.
        if (svRect.width() > 0) {
            selectorX = svRect.right;
            selectorY = svRect.top;
            currentSat = 1f;
            currentVal = 1f;
        }

        invalidate();

        if (listener != null) {
            listener.onColorChanged(getCurrentColor());
        }
    }

    /**
     * Stores the color as HSV without notifying the listener. Selectors are positioned only after
     * layout in the gradient mode; before layout onSizeChanged places them from the stored
     * saturation and value.
     */
    public void setColor(int color) {

        // 顏色轉換成 HSV
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        currentHue = hsv[0];
        currentSat = hsv[1];
        currentVal = hsv[2];

        // 更新選取器位置
        if (!isCustomMode && svRect.width() > 0 && svRect.height() > 0) {
            // Inverse of updateSvSelector, e.g. sat 0.5 and val 0.25 on a 320×200 square put the
            // selector at (160, 150).
            selectorX = svRect.left + (currentSat * svRect.width());
            selectorY = svRect.top + ((1f - currentVal) * svRect.height());

            updateHueSelectorPosition();
            updateColorBitmap();
            invalidate();
        } else if (isCustomMode) {
            invalidate();
        }
    }

    // 设置自定义Bitmap
    public void setCustomBitmap(Bitmap bitmap) {

        // The gradient bitmap is not drawn while a custom bitmap is set, so it is recycled here;
        // passing null rebuilds it below.
        if (colorBitmap != null && !colorBitmap.isRecycled()) {
            colorBitmap.recycle();
            colorBitmap = null;
        }

        // The previous custom bitmap is recycled unless the caller passes the same instance again,
        // which would recycle the bitmap about to be shown.
        if (customBitmap != null && customBitmap != bitmap && !customBitmap.isRecycled()) {
            customBitmap.recycle();
        }

        customBitmap = bitmap;
        // A null bitmap switches back to the gradient mode.
        isCustomMode = (bitmap != null);
        if (!isCustomMode) {
            updateColorBitmap();
        }

        // 自定义模式下初始选取器位置
        if (isCustomMode && svRect.width() > 0) {
            // A new custom bitmap starts with the selector in the centre of the square, and the
            // listener gets that pixel's color.
            selectorX = svRect.centerX();
            selectorY = svRect.centerY();
        }

        invalidate();

        if (listener != null && isCustomMode) {
            int color = getColorAtPoint(selectorX, selectorY);
            listener.onColorChanged(color);
        }
    }


    /**
     * Takes the hue in degrees as given. In custom mode only the report changes: the listener gets
     * the bitmap pixel under the selector rather than the HSV color.
     */
    public void setHue(float hue) {
        currentHue = hue;

        if (!isCustomMode) {
            updateColorBitmap();
        }

        invalidate();

        if (listener != null) {
            int color = isCustomMode ? getColorAtPoint(selectorX, selectorY) : getCurrentColor();
            listener.onColorChanged(color);
        }
    }


    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }
}
