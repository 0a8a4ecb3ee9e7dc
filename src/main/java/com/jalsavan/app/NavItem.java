/*
 * Draws one navigation button: a 24-unit icon made of a stroked and a filled path, centered in the
 * view. When selected, a gradient rounded box with a glowing outline sits behind it; while
 * pressed, a faint box does. onSizeChanged fixes the box rectangle and its gradient, which onDraw
 * then reuses, and setSelected and drawableStateChanged both invalidate so selection and press
 * changes repaint.
 */
package com.jalsavan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Navigation button drawing a 24-unit icon, with a highlighted rounded box when selected. */
class NavItem extends View {
    private final Path strokeIcon;
    private final Path fillIcon;
    private final RectF rect = new RectF();
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float iconSize;
    private final float box;
    private final float radius;

    NavItem(Context context, int icon, String description) {
        super(context);
        strokeIcon = Icons.stroke(icon);
        fillIcon = Icons.fill(icon);
        iconSize = Theme.dp(context, 21f);
        box = Theme.dp(context, 42f);
        radius = Theme.dp(context, 14f);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width is in icon units: the canvas is scaled before drawing, so with a 21dp icon the
        // line ends up about 1.7 × 21/24 ≈ 1.49dp wide.
        strokePaint.setStrokeWidth(1.7f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(Theme.dp(context, 1.5f));
        outline.setColor(0xE6FFB05A);
        outline.setShadowLayer(Theme.dp(context, 9f), 0f, 0f, 0xB3FF7800);
        setContentDescription(description);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed-state changes arrive here rather than through setSelected, so this redraw is
        // what shows and clears the pressed box.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // The box is capped at 42dp but shrinks to leave 3dp of margin in small views, e.g. a
        // 40dp-tall view gets a 37dp box.
        float size = Math.min(box, Math.min(width, height) - Theme.dp(getContext(), 3));
        rect.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f);
        // The gradient runs top to bottom in view coordinates, so it must be rebuilt whenever rect
        // moves.
        bgPaint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom, 0x38FFAA46, 0x14FF5A00, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean selected = isSelected();
        if (selected) {
            canvas.drawRoundRect(rect, radius, radius, bgPaint);
            canvas.drawRoundRect(rect, radius, radius, outline);
        } else if (isPressed()) {
            fillPaint.setShader(null);
            fillPaint.setColor(0x14FFECDC);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        int color = selected ? 0xFFFFD08A : 0xFF8A7E75;
        strokePaint.setColor(color);
        fillPaint.setColor(color);
        canvas.save();
        // Translate then scale maps the icon's 0–24 space onto an iconSize square centered in the
        // view; restore undoes both for the next frame.
        canvas.translate((getWidth() - iconSize) / 2f, (getHeight() - iconSize) / 2f);
        canvas.scale(iconSize / 24f, iconSize / 24f);
        canvas.drawPath(strokeIcon, strokePaint);
        canvas.drawPath(fillIcon, fillPaint);
        canvas.restore();
    }
}
