/*
 * Keeps, for every parameter id, a clamped 0–1 base value and an automation lane of (tick, value)
 * points held sorted by tick and capped at MAX_POINTS. Each lane edit clamps its input, re-sorts,
 * sends the whole lane to AudioEngine and then notifies listeners with the id, so engine and UI
 * stay in step. Callers hold Point objects obtained from points() and hand them back to movePoint
 * or removePoint, which act on those same instances.
 */
package com.jalsavan.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds every automatable parameter — the 26 mixer lanes (volume/pan per
 * channel), kick and hi-hat decay, 2 bass controls, and 8 per-track synth
 * tones. Keeps each parameter's base value plus an optional automation
 * curve and forwards both to the native engine.
 */
final class ParamStore {
    static final int MAX_POINTS = 160;
    private final float[] base = new float[Params.COUNT];
    private final List<List<Point>> lanes = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    ParamStore() {
        for (int i = 0; i < Params.COUNT; i++) {
            lanes.add(new ArrayList<>());
        }
        resetAll();
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void resetAll() {
        for (int id = 0; id < Params.COUNT; id++) {
            lanes.get(id).clear();
            // Pushing the emptied lane clears any automation the engine still holds for this id.
            push(id);
            // Mixer ids keep no base value here; only the other parameters are initialized.
            if (!Params.isMixer(id)) {
                setBase(id, Params.info(id).defaultNormalized());
            }
        }
    }

    float base(int id) {
        return base[id];
    }

    /** Ignored for mixer ids. */
    void setBase(int id, float value) {
        if (Params.isMixer(id)) return;
        base[id] = Math.max(0f, Math.min(1f, value));
        AudioEngine.setParamBase(id, base[id]);
        notifyChanged(id);
    }

    boolean isAutomated(int id) {
        return !lanes.get(id).isEmpty();
    }

    List<Point> points(int id) {
        // Read-only view over the live Point objects, which change in place when movePoint runs;
        // copyPoints returns detached copies instead.
        return Collections.unmodifiableList(lanes.get(id));
    }

    List<Point> copyPoints(int id) {
        List<Point> copy = new ArrayList<>();
        for (Point point : lanes.get(id)) {
            copy.add(new Point(point.tick, point.value));
        }
        return copy;
    }

    /** Replaces a lane wholesale. */
    void setPoints(int id, List<Point> points) {
        List<Point> lane = lanes.get(id);
        lane.clear();
        for (Point p : points) {
            // Input beyond MAX_POINTS is dropped in input order, before sorting, so the kept
            // points are the first 160 given rather than the earliest ticks; duplicate ticks are
            // kept.
            if (lane.size() >= MAX_POINTS) break;
            lane.add(new Point(clampTick(p.tick), clampValue(p.value)));
        }
        sort(lane);
        push(id);
    }

    void clear(int id) {
        lanes.get(id).clear();
        push(id);
    }

    /**
     * Replaces every point between the two ticks with a straight ramp sampled on a step grid; step
     * must be positive. Example: from tick 10 at 0.2 to tick 58 at 0.8 with step 24 removes points
     * in 10..58 and adds 10→0.2, 24→0.375, 48→0.675, 58→0.8.
     */
    void drawLine(int id, int fromTick, float fromValue, int toTick, float toValue, int step) {
        int left = clampTick(Math.min(fromTick, toTick));
        int right = clampTick(Math.max(fromTick, toTick));
        float leftValue = clampValue(fromTick <= toTick ? fromValue : toValue);
        float rightValue = clampValue(fromTick <= toTick ? toValue : fromValue);
        List<Point> lane = lanes.get(id);
        for (int i = lane.size() - 1; i >= 0; i--) {
            int tick = lane.get(i).tick;
            if (tick >= left && tick <= right) {
                lane.remove(i);
            }
        }
        lane.add(new Point(left, leftValue));
        // The first sample is the next multiple of step above left, so inner points land on the
        // grid regardless of where the line starts.
        for (int tick = ((left / step) + 1) * step; tick < right; tick += step) {
            float t = (float) (tick - left) / (right - left);
            lane.add(new Point(tick, leftValue + (rightValue - leftValue) * t));
        }
        if (right != left) {
            lane.add(new Point(right, rightValue));
        }
        sort(lane);
        // Trimming removes from the middle, so the lane's first and last points survive.
        while (lane.size() > MAX_POINTS) {
            lane.remove(lane.size() / 2);
        }
        push(id);
    }

    Point addPoint(int id, int tick, float value) {
        List<Point> lane = lanes.get(id);
        int clampedTick = clampTick(tick);
        // A point already at the clamped tick is replaced rather than duplicated; if the lane is
        // still full afterwards, null is returned and nothing is added.
        for (int i = lane.size() - 1; i >= 0; i--) {
            if (lane.get(i).tick == clampedTick) {
                lane.remove(i);
            }
        }
        if (lane.size() >= MAX_POINTS) return null;
        Point point = new Point(clampedTick, clampValue(value));
        lane.add(point);
        sort(lane);
        push(id);
        return point;
    }

    void movePoint(int id, Point point, int tick, float value) {
        // Mutates the caller's instance, then re-sorts because the new tick may pass its
        // neighbours.
        point.tick = clampTick(tick);
        point.value = clampValue(value);
        sort(lanes.get(id));
        push(id);
    }

    void removePoint(int id, Point point) {
        if (lanes.get(id).remove(point)) {
            push(id);
        }
    }

    private void push(int id) {
        List<Point> lane = lanes.get(id);
        // The arrays follow the lane's order, which callers keep sorted by tick before pushing.
        int[] ticks = new int[lane.size()];
        float[] values = new float[lane.size()];
        for (int i = 0; i < lane.size(); i++) {
            ticks[i] = lane.get(i).tick;
            values[i] = lane.get(i).value;
        }
        AudioEngine.setAutomation(id, ticks, values);
        notifyChanged(id);
    }

    private void notifyChanged(int id) {
        // Listeners run synchronously after the engine call, on every base or lane change.
        for (Listener listener : listeners) {
            listener.onParamsChanged(id);
        }
    }

    private static void sort(List<Point> lane) {
        Collections.sort(lane, (a, b) -> Integer.compare(a.tick, b.tick));
    }

    private static int clampTick(int tick) {
        return Math.max(0, Math.min(768, tick));
    }

    private static float clampValue(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    interface Listener {
        void onParamsChanged(int id);
    }

    static final class Point {
        int tick;
        float value;

        Point(int tick, float value) {
            this.tick = tick;
            this.value = value;
        }
    }
}
