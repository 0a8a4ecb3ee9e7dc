/*
 * Builds the app's vector icons as Android Paths in a 24×24 design space, split into a stroked
 * outline and a filled body for each icon id. stroke() and fill() each allocate a new Path and
 * switch on the same integer ids. The two paths for an icon are meant to be drawn over each other,
 * so their coordinates line up: mixer caps sit on the fader slots, and automation nodes sit on the
 * curve's joints. An icon may have only an outline, only a body, or both.
 */
package com.jalsavan.app;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Vector icons as path data: every icon is a pair of {@link Path Paths} (a stroked outline plus an
 * optional filled body) built from 24×24 design coordinates.
 */
final class Icons {
    /**
     * Seventeen ids, 0 through 16, are passed as the type argument of both methods; for any other
     * value each method falls to its default branch and returns an empty Path.
     */
    static final int PATTERNS = 0, PIANO = 1, RACK = 2, MIXER = 3, MASTER = 4, PLAY = 5,
            PAUSE = 6, STOP = 7, AUTOMATION = 8, GEAR = 9, BACK = 10, ARRANGE = 11,
            EXPAND = 12, COLLAPSE = 13, UNDO = 14, REDO = 15, METRONOME = 16;

    private Icons() {
    }

    /** The stroked outline of icon {@code type} (24×24 design space). */
    static Path stroke(int type) {
        // A new Path is made on every call, so callers get their own instance to scale or
        // translate.
        Path p = new Path();
        switch (type) {
            case PATTERNS: // step columns of different heights
                // All four columns share a baseline at y=20 and rise to different tops (9, 4, 12,
                // 7), which reads as a step pattern.
                p.moveTo(5, 20); p.lineTo(5, 9);
                p.moveTo(10, 20); p.lineTo(10, 4);
                p.moveTo(15, 20); p.lineTo(15, 12);
                p.moveTo(20, 20); p.lineTo(20, 7);
                break;
            case PIANO: // roll frame + two black-key bars
                // The black keys are U shapes hanging from the frame's top edge (y=4) down to
                // y=13. The white-key dividers at x=9 and x=15 run only in the lower part, from 13
                // to 20, between the black keys.
                p.addRoundRect(new RectF(3, 4, 21, 20), 2, 2, Path.Direction.CW);
                p.moveTo(9, 13); p.lineTo(9, 20);
                p.moveTo(15, 13); p.lineTo(15, 20);
                p.moveTo(7, 4); p.lineTo(7, 13); p.lineTo(11, 13); p.lineTo(11, 4);
                p.moveTo(13, 4); p.lineTo(13, 13); p.lineTo(17, 13); p.lineTo(17, 4);
                break;
            case RACK: // knob with pointer and four ticks
                // The dial has radius 7, and the ticks lie 8 to 10 units from the centre, just
                // outside it. The pointer from (12,12) to (16,8) is about 5.7 long at 45°
                // up-right, so it stays inside the dial.
                p.addCircle(12, 12, 7, Path.Direction.CW);
                p.moveTo(12, 12); p.lineTo(16, 8);
                p.moveTo(12, 2); p.lineTo(12, 4);
                p.moveTo(12, 20); p.lineTo(12, 22);
                p.moveTo(2, 12); p.lineTo(4, 12);
                p.moveTo(20, 12); p.lineTo(22, 12);
                break;
            case MIXER: // three faders
                for (int i = 0; i < 3; i++) {
                    // The slots fall at x = 6, 12, 18, and fill() centres its caps on these same x
                    // values (4–8, 10–14, 16–20), so the two must change together.
                    float x = 6 + i * 6;
                    p.moveTo(x, 3); p.lineTo(x, 21); // slot
                }
                break;
            case MASTER: // the glow ECG
                p.moveTo(3, 12); p.lineTo(6, 12); p.lineTo(8, 6); p.lineTo(11, 18);
                p.lineTo(14, 9); p.lineTo(16, 14); p.lineTo(18, 12); p.lineTo(21, 12);
                break;
            case PLAY:
            case PAUSE:
            case STOP:
                // The transport icons have no outline: the empty path returned here means their
                // whole shape comes from fill(). Returning early gives the same result as
                // breaking.
                return p;
            case BACK: // chevron
                p.moveTo(15, 6); p.lineTo(9, 12); p.lineTo(15, 18);
                break;
            case ARRANGE: // tracks × clips mini-grid
                p.addRoundRect(new RectF(3, 5, 11, 10), 1.5f, 1.5f, Path.Direction.CW);
                p.addRoundRect(new RectF(13, 5, 21, 10), 1.5f, 1.5f, Path.Direction.CW);
                p.addRoundRect(new RectF(3, 14, 15, 19), 1.5f, 1.5f, Path.Direction.CW);
                break;
            case EXPAND: // four outward corner brackets
                p.moveTo(4, 9); p.lineTo(4, 4); p.lineTo(9, 4);
                p.moveTo(15, 4); p.lineTo(20, 4); p.lineTo(20, 9);
                p.moveTo(20, 15); p.lineTo(20, 20); p.lineTo(15, 20);
                p.moveTo(9, 20); p.lineTo(4, 20); p.lineTo(4, 15);
                break;
            case COLLAPSE: // four inward corner brackets
                p.moveTo(4, 9); p.lineTo(9, 9); p.lineTo(9, 4);
                p.moveTo(15, 4); p.lineTo(15, 9); p.lineTo(20, 9);
                p.moveTo(20, 15); p.lineTo(15, 15); p.lineTo(15, 20);
                p.moveTo(9, 20); p.lineTo(9, 15); p.lineTo(4, 15);
                break;
            case AUTOMATION: // bezier-ish sine
                p.moveTo(3, 18);
                // Two cubic segments meet at (12,6). The points (3,18), (12,6) and (21,13) are
                // exactly where fill() puts its node circles.
                p.cubicTo(7, 18, 8, 6, 12, 6);
                p.cubicTo(16, 6, 17, 13, 21, 13);
                break;
            case GEAR:
                // The straight spokes run from 10 to 7 units from the centre. The diagonal ones,
                // such as (4.9,4.9)→(7,7), span about 10.0 to 7.1, so all eight ticks have roughly
                // the same length and radius.
                p.addCircle(12, 12, 3, Path.Direction.CW);
                p.moveTo(12, 2); p.lineTo(12, 5); p.moveTo(12, 19); p.lineTo(12, 22);
                p.moveTo(2, 12); p.lineTo(5, 12); p.moveTo(19, 12); p.lineTo(22, 12);
                p.moveTo(4.9f, 4.9f); p.lineTo(7, 7); p.moveTo(17, 17); p.lineTo(19.1f, 19.1f);
                p.moveTo(4.9f, 19.1f); p.lineTo(7, 17); p.moveTo(17, 7); p.lineTo(19.1f, 4.9f);
                break;
            case UNDO: // ↶ hook
                // The arrowhead tip is at (4,9). The shaft ends at x=14.5, then two cubics make a
                // half turn of radius 5.5 around (14.5,14.5) down to (14.5,20), and a short tail
                // runs back to (9,20).
                p.moveTo(8, 5); p.lineTo(4, 9); p.lineTo(8, 13);
                p.moveTo(4, 9); p.lineTo(14.5f, 9);
                p.cubicTo(17.5f, 9, 20, 11.5f, 20, 14.5f);
                p.cubicTo(20, 17.5f, 17.5f, 20, 14.5f, 20);
                p.lineTo(9, 20);
                break;
            case REDO: // ↷ mirrored hook
                // Each x is 24 minus UNDO's x (8→16, 14.5→9.5, 9→15), mirroring it about x=12, so
                // any edit to one hook should be mirrored in the other.
                p.moveTo(16, 5); p.lineTo(20, 9); p.lineTo(16, 13);
                p.moveTo(20, 9); p.lineTo(9.5f, 9);
                p.cubicTo(6.5f, 9, 4, 11.5f, 4, 14.5f);
                p.cubicTo(4, 17.5f, 6.5f, 20, 9.5f, 20);
                p.lineTo(15, 20);
                break;
            case METRONOME: // pyramid body + pendulum
                p.moveTo(7, 21); p.lineTo(10, 3); p.lineTo(14, 3); p.lineTo(17, 21);
                // close() joins (17,21) back to (7,21) to draw the base. The pendulum is a
                // separate open subpath starting inside the body.
                p.close();
                p.moveTo(12, 16); p.lineTo(18, 6);
                break;
            default:
                break;
        }
        return p;
    }

