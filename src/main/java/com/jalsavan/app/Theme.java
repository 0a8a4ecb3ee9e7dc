/*
 * Holds the fonts, colour constants and drawable factories used by the app's views. Most drawables
 * come from box: a GradientDrawable with a fill, a 1dp outline and a corner radius in dp, so each
 * helper differs only in its colours and radius. dp and sp convert density-independent and
 * scale-independent units to pixels using the context's display metrics. fire and fireChamfer both
 * use the same two gradient ends.
 */
package com.jalsavan.app;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/** Sizes, fonts, colours and drawables shared by every view. */
final class Theme {

    static final Typeface SANS = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface SANS_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface SANS_BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface MONO = Typeface.MONOSPACE;
    static final Typeface DISPLAY = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    /** The screen's background, and the two ends of the fire gradient. */
    static final int BACKGROUND = 0xFF0D0A08;
    private static final int FIRE_START = 0xFFFF3B1F;
    private static final int FIRE_END = 0xFFFFB05A;

    private Theme() {}

    static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB. withAlpha(0xFFFF0000, 0x80) gives 0x80FF0000. The
        // mask keeps only the low byte, so an alpha of 0x180 also gives 0x80.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    static Shader fire(float x0, float y0, float x1, float y1) {
        // With CLAMP, points beyond either end take that end's colour.
        return new LinearGradient(x0, y0, x1, y1, FIRE_START, FIRE_END, Shader.TileMode.CLAMP);
    }

    /** A lit segment: warm tint with an orange outline. */
    static Drawable segmentOn(Context context) {
        return box(context, 0x33FF6A00, 0xCCFF8A1F, 10);
    }

    static Drawable glass(Context context, float radius) {
        return box(context, 0x14FFECDC, 0x1FFFECDC, radius);
    }

    /** The dark inset of readouts and text fields. */
    static Drawable display(Context context) {
        return box(context, 0xFF080605, 0xFF2A211B, 10);
    }

    static Drawable chip(Context context) {
        return box(context, 0xFF2A211B, 0xFF3A2E27, 12);
    }

    static Drawable sheet(Context context, float radius) {
        return box(context, 0xFF1A1411, 0xFF2A211B, radius);
    }

    /** The primary button: the fire gradient with cut corners. */
    static Drawable fireChamfer(Context context) {
        // The gradient runs diagonally from the top-left corner to the bottom-right corner.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{FIRE_START, FIRE_END});
        d.setCornerRadius(dp(context, 6));
        return d;
    }

    private static Drawable box(Context context, int fill, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // Rounded because setStroke takes a whole pixel width.
        d.setStroke(Math.round(dp(context, 1)), stroke);
        // The radius is passed in dp and converted here, so callers give dp values.
        d.setCornerRadius(dp(context, radius));
        return d;
    }
}
