/*
 * Builds and shows the app's section menu as a floating dialog at the top-left of the activity: a
 * brand header, a scrolling list of section rows, a project card and a density switch. show()
 * builds the whole view tree in one pass and reads each piece of state from Host only at build
 * time, so the drawer does not update while it is open. Every entry that calls back into Host
 * dismisses the dialog first. row() builds both the section entries and the density setting, so
 * they share one look and one form of spoken description. IconView and WaveView draw their paths
 * at a fixed scale, and each show() makes a fresh dialog.
 */
package com.jalsavan.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The menu as a <strong>drawer</strong>: a dialog pinned to the top-left
 * corner, with a scrim behind it, dismissed by tapping outside or by picking
 * an entry.
 */
final class MenuDrawer {

    /** What the drawer needs from the activity, without holding it further. */
    interface Host {
        /**
         * Compared with each loop index to pick the highlighted row; a value outside the label
         * range highlights no row.
         */
        int currentSection();
        void showSection(int section);
        String projectName();
        String projectDetail();
        void openProjectMenu();
        /**
         * Read twice per show, once for the hint and once for the spoken description, so both
         * should agree.
         */
        boolean ample();
        void toggleDensity();
        /**
         * Called once per section index; the text sits at the right of the row and is appended to
         * its content description.
         */
        String sectionHint(int section);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MenuDrawer() {}

