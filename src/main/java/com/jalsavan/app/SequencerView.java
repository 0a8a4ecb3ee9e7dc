/*
 * Draws and edits a five-track, sixteen-step pattern in two layouts: a full grid with one pill per
 * step, or a focus mode that shows one track as two rows of eight large pads beside the same
 * header column. reloadPattern copies step data into three local arrays, and drawing reads only
 * those arrays. toggleStep writes each change both to the local array and to AudioEngine for the
 * pattern being edited. Touch handling hit-tests the same geometry helpers that drawing uses, so a
 * layout change has to be made in both places. Mute and Solo state lives in MixerState; this view
 * toggles it and redraws when the mixer reports a change.
 */
package com.jalsavan.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Sequenciador de 16 passos desenhado à mão: identidades das trilhas,
 * botões Mute/Solo, um campo de 5×16 células com brilho quando tocando
 * e indicador de passo. Toques curtos alternam o passo ou avançam a
 * nota da escala (baixo); segurar abre o editor do passo.
 */
public class SequencerView extends View implements MixerState.Listener {

    /**
     * Layouts assume this divides by 4 (beat groups, mini-step spacing) and by 2 (the two pad rows
     * of focus mode).
     */
    private static final int STEPS = 16;
    private static final int TRACKS = 5;
    /**
     * Cells of this track hold a note value (scale degree + 1) instead of plain on/off, and a
     * short tap walks the value through nextBassValue.
     */
    private static final int BASS_TRACK = 4;

    /** Notas do baixo: os degraus da pentatônica menor. */
    private static final int[] BASS_SCALE = {0, 3, 5, 7, 10, 12};
    /**
     * Indexed by semitone 0–11 in noteName.
     */
    private static final String[] NOTE_NAMES =
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Width of the left column that holds the track identity, the name and the Mute/Solo buttons;
     * the step area starts to its right.
     */
    private final float headerColumn;
    /**
     * Height of the top strip with the title and the step numbers; the first row starts one gap
     * below it.
     */
    private final float numberRow;
    private final float gap;
    private final float cellRadius;
    private final float buttonSize;

    /**
     * Source of the mute, solo and audibility state; the constructor registers this view as a
     * listener so that mixer changes trigger a redraw.
     */
    private final MixerState mixer;

    /** Espelho do padrão visível; recarregado do motor. */
    private final int[][] pattern = new int[TRACKS][STEPS];
    /** Probabilidade por passo (0–100). */
    private final int[][] chance = new int[TRACKS][STEPS];
    /** Repetições por passo — traços dentro da célula. */
    private final int[][] repeats = new int[TRACKS][STEPS];

    private final Paint repeatMark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fill, glowFill, outline and padPaint are shared by several drawing methods, so each user
     * sets its own color, shadow or shader before drawing instead of relying on earlier state.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stepNumber = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackName = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint machine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint noteLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the track identity mark and reset on every header draw.
     */
    private final Path tick = new Path();
    /**
     * Scratch rectangle overwritten by each drawing step; its contents are valid only until the
     * next set call.
     */
    private final RectF rect = new RectF();

    /** Segurar um passo abre o editor dele. */
    private final Runnable longPress = this::openStepEditor;
    /** Alvo do toque em andamento. */
    private int downTrack = -1;
    /**
     * Meaningful only while downTrack is at least 0.
     */
    private int downStep = -1;
    /**
     * Shared by the name hold and the step press: ACTION_MOVE measures touch slop from this point
     * for whichever of the two is armed.
     */
    private float downX;
    private float downY;
    /** O toque atual ligou o passo ao baixar o dedo. */
    private boolean downTurnedOn;

    /**
     * Run after every step change made here, including edits confirmed in the step editor.
     */
    private Runnable onStepChanged;
    private IntConsumer onTrackHold;

    /** Segurar o nome da trilha abre o editor dela (máquina/som). */
    private int nameDownTrack = -1;
    /**
     * Runs after the long-press timeout unless ACTION_MOVE beyond touch slop, ACTION_UP or
     * ACTION_CANCEL removed it first; clearing nameDownTrack makes it fire at most once per touch.
     */
    private final Runnable nameHold = () -> {
        if (nameDownTrack >= 0 && onTrackHold != null) {
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            onTrackHold.accept(nameDownTrack);
            nameDownTrack = -1;
        }
    };

