package com.jalsavan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A Piano Roll editor:
 *
 * <ul>
 *   <li>one finger works the grid — tap to draw, drag to move, and press-and-hold then
 *       drag to rubber-band a selection;</li>
 *   <li>one finger on the key column scrolls the pitch axis and reports the key pressed
 *       to the {@link KeyListener};</li>
 *   <li>two fingers navigate — pinch to zoom, drag to pan, and the zoom is anchored to
 *       the point between the fingers;</li>
 *   <li>a mouse wheel pans, shift+wheel pans time, ctrl+wheel zooms;</li>
 *   <li>selected notes can be copied, pasted and duplicated, and drawn notes can be
 *       stacked into chords of the active scale.</li>
 * </ul>
 */
public class PianoRollView extends View {

    /** Note names, indexed by MIDI pitch class. */
    private static final String[] NOTE_NAMES = {
            "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** Scale type names; the last one is chromatic. */
    static final String[] SCALE_TYPES = {
            "menor", "maior", "pentatônica menor", "pentatônica maior",
            "menor harmônica", "dórica", "cromática",
    };

    /** The intervals (in semitones, from the root) behind every scale in {@link #SCALE_TYPES}. */
    private static final int[][] SCALE_STEPS = {
            {0, 2, 3, 5, 7, 8, 10},
            {0, 2, 4, 5, 7, 9, 11},
            {0, 3, 5, 7, 10},
            {0, 2, 4, 7, 9},
            {0, 2, 3, 5, 7, 8, 11},
            {0, 2, 3, 5, 7, 9, 10},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
    };

    static final String[] ROOT_NAMES = {
            "Dó", "Dó#", "Ré", "Mi♭", "Mi", "Fá", "Fá#", "Sol", "Lá♭", "Lá", "Si♭", "Si"};

    /** Colours from the softest to the hardest velocity, blended by {@link #velocityColor(float)}. */
    private static final int[] VELOCITY_COLORS = {
            0xFF6E1F4A,
            0xFFD8322A,
            0xFFFF6A00,
            0xFFFFB000,
            0xFFFFE6A3,
    };

    /** Index of the last scale entry, the chromatic "no constraint" option. */
    static final int CHROMATIC = SCALE_TYPES.length - 1;

    /** Chord shapes a drawn note is stacked into. */
    static final String[] CHORD_NAMES = {"Nota", "Tríade", "Sétima", "Power"};
    static final int CHORD_SINGLE = 0, CHORD_TRIAD = 1, CHORD_SEVENTH = 2, CHORD_POWER = 3;

    /** Grid options, coarsest first; the last one is free placement. */
    static final String[] GRID_NAMES = {"1/8", "1/16", "1/32", "Livre"};
    static final int[] GRID_TICKS = {
            48,
            24,
            12,
            1,
    };

    /** How the roll is being used. */
    enum Tool { DRAW, SELECT, ERASE }

    /** Height of the velocity lane and the gap between it and the grid, in pixels. */
    private final float laneHeight;
    private final float laneGap;

    /** Distance from a note's right end within which a press resizes it instead of moving it. */
    private final float grabSlop;

    private final PianoRollModel model;

    private Tool tool = Tool.DRAW;
    private Scale scale = new Scale(0, 0);
    private int chordIndex = CHORD_SINGLE;

    /** The extra chord notes added along with the last note drawn. */
    private final List<PianoRollModel.Note> chordPartners = new ArrayList<>();

    private int gridIndex = 1; // 1/16
    private int lastLength = 24;
    private float drawVelocity = 0.8f;
    /**
     * An identity set: two notes with equal fields are still separate entries.
     */
    private final Set<PianoRollModel.Note> selection =
            Collections.newSetFromMap(new IdentityHashMap<PianoRollModel.Note, Boolean>());

    /** Told about presses on the key column; may be null. */
    private KeyListener keyListener;
    private int heldKey = -1;

    private boolean laneShown = true;
    private boolean animating;

    private SelectionListener selectionListener;

    /** The track being edited. */
    private int track;

    private float pxPerTick;
    private float rowHeight;

    /** Time at the left edge of the grid, in ticks. */
    private float scrollTick;

    /** Vertical scroll of the grid, in pixels. */
    private float scrollY;

    private enum Drag {
        NONE, SCROLL_Y, SCROLL_X, MOVE, MOVE_SELECTION, RESIZE, ERASE, VELOCITY, MARQUEE, PINCH
    }

    private final float keyWidth;
    private final float rulerHeight;
    private final float minRow;
    private final float maxRow;

    private final float touchSlop;
    private final ScaleGestureDetector pinch;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable longPress = this::startMarqueeFromHold;

    private Drag drag = Drag.NONE;
    private PianoRollModel.Note active;
    private boolean createdOnDown;
    private boolean moved;
    private float downX;
    private float downY;
    private float downScrollTick;
    private float downScrollY;
    private int downPitch;
    private int grabOffset;
    private float lastVelocity;
    private float marqueeX;
    private float marqueeY;
    /** Start tick and pitch of every moving note when the move began. */
    private final List<int[]> moveOrigins = new ArrayList<>();

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Note body: the velocity colour plus its glow. */
    private final Paint noteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Glossy top-half highlight drawn over the note body. */
    private final Paint noteShine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path noteShape = new Path();
    private final Paint line = new Paint();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ghost = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marquee = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marqueeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glassLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint velocityFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint keyLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noteLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ruler = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint laneLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint readout = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public PianoRollView(Context context, PianoRollModel model) {
        super(context);
        this.model = model;
        // Roomier layouts get bigger keys, rows, rulers and lane.
        boolean ample = Ui.ample(context);
        keyWidth = Theme.dp(context, ample ? 56 : 52);
        rulerHeight = Theme.dp(context, ample ? 26 : 20);
        laneHeight = Theme.dp(context, ample ? 56 : 48);
        laneGap = Theme.dp(context, 6);
        grabSlop = Theme.dp(context, ample ? 16 : 12);
        minRow = Theme.dp(context, 10);
        maxRow = Theme.dp(context, 40);
        rowHeight = Theme.dp(context, ample ? 20 : 14);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Opens scrolled 13 rows down, so pitch 71 is the top row.
        scrollY = rowHeight * 13;

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Theme.dp(context, 1.5f));
        ring.setColor(0xFFFFF3DC);
        ghost.setStyle(Paint.Style.STROKE);
        ghost.setStrokeWidth(Theme.dp(context, 1f));

        marquee.setStyle(Paint.Style.STROKE);
        marquee.setStrokeWidth(Theme.dp(context, 1.5f));
        marquee.setColor(0xFFFFB000);
        marquee.setPathEffect(new DashPathEffect(
                new float[] {Theme.dp(context, 6), Theme.dp(context, 4)}, 0));
        marqueeFill.setColor(0x22FFB000);

        keyLabel.setTypeface(Theme.MONO);
        keyLabel.setTextSize(Theme.sp(context, 9));
        keyLabel.setTextAlign(Paint.Align.RIGHT);

        noteLabel.setTypeface(Theme.MONO);
        noteLabel.setTextSize(Theme.sp(context, ample ? 10 : 9));
        noteLabel.setFakeBoldText(true);

        ruler.setTypeface(Theme.MONO);
        ruler.setTextSize(Theme.sp(context, 10));

        laneLabel.setTextSize(Theme.sp(context, 9.5f));
        laneLabel.setTypeface(Theme.SANS_MEDIUM);
        laneLabel.setLetterSpacing(0.08f);
        laneLabel.setColor(0xFF8C817A);
        laneLabel.setTextAlign(Paint.Align.CENTER);

        readout.setTypeface(Theme.MONO);
        readout.setTextSize(Theme.sp(context, 11));
        readout.setColor(0xFFFF9A2E);
        readout.setShadowLayer(Theme.dp(context, 6), 0, 0, 0xCCFF6A00);

        // The playhead gets a glow to sit apart from the notes it crosses.
        glowLine.setShadowLayer(Theme.dp(context, 6), 0, 0, 0xFFFF8A1F);

        pinch = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    private float lastFocusX;
                    private float lastFocusY;

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        cancelSingleFingerEdit();
                        drag = Drag.PINCH;
                        lastFocusX = detector.getFocusX();
                        lastFocusY = detector.getFocusY();
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float fx = detector.getFocusX();
                        float fy = detector.getFocusY();

                        // The horizontal span moves time and the vertical span moves
                        // pitch, so one gesture covers both axes at once.
                        float sx = ratio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
                        float sy = ratio(detector.getCurrentSpanY(), detector.getPreviousSpanY());

                        zoomTime(sx, fx);
                        zoomPitch(sy, fy);

                        // Moving the fingers pans as well, so the zoom follows them.
                        scrollTick -= (fx - lastFocusX) / pxPerTick;
                        // Panning uses the focus movement since the last event, after zooming, so
                        // the content stays under the fingers.
                        scrollY -= fy - lastFocusY;
                        lastFocusX = fx;
                        lastFocusY = fy;
                        clampScroll();
                        invalidate();
                        return true;
                    }
                });
        // Only two-finger pinches scale; no double-tap-and-drag zoom.
        pinch.setQuickScaleEnabled(false);
        updateDescription();
    }

    void setTrack(int track) {
        this.track = track;
        // The selection holds notes of one track only.
        clearSelection();
        updateDescription();
        invalidate();
    }

    /** The track shown. */
    int track() {
        return track;
    }

    void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    private void updateDescription() {
        setContentDescription(
                "Piano roll de " + Tracks.name(AudioEngine.midiChannel(track)));
    }

    void setTool(Tool tool) {
        this.tool = tool;
        // Erasing works without a selection, so it is dropped.
        if (tool == Tool.ERASE) clearSelection();
    }

    Tool tool() {
        return tool;
    }

    /** @param index An index into {@link #GRID_TICKS}. */
    void setGridIndex(int index) {
        gridIndex = index;
    }

    int gridIndex() {
        return gridIndex;
    }

    void setScale(Scale scale) {
        this.scale = scale;
        invalidate();
    }

    Scale scale() {
        return scale;
    }

    void setChordIndex(int index) {
        chordIndex = Math.max(0, Math.min(CHORD_NAMES.length - 1, index));
    }

    int chordIndex() {
        return chordIndex;
    }

    /**
     * The pitches to stack on a note the user put down, starting with that note.
     *
     * <p>A tríade or sétima stacks every other tone of the chosen scale; in cromática mode
     * it uses major intervals above the root instead. Power is root, fifth and octave.
     */
    private int[] chordPitches(int root) {
        if (chordIndex == CHORD_TRIAD || chordIndex == CHORD_SEVENTH) {
            int count = chordIndex == CHORD_TRIAD ? 3 : 4;
            // A tríade is scale-degrees 1-3-5; a sétima adds the 7th degree.
            int[] triad = {0, 4, 7, 11};
            int[] out = new int[count];
            for (int i = 0; i < count; i++) {
                // scaleToneAbove(root, 0) is root itself. In C major from 60, two degrees up is 64
                // and four is 67, giving 60-64-67.
                out[i] = scale.chromatic() ? root + triad[i] : scaleToneAbove(root, i * 2);
            }
            return out;
        }
        if (chordIndex == CHORD_POWER) {
            return new int[] {root, root + 7, root + 12};
        }
        return new int[] {root};
    }

    /** The pitch {@code degrees} scale steps above {@code root}, stopping at 96. */
    private int scaleToneAbove(int root, int degrees) {
        int pitch = root;
        int steps = 0;
        // The 96 cap ends the loop even for a degree count the scale cannot reach; callers drop
        // anything above 84.
        while (steps < degrees && pitch < 96) {
            pitch++;
            if (scale.contains(pitch)) steps++;
        }
        return pitch;
    }

    /**
     * The scales the notes of the current track most likely belong to, best first, by
     * duration-weighted pitch fit. Chromatic is never suggested.
     */
    List<Scale> guessScales(int limit) {
        float[] weight = new float[12];
        float total = 0;
        for (PianoRollModel.Note note : model.copyNotes()) {
            if (note.track != track) continue;
            weight[note.pitch % 12] += note.length;
            total += note.length;
        }
        List<Scale> guesses = new ArrayList<>();
        // With no notes, or only zero-length ones, there is nothing to fit and the list is empty.
        if (total == 0) return guesses;

        List<float[]> scored = new ArrayList<>();
        // Stops one short of the end so the chromatic entry, which contains every pitch, is never
        // scored.
        for (int type = 0; type < SCALE_TYPES.length - 1; type++) {
            for (int root = 0; root < 12; root++) {
                Scale scale = new Scale(root, type);
                float inside = 0;
                for (int pc = 0; pc < 12; pc++) {
                    if (scale.degrees[pc]) inside += weight[pc];
                }
                float outside = total - inside;
                // Off-scale weight counts four times against the scale; weight on the root
                // and the fifth adds a little.
                float score = (inside - outside * 4f
                        + weight[root] * 0.6f + weight[(root + 7) % 12] * 0.3f) / total;
                // Tie-break toward earlier entries in SCALE_TYPES.
                score -= type * 0.02f;
                scored.add(new float[] { score, root, type });
            }
        }
        scored.sort((a, b) -> Float.compare(b[0], a[0]));
        for (int i = 0; i < Math.min(limit, scored.size()); i++) {
            float[] top = scored.get(i);
            guesses.add(new Scale((int) top[1], (int) top[2]));
        }
        return guesses;
    }

    /** Snaps the current track's notes — or just the selection — to the grid. */
    void quantize() {
        if (selection.isEmpty()) {
            model.quantize(track, gridTicks());
        } else {
            int ticks = gridTicks();
            for (PianoRollModel.Note note : selection) {
                // Rounds to the nearest step but keeps the start at least one step before 768.
                // With ticks 24 and start 760: round(31.67) * 24 = 768, capped to 744.
                note.start = Math.min(
                        768 - ticks,
                        Math.round(note.start / (float) ticks) * ticks);
                // Length rounds to the nearest step, never below one step.
                note.length = Math.max(ticks, Math.round(note.length / (float) ticks) * ticks);
                model.update(note);
            }
        }
        invalidate();
    }

    /** Told when a key of the key column is pressed and released. */
    interface KeyListener {
        void onKeyDown(int pitch);

        void onKeyUp(int pitch);
    }

    interface SelectionListener {
        void onSelectionChanged(int count);
    }

    void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    private void releaseKey() {
        if (heldKey >= 0 && keyListener != null) keyListener.onKeyUp(heldKey);
        heldKey = -1;
    }

    void setLaneShown(boolean shown) {
        if (laneShown == shown) return;
        laneShown = shown;
        // The grid height changes, and with it the scroll limit.
        clampScroll();
        invalidate();
    }

    boolean laneShown() {
        return laneShown;
    }

    void setAnimating(boolean animating) {
        this.animating = animating;
        invalidate();
    }

    /** The model's notes were replaced. */
    void onNotesReplaced() {
        clearSelection();
        invalidate();
    }

    float drawVelocity() {
        return drawVelocity;
    }

    void setDrawVelocity(float value) {
        drawVelocity = Math.max(0.05f, Math.min(1f, value));
    }

    /** The mean velocity of the selection, or -1 when nothing is selected. */
    float selectionVelocity() {
        pruneSelection();
        if (selection.isEmpty()) return -1f;
        float sum = 0;
        for (PianoRollModel.Note note : selection) sum += note.velocity;
        return sum / selection.size();
    }

    void setSelectionVelocity(float velocity) {
        float value = Math.max(0.05f, Math.min(1f, velocity));
        for (PianoRollModel.Note note : selection) {
            note.velocity = value;
            model.update(note);
        }
        invalidate();
    }

    int selectionCount() {
        pruneSelection();
        return selection.size();
    }

    static boolean hasClipboard() {
        return !clipboard.isEmpty();
    }

    void selectAll() {
        selection.clear();
        selection.addAll(model.notes(track));
        selectionChanged();
    }

    void clearSelection() {
        if (selection.isEmpty()) return;
        selection.clear();
        selectionChanged();
    }

    void deleteSelection() {
        for (PianoRollModel.Note note : new ArrayList<>(selection)) model.remove(note);
        clearSelection();
        invalidate();
    }

    /** Copies the selection to the clipboard, which every roll shares. */
    void copySelection() {
        clipboard.clear();
        for (PianoRollModel.Note note : selection) {
            // The copy holds values rather than the selected notes, so later edits to the
            // originals do not reach the clipboard. The track is not copied; paste uses the
            // current track.
            PianoRollModel.Note copy = new PianoRollModel.Note(-1);
            copy.pitch = note.pitch;
            copy.start = note.start;
            copy.length = note.length;
            copy.velocity = note.velocity;
            clipboard.add(copy);
        }
        // Listeners are notified with the unchanged selection count.
        selectionChanged();
    }

    /**
     * Pastes the clipboard into the current track at the notes' original positions and
     * selects what is pasted. Returns how many notes were added.
     */
    int paste() {
        selection.clear();
        int pasted = 0;
        for (PianoRollModel.Note note : clipboard) {
            PianoRollModel.Note added = model.add(
                    track, note.pitch, note.start, note.length, note.velocity);
            // Stops at the first note the model refuses; the notes already added stay pasted and
            // selected.
            if (added == null) break;
            selection.add(added);
            pasted++;
        }
        selectionChanged();
        invalidate();
        return pasted;
    }

    void duplicateSelection() {
        if (selection.isEmpty()) return;
        int first = Integer.MAX_VALUE;
        int end = 0;
        for (PianoRollModel.Note note : selection) {
            first = Math.min(first, note.start);
            end = Math.max(end, note.end());
        }
        // Shift by the selection's span, rounded up to a whole step.
        int step = Math.max(24, gridTicks());
        // The span rounds up to a whole step. First 10 and end 70 with step 24: (60 + 23) / 24 *
        // 24 = 72.
        int offset = ((end - first + step - 1) / step) * step;

        List<PianoRollModel.Note> copies = new ArrayList<>();
        for (PianoRollModel.Note note : selection) {
            // Copies that would start at or past tick 768 are skipped; the others are still made.
            if (note.start + offset >= 768) continue;
            PianoRollModel.Note copy = model.add(
                    track, note.pitch, note.start + offset, note.length, note.velocity);
            if (copy != null) copies.add(copy);
        }
        selection.clear();
        selection.addAll(copies);
        selectionChanged();
        invalidate();
    }

    /** Drops notes that have been deleted out from under the selection. */
    private void pruneSelection() {
        if (selection.isEmpty()) return;
        // Keeps only notes still in this track's list in the model, so a ring is never drawn for a
        // deleted note.
        selection.retainAll(model.notes(track));
    }

    private void selectionChanged() {
        if (selectionListener != null) selectionListener.onSelectionChanged(selection.size());
    }

    private int gridTicks() {
        return GRID_TICKS[gridIndex];
    }

    /** The top of the note grid, just below the ruler, in pixels. */
    private float gridTop() {
        return rulerHeight;
    }

    /** Where the note grid ends, above the lane and its gap, in pixels. */
    private float gridBottom() {
        return laneShown ? getHeight() - laneHeight - laneGap : getHeight();
    }

    private float laneTop() {
        return laneShown ? getHeight() - laneHeight : getHeight();
    }

    private float gridWidth() {
        return Math.max(1f, getWidth() - keyWidth);
    }

    private float xForTick(float tick) {
        return keyWidth + (tick - scrollTick) * pxPerTick;
    }

    private int tickAt(float x) {
        // Ticks run 0..767 over a 768-tick loop.
        return Math.max(0, Math.min(767, (int) (scrollTick + (x - keyWidth) / pxPerTick)));
    }

    private float yForPitch(int pitch) {
        // Pitch 84 is the top row; each lower pitch is one row further down.
        return gridTop() + (PianoRollModel.MAX_PITCH - pitch) * rowHeight - scrollY;
    }

    private int pitchAt(float y) {
        // Floor keeps rows above the grid top on the right side of zero. The result is clamped to
        // the 36..84 range.
        return Math.max(PianoRollModel.MIN_PITCH, Math.min(PianoRollModel.MAX_PITCH,
                PianoRollModel.MAX_PITCH - (int) Math.floor((y - gridTop() + scrollY) / rowHeight)));
    }

    /** The whole loop fits the screen at this zoom. */
    private float minPxPerTick() {
        // The whole 768-tick loop fits at this zoom. At the upper limit (maxPxPerTick) 48 ticks
        // fill the width.
        return gridWidth() / 768f;
    }

    private float maxPxPerTick() {
        return gridWidth() / 48f;
    }

    private float maxScrollY() {
        // 49 rows cover pitches 36 to 84 inclusive.
        return Math.max(0, rowHeight * 49 - (gridBottom() - gridTop()));
    }

    private void clampScroll() {
        // pxPerTick is never below minPxPerTick, so the visible span is at most 768 ticks and the
        // upper bound is never negative.
        scrollTick = Math.max(0, Math.min(768f - gridWidth() / pxPerTick, scrollTick));
        scrollY = Math.max(0, Math.min(maxScrollY(), scrollY));
    }

    /** Zooms in time, keeping {@code focusX} on the same tick and thus below the same finger. */
    private void zoomTime(float factor, float focusX) {
        // The anchor maths below is skipped for a factor of exactly 1, so spans ratio() rejects
        // change nothing.
        if (factor == 1f) return;
        // The tick under the focus point. Example: scrollTick 100, focus 200px right of the keys,
        // 2px per tick gives tick 200. At 4px per tick the scroll becomes 200 - 50 = 150.
        float tick = scrollTick + (focusX - keyWidth) / pxPerTick;
        pxPerTick = Math.max(minPxPerTick(), Math.min(maxPxPerTick(), pxPerTick * factor));
        // Re-derive the scroll so the tick under {@code focusX} stays anchored.
        scrollTick = tick - (focusX - keyWidth) / pxPerTick;
    }

    /** Zooms in pitch, keeping {@code focusY} on the same pitch and thus below the same finger. */
    private void zoomPitch(float factor, float focusY) {
        if (factor == 1f) return;
        // The position of focusY in rows from the top pitch, which stays fixed while the rows
        // resize.
        float progress = (focusY - gridTop() + scrollY) / rowHeight;
        rowHeight = Math.max(minRow, Math.min(maxRow, rowHeight * factor));
        scrollY = progress * rowHeight - (focusY - gridTop());
    }

    /**
     * A root and a scale type; the last type is chromatic, the "no constraint" option.
     * It shades the rows and snaps drawn notes.
     */
    static final class Scale {
        /** Pitch classes (0-11) belonging to the scale. */
        final boolean[] degrees = new boolean[12];

        final int root;
        final int type;
        final String name;

        Scale(int root, int type) {
            this.root = root;
            this.type = type;
            // Cromática ignores the root in its name.
            name = type == CHROMATIC ? "Cromática" : ROOT_NAMES[root] + " " + SCALE_TYPES[type];
            for (int interval : SCALE_STEPS[type]) {
                degrees[(root + interval) % 12] = true;
            }
        }

        boolean contains(int pitch) {
            // Expects a non-negative pitch; a negative one gives a negative index.
            return degrees[pitch % 12];
        }

        boolean chromatic() {
            return type == CHROMATIC;
        }
    }

    /** The nearest in-scale pitch around {@code pitch}, scanning outward so ties pick the lower. */
    private int snapToScale(int pitch) {
        for (int d = 0; d < 12; d++) {
            int below = pitch - d;
            // d = 0 checks the pitch itself. Below is tried before above, so an equal distance
            // picks the lower pitch, and nothing outside 36..84 is returned.
            if (below >= PianoRollModel.MIN_PITCH && scale.contains(below)) return below;
            int above = pitch + d;
            if (above <= PianoRollModel.MAX_PITCH && scale.contains(above)) return above;
        }
        // Falls back to the unsnapped pitch if no in-scale pitch lies within 11 semitones inside
        // the range.
        return pitch;
    }

    /** {@code rawTick} rounded down to the grid. */
    private int snapTick(int rawTick) {
        int ticks = gridTicks();
        return (rawTick / ticks) * ticks;
    }

    static int velocityColor(float velocity) {
        velocity = Math.max(0f, Math.min(1f, velocity));
        // Five colours give four spans. Velocity 0.8 gives step 3.2, so the blend is 20% from the
        // fourth colour toward the fifth. lower is capped at 3 so velocity 1 lands exactly on the
        // last colour.
        float step = velocity * (VELOCITY_COLORS.length - 1);
        int lower = Math.min(VELOCITY_COLORS.length - 2, (int) step);
        float between = step - lower;
        int a = VELOCITY_COLORS[lower];
        int b = VELOCITY_COLORS[lower + 1];
        return Color.rgb(
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * between),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * between),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * between));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // pxPerTick is 0 only before the first layout. On a roomy layout 384 ticks, half the loop,
        // fill the width.
        if (pxPerTick == 0f) {
            // Roomy layouts open on half the loop, others on the whole loop.
            pxPerTick = Ui.ample(getContext())
                    ? gridWidth() / 384f
                    : minPxPerTick();
        }
        // A new width changes both zoom limits, so the zoom and the scroll are clamped again.
        pxPerTick = Math.max(minPxPerTick(), Math.min(maxPxPerTick(), pxPerTick));
        clampScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pruned before drawing so the selection ring matches what is really in the model.
        pruneSelection();
        float top = gridTop();
        float bottom = gridBottom();

        drawRuler(canvas);

        canvas.save();
        canvas.clipRect(0, top, getWidth(), bottom);

        // Rows: the ones in the active scale are a shade lighter than the rest.
        for (int pitch = PianoRollModel.MAX_PITCH; pitch >= PianoRollModel.MIN_PITCH; pitch--) {
            float y = yForPitch(pitch);
            if (y + rowHeight < top || y > bottom) continue;
            fill.setColor(scale.contains(pitch) ? 0xFF120F0E : 0xFF0A0909);
            canvas.drawRect(keyWidth, y, getWidth(), y + rowHeight - 1, fill);
        }

        // Grid lines over the rows, never over the keys. The finer lines only appear when
        // zoomed in far enough that they are not noise.
        canvas.save();
        canvas.clipRect(keyWidth, top, getWidth(), bottom);
        // The finer 12-tick lines appear only once 12 ticks are wider than 10dp; otherwise the
        // lines fall every 24 ticks.
        int subStep = pxPerTick * 12 > Theme.dp(getContext(), 10) ? 12 : 24;
        for (int tick = subStep; tick < 768; tick += subStep) {
            float x = xForTick(tick);
            if (x < keyWidth || x > getWidth()) continue;
            // Multiples of 384, 96 and 24 ticks get progressively dimmer lines.
            if (tick % 384 == 0) line.setColor(0xFF4A3526);
            else if (tick % 96 == 0) line.setColor(0xFF2C221B);
            else if (tick % 24 == 0) line.setColor(0xFF17120F);
            else line.setColor(0xFF110D0B);
            canvas.drawRect(x, top, x + 1, bottom, line);
        }

        // Outlines of the other tracks' notes in this pattern, behind this track's notes.
        for (PianoRollModel.Note other : model.patternNotes()) {
            if (other.track == track) continue;
            float gy = yForPitch(other.pitch);
            rect.set(xForTick(other.start) + 1, gy + 2, xForTick(other.end()) - 1, gy + rowHeight - 3);
            if (rect.right < keyWidth || rect.left > getWidth()) continue;
            ghost.setColor(Theme.withAlpha(Tracks.color(AudioEngine.midiChannel(other.track)), 0x55));
            canvas.drawRect(rect, ghost);
        }

        // The notes: rounded, velocity-coloured, with a glass highlight and a stronger
        // glow when selected.
        float radius = Math.min(Theme.dp(getContext(), 4), rowHeight * 0.3f);
        for (PianoRollModel.Note note : model.notes(track)) {
            float y = yForPitch(note.pitch);
            rect.set(
                    xForTick(note.start) + 1,
                    y + 1,
                    xForTick(note.end()) - 1,
                    y + rowHeight - 2);
            if (rect.right < keyWidth || rect.left > getWidth()) continue;
            if (rect.bottom < top || rect.top > bottom) continue;

            // The path is reused rather than allocated for every note.
            noteShape.reset();
            noteShape.addRoundRect(rect, radius, radius, Path.Direction.CW);

            int noteColor = velocityColor(note.velocity);
            boolean selected = selection.contains(note);

            // The velocity colour with a coloured glow, then a glossy top half.
            noteFill.setShader(null);
            noteFill.setColor(noteColor);
            noteFill.setShadowLayer(Theme.dp(getContext(), selected ? 10 : 6), 0, 0,
                    Theme.withAlpha(noteColor, 0xAA));
            canvas.drawPath(noteShape, noteFill);
            noteShine.setShader(new LinearGradient(0, rect.top, 0, rect.centerY(),
                    0x55FFFAEB, 0x00FFFAEB, Shader.TileMode.CLAMP));
            canvas.drawPath(noteShape, noteShine);

            if (selected || note == active && drag != Drag.NONE) canvas.drawPath(noteShape, ring);

            // Labels only on notes wider than 24dp in rows at least 12dp tall.
            if (rect.width() > Theme.dp(getContext(), 24) && rowHeight >= Theme.dp(getContext(), 12)) {
                // Dark text on bright notes, light text on dark ones, split at luminance 0.45.
                noteLabel.setColor(luminance(noteColor) > 0.45f ? 0xFF1A0E05 : 0xFFF5EDE6);
                canvas.drawText(noteName(note.pitch),
                        rect.left + Theme.dp(getContext(), 4),
                        centeredBaseline(noteLabel, rect.centerY()), noteLabel);
            }
        }
        // Ends the grid-only clip, so the keys and marquee below are still clipped to the rows
        // band but may cover the key column.
        canvas.restore();

        // The key column, drawn over the notes and labelled when rows are tall enough.
        for (int pitch = PianoRollModel.MAX_PITCH; pitch >= PianoRollModel.MIN_PITCH; pitch--) {
            float y = yForPitch(pitch);
            if (y + rowHeight < top || y > bottom) continue;
            String name = NOTE_NAMES[pitch % 12];
            // Only the sharps have two-character names, so the name length marks a black key.
            boolean black = name.length() > 1;
            fill.setColor(black ? 0xFF0F0C0A : 0xFFE9E1DA);
            canvas.drawRect(0, y, keyWidth - Theme.dp(getContext(), 2), y + rowHeight - 1, fill);
            if (rowHeight >= Theme.dp(getContext(), 11)) {
                keyLabel.setColor(black ? 0xFF8C817A : 0xFF2A1F18);
                canvas.drawText(noteName(pitch),
                        keyWidth - Theme.dp(getContext(), 8),
                        centeredBaseline(keyLabel, y + rowHeight / 2f), keyLabel);
            }
        }

        if (drag == Drag.MARQUEE) {
            rect.set(Math.min(marqueeX, downX), Math.min(marqueeY, downY),
                    Math.max(marqueeX, downX), Math.max(marqueeY, downY));
            canvas.drawRect(rect, marqueeFill);
            canvas.drawRect(rect, marquee);
        }
        canvas.restore();

        drawPlayhead(canvas, top, bottom);

        if (laneShown) drawVelocityLane(canvas);

        // Keeps redrawing while animating, so the playhead moves.
        if (animating) postInvalidateOnAnimation();
    }

    /** 0 for black, 1 for white. */
    private static float luminance(int color) {
        return (Color.red(color) * 0.299f + Color.green(color) * 0.587f
                + Color.blue(color) * 0.114f) / 255f;
    }

    /** The bar numbers along the top, like a DAW's time ruler. */
    private void drawRuler(Canvas canvas) {
        canvas.save();
        canvas.clipRect(keyWidth, 0, getWidth(), rulerHeight);

        float beat = 24 * pxPerTick;
        float bar = beat * 4;

        // Every beat is worth marking once there is room for it.
        boolean showBeats = bar > Theme.dp(getContext(), 120);
        for (int tick = 0; tick < 768; tick += 24) {
            float x = xForTick(tick);
            // Lines up to one bar left of the grid are kept, so a label whose line is just
            // off-screen still shows its text.
            if (x < keyWidth - bar || x > getWidth()) continue;
            boolean barLine = tick % 96 == 0;
            if (!barLine && !showBeats) continue;
            line.setColor(barLine ? 0xFF2C221B : 0xFF1E1713);
            canvas.drawRect(x, barLine ? 0 : rulerHeight * 0.55f,
                    x + 1, rulerHeight - Theme.dp(getContext(), 4), line);
            // Labels need a bar wider than 34dp, except on multiples of 384 ticks, which are
            // always labelled.
            if (barLine && (bar > Theme.dp(getContext(), 34) || tick % 384 == 0)) {
                ruler.setColor(tick % 384 == 0 ? 0xFFD8CFC8 : 0xFF8C817A);
                // Reads "a.b" with a = tick / 384 + 1 and b = tick % 384 / 96 + 1; tick 480 reads
                // "2.2".
                canvas.drawText((tick / 384 + 1) + "."
                                + (tick % 384 / 96 + 1),
                        x + Theme.dp(getContext(), 4),
                        centeredBaseline(ruler, rulerHeight / 2f - Theme.dp(getContext(), 2)),
                        ruler);
            }
        }
        canvas.restore();

        // A strip under the ruler showing where the view sits inside the whole loop.
        float viewWidth = gridWidth() / pxPerTick;
        if (viewWidth < 767f) {
            float usable = gridWidth();
            float left = keyWidth + scrollTick / 768f * usable;
            float right = keyWidth + (scrollTick + viewWidth) / 768f * usable;
            fill.setColor(0xFF1E1713);
            canvas.drawRect(keyWidth, rulerHeight - Theme.dp(getContext(), 3), getWidth(), rulerHeight - 1, fill);
            fill.setColor(0xFFFF6A00);
            canvas.drawRect(left, rulerHeight - Theme.dp(getContext(), 3), right, rulerHeight - 1, fill);
        }

        // Zoom level, or "2 comp" when the whole loop fits.
        ruler.setColor(0xFF8C817A);
        String zoom = viewWidth >= 767f
                ? "2 comp"
                : String.format(Locale.ROOT, "%.1fx", 768f / viewWidth);
        canvas.drawText(zoom, Theme.dp(getContext(), 4),
                centeredBaseline(ruler, rulerHeight / 2f), ruler);
    }

    private void drawPlayhead(Canvas canvas, float top, float bottom) {
        int step = AudioEngine.getCurrentStep();
        // Only drawn while the pattern playing is the one on screen.
        if (step < 0 || AudioEngine.getPlayingPattern() != Patterns.current()) return;
        // Each step is 24 ticks.
        float x = xForTick(step * 24);
        if (x < keyWidth || x > getWidth()) return;
        glowLine.setColor(0xFFFFE08A);
        canvas.drawRect(x, top, x + Theme.dp(getContext(), 2), bottom, glowLine);
    }

    /**
     * The velocity lane under the roll: one stem per note, its height and colour saying
     * how hard that note is struck. Dragging a stem changes the note's velocity.
     */
    private void drawVelocityLane(Canvas canvas) {
        float top = laneTop();
        rect.set(0, top, getWidth(), getHeight());
        float radius = Theme.dp(getContext(), 14);

        fill.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                0x0EFFECDC, 0x04FFECDC, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, fill);
        fill.setShader(null);

        glassLine.setStyle(Paint.Style.STROKE);
        glassLine.setStrokeWidth(Theme.dp(getContext(), 1));
        glassLine.setColor(0x1CFFAA6E);
        canvas.drawRoundRect(rect, radius, radius, glassLine);

        canvas.drawText("VELOC.", keyWidth / 2f,
                centeredBaseline(laneLabel, laneHeight / 2f + top), laneLabel);

        canvas.save();
        canvas.clipRect(keyWidth, top, getWidth(), getHeight());

        float pad = Theme.dp(getContext(), 6);
        float usable = laneHeight - pad * 2;
        // Wider stems on roomy layouts.
        float stem = Theme.dp(getContext(), Ui.ample(getContext()) ? 7 : 5);

        for (PianoRollModel.Note note : model.notes(track)) {
            float x = xForTick(note.start) + Theme.dp(getContext(), 3);
            if (x < keyWidth - stem || x > getWidth() + stem) continue;
            // A stem is never shorter than it is wide, so even the softest note stays visible.
            float height = Math.max(stem, note.velocity * usable);
            rect.set(x - stem / 2f, getHeight() - pad - height, x + stem / 2f, getHeight() - pad);

            int noteColor = velocityColor(note.velocity);
            velocityFill.setColor(noteColor);
            velocityFill.setShadowLayer(Theme.dp(getContext(), 4), 0, 0,
                    Theme.withAlpha(noteColor, 0xAA));
            canvas.drawRoundRect(rect, stem / 2f, stem / 2f, velocityFill);

            if (selection.contains(note) || note == active && drag == Drag.VELOCITY) {
                canvas.drawRoundRect(rect, stem / 2f, stem / 2f, ring);
            }
        }
        canvas.restore();

        if (drag == Drag.VELOCITY && active != null) {
            // Shown on the 0..127 scale.
            String value = "VEL " + Math.round(active.velocity * 127);
            readout.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(value, getWidth() - Theme.dp(getContext(), 10),
                    top + Theme.dp(getContext(), 16), readout);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first, so onScaleBegin can switch drag to PINCH before the
        // switch below looks at it.
        pinch.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling parent from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = x;
                downY = y;
                moved = false;
                onDown(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always means navigate, even mid note-drag.
                cancelSingleFingerEdit();
                drag = Drag.PINCH;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Extra pointers, or a pinch still held by the remaining finger, never edit notes.
                if (drag == Drag.PINCH || event.getPointerCount() > 1) return true;
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    // Past the slop, the long press is cancelled once and the gesture counts as a
                    // drag for the rest of its life.
                    if (!moved) handler.removeCallbacks(longPress);
                    moved = true;
                }
                onMove(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                // After a pinch, lifting the last finger must not count as a tap on a note.
                if (drag != Drag.PINCH) onUp(x, y);
                endGesture();
                performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                // A cancel skips onUp, so no tap action runs; edits already made are kept.
                endGesture();
                return true;
        }
        return true;
    }

    private void endGesture() {
        // Releases any key the key column reported pressed, on every gesture end.
        releaseKey();
        drag = Drag.NONE;
        active = null;
        createdOnDown = false;
        moveOrigins.clear();
        invalidate();
    }

    /**
     * Undoes the first finger's edit when a second finger turns the gesture into a pinch:
     * a note just drawn is removed, moved notes go back where they were.
     */
    private void cancelSingleFingerEdit() {
        handler.removeCallbacks(longPress);
        if (createdOnDown && active != null) {
            selection.remove(active);
            model.remove(active);
            for (PianoRollModel.Note partner : chordPartners) model.remove(partner);
            chordPartners.clear();
        } else if ((drag == Drag.MOVE || drag == Drag.MOVE_SELECTION) && !moveOrigins.isEmpty()) {
            // drag must still be MOVE or MOVE_SELECTION here so movingNotes() returns the same
            // notes, in the same order, that moveOrigins was filled from. This is why both callers
            // switch drag to PINCH only after this call.
            List<PianoRollModel.Note> notes = movingNotes();
            for (int i = 0; i < notes.size() && i < moveOrigins.size(); i++) {
                notes.get(i).start = moveOrigins.get(i)[0];
                notes.get(i).pitch = moveOrigins.get(i)[1];
                model.update(notes.get(i));
            }
        }
        createdOnDown = false;
        active = null;
        moveOrigins.clear();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onDown(float x, float y) {
        if (laneShown && y >= laneTop()) {
            active = nearestStem(x);
            drag = active != null ? Drag.VELOCITY : Drag.NONE;
            // lastVelocity starts at the grabbed note's value, so the first delta for a group is
            // measured from that stem. onMove then applies the press point at once, so a tap alone
            // sets a velocity.
            if (active != null) lastVelocity = active.velocity;
            onMove(x, y);
            return;
        }

        if (y < gridTop()) {
            drag = Drag.SCROLL_X;
            downScrollTick = scrollTick;
            return;
        }

        // Presses in the gap between the grid and the lane do nothing.
        if (y > gridBottom()) return;

        if (x < keyWidth) {
            if (keyListener != null) {
                // The pressed key is reported to the listener as well.
                drag = Drag.SCROLL_Y;
                downScrollY = scrollY;
                // With a listener the key sounds on press; it is released as soon as the drag
                // moves past slop (see onMove).
                heldKey = pitchAt(y);
                keyListener.onKeyDown(heldKey);
                return;
            }
            // Without a listener the key column scrolls the pitch axis; a tap previews the
            // key on release.
            drag = Drag.SCROLL_Y;
            downScrollY = scrollY;
            return;
        }

        int pitch = pitchAt(y);
        int tick = tickAt(x);
        PianoRollModel.Note hit = model.noteAt(track, pitch, tick);

        if (tool == Tool.ERASE) {
            drag = Drag.ERASE;
            if (hit != null) model.remove(hit);
            return;
        }

        if (tool == Tool.SELECT) {
            if (hit == null) {
                startMarquee(x, y);
                return;
            }
            active = hit;
            if (!selection.contains(hit)) {
                // An unselected note joins the selection; the whole selection moves.
                selection.add(hit);
                selectionChanged();
                createdOnDown = false;
                // -1 marks "selected by this press", so releasing without moving keeps the note
                // selected instead of toggling it off.
                grabOffset = -1;
            } else {
                grabOffset = 0;
            }
            beginMoveSelection(hit, tick, pitch);
            preview(hit.pitch, Math.round(hit.velocity * 127));
            return;
        }

        if (hit != null) {
            active = hit;
            // A lone selected note moves on its own as a MOVE; only a group of two or more moves
            // as a selection.
            if (selection.contains(hit) && selection.size() > 1) {
                // Part of a group: dragging this one carries its neighbours.
                grabOffset = 0;
                beginMoveSelection(hit, tick, pitch);
            } else {
                // A press within grabSlop of the note's right end resizes it; anywhere else moves
                // it.
                drag = xForTick(hit.end()) - x < grabSlop ? Drag.RESIZE : Drag.MOVE;
                grabOffset = tick - hit.start;
                moveOrigins.clear();
                moveOrigins.add(new int[] {hit.start, hit.pitch});
            }
            preview(hit.pitch, Math.round(hit.velocity * 127));
            return;
        }

        // Empty grid: draw a note, and its chord, snapped to the grid and the scale.
        clearSelection();
        int start = snapTick(tick);
        int stacked = snapToScale(pitch);
        // A null from the model means nothing was drawn: no chord, no drag and no long-press
        // timer.
        active = model.add(track, stacked, start, Math.max(gridTicks(), lastLength), drawVelocity);
        chordPartners.clear();
        if (active != null) {
            for (int partner : chordPitches(stacked)) {
                // The drawn pitch itself is skipped, since chordPitches lists it first, and chord
                // tones above 84 are dropped rather than placed off the roll.
                if (partner == stacked || partner > PianoRollModel.MAX_PITCH) continue;
                PianoRollModel.Note note = model.add(track, partner, start, active.length, drawVelocity);
                if (note != null) chordPartners.add(note);
            }
        }
        if (active != null) {
            drag = Drag.RESIZE;
            createdOnDown = true;
            preview(stacked, 100);
            // Holding still turns the new note into a marquee selection instead.
            handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        }
    }

    private void startMarquee(float x, float y) {
        drag = Drag.MARQUEE;
        marqueeX = x;
        marqueeY = y;
    }

    /**
     * A long press on empty grid drops the note (and chord) it just drew and starts a
     * rubber-band selection from the press point.
     */
    private void startMarqueeFromHold() {
        // The timer can fire after the gesture has already changed; any move, other drag, or
        // cancelled edit makes it do nothing.
        if (moved || drag != Drag.RESIZE || !createdOnDown || active == null) return;
        model.remove(active);
        for (PianoRollModel.Note partner : chordPartners) model.remove(partner);
        chordPartners.clear();
        active = null;
        createdOnDown = false;
        startMarquee(downX, downY);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    private void beginMoveSelection(PianoRollModel.Note anchor, int tick, int pitch) {
        drag = Drag.MOVE_SELECTION;
        active = anchor;
        // grabOffset is a flag here, not a tick offset: -1 means this press just added the note to
        // the selection, so the tap must not deselect it on release (see onUp).
        grabOffset = grabOffset != -1 ? 0 : -1;
        moveOrigins.clear();
        for (PianoRollModel.Note note : movingNotes()) {
            moveOrigins.add(new int[] {note.start, note.pitch});
        }
        // In a selection move, downScrollTick holds the tick under the finger at the press and
        // downPitch holds the pitch there; moveSelectionTo measures from both.
        downScrollTick = tick;
        downPitch = pitch;
    }

    /** The notes a move should carry, sorted by slot. */
    private List<PianoRollModel.Note> movingNotes() {
        if (drag == Drag.MOVE && active != null) {
            return Collections.singletonList(active);
        }
        List<PianoRollModel.Note> notes = new ArrayList<>(selection);
        notes.sort((a, b) -> Integer.compare(a.slot, b.slot));
        return notes;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL
                && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            float horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            // One wheel notch moves three rows. On the time axis the same distance is converted to
            // ticks.
            float step = rowHeight * 3;
            if ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0) {
                // Ctrl+wheel zooms in time, anchored to the cursor.
                zoomTime(vertical > 0 ? 1.15f : 1 / 1.15f, event.getX());
            } else if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0) {
                // Shift+wheel scrolls time.
                scrollTick -= vertical * step / pxPerTick;
            } else {
                // The horizontal wheel scrolls time, the vertical one pitch.
                scrollTick += horizontal * step / pxPerTick;
                scrollY -= vertical * step;
            }
            clampScroll();
            invalidate();
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    private void onMove(float x, float y) {
        switch (drag) {
            case SCROLL_Y:
                if (moved) releaseKey();
                scrollY = downScrollY - (y - downY);
                clampScroll();
                break;

            case SCROLL_X:
                scrollTick = downScrollTick - (x - downX) / pxPerTick;
                clampScroll();
                break;

            case MARQUEE:
                marqueeX = x;
                marqueeY = y;
                break;

            case MOVE:
                if (!moved) return;
                // snapTick truncates toward zero, so a negative tick (finger left of the grab
                // point) becomes 0 and max keeps it there.
                int start = Math.max(0, snapTick(tickAt(x) - grabOffset));
                int pitch = snapToScale(pitchAt(y));
                if (start != active.start || pitch != active.pitch) {
                    if (pitch != active.pitch) {
                        preview(pitch, Math.round(active.velocity * 127));
                    }
                    // The start is clamped so the note still ends by tick 768. The pitch is
                    // snapped to the scale, unlike a group move.
                    active.start = Math.min(start, 768 - active.length);
                    active.pitch = pitch;
                    model.update(active);
                }
                break;

            case MOVE_SELECTION:
                if (!moved) return;
                moveSelectionTo(x, y);
                break;

            case RESIZE:
                if (!moved) return;
                int ticks = gridTicks();
                // This is the grid line after the finger's tick. With ticks 24 and the finger on
                // tick 50: (50 + 24) / 24 * 24 = 72. tickAt caps at 767 and every grid size
                // divides 768, so end never passes 768.
                int end = (tickAt(x) + ticks) / ticks * ticks;
                // A note is never shorter than one grid step, even when dragged left of its start.
                int length = Math.max(ticks, end - active.start);
                if (length != active.length) {
                    active.length = length;
                    model.update(active);
                    // The next drawn note opens at this length (see onDown).
                    lastLength = active.length;
                    // Only a note drawn by this press carries its chord; resizing an existing note
                    // leaves other notes alone.
                    if (createdOnDown) {
                        for (PianoRollModel.Note partner : chordPartners) {
                            partner.length = length;
                            model.update(partner);
                        }
                    }
                }
                break;

            case ERASE:
                PianoRollModel.Note hit = model.noteAt(track, pitchAt(y), tickAt(x));
                if (hit != null) model.remove(hit);
                break;

            case VELOCITY:
                // Maps y linearly over the lane less 6dp padding at each end: the bottom of that
                // span is 0, the top is 1. The result is kept in 0.05..1.
                float velocity = Math.max(0.05f,
                        Math.min(1f, (getHeight() - Theme.dp(getContext(), 6) - y)
                                / (laneHeight - Theme.dp(getContext(), 6) * 2)));
                // The change is measured from the previous move, so a group keeps its relative
                // velocities. A note clamped at 0.05 or 1 stays there while the others keep
                // moving.
                float delta = velocity - lastVelocity;
                lastVelocity = velocity;
                if (selection.contains(active) && selection.size() > 1) {
                    // Grabbing part of a group shifts the whole group, not just the stem
                    // under the finger.
                    for (PianoRollModel.Note note : selection) {
                        note.velocity = Math.max(0.05f,
                                Math.min(1f, note.velocity + delta));
                        model.update(note);
                    }
                } else {
                    active.velocity = velocity;
                    model.update(active);
                }
                break;

            default:
                break;
        }
    }

    /** Moves every moving note by the finger's offset from where each one started. */
    private void moveSelectionTo(float x, float y) {
        int ticks = gridTicks();
        // The time offset is rounded to the nearest whole grid step. With ticks 24 and a finger 30
        // ticks from the press point: round(1.25) = 1, so a shift of 24.
        int deltaStart = Math.round((tickAt(x) - downScrollTick) / ticks) * ticks;
        // This is a pitch delta from the press point, applied to every note's original pitch.
        int deltaPitch = pitchAt(y) - downPitch;

        List<PianoRollModel.Note> notes = movingNotes();
        // Never let any of them fall off an edge: the group moves as a block.
        int minStart = Integer.MAX_VALUE;
        int maxEnd = 0;
        int lowPitch = 127;
        int highPitch = 0;
        for (int i = 0; i < notes.size(); i++) {
            // moveOrigins.get(i) belongs to notes.get(i) only because movingNotes() sorts by slot,
            // giving the same order as in beginMoveSelection. Any change to that ordering, or to
            // the selection mid-gesture, pairs notes with the wrong origins.
            int[] origin = moveOrigins.get(i);
            minStart = Math.min(minStart, origin[0]);
            maxEnd = Math.max(maxEnd, origin[0] + notes.get(i).length);
            lowPitch = Math.min(lowPitch, origin[1]);
            highPitch = Math.max(highPitch, origin[1]);
        }
        // Both clamps use the original block's bounds, so the group stops as a whole at tick 0 or
        // 768 and at pitch 36 or 84 instead of squashing against the edge.
        deltaStart = Math.max(-minStart, Math.min(768 - maxEnd, deltaStart));
        deltaPitch = Math.max(PianoRollModel.MIN_PITCH - lowPitch,
                Math.min(PianoRollModel.MAX_PITCH - highPitch, deltaPitch));

        boolean sounded = false;
        for (int i = 0; i < notes.size(); i++) {
            PianoRollModel.Note note = notes.get(i);
            int[] origin = moveOrigins.get(i);
            int destination = origin[1] + deltaPitch;
            if (note.start == origin[0] + deltaStart && note.pitch == destination) continue;
            // No scale snapping here: the group keeps its intervals.
            sounded |= note.pitch != destination;
            note.start = origin[0] + deltaStart;
            note.pitch = destination;
            model.update(note);
        }
        if (sounded && active != null) preview(active.pitch, Math.round(active.velocity * 127));
    }

    private void onUp(float x, float y) {
        switch (drag) {
            case SCROLL_Y:
                // Only a tap previews here; with a listener the key was already reported on press.
                if (!moved && keyListener == null) preview(pitchAt(y), 100);
                releaseKey();
                return;

            case MARQUEE:
                // A press that never moved is a tap on empty space and clears the selection.
                if (!moved && Math.abs(marqueeX - downX) < touchSlop) {
                    clearSelection();
                    return;
                }
                selectMarquee();
                return;

            case MOVE:
                // Only the draw tool creates MOVE; there a tap on a single note deletes it.
                if (!moved && tool == Tool.DRAW) {
                    // In the draw tool, tapping a note deletes it.
                    selection.remove(active);
                    model.remove(active);
                    selectionChanged();
                }
                return;

            case MOVE_SELECTION:
                if (!moved && tool == Tool.SELECT && grabOffset != -1) {
                    // Tapping an already selected note deselects it.
                    selection.remove(active);
                    selectionChanged();
                    return;
                }
                if (!moved && tool == Tool.DRAW && selection.size() > 1) {
                    // In the draw tool, tapping one note of a group deletes that note.
                    selection.remove(active);
                    model.remove(active);
                    selectionChanged();
                    return;
                }
                return;

            default:
                return;
        }
    }

    private void selectMarquee() {
        int left = tickAt(Math.min(marqueeX, downX));
        int right = tickAt(Math.max(marqueeX, downX));
        // Screen y grows downward, so the bottom edge gives the lowest pitch: "top" holds the low
        // pitch and "bottom" the high one.
        int top = pitchAt(Math.max(marqueeY, downY));
        int bottom = pitchAt(Math.min(marqueeY, downY));
        for (PianoRollModel.Note note : model.notes(track)) {
            if (note.pitch < top || note.pitch > bottom) continue;
            // A note overlaps if it ends after the left tick and starts at or before the right
            // tick.
            if (note.end() <= left || note.start > right) continue;
            selection.add(note);
        }
        selectionChanged();
    }

    /** Sounds a note on the current track. */
    private void preview(int pitch, int velocity) {
        AudioEngine.previewNote(track, pitch, velocity);
    }

    /**
     * The note whose start is nearest a horizontal position, within 16dp. A velocity stem
     * has no pitch in the lane, so it is grabbed in x alone.
     */
    private PianoRollModel.Note nearestStem(float x) {
        PianoRollModel.Note best = null;
        float bestGap = Theme.dp(getContext(), 16);
        for (PianoRollModel.Note note : model.notes(track)) {
            float gap = Math.abs(xForTick(note.start) - x);
            // Only strictly closer notes replace the best, so on a tie the earlier note in the
            // list wins.
            if (gap < bestGap) {
                bestGap = gap;
                best = note;
            }
        }
        return best;
    }

    private static String noteName(int midiNote) {
        // Octave numbering puts MIDI 60 at C4.
        return NOTE_NAMES[midiNote % 12] + (midiNote / 12 - 1);
    }

    /** Notes copied by {@link #copySelection()}, shared by every roll. */
    private static final List<PianoRollModel.Note> clipboard = new ArrayList<>();

    private static float centeredBaseline(Paint paint, float centerY) {
        // ascent is negative, so this moves the baseline down by half the text height, centring
        // the glyphs on centerY.
        return centerY - (paint.ascent() + paint.descent()) / 2f;
    }

    /** The span ratio, or 1 when either span is too small to trust. */
    private static float ratio(float current, float previous) {
        // Spans under 40px are treated as no change, so two fingers close together cannot cause
        // jumps.
        return previous < 40 || current < 40 ? 1f : current / previous;
    }
}
