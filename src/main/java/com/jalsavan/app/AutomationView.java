/*
 * Renders and edits an automation curve for one parameter over a 768-tick pattern, with pinch
 * zoom, ruler panning, and drawing or point tools. Touches become snapped ticks and 0..1 values
 * through the coordinate helpers, and beginEdit and continueEdit write them into the ParamStore.
 * The store calls back onParamsChanged so the view redraws. onDraw reads the store, the mixer and
 * the audio engine every frame, and keeps re-posting itself while shown so the playhead and live
 * value stay current.
 */
package com.jalsavan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;

/**
 * Registers itself as a store listener at construction, so detach must be called before the view
 * is discarded to stop callbacks.
 */
public class AutomationView extends View implements ParamStore.Listener {

    /**
     * DRAW writes straight line segments as the finger moves. POINTS grabs, moves, adds or removes
     * single points.
     */
    enum Tool { DRAW, POINTS }

    /**
     * Parallel to GRID_TICKS by index: gridIndex picks the label here and the snap interval there.
     */
    static final String[] GRID_NAMES = { "1/8", "1/16", "1/32", "Livre" };
    /** Snap interval in ticks for each grid option. */
    static final int[] GRID_TICKS = { 48, 24, 12, 6 };

    private final ParamStore params;
    private final MixerState mixer;
    private final ScaleGestureDetector pinch;

    /**
     * Which parameter is shown and edited; every store, format and engine lookup uses it.
     */
    private int paramId = Params.volume(0);
    private Tool tool = Tool.DRAW;
    /**
     * Index into GRID_TICKS and GRID_NAMES, so it must stay within 0..3 or snappedTick will throw.
     */
    private int gridIndex = 1;
    /** Visible span in ticks. */
    private float viewTicks = 768f;
    /**
     * Leftmost visible tick; clampView keeps it within 0..768-viewTicks.
     */
    private float viewStart;
    /**
     * Set by a second finger or a scale begin, and cleared only on the next ACTION_DOWN, so the
     * rest of a pinch gesture never edits.
     */
    private boolean pinching;

    private final float axisWidth;
    private final float rulerHeight;
    private final float pointRadius;
    private final float grabRadius;

    // Interaction state
    private ParamStore.Point dragged;
    /**
     * Tick reached by the previous DRAW step; the next segment starts here.
     */
    private int lastTick;
    private float downX;
    /** Single-finger gesture pans only when it starts on the ruler. */
    private boolean panning;
    private float panStart;
    private float downY;
    /**
     * Becomes true once the finger passes the touch slop from the down point on either axis.
     */
    private boolean moved;
    /** Edit waiting for the finger to move past the touch slop or lift. */
    private boolean editPending;
    /** The current tap created a new point (rather than grabbing an existing one). */
    private boolean tappedNewPoint;
    private final float touchSlop;
    /**
     * When null, the top-right text shows the live engine value instead.
     */
    private String readout;

    // Paints
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint();
    private final Paint curve = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ruler = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint note = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint readoutText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path diamond = new Path();
    private final Paint areaFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public AutomationView(Context context, ParamStore params, MixerState mixer) {
        super(context);
        this.params = params;
        this.mixer = mixer;
        params.addListener(this);
        if (Ui.ample(context)) viewTicks = 384f;
        // Every touch event reaches this detector first, so onScaleBegin can cancel a pending edit
        // before onTouchEvent acts on the same event.
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float lastFocus;

            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                pinching = true;
                // A two-finger gesture must never edit the curve it grabs.
                editPending = false;
                dragged = null;
                readout = null;
                lastFocus = d.getFocusX();
                return true;
            }

