/*
 * Plots sampled curves in math coordinates on an Android view, converting each value to pixels
 * through mapX and mapY against a shared domain (horizontal) and range (vertical). Callers pass
 * samples to setPoints, which resets the domain and fits the range to the data, then optionally
 * pass comparison samples and annotations; each setter invalidates, and onDraw then paints grid,
 * axes, tick labels, compare curve, primary curve, annotations and the tap highlight in that
 * order. Touch events go to a pinch detector that rescales only the domain around the fingers, and
 * to a double-tap detector that resets it; single-finger touches snap the highlight to the nearest
 * sample by x. Call setComparePoints after setPoints, because setPoints recomputes the range and
 * discards any earlier widening for the compare curve.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FunctionPlotterView — interactive graphing surface.
 *
 * <ul>
 *   <li>Compare curve overlay (drawn in a second colour)</li>
 *   <li>Tap-to-inspect: store {@link ExpressionPlotter.Point}, draw coordinate label</li>
 *   <li>Annotated critical points: roots, local max/min, y-intercept</li>
 * </ul>
 */
public class FunctionPlotterView extends View {

    // ── Colors ────────────────────────────────────────────────────────────
    private static final int COLOR_BG          = 0x00000000;
    private static final int COLOR_GRID        = 0x222A2A30;
    private static final int COLOR_AXIS        = 0x66B8BCC8;
    private static final int COLOR_CURVE       = 0xFF7DD3FC;
    private static final int COLOR_CURVE_FILL  = 0x227DD3FC;
    private static final int COLOR_AXIS_LABEL  = 0xCCB8BCC8;
    private static final int COLOR_COMPARE     = 0xFFF472B6;
    private static final int COLOR_HIGHLIGHT   = 0xFFFBBF24;
    private static final int COLOR_COORD_TEXT  = 0xFF1A1A1F;
    private static final int COLOR_COORD_BG    = 0xEEFBBF24;

    // Annotation colours
    private static final int COLOR_ANNOT_ROOT  = 0xFF7DD3FC;   // same as curve
    /**
     * Each AnnotationType gets its dot colour from the switch in drawAnnotations, while the label
     * text and background colours are shared by every annotation label.
     */
    private static final int COLOR_ANNOT_MAX   = 0xFFFBBF24;
    private static final int COLOR_ANNOT_MIN   = 0xFFFB923C;
    private static final int COLOR_ANNOT_Y_INT = 0xFFE8E8E8;
    private static final int COLOR_ANNOT_LABEL_TXT = 0xFFE8E8E8;
    private static final int COLOR_ANNOT_LABEL_BG  = 0xCC1A1A1F;

    // ── Paint objects ─────────────────────────────────────────────────────
    private final Paint mGridPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurvePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mComparePaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCoordLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCoordBgPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only its fill style is fixed in init; drawAnnotations sets its colour again before each dot,
     * so it has no colour of its own.
     */
    private final Paint mAnnotPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAnnotLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAnnotLabelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Both paths are kept between frames and cleared by drawSeriesPath before each rebuild, so no
     * Path is allocated while drawing.
     */
    private final Path mCurvePath   = new Path();
    private final Path mComparePath = new Path();

    // ── Data ──────────────────────────────────────────────────────────────
    @Nullable private List<ExpressionPlotter.Point> mPoints;
    @Nullable private List<ExpressionPlotter.Point> mComparePoints;
    /**
     * Always one of the mPoints samples, chosen in onTouchEvent, and cleared by setPoints,
     * clearPoints and resetView.
     */
    @Nullable private ExpressionPlotter.Point       mHighlightPoint;

    // ── Annotations ───────────────────────────────────────────────────────
    public enum AnnotationType { ROOT, EXTREMUM_MAX, EXTREMUM_MIN, Y_INTERCEPT }

    /**
     * Immutable marker in math coordinates; drawAnnotations maps x and y through the current
     * viewport and uses type only to pick the dot colour.
     */
    public static final class AnnotatedPoint {
        public final float x, y;
        @NonNull public final String label;
        @NonNull public final AnnotationType type;
        public AnnotatedPoint(float x, float y, @NonNull String label, @NonNull AnnotationType type) {
            this.x = x; this.y = y; this.label = label; this.type = type;
        }
    }
    @Nullable private List<AnnotatedPoint> mAnnotations;

