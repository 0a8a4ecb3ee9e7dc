/*
 * Tests the Automação section through its lane view. The tests cover picking a parameter, placing
 * and moving points, drawing a line on a grid, clearing, playback following the line in both the
 * value and the mixer, and which parameters the picker lists. The x and y helpers map ticks and
 * values to lane pixels, so each gesture lands on an exact spot.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AutomationSectionTest extends AppTest {

    private AutomationView lane;

    @Before
    public void openLane() {
        tap("Automação");
        lane = app.automationView;
    }

    /** The plot spans the whole pattern from 64dp to 4dp short of the right edge. */
    private float x(int tick) {
        float left = Theme.dp(app, 64);
        // Tick 0 sits at 64dp and tick 768 at the width minus 4dp, so tick 384 falls midway.
        return left + tick / 768f * (lane.getWidth() - Theme.dp(app, 4) - left);
    }

    private float y(float value) {
        float top = Theme.dp(app, 28), bottom = lane.getHeight() - Theme.dp(app, 8);
        // Value 0 is 8dp above the bottom and value 1 is at 28dp from the top. Pixel y grows
        // downward, so larger values sit higher.
        return bottom - value * (bottom - top);
    }

    private void pick(String chip, String item) {
        tap(chip);
        tap(item);
    }

    /** A line from (tick 0, value 0) to (tick 768, value 1). */
    private void drawRamp() {
        drag(lane, x(0), y(0), x(768) - x(0), y(1) - y(0), 0);
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aParameterIsDrawnEditedByPointsOnAGridAndCleared() {
        pick("Volume · Bumbo", "Timbre · Lead");
        int tone = Params.tone(0);
        assertEquals(tone, lane.param());

        pick("Desenhar", "Pontos");
        // The tap adds a point at tick 384 with value 0.5. Dragging from that spot moves the same
        // point to tick 192 and 0.75, so only one point remains.
        tap(lane, x(384), y(0.5f));
        drag(lane, x(384), y(0.5f), x(192) - x(384), y(0.75f) - y(0.5f), 0);
        List<ParamStore.Point> points = app.params.points(tone);
        assertEquals(1, points.size());
        assertEquals(192, points.get(0).tick);
        assertEquals(0.75f, points.get(0).value, 0.01f);

        pick("Pontos", "Desenhar");
        pick("Grade 1/16", "1/8");
        drawRamp();
        // 17 points means one every 48 ticks from 0 to 768 inclusive: 768 / 48 = 16 intervals plus
        // the end point. Each point's value equals its tick / 768 on the ramp.
        assertEquals(17, points.size());
        for (ParamStore.Point p : points) assertEquals(p.tick / 768f, p.value, 0.01f);

        tap("Limpar");
        assertTrue(points.isEmpty());
    }

    @Test
    public void whilePlayingTheValueAndTheMixerFaderFollowTheLine() {
        pick("Volume · Bumbo", "Volume · Lead");
        int volume = Params.volume(AudioEngine.midiChannel(0));
        drawRamp();
        app.play();
        wait(1000);
        // With the ramp running from 0 to 1 over the pattern, 0.25 after one second means a
        // quarter of the pattern played in that time.
        assertEquals(0.25f, AudioEngine.getParamValue(volume), 0.02f);
        tap("Mixer");
        String quarter = Params.info(volume).format(AudioEngine.getParamValue(volume));
        // The mixer must draw the fader's current value as text.
        assertTrue(texts(app.mixerView).contains(quarter));
        wait(1000);
        assertEquals(0.5f, AudioEngine.getParamValue(volume), 0.02f);
        String half = Params.info(volume).format(AudioEngine.getParamValue(volume));
        // The second value must also be drawn and must differ from the first, so the fader is
        // being redrawn as playback moves.
        assertTrue(half + " after " + quarter, texts(app.mixerView).contains(half) && !half.equals(quarter));
    }

    @Test
    public void theListHoldsTheUsedChannelsParametersAndTheFixedOnes() {
        // Pad takes the first free track, 1, next to Lead on track 0. Track 2, shown as MIDI 3,
        // stays unused, so it must not be listed.
        Tracks.add("Pad");
        tap("Volume · Bumbo");
        for (String label : new String[]{"Timbre · Pad", "Pan · Palmas", "Decay · Chimbal", "Ressonância · Baixo"}) {
            view(label);
        }
        assertNull(find(dialog().getWindow().getDecorView(), "Volume · MIDI 3"));
    }

    /** The text a view draws. */
    private static List<String> texts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        // A Canvas that records each drawText string instead of drawing it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}