    /** The decorative filled body of icon {@code type} (24×24), or empty when none. */
    static Path fill(int type) {
        // Types with no body get an empty Path here, never null.
        Path p = new Path();
        switch (type) {
            // The triangle spans x 7–20, and its tip (20,12) sits on the vertical midline of the
            // 4–20 height.
            case PLAY: // ▶ triangle
                p.moveTo(7, 4);
                p.lineTo(20, 12);
                p.lineTo(7, 20);
                p.close();
                break;
            case PAUSE: // ▮▮
                p.addRoundRect(new RectF(6, 5, 10, 19), 1, 1, Path.Direction.CW);
                p.addRoundRect(new RectF(14, 5, 18, 19), 1, 1, Path.Direction.CW);
                break;
            case STOP:
                p.addRoundRect(new RectF(5, 5, 19, 19), 2, 2, Path.Direction.CW);
                break;
            case MIXER: // fader caps
                // Each cap is 4 wide and 3 tall, centred on a slot from stroke(), at different
                // heights so the faders look set to different levels.
                p.addRoundRect(new RectF(4, 13, 8, 16), 1, 1, Path.Direction.CW);
                p.addRoundRect(new RectF(10, 6, 14, 9), 1, 1, Path.Direction.CW);
                p.addRoundRect(new RectF(16, 10, 20, 13), 1, 1, Path.Direction.CW);
                break;
            case AUTOMATION: // nodes on the curve
                // Radius 1.8 nodes mark the start, the joint and the end of the automation curve
                // drawn by stroke().
                p.addCircle(3, 18, 1.8f, Path.Direction.CW);
                p.addCircle(12, 6, 1.8f, Path.Direction.CW);
                p.addCircle(21, 13, 1.8f, Path.Direction.CW);
                break;
            default:
                break;
        }
        return p;
    }
}
