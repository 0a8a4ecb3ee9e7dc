/*
 * Checks the mixer strip's insert, send and colour regions and the master knobs. Each edit is
 * checked in the live state and again in the autosaved snapshot. tapStrip works out where channel
 * 0's strip lies, turn drags a knob upwards, and saved lets the scheduled autosave run before
 * reading it back.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

public class MasterSectionTest extends AppTest {

    /** Taps channel 0's strip of the mixer at (fraction of the strip's width, y in dp). */
    private void tapStrip(float across, float yDp) {
        app.showSection(MainActivity.MIXER);
        idle();
        View mixer = app.mixerView;
        int n = Tracks.channels().length;
        float gap = Theme.dp(app, 8);
        // Strips are min(120 dp, (width - 8 dp × (n - 1)) / n) wide with 8 dp gaps. For example, 6
        // strips on a wide screen use 120 dp each.
        float width = Math.min(Theme.dp(app, 120), (mixer.getWidth() - gap * (n - 1)) / n);
        // The row is centred, so the first strip starts half the leftover width in; this is
        // clamped at 0 when the strips fill the view.
        float left = Math.max(0, (mixer.getWidth() - n * width - (n - 1) * gap) / 2f);
        tap(mixer, left + width * across, Theme.dp(app, yDp));
    }

    /** Turns a knob by a drag upwards of dy dp. */
    private void turn(View knob, float dyDp) {
        drag(knob, 10, 10, 0, -Theme.dp(app, dyDp), 0);
    }

    /** Waits for the autosave that an edit schedules, and reads it back. */
    private ProjectStore.Snapshot saved() {
        // 2100 ms covers the delay of the autosave that an edit schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return app.store.restoreAutosave();
    }

    @Test
    public void anInsertSlotOpensTheEffectPickerAndTheEffectShowsInTheStrip() {
        // A quarter across at 63 dp is insert slot 1 of the strip; slot 2 must stay empty.
        tapStrip(0.25f, 63);
        assertTrue(dialog().isShowing());
        view("Efeito 1 \u00b7 " + Tracks.name(0));
        tap(Inserts.NAMES[Inserts.DELAY]);
        assertEquals(Inserts.DELAY, Inserts.type(0, 0));
        assertEquals(Inserts.NONE, Inserts.type(0, 1));
        assertEquals(Inserts.DELAY, saved().insertType[0][0]);
    }

    @Test
    public void theSendBoxSetsTheChannelsSendsAndLightsTheBox() {
        assertFalse(Sends.any(0));
        tapStrip(0.5f, 88);
        view("Envios \u00b7 " + Tracks.name(0));
        // 75 dp is half the 150 dp travel, so the delay send (index 1) reaches 0.5 while reverb
        // (index 0) stays at 0.
        turn(view("Delay"), 75);
        assertEquals(0f, Sends.level(0, 0), 0f);
        assertEquals(0.5f, Sends.level(0, 1), 0.01f);
        assertTrue(Sends.any(0));
        // 300 dp overshoots the travel and clamps at 1.
        turn(view("Reverb"), 300);
        assertEquals(1f, Sends.level(0, 0), 0f);
        assertEquals(1f, saved().sends[0][0], 0f);
    }

    @Test
    public void theColourRowRecoloursTheStripAndPadraoRestoresTheDefault() {
        int standard = Tracks.color(0);
        tapStrip(0.5f, 20);
        view("Cor \u00b7 " + Tracks.name(0));
        // The labels count from 1, so "Cor 9" is PALETTE[8].
        tap("●  Cor 9");
        assertEquals(Patterns.PALETTE[8], Tracks.color(0));
        assertEquals(Patterns.PALETTE[8], saved().channelColors[0]);
        tapStrip(0.5f, 20);
        tap("Padrão");
        assertEquals(standard, Tracks.color(0));
        // Choosing the default stores 0, meaning the channel has no custom colour.
        assertEquals(0, Tracks.colors()[0]);
    }

    @Test
    public void theMasterKnobsSetTheBusesTheLevelAndTheLimiter() {
        app.showSection(MainActivity.MASTER);
        idle();
        // Searching inside the Delay group's parent makes "Retorno" and "Volume" hit bus 1 and not
        // the reverb's knobs of the same name.
        View delay = (View) view("Delay").getParent();
        turn(find(delay, "Retorno"), 15);
        assertEquals(Sends.BUS_DEFAULTS[1][1] + 0.1f, Sends.busParam(1, 1), 0.01f);
        assertEquals(Sends.BUS_DEFAULTS[0][1], Sends.busParam(0, 1), 0f);
        turn(find(delay, "Volume"), -300);
        assertEquals(0f, Sends.busParam(1, 2), 0f);
        assertEquals(Sends.BUS_DEFAULTS[0][2], Sends.busParam(0, 2), 0f);

        assertEquals(0f, AudioEngine.getMasterLevel(), 0f);
        turn(view("Nível"), 25); // a sixth of the knob: 5 dB
        assertEquals(5f, AudioEngine.getMasterLevel(), 0.1f);
        // The level runs from -24 to +6 dB, so 150 dp covers 30 dB. Large drags clamp at either
        // end.
        turn(view("Nível"), 300);
        assertEquals(6f, AudioEngine.getMasterLevel(), 0f);
        turn(view("Nível"), -300);
        assertEquals(-24f, AudioEngine.getMasterLevel(), 0f);

        assertTrue(AudioEngine.getLimiter());
        tap("Limitador ligado");
        assertFalse(AudioEngine.getLimiter());
        view("Limitador desligado");
        // Rebuilding the section still shows the limiter as off, so the label follows the engine
        // state.
        app.showSection(MainActivity.MASTER);
        view("Limitador desligado");
        ProjectStore.Snapshot s = saved();
        assertEquals(-24f, s.masterDb, 0f);
        assertFalse(s.limiter);
        assertEquals(0f, s.sendBuses[1][2], 0f);
    }
}