    /**
     * Show the drawer.
     *
     * @param labels    section labels
     * @param iconIds   the icon for each section, in the same order
     * @param host      current state and the actions to invoke
     */
    static void show(final Activity activity, final String[] labels, final int[] iconIds,
                     final Host host) {
        // Every click lambda below captures this dialog so it can close the drawer itself.
        final Dialog dialog = new Dialog(activity);
        // Without a title bar the root layout fills the whole dialog window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Theme.sheet(activity, 22f));
        root.setPadding(dp(activity, 12), dp(activity, 14), dp(activity, 12), dp(activity, 12));

        /* --- brand: logo, name and close button ---------------------------- */
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(activity, 4), 0, 0, dp(activity, 6));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.jalsavan_logo);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(logo, new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34)));
        TextView title = new TextView(activity);
        title.setText("JALSAVAN");
        title.setTypeface(Theme.DISPLAY);
        title.setLetterSpacing(0.14f);
        title.setTextSize(12);
        title.setTextColor(0xFFF4ECE4);
        title.setPadding(dp(activity, 10), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The badge is added after the weighted title, so it sits between the name and the close
        // button.
        if (License.enabled()) {
            TextView alpha = new TextView(activity);
            alpha.setText("ALPHA");
            alpha.setTypeface(Theme.MONO);
            alpha.setTextSize(9);
            alpha.setTextColor(0xFFFFC27A);
            alpha.setPadding(dp(activity, 7), dp(activity, 2),
                             dp(activity, 7), dp(activity, 2));
            alpha.setBackground(Theme.segmentOn(activity));
            head.addView(alpha);
        }

        // Same 34dp square as the logo, so the header is symmetric; closing calls no Host action.
        IconView close = new IconView(activity, Icons.BACK, 0xFFA99D94);
        close.setContentDescription("Fechar o menu");
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(activity, 34), dp(activity, 34));
        closeLp.leftMargin = dp(activity, 6);
        head.addView(close, closeLp);
        root.addView(head);

        /* --- sections: one column, icon + label + hint -------------------- */
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The count comes from labels, so iconIds must be at least as long; with 5 labels and 4
        // icons the loop throws at i = 4.
        for (int i = 0; i < labels.length; i++) {
            // The lambda needs a value that does not change, and i does.
            final int index = i;
            boolean current = i == host.currentSection();
            LinearLayout entry = row(activity, iconIds[i], labels[i],
                    host.sectionHint(i), current);
            // Dismissing before showSection means the drawer is already closing when the host
            // switches sections.
            entry.setOnClickListener(v -> {
                dialog.dismiss();
                host.showSection(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 40));
            lp.topMargin = dp(activity, 2);
            list.addView(entry, lp);
        }
        /* The list scrolls; the header and project card stay put. The
         * scrollbar is hidden and a fading edge shows that the list goes on. */
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFadingEdgeLength(dp(activity, 16));
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.addView(list);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollLp.bottomMargin = dp(activity, 8);
        root.addView(scroll, scrollLp);

        /* --- the project as a card: save / open / export ------------------ */
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 8));
        card.setBackground(Theme.glass(activity, 14f));

        View scope = new WaveView(activity);
        scope.setBackground(Theme.display(activity));
        card.addView(scope, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));

        LinearLayout cardText = new LinearLayout(activity);
        cardText.setOrientation(LinearLayout.VERTICAL);
        cardText.setPadding(dp(activity, 10), 0, 0, 0);
        TextView pname = new TextView(activity);
        pname.setText(host.projectName());
        pname.setTypeface(Theme.SANS_BOLD);
        pname.setTextSize(14);
        pname.setTextColor(0xFFF4ECE4);
        // One ellipsized line keeps a long project name from wrapping and pushing the dots off the
        // card.
        pname.setSingleLine(true);
        pname.setEllipsize(TextUtils.TruncateAt.END);
        cardText.addView(pname);
        TextView pdetail = new TextView(activity);
        pdetail.setText(host.projectDetail());
        pdetail.setTypeface(Theme.MONO);
        pdetail.setTextSize(10);
        pdetail.setTextColor(0xFF8C817A);
        cardText.addView(pdetail);
        // The weighted text column takes the spare width, which keeps the dots pinned at the right
        // edge.
        card.addView(cardText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        /* The whole card is the button; this mark only hints at it. */
        TextView more = new TextView(activity);
        more.setText("•••");
        more.setTextColor(0xFFFF9A3C);
        more.setTextSize(14);
        card.addView(more);

        card.setContentDescription("Projeto " + host.projectName()
                + ". Salvar, abrir ou exportar.");
        card.setOnClickListener(v -> {
            dialog.dismiss();
            host.openProjectMenu();
        });
        root.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        /* --- density, as a setting not a section -------------------------- */
        LinearLayout density = row(activity, Icons.GEAR, "Visualiza\u00e7\u00e3o",
                host.ample() ? "Ampla  \u21c4" : "Compacta  \u21c4", false);
        density.setContentDescription("Visualiza\u00e7\u00e3o "
                + (host.ample() ? "ampla" : "compacta") + ". Toque para trocar.");
        density.setOnClickListener(v -> {
            dialog.dismiss();
            host.toggleDensity();
        });
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36));
        dLp.topMargin = dp(activity, 4);
        root.addView(density, dLp);

        dialog.setContentView(root);

        // getWindow() can return null; then the dialog is shown with default placement and size.
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent window lets the rounded sheet drawable on root show without a square
            // box behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            /* Top-left, inset from the corner. */
            w.setGravity(Gravity.TOP | Gravity.START);
            // Dims the activity behind the dialog to 60 percent, which forms the scrim.
            w.setDimAmount(0.6f);
            WindowManager.LayoutParams lp = w.getAttributes();
            // With TOP|START gravity, x and y are offsets from that corner, 10dp each way.
            lp.x = dp(activity, 10);
            lp.y = dp(activity, 10);
            w.setAttributes(lp);
            Rect r = new Rect();
            // The visible frame of the activity gives the height to fill; subtracting 20dp leaves
            // 10dp at top and bottom, e.g. 2000px at density 2.5 becomes 1950px.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            /* Full visible height, minus the same inset the corner uses. */
            w.setLayout(dp(activity, 270), r.height() - dp(activity, 20));
            w.setWindowAnimations(android.R.style.Animation_Toast);
        }

        dialog.show();
    }

    /* --------------------------------------------------------------------- */

    private static LinearLayout row(Context c, int iconId, String label,
                                    String hint, boolean active) {
        // Builds one icon, label and hint row; active selects the highlighted background and
        // warmer colours.
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 8), 0, dp(c, 12), 0);
        // Clickable so the pressed state reaches the background, focusable so keyboard navigation
        // can reach the row.
        row.setClickable(true);
        row.setFocusable(true);
        if (active) {
            row.setBackground(Theme.segmentOn(c));
        } else {
            /* Transparent, with the chip background only while pressed. */
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, Theme.chip(c));
            // The empty state set matches every state, so it must come after the pressed one;
            // StateListDrawable uses the first match.
            background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            row.setBackground(background);
        }

        /* The icon is grey unless the row is the one you are on. */
        IconView icon = new IconView(c, iconId, active ? 0xFFFFD08A : 0xFF9A8E85);
        // IconView makes itself clickable in its constructor; turning that off lets taps on the
        // icon reach the row.
        icon.setClickable(false);
        // Hidden from accessibility because the row's own description already carries label and
        // hint.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(
                dp(c, 32), dp(c, 32)));

        TextView name = new TextView(c);
        name.setText(label);
        name.setTypeface(Theme.SANS_MEDIUM);
        name.setTextSize(14);
        name.setTextColor(active ? 0xFFFFE2B8 : 0xFFC9BDB3);
        name.setPadding(dp(c, 8), 0, 0, 0);
        row.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView sub = new TextView(c);
        sub.setText(hint);
        sub.setTypeface(Theme.MONO);
        sub.setTextSize(10);
        sub.setTextColor(active ? 0xFFFF9A3C : 0xFF6E645C);
        row.addView(sub);

        // Read as the label, a comma, then the hint, as one spoken item for the whole row.
        row.setContentDescription(label + ", " + hint);
        return row;
    }

    /**
     * Rounds Theme.dp to whole pixels, e.g. 12dp at density 2.625 is 31.5, which rounds to 32.
     */
    private static int dp(Context c, int v) {
        return Math.round(Theme.dp(c, v));
    }

    /** A view that draws one {@link Icons} glyph. */
    static final class IconView extends View {
        private final Path stroke;
        private final Path fill;
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The glyph is drawn 19dp square whatever size the view is given.
         */
        private final float size;

        IconView(Context c, int kind, int color) {
            super(c);
            stroke = Icons.stroke(kind);
            fill = Icons.fill(kind);
            size = Theme.dp(c, 19);
            strokePaint.setStyle(Paint.Style.STROKE);
            // Set in glyph units and scaled with the canvas, so at 19dp it draws about 1.43dp
            // wide.
            strokePaint.setStrokeWidth(1.8f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(color);
            fillPaint.setColor(color);
            setClickable(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            // save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            // Centres the 19dp box, e.g. a 32dp view offsets it 6.5dp on each side.
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            // Maps the glyph's 24-unit grid onto the drawn size.
            float s = size / 24f;
            canvas.scale(s, s);
            canvas.drawPath(stroke, strokePaint);
            // The fill is drawn after the stroke, so it lies over any outline it overlaps.
            canvas.drawPath(fill, fillPaint);
            canvas.restore();
        }
    }

    /** A small, static wave mark with a glow. */
    static final class WaveView extends View {
        /**
         * Reused across draws and reset in onDraw, so drawing allocates no new path.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WaveView(Context c) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Theme.dp(c, 1.6f));
            paint.setColor(0xFFFF9A2E);
            // A shadow the same hue and with no offset draws as a glow around the line.
            paint.setShadowLayer(Theme.dp(c, 4f), 0f, 0f, 0xCCFF6A00);
        }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Leaves 18 percent of the width empty on each side.
            float pad = w * 0.18f;
            path.reset();
            // 25 points, i from 0 to 24, joined by straight segments.
            for (int i = 0; i <= 24; i++) {
                double phase = i / 24f * Math.PI;
                // The sin(phase) envelope is zero at both ends, so the wave starts and ends on the
                // centre line. At i = 12, sin(1.6π) is about -0.95, which puts the point about
                // 0.27h below centre.
                float y = h / 2f - (float) (Math.sin(phase * 3.2) * Math.sin(phase) * h * 0.28);
                // Spreads the points evenly from pad to w minus pad.
                float x = pad + i / 24f * (w - pad * 2);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