    public SequencerView(Context context, MixerState mixer) {
        super(context);
        this.mixer = mixer;
        mixer.addListener(this);

        // All sizes are converted from dp/sp once here and stored in final fields.
        headerColumn = Theme.dp(context, 150);
        numberRow = Theme.dp(context, 18);
        gap = Theme.dp(context, 4);
        cellRadius = Theme.dp(context, 8);
        buttonSize = Theme.dp(context, 26);

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Theme.dp(context, 1.5f));
        ring.setColor(0xFFFFF3DC);

        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(Theme.dp(context, 1));

        stepNumber.setTypeface(Theme.MONO);
        stepNumber.setTextSize(Theme.sp(context, 10));
        stepNumber.setTextAlign(Paint.Align.CENTER);

        headerLabel.setTextSize(Theme.sp(context, 11));
        headerLabel.setTypeface(Theme.SANS_MEDIUM);
        headerLabel.setLetterSpacing(0.04f);

        trackName.setTextSize(Theme.sp(context, 14));
        trackName.setTypeface(Theme.SANS_MEDIUM);
        trackName.setColor(0xFFF4ECE4);

        machine.setTextSize(Theme.sp(context, 9));
        machine.setTypeface(Theme.MONO);
        machine.setLetterSpacing(0.08f);
        machine.setColor(0xFF8C817A);

        buttonText.setTextSize(Theme.sp(context, 11));
        buttonText.setTypeface(Theme.SANS_BOLD);
        buttonText.setTextAlign(Paint.Align.CENTER);

        noteLabel.setTextSize(Theme.sp(context, 9));
        noteLabel.setTypeface(Theme.MONO);
        noteLabel.setFakeBoldText(true);
        noteLabel.setColor(0xFF1A0E05);
        noteLabel.setTextAlign(Paint.Align.CENTER);

        repeatMark.setStyle(Paint.Style.STROKE);
        repeatMark.setStrokeWidth(Theme.dp(context, 1.5f));
        repeatMark.setColor(0xB0120C08);

        badge.setTextSize(Theme.sp(context, 10));
        badge.setTypeface(Theme.MONO);
        badge.setFakeBoldText(true);
        badge.setColor(0xFF1A0E05);