    // ── Viewport ──────────────────────────────────────────────────────────
    private float mDomainMin = -10f, mDomainMax = 10f;
    private float mRangeMin  = -10f, mRangeMax  = 10f;

    /**
     * Both flags stop touches from moving the highlight: mIsScaling lasts from onScaleBegin to
     * onScaleEnd, and mResetByDoubleTap lasts from a double tap until the next ACTION_DOWN.
     */
    private boolean mIsScaling = false;
    private boolean mResetByDoubleTap = false;

    /**
     * Nullable only because the detectors are created in init rather than in a field initializer;
     * every constructor runs init.
     */
    @Nullable private ScaleGestureDetector mScaleDetector;
    @Nullable private GestureDetector      mGestureDetector;

    // ── Constructors ──────────────────────────────────────────────────────
    public FunctionPlotterView(Context context) { super(context); init(); }
    public FunctionPlotterView(Context context, @Nullable AttributeSet attrs) { super(context, attrs); init(); }
    public FunctionPlotterView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init();
    }

    // ── Init ──────────────────────────────────────────────────────────────
    private void init() {
        // Sizes below are given in dp and scaled by density; at density 2, the 2.5 dp curve stroke
        // is 5 px wide.
        float d = getResources().getDisplayMetrics().density;

        mGridPaint.setColor(COLOR_GRID);
        mGridPaint.setStrokeWidth(0.5f * d);
        mGridPaint.setStyle(Paint.Style.STROKE);

        mAxisPaint.setColor(COLOR_AXIS);
        mAxisPaint.setStrokeWidth(1f * d);
        mAxisPaint.setStyle(Paint.Style.STROKE);

        mLabelPaint.setColor(COLOR_AXIS_LABEL);
        mLabelPaint.setTextSize(10f * d);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);

        mCurvePaint.setColor(COLOR_CURVE);
        mCurvePaint.setStrokeWidth(2.5f * d);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint.setStrokeJoin(Paint.Join.ROUND);

        // Compare curve — dashed to distinguish from primary
        mComparePaint.setColor(COLOR_COMPARE);
        mComparePaint.setStrokeWidth(1.8f * d);
        mComparePaint.setStyle(Paint.Style.STROKE);
        mComparePaint.setStrokeCap(Paint.Cap.ROUND);
        mComparePaint.setStrokeJoin(Paint.Join.ROUND);
        // Dashes are 6 dp on and 4 dp off, starting at phase 0.
        mComparePaint.setPathEffect(new DashPathEffect(new float[]{6f * d, 4f * d}, 0));

        // Tap highlight
        mHighlightPaint.setColor(COLOR_HIGHLIGHT);
        mHighlightPaint.setStyle(Paint.Style.FILL);

        // Coordinate label text
        mCoordLabelPaint.setColor(COLOR_COORD_TEXT);
        mCoordLabelPaint.setTextSize(11f * d);
        mCoordLabelPaint.setTextAlign(Paint.Align.LEFT);
        mCoordLabelPaint.setTypeface(Typeface.MONOSPACE);
        mCoordBgPaint.setColor(COLOR_COORD_BG);
        mCoordBgPaint.setStyle(Paint.Style.FILL);

        // Annotation point dots
        mAnnotPointPaint.setStyle(Paint.Style.FILL);

        // Annotation labels
        mAnnotLabelPaint.setColor(COLOR_ANNOT_LABEL_TXT);
        mAnnotLabelPaint.setTextSize(10f * d);
        mAnnotLabelPaint.setTextAlign(Paint.Align.LEFT);
        mAnnotLabelPaint.setTypeface(Typeface.MONOSPACE);
        mAnnotLabelBgPaint.setColor(COLOR_ANNOT_LABEL_BG);
        mAnnotLabelBgPaint.setStyle(Paint.Style.FILL);

        setClickable(true);

        mScaleDetector = new ScaleGestureDetector(getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(@NonNull ScaleGestureDetector detector) {
                    // getScaleFactor is above 1 when the fingers spread, so taking the reciprocal
                    // shrinks the domain span and spreading zooms in.
                    float scaleFactor = 1.0f / detector.getScaleFactor();
                    int   w           = getWidth();
                    // Guards the division by width below; returning true still keeps the detector
                    // tracking the pinch.
                    if (w <= 0) return true;
                    float focusX    = detector.getFocusX();
                    float domainRS  = mDomainMax - mDomainMin;
                    float focusDomain = mDomainMin + (focusX / w) * domainRS;
                    // The new span is clamped to between 2 and 40 math units, which also bounds
                    // the vertical grid lines drawn per frame.
                    float newRS     = Math.max(2f, Math.min(40f, domainRS * scaleFactor));
                    // The focus keeps its screen fraction. Example: domain -10..10, w 1000, focus
                    // at 750 px gives focusDomain 5; spreading by factor 2 makes newRS 10, and
                    // focusFrac 0.75 gives a domain of -2.5..7.5, with 5 still at 75 % of the
                    // width.
                    float focusFrac = (focusDomain - mDomainMin) / domainRS;
                    mDomainMin = focusDomain - focusFrac * newRS;
                    mDomainMax = mDomainMin + newRS;
                    invalidate();
                    return true;
                }
                @Override public boolean onScaleBegin(@NonNull ScaleGestureDetector d) { mIsScaling = true; return true; }
                @Override public void    onScaleEnd  (@NonNull ScaleGestureDetector d) { mIsScaling = false; }
            });

        mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                // After the reset, the flag makes onTouchEvent ignore the rest of the second tap,
                // so the tap that resets does not also place a new highlight.
                @Override
                public boolean onDoubleTap(@NonNull MotionEvent e) { resetView(); mResetByDoubleTap = true; return true; }
            });
    }

    // ── Coordinate mapping ────────────────────────────────────────────────
    private float mapX(float mathX, int w) { return (mathX - mDomainMin) / (mDomainMax - mDomainMin) * w; }
    /**
     * Both mappings are linear, but y is flipped because screen y grows downward: mRangeMin lands
     * on h and mRangeMax on 0. Example: range -10..10 and h 800 put y = 5 at 800 - 15/20 × 800 =
     * 200 px.
     */
    private float mapY(float mathY, int h) { return h - (mathY - mRangeMin) / (mRangeMax - mRangeMin) * h; }

    // ── Public API ────────────────────────────────────────────────────────
    public void setPoints(@Nullable List<ExpressionPlotter.Point> points) {
        // New data restores the default domain and clears the highlight, but leaves compare points
        // and annotations as they were.
        mDomainMin = -10f; mDomainMax = 10f;
        mHighlightPoint = null;
        mPoints = points;
        // A null or empty list keeps the previous range. A NaN y fails both comparisons and is
        // skipped, so it does not affect the bounds.
        if (points != null && !points.isEmpty()) {
            float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            for (ExpressionPlotter.Point p : points) {
                if (p.y < minY) minY = p.y;
                if (p.y > maxY) maxY = p.y;
            }
            // Padding is 10 % of the vertical spread on each side and never less than 0.5. For y
            // from -3 to 7, vPad is 1 and the range becomes -4..8.
            float vPad = Math.max(0.5f, (maxY - minY) * 0.10f);
            mRangeMin = minY - vPad;
            mRangeMax = maxY + vPad;
            float vSpan = mRangeMax - mRangeMin;
            // Flat data gets a span of at least 4 around its middle: a constant y = 3 gives
            // 2.5..3.5 after padding, which then widens to 1..5.
            if (vSpan < 4f) { float mid = (mRangeMin + mRangeMax) / 2f; mRangeMin = mid - 2f; mRangeMax = mid + 2f; }
        }
        invalidate();
    }

    /** Overlays a second (comparison) curve drawn with a dashed style. */
    public void setComparePoints(@Nullable List<ExpressionPlotter.Point> comparePoints) {
        mComparePoints = comparePoints;
        // Expand the vertical range to include compare curve bounds
        if (comparePoints != null && !comparePoints.isEmpty() && mPoints != null) {
            for (ExpressionPlotter.Point p : comparePoints) {
                if (p.y < mRangeMin) mRangeMin = p.y;
                if (p.y > mRangeMax) mRangeMax = p.y;
            }
        }
        invalidate();
    }

    /** Sets annotated critical points (roots, max, min, y-intercept). */
    public void setAnnotations(@Nullable List<AnnotatedPoint> annotations) {
        // The list is kept by reference and read on every draw; entries outside the current
        // viewport are not drawn.
        mAnnotations = annotations;
        invalidate();
    }

    public void clearPoints() {
        // Clears all data but keeps the domain and range as they are.
        mPoints = null; mComparePoints = null; mHighlightPoint = null; mAnnotations = null;
        invalidate();
    }

    public void setDomain(float min, float max) {
        // An empty or inverted interval is ignored, which keeps the mapX denominator nonzero;
        // unlike pinch zoom, no 2 to 40 span limit is applied here.
        if (max > min) { mDomainMin = min; mDomainMax = max; invalidate(); }
    }

    public void resetView() {
        // Only the domain and highlight are reset; the vertical range still fits the last data
        // set.
        mDomainMin = -10f; mDomainMax = 10f;
        mHighlightPoint = null;
        invalidate();
    }

    // ── onDraw ────────────────────────────────────────────────────────────
    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        // Before layout the size is zero and the mappings would have no pixels to map to, so
        // nothing is drawn.
        if (w <= 0 || h <= 0) return;

        // Grid
        for (float gx = (float) Math.ceil(mDomainMin); gx <= mDomainMax; gx += 1f)
            canvas.drawLine(mapX(gx, w), 0, mapX(gx, w), h, mGridPaint);
        // One grid line is drawn per whole unit. The domain span is capped at 40 by pinch zoom,
        // but the range span depends on the data, so horizontal lines are drawn only while they
        // are at least a pixel apart.
        float gy0 = (float) Math.ceil(mRangeMin);
        // The counter i also stops the loop after at most h + 1 lines. With h 800 and a range span
        // of 1000, the span test fails and no horizontal grid lines are drawn.
        for (int i = 0; i <= h && mRangeMax - mRangeMin <= h && gy0 + i <= mRangeMax; i++)
            canvas.drawLine(0, mapY(gy0 + i, h), w, mapY(gy0 + i, h), mGridPaint);

        // Pixel position of the math origin; each axis line is drawn only while it falls inside
        // the view.
        float ox = mapX(0, w), oy = mapY(0, h);
        if (ox >= 0 && ox <= w) canvas.drawLine(ox, 0, ox, h, mAxisPaint);
        if (oy >= 0 && oy <= h) canvas.drawLine(0, oy, w, oy, mAxisPaint);

        // X-axis labels
        if (oy >= 0 && oy <= h) {
            // Tick labels exist only at ±5 and ±10, so a domain zoomed to, say, 1..3 shows no x
            // labels. Each label sits one text height plus 2 px below the x-axis.
            for (int xv : new int[]{-10, -5, 5, 10}) {
                if (xv < mDomainMin || xv > mDomainMax) continue;
                canvas.drawText(String.valueOf(xv), mapX(xv, w), oy + mLabelPaint.getTextSize() + 2f, mLabelPaint);
            }
        }
        // Y-axis labels
        if (ox >= 0 && ox <= w) {
            for (int yv : new int[]{-10, -5, 5, 10}) {
                if (yv < mRangeMin || yv > mRangeMax) continue;
                // Labels sit 12 px left of the y-axis (not scaled by density), and adding half the
                // text size roughly centres them on the tick.
                canvas.drawText(String.valueOf(yv), ox - 12f, mapY(yv, h) + mLabelPaint.getTextSize() / 2f, mLabelPaint);
            }
        }

        // ── Compare curve (drawn first, behind primary) ───────────────
        if (mComparePoints != null && mComparePoints.size() >= 2)
            drawSeriesPath(canvas, mComparePoints, mComparePath, mComparePaint, w, h);

        // ── Primary curve ─────────────────────────────────────────────
        if (mPoints != null && mPoints.size() >= 2)
            drawSeriesPath(canvas, mPoints, mCurvePath, mCurvePaint, w, h);

        // ── Annotations ───────────────────────────────────────────────
        if (mAnnotations != null && !mAnnotations.isEmpty()) {
            // Drawn after both curves so the dots and labels sit on top of the lines.
            drawAnnotations(canvas, w, h);
        }

        // ── Tap highlight ─────────────────────────────────────────────
        if (mHighlightPoint != null) {
            float cx = mapX(mHighlightPoint.x, w);
            float cy = mapY(mHighlightPoint.y, h);
            float r  = 5f * getResources().getDisplayMetrics().density;
            canvas.drawCircle(cx, cy, r, mHighlightPaint);
            String label = String.format(Locale.US, "(%.2f, %.2f)", mHighlightPoint.x, mHighlightPoint.y);
            float pad    = 6f * getResources().getDisplayMetrics().density;
            float textW  = mCoordLabelPaint.measureText(label);
            float textH  = mCoordLabelPaint.getTextSize();
            // The label goes to the right of and above the dot but is clamped to stay on screen:
            // near the right edge its x is capped at w - textW - 2·pad, and near the top its
            // baseline is pushed down to textH + pad.
            float labelX = Math.min(cx + r + pad, w - textW - pad * 2);
            float labelY = Math.max(cy - r - pad, textH + pad);
            canvas.drawRoundRect(labelX - pad / 2, labelY - textH - pad / 2,
                    labelX + textW + pad / 2, labelY + pad / 2,
                    pad / 2, pad / 2, mCoordBgPaint);
            canvas.drawText(label, labelX, labelY - pad / 4f, mCoordLabelPaint);
        }
    }

    // ── Annotation drawing ────────────────────────────────────────────────

    private void drawAnnotations(@NonNull Canvas canvas, int w, int h) {
        float d         = getResources().getDisplayMetrics().density;
        float dotR      = 4f * d;
        float pad       = 6f * d;
        float lineH     = mAnnotLabelPaint.getTextSize();

        // Holds the label boxes already drawn in this pass, so annotations earlier in the list win
        // any overlap.
        List<RectF> placed = new ArrayList<>();  // for simple overlap avoidance

        for (AnnotatedPoint ap : mAnnotations) {
            // Points outside the viewport are skipped before placement, so they reserve no label
            // space.
            if (ap.x < mDomainMin || ap.x > mDomainMax) continue;
            if (ap.y < mRangeMin  || ap.y > mRangeMax)  continue;

            // Pick colour by type
            int color;
            switch (ap.type) {
                case ROOT:         color = COLOR_ANNOT_ROOT;  break;
                case EXTREMUM_MAX: color = COLOR_ANNOT_MAX;   break;
                case EXTREMUM_MIN: color = COLOR_ANNOT_MIN;   break;
                case Y_INTERCEPT:  color = COLOR_ANNOT_Y_INT; break;
                // Each of the four enum values has its own case; the default uses the root colour.
                default:           color = COLOR_ANNOT_ROOT;  break;
            }

            mAnnotPointPaint.setColor(color);
            float cx = mapX(ap.x, w);
            float cy = mapY(ap.y, h);
            canvas.drawCircle(cx, cy, dotR, mAnnotPointPaint);

            // Label, placed above and to the right of the dot
            float labelW = mAnnotLabelPaint.measureText(ap.label) + 2 * dotR;
            float labelH = lineH + 2 * dotR;
            float lx = cx + dotR + pad;
            float ly = cy - dotR - labelH - pad / 2f;

            // Keep label on-screen
            if (lx + labelW > w) lx = cx - dotR - pad - labelW;
            if (lx < 0) lx = 0;
            if (ly < 0) ly = cy + dotR + pad / 2f;
            if (ly + labelH > h) ly = h - labelH;

            // Very simple overlap avoidance: skip if intersects with already placed
            RectF candidate = new RectF(lx, ly, lx + labelW, ly + labelH);
            boolean overlap = false;
            for (RectF r : placed) {
                if (RectF.intersects(r, candidate)) { overlap = true; break; }
            }
            // The dot was already drawn above, so an overlapping label is dropped while its dot
            // stays visible.
            if (overlap) continue;

            canvas.drawRoundRect(candidate, dotR / 2f, dotR / 2f, mAnnotLabelBgPaint);
            // The text is inset by dotR from the box's left edge, with its baseline one line
            // height plus half of dotR below the box top.
            canvas.drawText(ap.label, lx + dotR, ly + lineH + dotR / 2f, mAnnotLabelPaint);
            placed.add(candidate);
        }
    }

    // ── Path builder ──────────────────────────────────────────────────────
    private void drawSeriesPath(@NonNull Canvas canvas,
                                @NonNull List<ExpressionPlotter.Point> pts,
                                @NonNull Path path,
                                @NonNull Paint paint,
                                int w, int h) {
        // Clearing the reused path keeps subpaths from earlier frames from being drawn again.
        path.reset();
        boolean moved = false; float prevY = 0;
        for (ExpressionPlotter.Point p : pts) {
            float sx = mapX(p.x, w), sy = mapY(p.y, h);
            // Undefined samples break the curve into separate subpaths.
            if (Float.isNaN(sx) || Float.isInfinite(sx) || Float.isNaN(sy) || Float.isInfinite(sy)) { moved = false; continue; }
            // A jump of more than 1.5 view heights between neighbouring samples (1200 px when h is
            // 800), such as the sign flip across a pole, starts a new subpath, so no near-vertical
            // line joins the two sides.
            if (moved && Math.abs(sy - prevY) > h * 1.5f) moved = false;
            if (!moved) { path.moveTo(sx, sy); moved = true; }
            else path.lineTo(sx, sy);
            prevY = sy;
        }
        // The whole series is stroked in one call, and any parts outside the view are clipped by
        // the canvas.
        canvas.drawPath(path, paint);
    }

    // ── Touch ─────────────────────────────────────────────────────────────
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The order matters: the flag is cleared here before the gesture detector runs, because
        // onDoubleTap fires on this same second ACTION_DOWN and sets the flag again.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mResetByDoubleTap = false;
        // Both detectors see every event, including ones the highlight logic below ignores, so
        // pinch and double-tap tracking stays complete.
        if (mScaleDetector != null) mScaleDetector.onTouchEvent(event);
        if (mGestureDetector != null) mGestureDetector.onTouchEvent(event);

        // Multi-touch, active pinches and the rest of a double-tap reset are consumed without
        // moving the highlight.
        if (!mIsScaling && !mResetByDoubleTap && event.getPointerCount() <= 1) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_MOVE
                    || action == MotionEvent.ACTION_UP) {
                // Snap the highlight to the sample closest to the touch x
                if (mPoints != null && !mPoints.isEmpty()) {
                    int w = getWidth();
                    // With zero width the touch x cannot be converted to a math x, so the event is
                    // consumed without changing anything.
                    if (w <= 0) return true;
                    // The search converts the touch x to a math x and scans every sample. Because
                    // the test is strict, the first of two equally close samples wins. The
                    // highlight takes the sample's own y, not the finger's.
                    float mathX   = mDomainMin + (event.getX() / w) * (mDomainMax - mDomainMin);
                    float bestDX  = Float.POSITIVE_INFINITY;
                    ExpressionPlotter.Point closest = null;
                    for (ExpressionPlotter.Point p : mPoints) {
                        float dx = Math.abs(p.x - mathX);
                        if (dx < bestDX) { bestDX = dx; closest = p; }
                    }
                    if (closest != null) { mHighlightPoint = closest; invalidate(); }
                }
            } else {
                // Other single-pointer actions, such as ACTION_CANCEL, get the default View
                // handling.
                return super.onTouchEvent(event);
            }
        }
        // All other events are consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
