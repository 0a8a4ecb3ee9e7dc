/*
 * Builds the Arranjo section. A bar holds chips to append the current pattern, toggle song mode
 * and clear, plus a length readout, and a scrolling list below it has one row per song block. The
 * Song listener rebuilds the mode chip, the length and every row on each change. A pre-draw
 * listener refreshes only the length so that tempo changes show. Both listeners are added when the
 * root is attached to a window and removed on detach, so Song stops calling into an off-screen
 * section. Tapping a row opens that block's actions, and each action edits Song and then calls
 * changed.
 */
package com.jalsavan.app;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The Arranjo section: the song as a list of blocks, each a pattern or silence. */
final class SongSection {

    private SongSection() {}

    static View build(MainActivity a) {
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(MainActivity.chip(a, "+ Padrão atual", v -> {
            // Song.append returns false when the song is full, and the toast names the 128-block
            // limit.
            if (!Song.append(Patterns.current())) a.toast("O arranjo já tem 128 blocos");
            else a.changed();
        }));
        // The label stays empty here and is filled in by show.
        TextView mode = MainActivity.chip(a, "", v -> {
            Song.setSongMode(!Song.songMode());
            a.changed();
        });
        bar.addView(mode);
        bar.addView(MainActivity.chip(a, "Limpar", v -> {
            Song.clear();
            a.changed();
        }));
        TextView length = new TextView(a);
        length.setTypeface(Theme.MONO);
        length.setTextSize(12);
        length.setTextColor(0xFFA99D94);
        length.setPadding(MainActivity.dp(a, 10), 0, MainActivity.dp(a, 10), 0);
        bar.addView(length);
        LinearLayout list = MainActivity.panel(a);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(list);
        LinearLayout root = MainActivity.section(a, bar, scroll);

        Song.Listener listener = () -> show(a, list, mode, length);
        // The length also follows the tempo, which is set elsewhere on the screen.
        ViewTreeObserver.OnPreDrawListener tempo = () -> {
            showLength(length);
            return true;
        };
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                Song.addListener(listener);
                v.getViewTreeObserver().addOnPreDrawListener(tempo);
                // Refreshes on attach because changes made while detached were not heard.
                listener.onSongChanged();
            }

            @Override public void onViewDetachedFromWindow(View v) {
                Song.removeListener(listener);
                v.getViewTreeObserver().removeOnPreDrawListener(tempo);
            }
        });
        // Filled once at build time as well, so the section has content before it is attached.
        listener.onSongChanged();
        return root;
    }

    private static void show(MainActivity a, LinearLayout list, TextView mode, TextView length) {
        mode.setText(Song.songMode() ? "Modo música: ligado" : "Modo música: desligado");
        mode.setBackground(Song.songMode() ? Theme.segmentOn(a) : Theme.chip(a));
        showLength(length);
        // The list is rebuilt from scratch, so each row's captured index matches the current
        // blocks after every edit.
        list.removeAllViews();
        if (Song.length() == 0) list.addView(text(a, "Arranjo vazio: adicione o padrão atual.", 0xFF8C817A));
        for (int i = 0; i < Song.length(); i++) list.addView(row(a, i));
    }

    private static void showLength(TextView length) {
        // Rounded to whole seconds before splitting. For example, 125.6 s becomes 126, which shows
        // as "2:06".
        long seconds = Math.round(Song.seconds(AudioEngine.getTempo()));
        String text = String.format(Locale.ROOT, "%d blocos · %d:%02d", Song.length(), seconds / 60, seconds % 60);
        // Set only when it differs, or each frame would ask for the next.
        if (!text.contentEquals(length.getText())) length.setText(text);
    }

    /** A block: number, a swatch of the pattern's colour (an empty outline when silent), name, marker. */
    private static View row(MainActivity a, int i) {
        int pattern = Song.block(i);
        boolean silent = pattern == Song.SILENT;
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(MainActivity.dp(a, 44));
        row.setBackground(Theme.glass(a, 10));
        row.setContentDescription("Bloco " + (i + 1));
        row.setOnClickListener(v -> actions(a, i));
        // %3d pads to three characters so the numbers line up in the monospace font. 7 becomes "
        // 7".
        TextView number = text(a, String.format(Locale.ROOT, "%3d", i + 1), 0xFF8C817A);
        number.setTypeface(Theme.MONO);
        row.addView(number);
        View swatch = new View(a);
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(Theme.dp(a, 4));
        // A silent block gets only a 1dp outline, while a pattern block is filled with its pattern
        // colour.
        if (silent) fill.setStroke(MainActivity.dp(a, 1), 0xFF5A4E47);
        else fill.setColor(Patterns.color(pattern));
        swatch.setBackground(fill);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MainActivity.dp(a, 22), MainActivity.dp(a, 22));
        lp.setMargins(MainActivity.dp(a, 10), 0, MainActivity.dp(a, 10), 0);
        row.addView(swatch, lp);
        row.addView(text(a, silent ? "Silêncio" : Patterns.name(pattern), silent ? 0xFF8C817A : 0xFFF4ECE4),
                new LinearLayout.LayoutParams(0, -2, 1));
        String marker = Song.marker(i);
        // The marker is shown only when the block has one.
        if (marker != null) row.addView(text(a, marker, 0xFFFFB05A));
        // -1 is MATCH_PARENT, so each row spans the list's width.
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = MainActivity.dp(a, 4);
        row.setLayoutParams(rowLp);
        return row;
    }

    private static TextView text(MainActivity a, String value, int color) {
        TextView text = new TextView(a);
        text.setText(value);
        text.setTypeface(Theme.SANS_MEDIUM);
        text.setTextSize(14);
        text.setTextColor(color);
        text.setPadding(MainActivity.dp(a, 8), 0, MainActivity.dp(a, 8), 0);
        return text;
    }

    private static void actions(MainActivity a, int i) {
        String[] items = {"Trocar padrão", "Silenciar", "Inserir padrão atual antes", "Marcador", "Remover"};
        new KDialog.Builder(a).setTitle("Bloco " + (i + 1)).setItems(items, (d, which) -> {
            switch (which) {
                case 0:
                    // Lists every pattern by index. The chosen index p becomes the block's
                    // pattern.
                    String[] names = new String[Patterns.count()];
                    for (int p = 0; p < names.length; p++) names[p] = Patterns.name(p);
                    new KDialog.Builder(a).setTitle("Padrão do bloco " + (i + 1))
                            .setItems(names, (d2, p) -> edited(a, () -> Song.set(i, p))).show();
                    break;
                case 1:
                    edited(a, () -> Song.set(i, Song.SILENT));
                    break;
                case 2:
                    // Song.insert does nothing on a full song, so the limit is told here.
                    if (Song.length() >= 128) a.toast("O arranjo já tem 128 blocos");
                    else edited(a, () -> Song.insert(i, Patterns.current()));
                    break;
                case 3:
                    EditText field = KDialog.input(a, "Ex.: Refrão");
                    // Prefills the current marker so it can be edited rather than retyped.
                    if (Song.marker(i) != null) field.setText(Song.marker(i));
                    new KDialog.Builder(a).setTitle("Marcador do bloco " + (i + 1)).setView(field)
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Salvar", (d2, w) -> edited(a,
                                    () -> Song.setMarker(i, ProjectStore.cleanMarker(field.getText().toString()))))
                            .show();
                    break;
                default:
                    // Index 4, Remover.
                    edited(a, () -> Song.remove(i));
            }
        }).show();
    }

    private static void edited(MainActivity a, Runnable edit) {
        // The edit runs first so that changed sees the new song.
        edit.run();
        a.changed();
    }
}