        // Fills the arrays before the first draw; until this runs they are all zero.
        reloadPattern();
    }

    /** Baixa o padrão do motor para a tela (troca de padrão, inicialização). */
    public void reloadPattern() {
        // Copies the step value, chance and repeat count of every track and step of the pattern
        // being edited, then updates the accessibility description and asks for a redraw.
        int current = Patterns.current();
        for (int t = 0; t < TRACKS; t++) {
            for (int s = 0; s < STEPS; s++) {
                pattern[t][s] = AudioEngine.getStep(current, t, s);
                chance[t][s] = AudioEngine.getStepChance(current, t, s);
                repeats[t][s] = AudioEngine.getStepRepeats(current, t, s);
            }
        }
        setContentDescription("Sequenciador de 16 passos, padrão " + Patterns.name(current));
        invalidate();
    }

    /** Chamado a cada alteração de passo (marca o padrão como editado). */
    public void setOnStepChanged(Runnable listener) {
        onStepChanged = listener;
    }

    /** Segurar o nome de uma trilha abre o editor dela. */
    void setOnTrackHold(IntConsumer listener) {
        onTrackHold = listener;
    }

    /**
     * While true, every onDraw schedules the next frame so that the playhead follows playback.
     */
    private boolean animating;

    /** Enquanto ligado, redesenha a cada quadro. */
    public void setAnimating(boolean active) {
        animating = active;
        invalidate();
    }

    @Override
    public void onMixerChanged() {
        invalidate();
    }

    private float cellWidth() {
        // Sixteen cells each preceded by one gap share the width right of the header column; e.g.
        // 1000 px wide with a 150 px header and 4 px gaps gives (1000 − 150 − 64) / 16 = 49.125
        // px.
        return (getWidth() - headerColumn - gap * STEPS) / STEPS;
    }

    private float rowHeight() {
        float useful = getHeight() - numberRow - gap * TRACKS;
        // Rows share the height left after the number strip and one gap per track, capped at 56dp,
        // so a tall view leaves empty space below instead of stretching the cells.
        return Math.min(Theme.dp(getContext(), 56), useful / TRACKS);
    }

    private float cellLeft(int step) {
        // Step 0 starts one gap after the header column, and each later step is shifted by one
        // cell plus one gap.
        return headerColumn + gap + step * (cellWidth() + gap);
    }

    private float rowTop(int track) {
        // Same scheme vertically: row 0 starts one gap below the number strip.
        return numberRow + gap + track * (rowHeight() + gap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int current = AudioEngine.getCurrentStep();
        boolean editingPlaying = AudioEngine.getPlayingPattern() == Patterns.current();
        // The playhead is shown only when the engine plays the same pattern that is being edited;
        // otherwise -1 hides it. The modulo keeps the index in 0–15.
        int playing = current >= 0 && editingPlaying ? current % STEPS : -1;

        float cellWidth = cellWidth();
        float rowHeight = rowHeight();

        // Focus mode draws a different layout and skips the grid, but it still schedules the next
        // frame while animating.
        if (focusMode) {
            drawFocus(canvas, playing);
            if (animating) {
                postInvalidateOnAnimation();
            }
            return;
        }

        // Cabeçalho com o nome do padrão e os números dos passos.
        headerLabel.setColor(0xFF8C817A);
        // The title is drawn in three runs, each positioned after the measured width of the one
        // before, so the pattern name can take a different color.
        float numberY = centeredBaseline(headerLabel, numberRow / 2f);
        canvas.drawText("PADRÃO ", 0, numberY, headerLabel);
        float afterTitle = headerLabel.measureText("PADRÃO ");
        headerLabel.setColor(0xFFFF8A1F);
        String patternName = Patterns.name(Patterns.current());
        canvas.drawText(patternName, afterTitle, numberY, headerLabel);
        afterTitle += headerLabel.measureText(patternName);
        headerLabel.setColor(0xFF8C817A);
        canvas.drawText(" · 1 COMPASSO", afterTitle, numberY, headerLabel);
        for (int s = 0; s < STEPS; s++) {
            boolean isPlayhead = s == playing;
            // The playing step is amber with a glow, the first step of each group of four (1, 5,
            // 9, 13) is brighter, and the rest are dim; the shadow is cleared for the others
            // because the Paint keeps it between calls.
            stepNumber.setColor(isPlayhead ? 0xFFFFB000 : (s % 4 == 0 ? 0xFFD8CFC8 : 0xFF8C817A));
            if (isPlayhead) {
                stepNumber.setShadowLayer(Theme.dp(getContext(), 6), 0, 0, 0xCCFF6A00);
            } else {
                stepNumber.clearShadowLayer();
            }
            canvas.drawText(String.valueOf(s + 1), cellLeft(s) + cellWidth / 2f,
                    centeredBaseline(stepNumber, numberRow / 2f), stepNumber);
        }

        // Indicador do passo tocando.
        if (playing >= 0) {
            float cellLeft = cellLeft(playing);
            // The highlight spans the whole playing column, from just under the number strip to
            // the bottom of the last row, widened by half a gap on each side.
            rect.set(cellLeft - gap / 2f, numberRow + gap / 2f,
                    cellLeft + cellWidth + gap / 2f, rowTop(TRACKS - 1) + rowHeight);
            fill.setColor(0x1AFF6A00);
            canvas.drawRoundRect(rect, cellRadius, cellRadius, fill);
        }

        // Pills are 78% of the cell width with a corner radius of half that width, which fully
        // rounds their short ends.
        float pad = cellWidth * 0.78f;
        float pillVertical = Theme.dp(getContext(), 4);

        for (int t = 0; t < TRACKS; t++) {
            float top = rowTop(t);
            float centerY = top + rowHeight / 2f;

            drawTrackHeader(canvas, t, top, centerY);

            boolean audible = mixer.isAudible(t);
            int color = Tracks.color(t);

            for (int s = 0; s < STEPS; s++) {
                float centerX = cellLeft(s) + cellWidth / 2f;
                rect.set(centerX - pad / 2f, top + pillVertical,
                        centerX + pad / 2f, top + rowHeight - pillVertical);

                boolean on = pattern[t][s] > 0;
                boolean isPlayhead = s == playing;

                if (on) {
                    // A step on a track that is not audible (muted, or silenced by another solo)
                    // is drawn with reduced alpha and without glow; withChance then fades it
                    // further by probability.
                    int filledColor = audible ? color : Theme.withAlpha(color, 85);
                    glowFill.setColor(withChance(filledColor, chance[t][s]));
                    glowFill.setShadowLayer(Theme.dp(getContext(), isPlayhead ? 12 : 6),
                            0, 0, audible
                                    ? Theme.withAlpha(color, isPlayhead ? 0xFF : 0x99)
                                    : Color.TRANSPARENT);
                    canvas.drawRoundRect(rect, pad / 2f, pad / 2f, glowFill);
                    // Repetições: traços divisórios dentro da célula.
                    for (int r = 1; r < repeats[t][s]; r++) {
                        // Repeat marks split the pill evenly: with 3 repeats, r = 1 and 2 draw
                        // lines at 1/3 and 2/3 of its height; 0 or 1 repeats draw none.
                        float y = rect.top + rect.height() * r / repeats[t][s];
                        canvas.drawLine(rect.left + Theme.dp(getContext(), 2), y,
                                rect.right - Theme.dp(getContext(), 2), y, repeatMark);
                    }
                    if (isPlayhead) {
                        canvas.drawRoundRect(rect, pad / 2f, pad / 2f, ring);
                    }
                    // Only the bass row prints the note name inside the pill.
                    if (t == BASS_TRACK) {
                        canvas.drawText(noteName(pattern[t][s]), centerX,
                                centeredBaseline(noteLabel, centerY), noteLabel);
                    }
                } else {
                    // Empty cells alternate shading per group of four steps: steps 1–4 and 9–12
                    // use the lighter fill.
                    boolean group = (s / 4) % 2 == 0;
                    fill.setColor(group ? 0xFF141012 : 0xFF0E0C0D);
                    canvas.drawRoundRect(rect, pad / 2f, pad / 2f, fill);
                    outline.setColor(isPlayhead ? 0xB3FF8A1F : (group ? 0xFF2A211B : 0xFF1C1714));
                    canvas.drawRoundRect(rect, pad / 2f, pad / 2f, outline);
                }
            }
        }

        // Schedules the next frame only while animating; otherwise the view redraws only when
        // invalidated.
        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    // --- Maximizar trilha (foco em uma fileira) ----------------------

    private boolean focusMode;
    private int focusTrack;

    /** Liga/desliga o foco numa trilha. */
    void setFocusMode(boolean focus) {
        // focusTrack is left as it is, so re-entering focus mode shows the last track chosen.
        focusMode = focus;
        invalidate();
    }

    boolean focusMode() {
        return focusMode;
    }

    /**
     * The pads start three gaps right of the header column, further in than the grid cells.
     */
    private float padsLeft() {
        return headerColumn + gap * 3;
    }

    private float padGap() {
        return Theme.dp(getContext(), 10);
    }

    private RectF padRect(int s) {
        float left = padsLeft();
        float top = numberRow + gap;
        // Two rows of eight pads share the width with seven gaps between them. The height is 1.15
        // × width but at most half of the space left under the title, so both rows fit; step s
        // goes to row s / 8 and column s % 8, e.g. step 10 is row 1, column 2.
        float width = (getWidth() - left - padGap() * (STEPS / 2 - 1)) / (STEPS / 2);
        float height = Math.min(width * 1.15f, (getHeight() - top - padGap()) / 2f);
        int row = s / (STEPS / 2);
        int col = s % (STEPS / 2);
        float cellLeft = left + col * (width + padGap());
        float cellTop = top + row * (height + padGap());
        return new RectF(cellLeft, cellTop, cellLeft + width, cellTop + height);
    }

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void drawFocus(Canvas canvas, int playing) {
        float rowHeight = rowHeight();

        // Título: padrão + trilha selecionada (toque no nome abaixo troca).
        headerLabel.setColor(0xFF8C817A);
        // Focus title: pattern name over the header column, then the focused track's name, in its
        // color, over the pads.
        float titleY = centeredBaseline(headerLabel, numberRow / 2f);
        canvas.drawText("PADRÃO ", 0, titleY, headerLabel);
        float afterTitle = headerLabel.measureText("PADRÃO ");
        String patternName = Patterns.name(Patterns.current());
        headerLabel.setColor(0xFFFF8A1F);
        canvas.drawText(patternName, afterTitle, titleY, headerLabel);
        headerLabel.setColor(0xFF8C817A);
        headerLabel.setColor(Tracks.color(focusTrack));
        String name = Tracks.name(focusTrack).toUpperCase(Locale.ROOT);
        canvas.drawText(name, padsLeft(), titleY, headerLabel);
        headerLabel.setColor(0xFF8C817A);
        canvas.drawText("  ·  toque no nome de outra trilha para trocar",
                padsLeft() + headerLabel.measureText(name), titleY, headerLabel);

        // Barra de vidro atrás da coluna de controles.
        rect.set(-Theme.dp(getContext(), 4), numberRow,
                headerColumn + Theme.dp(getContext(), 4), rowTop(TRACKS - 1) + rowHeight + gap);
        // Glass panel behind the whole header column, a little wider than it on both sides.
        drawGlass(canvas, rect, Theme.dp(getContext(), 16), 0x0EFFECDC,
                0x04FFECDC, 0x1CFFAA6E);

        // Coluna de controles (vidro) — a trilha em foco ganha destaque.
        for (int t = 0; t < TRACKS; t++) {
            float top = rowTop(t);
            // Only the focused track's header gets the stronger orange glass behind it.
            if (t == focusTrack) {
                rect.set(0, top, headerColumn, top + rowHeight);
                drawGlass(canvas, rect, Theme.dp(getContext(), 11), 0x36FF963C,
                        0x0AFF6A00, 0x5CFF9646);
            }
            drawTrackHeader(canvas, t, top, top + rowHeight / 2f);
        }

        // Grade de pads: 2 fileiras de 8, vidro colorido + "levantamento".
        int color = Tracks.color(focusTrack);
        boolean audible = mixer.isAudible(focusTrack);
        float radius = Theme.dp(getContext(), 13);
        for (int s = 0; s < STEPS; s++) {
            RectF pad = padRect(s);
            boolean on = pattern[focusTrack][s] > 0;
            boolean isPlayhead = s == playing;
            if (on) {
                // Pads use the same audibility dimming and withChance fading as the grid, with a
                // slightly higher minimum alpha (102 instead of 85) for tracks that are not
                // audible.
                int filled = withChance(audible ? color : Theme.withAlpha(color, 102),
                        chance[focusTrack][s]);
                // Levantado: sombra + vidro colorido.
                glowFill.setShader(null);
                glowFill.setColor(filled);
                glowFill.setShadowLayer(Theme.dp(getContext(), isPlayhead ? 18 : 10),
                        0, 0, audible ? Theme.withAlpha(color, isPlayhead ? 0xFF : 0x88)
                                : Color.TRANSPARENT);
                canvas.drawRoundRect(pad, radius, radius, glowFill);
                // Radial gradient centered low on the pad (72% of its height): lighter than the
                // fill at the middle, the fill at 46% of the radius, darker toward the edges, so
                // the pad looks raised.
                padPaint.setShader(new RadialGradient(
                        pad.centerX(), pad.top + pad.height() * 0.72f,
                        Math.max(pad.width(), pad.height()) * 0.85f,
                        new int[]{blend(filled, 0xFFFFFFFF, 0.38f), filled,
                                blend(filled, 0xFF000000, 0.50f)},
                        new float[]{0f, 0.46f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(pad, radius, radius, padPaint);
                // Shine: a translucent white that fades out over the top 40% of the pad.
                shine.setShader(new LinearGradient(0, pad.top, 0, pad.top + pad.height() * 0.4f,
                        0x47FFFAEB, 0x00FFFAEB, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(pad, radius, radius, shine);
            } else {
                // Pad desligado: vidro, com aro mais forte no tempo forte.
                boolean beat = s % 4 == 0;
                drawGlass(canvas, pad, radius, beat ? 0x17FFECDC : 0x0FFFECDC,
                        0x38000000, isPlayhead ? 0xB3FF8A1F
                                : (beat ? 0x24FFAA6E : 0x12FFAA6E));
            }
            if (isPlayhead) {
                canvas.drawRoundRect(pad, radius, radius, ring);
            }
            // Número no canto superior-esquerdo.
            stepNumber.setColor(on ? 0xFF1A0E05 : (s % 4 == 0 ? 0xFFD8CFC8 : 0xFF8C817A));
            // Clears any playhead glow left on this Paint by a grid-mode draw, since in focus mode
            // the number sits on the pad.
            stepNumber.clearShadowLayer();
            canvas.drawText(String.valueOf(s + 1), pad.left + Theme.dp(getContext(), 14),
                    pad.top + Theme.dp(getContext(), 16), stepNumber);
            // Repetições e probabilidade embaixo, só quando diferem do padrão.
            if (on) {
                float badgeY = pad.bottom - Theme.dp(getContext(), 10);
                badge.setTextAlign(Paint.Align.LEFT);
                // Badges appear only when the step differs from the defaults: the repeat count at
                // bottom left when above 1, and the probability at bottom right when below 100.
                if (repeats[focusTrack][s] > 1) {
                    canvas.drawText(repeats[focusTrack][s] + "×",
                            pad.left + Theme.dp(getContext(), 10), badgeY, badge);
                }
                badge.setTextAlign(Paint.Align.RIGHT);
                if (chance[focusTrack][s] < 100) {
                    canvas.drawText(chance[focusTrack][s] + "%",
                            pad.right - Theme.dp(getContext(), 10), badgeY, badge);
                }
            }
            // Nota do baixo no centro.
            if (focusTrack == BASS_TRACK && on) {
                // noteLabel is shared with grid mode at 9sp, so its size is raised for the pad and
                // restored right after.
                float textSize = noteLabel.getTextSize();
                noteLabel.setTextSize(Theme.sp(getContext(), 16));
                canvas.drawText(noteName(pattern[focusTrack][s]), pad.centerX(),
                        centeredBaseline(noteLabel, pad.centerY()), noteLabel);
                noteLabel.setTextSize(textSize);
            }
        }
    }

    /** Retângulo de vidro: gradiente vertical translúcido + aro fino. */
    private void drawGlass(Canvas canvas, RectF bounds, float radius,
                           int topColor, int bottomColor, int stroke) {
        // Replaces padPaint's shader on every call, so callers never depend on the shader an
        // earlier draw left there.
        padPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                topColor, bottomColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radius, radius, padPaint);
        outline.setColor(stroke);
        canvas.drawRoundRect(bounds, radius, radius, outline);
    }

    /** Mistura as cores RGB na proporção dada; o resultado é opaco. */
    private static int blend(int color1, int color2, float ratio) {
        // Linear interpolation per channel, ignoring alpha; e.g. red 200 blended toward white
        // (255) at 0.38 gives 200 + 55 × 0.38 ≈ 221.
        int red = Math.round(Color.red(color1) + (Color.red(color2) - Color.red(color1)) * ratio);
        int green = Math.round(Color.green(color1)
                + (Color.green(color2) - Color.green(color1)) * ratio);
        int blue = Math.round(Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * ratio);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /** Minipassos da trilha na linha do nome (só no modo foco). */
    private void drawMiniSteps(Canvas canvas, int t, float left, float bottom) {
        // The strip runs from the label edge to 6dp short of the Mute button. Sixteen cells share
        // it after three group gaps, so each group of four is separated by an extra 2dp.
        float totalWidth = muteRect(rowTop(t)).left - left - Theme.dp(getContext(), 6);
        float stepGap = Theme.dp(getContext(), 2);
        float cell = (totalWidth - stepGap * (STEPS / 4 - 1)) / STEPS;
        float width = Math.max(Theme.dp(getContext(), 2), cell - Theme.dp(getContext(), 1));
        for (int s = 0; s < STEPS; s++) {
            // Step s is shifted by one group gap per completed group of four: step 5 is at left +
            // 5·cell + 1·stepGap.
            float x = left + s * cell + (s / 4) * stepGap;
            fill.setColor(pattern[t][s] > 0 ? Tracks.color(t) : 0xFF2A211B);
            float r = width / 2f;
            canvas.drawRoundRect(x, bottom - r, x + width, bottom + r, r, r, fill);
        }
    }

    private void drawTrackHeader(Canvas canvas, int t, float top, float centerY) {
        int color = Tracks.color(t);

        // Identidade: marca colorida na borda esquerda.
        float markHeight = Theme.dp(getContext(), 30);
        float markWidth = Theme.dp(getContext(), 5);
        float notch = Theme.dp(getContext(), 4);
        tick.reset();
        // The identity mark is a slanted four-sided shape: the left edge is offset down by the
        // notch at the top, and the right edge is cut short by it at the bottom.
        tick.moveTo(0, centerY - markHeight / 2f + notch);
        tick.lineTo(markWidth, centerY - markHeight / 2f);
        tick.lineTo(markWidth, centerY + markHeight / 2f - notch);
        tick.lineTo(0, centerY + markHeight / 2f);
        tick.close();
        glowFill.setColor(color);
        glowFill.setShadowLayer(Theme.dp(getContext(), 6), 0, 0, Theme.withAlpha(color, 0x99));
        canvas.drawPath(tick, glowFill);

        float labelLeft = Theme.dp(getContext(), 14);
        canvas.drawText(Tracks.name(t), labelLeft, centerY - Theme.dp(getContext(), 2), trackName);
        // In focus mode the machine label gives way to the mini-steps, so every track still shows
        // its pattern while only one is maximized.
        if (focusMode) {
            drawMiniSteps(canvas, t, labelLeft, centerY + Theme.dp(getContext(), 10));
        } else {
            canvas.drawText(Tracks.machine(t), labelLeft,
                    centerY - machine.ascent() + Theme.dp(getContext(), 2), machine);
        }

        // Mute is drawn as the danger button, with the fire gradient when on; Solo uses a plain
        // warm fill.
        drawToggle(canvas, muteRect(top), "M", mixer.isMuted(t), true);
        drawToggle(canvas, soloRect(top), "S", mixer.isSoloed(t), false);
    }

    private void drawToggle(Canvas canvas, RectF bounds, String label, boolean on, boolean danger) {
        float cornerRadius = Theme.dp(getContext(), 7);
        if (on) {
            // With a shader set, the gradient takes precedence over the color; for Solo the shader
            // is cleared so the color shows.
            fill.setShader(danger
                    ? Theme.fire(bounds.left, bounds.top, bounds.right, bounds.bottom) : null);
            fill.setColor(0xFFFFE08A);
            fill.setShadowLayer(Theme.dp(getContext(), 6), 0, 0,
                    danger ? 0x99FF5A00 : 0x88FFD27A);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fill);
            fill.clearShadowLayer();
        } else {
            drawGlass(canvas, bounds, cornerRadius, 0x0FFFECDC, 0x05FFECDC, 0x1FFFAA6E);
        }
        // fill is also used for empty cells, the playhead column and the mini-steps, so its shader
        // must be cleared here or the gradient would leak into those draws.
        fill.setShader(null);
        buttonText.setColor(on ? 0xFF140A03 : 0xFF8C817A);
        canvas.drawText(label, bounds.centerX(), centeredBaseline(buttonText, bounds.centerY()),
                buttonText);
    }

    private RectF muteRect(float rowTop) {
        // Solo sits 6dp from the column's right edge, and Mute sits one gap to its left; both are
        // the same size and vertically centered in the row.
        float right = headerColumn - Theme.dp(getContext(), 6) - buttonSize - gap;
        float top = rowTop + (rowHeight() - buttonSize) / 2f;
        return new RectF(right - buttonSize, top, right, top + buttonSize);
    }

    private RectF soloRect(float rowTop) {
        float right = headerColumn - Theme.dp(getContext(), 6);
        float top = rowTop + (rowHeight() - buttonSize) / 2f;
        return new RectF(right - buttonSize, top, right, top + buttonSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float y = event.getY();
                // Modo foco: a grade de pads assume o toque (16 alvos fáceis).
                if (focusMode && x >= headerColumn) {
                    for (int s = 0; s < STEPS; s++) {
                        if (padRect(s).contains(x, y)) {
                            pressStep(focusTrack, s, x, y);
                            break;
                        }
                    }
                    return true;
                }
                // The cast truncates toward zero, so touches just above the first row would also
                // give 0; the y check below rejects them. A touch in the gap under a row counts
                // for that row.
                int track = (int) ((y - numberRow - gap) / (rowHeight() + gap));
                if (y < numberRow + gap || track < 0 || track >= TRACKS) {
                    return true;
                }
                float rowTop = rowTop(track);
                if (x < headerColumn) {
                    RectF mute = muteRect(rowTop);
                    RectF solo = soloRect(rowTop);
                    // The gap between Mute and Solo is split in half between them, and each
                    // button's outer side gets a full gap of extra hit area.
                    if (x >= mute.left - gap && x < mute.right + gap / 2f) {
                        mixer.toggleMute(track);
                    } else if (x >= solo.left - gap / 2f && x <= solo.right + gap) {
                        mixer.toggleSolo(track);
                    } else {
                        // Nome da trilha: no modo foco troca também a grade;
                        // segurar abre o editor (máquina/som).
                        if (focusMode && focusTrack != track) {
                            focusTrack = track;
                            invalidate();
                        }
                        nameDownTrack = track;
                        downX = x;
                        downY = y;
                        postDelayed(nameHold, ViewConfiguration.getLongPressTimeout());
                    }
                    return true;
                }
                // Same truncation as the row index: a touch in the gap after a cell counts for
                // that cell.
                int step = (int) ((x - headerColumn - gap) / (cellWidth() + gap));
                if (step < 0 || step >= STEPS) {
                    return true;
                }
                pressStep(track, step, x, y);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Arrastar para fora cancela o toque do nome / do editor.
                if (nameDownTrack >= 0) {
                    double nameDelta = Math.hypot(event.getX() - downX, event.getY() - downY);
                    if (nameDelta > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(nameHold);
                        nameDownTrack = -1;
                    }
                }
                // Moving beyond touch slop cancels the long press and clears downTrack, so
                // ACTION_UP will not toggle; a step switched on at ACTION_DOWN stays on.
                if (downTrack >= 0) {
                    double moved = Math.hypot(event.getX() - downX, event.getY() - downY);
                    if (moved > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(longPress);
                        downTrack = -1;
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                removeCallbacks(nameHold);
                nameDownTrack = -1;
                // Steps switched on at ACTION_DOWN are left on; only a short tap on a step that
                // was already on toggles it here (off, or the next bass note). After a long press
                // or a drag downTrack is already -1, so nothing changes.
                if (downTrack >= 0 && !downTurnedOn) {
                    toggleStep(downTrack, downStep); // toque curto num passo já ligado o alterna
                }
                downTrack = -1;
                // Reports the tap as a click to the accessibility framework, once per completed
                // touch.
                performClick();
                return true;

            // A cancelled gesture drops every pending hold and makes no edit.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                removeCallbacks(nameHold);
                nameDownTrack = -1;
                downTrack = -1;
                return true;
        }
        return true;
    }

    /** Liga o passo se estava desligado e arma o long press do editor. */
    private void pressStep(int track, int step, float x, float y) {
        downTrack = track;
        downStep = step;
        downX = x;
        downY = y;
        // A step that was off is switched on immediately for instant feedback, and ACTION_UP then
        // leaves it alone; a step that was on is handled only on ACTION_UP, so a hold can open the
        // editor without changing it.
        downTurnedOn = pattern[track][step] == 0;
        if (downTurnedOn) {
            toggleStep(track, step);
        }
        // Armed for every press; ACTION_MOVE beyond slop, ACTION_UP and ACTION_CANCEL remove it.
        postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
    }

    /** Long press: abre o editor do passo de onde o dedo baixou. */
    private void openStepEditor() {
        int track = downTrack;
        if (track < 0) {
            return;
        }
        int step = downStep;
        // Clearing downTrack keeps the later ACTION_UP from toggling the step that was held.
        downTrack = -1;
        performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        // The callback reloads the pattern so that edits made in the editor show up in the grid,
        // and counts them as step changes.
        StepEditor.show(getContext(), Patterns.current(), track, step, () -> {
            reloadPattern();
            if (onStepChanged != null) onStepChanged.run();
        });
    }

    /** Reduz a opacidade da cor conforme a probabilidade do passo. */
    private static int withChance(int color, int chance) {
        if (chance >= 100) {
            return color;
        }
        // Alpha is scaled from 35% at chance 0 up to 100% at chance 100; e.g. an opaque color at
        // chance 50 gets 255 × (0.325 + 0.35) ≈ 172.
        int alpha = Math.round((color >>> 24) * (chance * 0.65f / 100f + 0.35f));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private void toggleStep(int track, int step) {
        int current = pattern[track][step];
        // Non-bass tracks flip between 0 and 1; the bass track walks through the scale values and
        // back to 0.
        pattern[track][step] = track == BASS_TRACK ? nextBassValue(current)
                : (current == 0 ? 1 : 0);
        // Persiste no padrão em edição.
        AudioEngine.setStep(Patterns.current(), track, step, pattern[track][step]);
        if (onStepChanged != null) {
            onStepChanged.run();
        }
        invalidate();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Sobe para o próximo degrau da escala; depois do último, desliga o passo. */
    private static int nextBassValue(int current) {
        // Stored values are scale degree + 1, so 0 means off: 0 → 1 → 4 → 6 → 8 → 11 → 13 → 0. A
        // value that matches no degree, or the last one (13), turns the step off.
        if (current == 0) {
            return BASS_SCALE[0] + 1;
        }
        for (int i = 0; i < BASS_SCALE.length - 1; i++) {
            if (BASS_SCALE[i] + 1 == current) {
                return BASS_SCALE[i + 1] + 1;
            }
        }
        return 0;
    }

    /** Nome da nota de uma célula do baixo: 1 → "C2". */
    private static String noteName(int value) {
        // Value must be at least 1; the callers pass only steps that are on. E.g. 4 gives semitone
        // 3 and octave 2, "D#2"; 13 gives semitone 0 and octave 3, "C3".
        int semitone = (value - 1) % 12;
        int octave = 2 + (value - 1) / 12; // escala começa em C2
        return NOTE_NAMES[semitone] + octave;
    }

    private static float centeredBaseline(Paint paint, float centerY) {
        // Ascent is negative, so this shifts the baseline to center the text's ascent-to-descent
        // box on centerY; e.g. ascent −10 and descent 3 put the baseline 3.5 px below the center.
        return centerY - (paint.ascent() + paint.descent()) / 2f;
    }
}