            @Override public boolean onScale(ScaleGestureDetector d) {
                float width = right() - left();
                float focus = d.getFocusX();
                float from = d.getPreviousSpanX();
                float to = d.getCurrentSpanX();
                // Tick under the focus point before zooming, so the zoom can keep that tick under
                // the fingers.
                float anchor = viewStart + (focus - left()) / width * viewTicks;
                // The span ratio is applied only when both spans are wider than 40 px. For
                // example, spreading from 200 to 400 px halves viewTicks from 768 to 384, and the
                // result is bounded to 48..768.
                if (from > 40f && to > 40f)
                    viewTicks = Math.max(48f,
                            Math.min(768f, viewTicks * from / to));
                // Puts viewStart back so the anchor tick lands at the same x after the span
                // change.
                viewStart = anchor - (focus - left()) / width * viewTicks;
                // Follow the fingers' drift.
                viewStart -= (focus - lastFocus) / width * viewTicks;
                lastFocus = focus;
                clampView();
                invalidate();
                return true;
            }
        });
        // With quick scale off, only a real two-finger pinch zooms.
        pinch.setQuickScaleEnabled(false);

        axisWidth = Theme.dp(context, 64);
        rulerHeight = Theme.dp(context, 20);
        pointRadius = Theme.dp(context, 5);
        grabRadius = Theme.dp(context, 22);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        curve.setStyle(Paint.Style.STROKE);
        curve.setStrokeWidth(Theme.dp(context, 2));
        curve.setStrokeJoin(Paint.Join.ROUND);
        dashed.setStyle(Paint.Style.STROKE);
        dashed.setStrokeWidth(Theme.dp(context, 1.5f));
        dashed.setPathEffect(new DashPathEffect(
                new float[] { Theme.dp(context, 6), Theme.dp(context, 5) }, 0));
        pointStroke.setStyle(Paint.Style.STROKE);
        pointStroke.setStrokeWidth(Theme.dp(context, 2));
        axisText.setTypeface(Theme.MONO);
        axisText.setTextSize(Theme.sp(context, 10));
        axisText.setColor(0xFFA99D94);
        axisText.setTextAlign(Paint.Align.RIGHT);
        ruler.setTypeface(Theme.MONO);
        ruler.setTextSize(Theme.sp(context, 10));
        note.setTextSize(Theme.sp(context, 13));
        note.setTypeface(Theme.SANS);
        note.setColor(0xFFA99D94);
        note.setTextAlign(Paint.Align.CENTER);
        readoutText.setTypeface(Theme.MONO);
        readoutText.setTextSize(Theme.sp(context, 12));
        readoutText.setColor(0xFFFF9A2E);
        readoutText.setShadowLayer(Theme.dp(context, 6), 0, 0, 0xCCFF6A00);
        readoutText.setTextAlign(Paint.Align.RIGHT);
        curve.setStrokeWidth(Theme.dp(context, 2.5f));
        curve.setShadowLayer(Theme.dp(context, 6), 0, 0, 0xCCFF6A00);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(Theme.dp(context, 1));
        pointStroke.setStrokeWidth(Theme.dp(context, 1.5f));
        playheadPaint.setShadowLayer(Theme.dp(context, 6), 0, 0, 0xFFFF8A1F);
        setContentDescription("Editor de automação");
    }

    /** Stop observing the store. */
    void detach() {
        // Undoes the addListener call in the constructor; after it runs, store changes no longer
        // trigger redraws.
        params.removeListener(this);
    }

    void setParam(int paramId) {
        this.paramId = paramId;
        invalidate();
    }

    int param() { return paramId; }

    void setTool(Tool tool) { this.tool = tool; }

    Tool tool() { return tool; }

    /**
     * This does not redraw, because the grid only affects snapping of later edits.
     */
    void setGridIndex(int gridIndex) { this.gridIndex = gridIndex; }

    int gridIndex() { return gridIndex; }

    @Override public void onParamsChanged(int changedParamId) {
        // Changes to other parameters are ignored, since only paramId is drawn.
        if (changedParamId == paramId) invalidate();
    }

    private float left() { return axisWidth; }

    private float right() { return getWidth() - Theme.dp(getContext(), 4); }

    private float top() { return rulerHeight + Theme.dp(getContext(), 8); }

    private float bottom() { return getHeight() - Theme.dp(getContext(), 8); }

    private float xForTick(float tick) {
        // Maps ticks linearly across the plot. With viewStart 192 and viewTicks 384, tick 384
        // lands halfway between left() and right().
        return left() + (tick - viewStart) / viewTicks * (right() - left());
    }

    private void clampView() {
        // At full zoom-out (viewTicks 768), this forces viewStart to 0.
        viewStart = Math.max(0, Math.min(768f - viewTicks, viewStart));
    }

    private float yForValue(float value) {
        // Value 0 maps to bottom() and value 1 maps to top().
        return bottom() - value * (bottom() - top());
    }

    /**
     * Inverse of xForTick, rounded to the nearest grid multiple and clamped to 0..768. With a 1/16
     * grid (24), a raw tick of 390 rounds to 16 × 24 = 384.
     */
    private int snappedTick(float x) {
        float tick = viewStart
                + (x - left()) / (right() - left()) * viewTicks;
        int t = GRID_TICKS[gridIndex];
        return Math.max(0, Math.min(768, Math.round(tick / t) * t));
    }

    private float valueAt(float y) {
        // Touches above the plot give 1 and touches below it give 0.
        return Math.max(0f, Math.min(1f, (bottom() - y) / (bottom() - top())));
    }

    /** Base-value fallback for when no automation exists. */
    private float baseValue() {
        // Low ids read the mixer volume for that channel.
        if (paramId < Params.CHANNELS) return mixer.volume(paramId);
        // Pan is shifted by one and halved, so a pan of -1 draws at 0, 0 at 0.5, and 1 at 1.
        if (paramId < 26) return (mixer.pan(paramId - Params.CHANNELS) + 1f) * 0.5f;
        return params.base(paramId);
    }

    @Override protected void onDraw(Canvas canvas) {
        Params.Info info = Params.info(paramId);
        int color = Tracks.color(info.track);
        float l = left(), r = right(), t = top(), b = bottom();
        float w = r - l;

        float now = AudioEngine.getParamValue(paramId);
        // An active edit shows the value being written; otherwise the text shows the engine's
        // current value.
        String readText = readout != null
                ? readout : "Agora " + info.format(now);
        // Left edge of the right-aligned readout, with a 12 dp gap, so ruler labels can stop
        // before it.
        float readoutLeft = r - readoutText.measureText(readText) - Theme.dp(getContext(), 12);

        // Ruler
        for (int bar = 0; bar < 8; bar++) {
            // Bars are 96 ticks apart, giving 8 bars across the pattern. Labels read bar/4+1 .
            // bar%4+1, so bar 5 prints 2.2.
            float x = xForTick(bar * 96);
            if (x < l - 1) continue;
            // Each label is given 30 dp; later bars are further right, so the loop can stop at the
            // first one that would overlap.
            if (x + Theme.dp(getContext(), 30) > readoutLeft) break; // don't run under the readout
            ruler.setColor(bar % 4 == 0 ? 0xFFD8CFC8 : 0xFF8C817A);
            canvas.drawText((bar / 4 + 1) + "." + (bar % 4 + 1),
                    x + Theme.dp(getContext(), 4), rulerHeight - Theme.dp(getContext(), 6), ruler);
        }

        rect.set(l, t, r, b);
        fill.setColor(0xFF0B0909);
        canvas.drawRoundRect(rect, Theme.dp(getContext(), 10), Theme.dp(getContext(), 10), fill);
        line.setColor(0xFF221A15);
        border.setColor(0xFF221A15);
        canvas.drawRoundRect(rect, Theme.dp(getContext(), 10), Theme.dp(getContext(), 10), border);

        canvas.save();
        canvas.clipRect(l, t, r, b);
        // Grid lines every 24 ticks.
        for (int beat = 1; beat < 32; beat++) {
            // There are 31 lines at 24-tick steps. Every 16th line (tick 384) is brightest, and
            // every 4th line is mid-tone.
            line.setColor(beat % 16 == 0 ? 0xFF4A3526
                    : beat % 4 == 0 ? 0xFF241C17 : 0xFF141010);
            float x = xForTick(beat * 24);
            canvas.drawRect(x, t, x + 1, b, line);
        }
        // Horizontal levels: 0, 25, 50, 75, 100 %.
        for (int q = 0; q <= 4; q++) {
            float y = yForValue(q / 4f);
            line.setColor(q == 2 ? 0xFF2C221B : 0xFF141010);
            canvas.drawRect(l, y, r, y + 1, line);
        }

        List<ParamStore.Point> points = params.points(paramId);
        // With no points, a dashed line shows the fallback value. The hint goes in the half of the
        // plot away from that line.
        if (points.isEmpty()) {
            dashed.setColor(color);
            float y = yForValue(baseValue());
            canvas.drawLine(l, y, r, y, dashed);
            canvas.drawText("Sem automação: desenhe para criar uma curva",
                    (l + r) / 2, y > (t + b) / 2
                            ? t + Theme.dp(getContext(), 28) : b - Theme.dp(getContext(), 16), note);
        } else {
            path.reset();
            // The curve holds the first point's value from tick 0 and the last point's value to
            // tick 768, so it always spans the whole pattern.
            float start = xForTick(0), end = xForTick(768);
            path.moveTo(start, yForValue(points.get(0).value));
            for (ParamStore.Point p : points)
                path.lineTo(xForTick(p.tick), yForValue(p.value));
            path.lineTo(end, yForValue(points.get(points.size() - 1).value));
            // Filled area under the curve, fading toward the bottom.
            Path body = new Path(path);
            // Copies the stroke path and closes it along the bottom edge to form the
            // gradient-filled area.
            body.lineTo(end, b);
            body.lineTo(start, b);
            body.close();
            areaFill.setShader(new LinearGradient(0, t, 0, b,
                    0x61FF6A00, 0x05FF3D00,
                    Shader.TileMode.CLAMP));
            canvas.drawPath(body, areaFill);
            curve.setShader(new LinearGradient(l, 0, r, 0,
                    new int[] { 0xFFFFB000, 0xFFFF6A00, 0xFFFFB000 }, null, Shader.TileMode.CLAMP));
            canvas.drawPath(path, curve);

            boolean pointsTool = tool == Tool.POINTS;
            // Markers are drawn 30% larger in POINTS mode, where they are the edit targets.
            float radius = pointsTool ? pointRadius * 1.3f : pointRadius;
            pointStroke.setColor(0xFFFF6A00);
            for (ParamStore.Point p : points) {
                float cx = xForTick(p.tick), cy = yForValue(p.value);
                diamond.reset();
                diamond.moveTo(cx, cy - radius);
                diamond.lineTo(cx + radius, cy);
                diamond.lineTo(cx, cy + radius);
                diamond.lineTo(cx - radius, cy);
                diamond.close();
                // Compared by identity, so only the exact object being dragged is highlighted.
                fill.setColor(p == dragged ? 0xFFFFF3DC : 0xFFFFE7C2);
                canvas.drawPath(diamond, fill);
                canvas.drawPath(diamond, pointStroke);
            }
        }

        // Now line
        int step = AudioEngine.getCurrentStep();
        // A negative step means there is no playhead. Steps are 24 ticks apart, and the dot marks
        // the engine's live value on the playhead.
        if (step >= 0) {
            float x = xForTick(step * 24);
            playheadPaint.setColor(0xFFFFE08A);
            canvas.drawRect(x, t, x + Theme.dp(getContext(), 2), b, playheadPaint);
            canvas.drawCircle(x + Theme.dp(getContext(), 1), yForValue(now), Theme.dp(getContext(), 4), playheadPaint);
        }
        canvas.restore();

        // Axis labels
        float ax = l - Theme.dp(getContext(), 8);
        // ascent() is negative, so shifting by half of it drops the 100% label's baseline below
        // the top edge; the middle label is centred on 0.5.
        canvas.drawText(info.format(1f), ax, t - axisText.ascent() / 2f, axisText);
        canvas.drawText(info.format(0.5f), ax, yForValue(0.5f) - (axisText.ascent() + axisText.descent()) / 2f, axisText);
        canvas.drawText(info.format(0f), ax, b, axisText);

        // Minimap: the visible portion of the pattern
        if (viewTicks < 767f) {
            // Shown only when zoomed in (viewTicks below 767). With viewStart 192 and viewTicks
            // 384, the orange bar covers 25% to 75% of the width.
            float mapY = rulerHeight + Theme.dp(getContext(), 2);
            fill.setColor(0xFF1E1713);
            canvas.drawRect(l, mapY, r, mapY + Theme.dp(getContext(), 3), fill);
            fill.setColor(0xFFFF6A00);
            canvas.drawRect(l + viewStart / 768f * w, mapY,
                    l + (viewStart + viewTicks) / 768f * w,
                    mapY + Theme.dp(getContext(), 3), fill);
        }

        // Readout
        canvas.drawText(readText, r, rulerHeight - Theme.dp(getContext(), 6), readoutText);

        // Re-posting every frame while visible keeps the playhead moving even without store
        // changes.
        if (isShown()) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Fed before the switch, so the scale callbacks have already updated pinching and
        // viewStart for this event.
        pinch.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the parent from intercepting the gesture
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = x;
                downY = y;
                moved = false;
                pinching = false;
                // Touches on the ruler pan the view
                panning = y < top();
                // Panning is measured from this start value plus the total finger offset, so
                // rounding does not accumulate across moves.
                panStart = viewStart;
                // Edits wait until the finger moves or lifts
                editPending = !panning;
                dragged = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any multi-finger move is left entirely to the scale detector.
                if (pinching || event.getPointerCount() > 1) break;
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) moved = true;
                if (panning) {
                    // Dragging right moves earlier ticks into view. At viewTicks 384, a drag of a
                    // quarter of the width subtracts 96 ticks.
                    viewStart = panStart - (x - downX) / (right() - left()) * viewTicks;
                    clampView();
                    invalidate();
                    break;
                }
                if (editPending) {
                    if (!moved) break; // nothing to edit until the finger leaves the slop
                    // The edit starts at the down point, not the current one, so the first segment
                    // covers the whole movement past the slop.
                    beginEdit(downX, downY);
                }
                continueEdit(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels any pending single-finger edit
                editPending = false;
                dragged = null;
                readout = null;
                pinching = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                // A tap is a gesture that never pinched, never panned, and never passed the slop,
                // because moving would already have consumed editPending.
                boolean wasTap = !pinching && !panning && editPending;
                // In POINTS mode, tapping empty space adds a point and leaves it. Tapping within
                // grab range of an existing point removes that point.
                if (wasTap) {
                    // A tap edits at the touch point; in point mode tapping an existing point removes it
                    beginEdit(downX, downY);
                    if (tool == Tool.POINTS && dragged != null && !tappedNewPoint)
                        params.removePoint(paramId, dragged);
                }
                editPending = false;
                tappedNewPoint = false;
                dragged = null;
                readout = null;
                invalidate();
                performClick();
                break;
            }
            // Cancel, pointer-up and any other action drop the current edit and readout without
            // writing anything further.
            default:
                editPending = false;
                dragged = null;
                readout = null;
                invalidate();
                break;
        }
        // Every event is consumed, so the view receives the full gesture sequence.
        return true;
    }

    /** Starts an edit interaction at (x, y). */
    private void beginEdit(float x, float y) {
        editPending = false;
        int tick = snappedTick(x);
        float value = valueAt(y);
        if (tool == Tool.DRAW) {
            lastTick = tick;
            // A zero-length segment at one tick sets the curve there to the touched value.
            params.drawLine(paramId, tick, value, tick, value, GRID_TICKS[gridIndex]);
        } else {
            // Grabs the closest existing point within grab range. A new point is created only when
            // none is close enough, and tappedNewPoint records which case occurred.
            dragged = nearestPoint(x, y);
            tappedNewPoint = false;
            if (dragged == null) {
                dragged = params.addPoint(paramId, tick, value);
                tappedNewPoint = true;
            }
        }
        showReadout(value);
    }

    /** Continues the current edit toward (x, y). */
    private void continueEdit(float x, float y) {
        int tick = snappedTick(x);
        float value = valueAt(y);
        if (tool == Tool.DRAW) {
            // Draw from the curve's value at lastTick to the current point.
            float startValue = valueAtTick(lastTick);
            // When the finger stays on the same snapped tick, the start value becomes the new
            // value, so the segment just overwrites that tick. Otherwise the segment runs from the
            // curve's existing value at lastTick.
            params.drawLine(paramId, lastTick,
                    tick == lastTick ? value : startValue, tick, value,
                    GRID_TICKS[gridIndex]);
            lastTick = tick;
        } else if (dragged != null) {
            // Once grabbed, a point stays attached until the gesture ends, even if it passes other
            // points.
            params.movePoint(paramId, dragged, tick, value);
        }
        showReadout(value);
    }

    @Override public boolean performClick() {
        // Called from every ACTION_UP so that click handling and accessibility see the gesture.
        return super.performClick();
    }

    private void showReadout(float value) {
        // Formats with the parameter's own units and triggers a redraw.
        readout = Params.info(paramId).format(value);
        invalidate();
    }

    /** Interpolated curve value at 'tick' (base value if empty). */
    private float valueAtTick(int tick) {
        List<ParamStore.Point> pts = params.points(paramId);
        if (pts.isEmpty()) return baseValue();
        // An exact tick match returns that point's stored value.
        for (ParamStore.Point p : pts) if (p.tick == tick) return p.value;
        // Ticks before the first point hold the first point's value. The scans treat the list as
        // sorted by tick.
        if (tick <= pts.get(0).tick) return pts.get(0).value;
        for (int i = 1; i < pts.size(); i++) {
            ParamStore.Point a = pts.get(i - 1), b = pts.get(i);
            if (tick <= b.tick) {
                // For a = (0, 0.2) and b = (96, 0.6), tick 48 gives 0.2 + 0.4 × 48/96 = 0.4. The
                // max(1, …) avoids dividing by zero when two points share a tick.
                return a.value + (b.value - a.value)
                        * (tick - a.tick) / Math.max(1, b.tick - a.tick);
            }
        }
        // Ticks after the last point hold the last point's value.
        return pts.get(pts.size() - 1).value;
    }

    private ParamStore.Point nearestPoint(float x, float y) {
        ParamStore.Point best = null;
        // Starting from grabRadius means only points strictly closer than that radius can be
        // picked.
        float bestDist = grabRadius;
        for (ParamStore.Point p : params.points(paramId)) {
            float dist = (float) Math.hypot(xForTick(p.tick) - x, yForValue(p.value) - y);
            // The strict comparison means that on a tie, the earlier point in the list wins.
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }
}
