/*
 * Checks the pattern chips, the pattern menu and the step grid: adding, copying, clearing,
 * colouring, swing, removing, focus mode and the step and sound editors. step and holdName turn a
 * track and step into touch points on the sequencer from its layout in dp. menu opens the pattern
 * menu and picks an item.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PatternsSectionTest extends AppTest {

    /** Taps a step of the grid; a hold opens its editor. */
    private void step(int track, int step, long hold) {
        // Sixteen columns share the width after a 150 dp name column; the touch goes to the centre
        // of a cell starting at 152 dp.
        float column = (app.sequencer.getWidth() - Theme.dp(app, 150)) / 16f;
        // Five rows, each at most 56 dp, fill the height left after 38 dp. They start at 22 dp
        // with 4 dp between rows.
        float row = Math.min(Theme.dp(app, 56), (app.sequencer.getHeight() - Theme.dp(app, 38)) / 5f);
        drag(app.sequencer, Theme.dp(app, 152) + column * (step + 0.5f),
                Theme.dp(app, 22) + (row + Theme.dp(app, 4)) * track + row / 2, 0, 0, hold);
    }

    /** Holds a track's name: its sound editor. */
    private void holdName(int track) {
        float row = Math.min(Theme.dp(app, 56), (app.sequencer.getHeight() - Theme.dp(app, 38)) / 5f);
        // 30 dp across falls in the name column; the 800 ms hold opens the editor.
        drag(app.sequencer, Theme.dp(app, 30), Theme.dp(app, 22) + (row + Theme.dp(app, 4)) * track + row / 2, 0, 0, 800);
    }

    private void menu(String item) {
        tap("Padrão…");
        tap(item);
    }

    @Test
    public void addedPatternsAreSelectedAndEachKeepsItsSteps() {
        // There are eight patterns, A to H, by default, so "+" creates index 8, labelled I, and
        // selects it.
        tap("+");
        assertEquals(9, Patterns.count());
        assertEquals(8, Patterns.current());
        assertNotNull(view("Sequenciador de 16 passos, padrão I"));
        assertTrue(view("I").isSelected());
        step(1, 3, 0);
        tap("A");
        assertFalse(view("I").isSelected());
        assertEquals(0, AudioEngine.getStep(0, 1, 3));
        assertNotNull(view("Sequenciador de 16 passos, padrão A"));
        tap("I");
        // Only pattern I (index 8) holds the step set while it was selected.
        assertEquals(1, AudioEngine.getStep(8, 1, 3));
    }

    @Test
    public void atTheCapAddingSaysSo() {
        // 64 is the cap, so a further "+" only shows the toast.
        Patterns.setCount(64);
        idle();
        tap("+");
        assertEquals(64, Patterns.count());
        assertEquals("Limite de 64 padrões", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyToTakesStepsChanceAndNotes() {
        step(0, 2, 0);
        AudioEngine.setStepChance(0, 0, 2, 25);
        int notes = app.model.patternNotes(0).size();
        assertTrue(notes > 0);
        menu("Copiar para…");
        // The target list leaves out the source pattern A.
        assertNull(find(dialog().getWindow().getDecorView(), "A"));
        tap("C");
        assertEquals(1, AudioEngine.getStep(2, 0, 2));
        assertEquals(25, AudioEngine.getStepChance(2, 0, 2));
        assertEquals(notes, app.model.patternNotes(2).size());
        assertEquals(0, Patterns.current());
    }

    @Test
    public void copyToSaysWhenTheNotesDidNotAllFit() {
        // Fills pattern 5 until add returns null, so B cannot take all of its notes.
        while (app.model.add(5, 0, 60, 0, 24, 1f) != null) { }
        menu("Copiar para…");
        tap("B");
        assertEquals("Nem todas as notas couberam em B", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesStepsAndNotesOfThePattern() {
        step(4, 0, 0);
        AudioEngine.setStepRepeats(0, 4, 0, 3);
        menu("Limpar");
        assertEquals(0, AudioEngine.getStep(0, 4, 0));
        // Clearing resets repeats to their default of 1 as well as the step.
        assertEquals(1, AudioEngine.getStepRepeats(0, 4, 0));
        assertTrue(app.model.patternNotes(0).isEmpty());
        assertFalse(Patterns.hasContent(0, app.model));
    }

    @Test
    public void colourRecoloursTheChipAndDefaultRestores() {
        menu("Cor");
        tap("●  Cor 9");
        assertEquals(Patterns.PALETTE[8], Patterns.color(0));
        assertEquals(Patterns.PALETTE[8], ((TextView) view("A")).getCurrentTextColor());
        menu("Cor");
        tap("●  Padrão");
        assertEquals(Patterns.defaultColor(0), Patterns.color(0));
    }

    @Test
    public void swingKnobSetsTheEnginesSwingOfThePattern() {
        tap("B");
        menu("Swing");
        // Half the knob's travel gives swing 0.5 on pattern B (index 1) only.
        drag(view("Swing"), 50, 50, 0, -Theme.dp(app, 75), 0);
        assertEquals(0.5f, AudioEngine.getSwing(1), 0.02f);
        assertEquals(0f, AudioEngine.getSwing(0), 0f);
    }

    @Test
    public void removeLastAsksWhenThePatternHasContentAndTakesItsNotes() {
        // Empty pattern H is removed without a question.
        menu("Remover o último (H)");
        assertEquals(7, Patterns.count());
        assertNull(find(app.getWindow().getDecorView(), "H"));

        tap("G");
        // Pattern G now has a note, so removing it asks first.
        app.model.add(6, 0, 60, 0, 24, 1f);
        menu("Remover o último (G)");
        tap("Cancelar");
        assertEquals(7, Patterns.count());
        menu("Remover o último (G)");
        tap("Remover");
        assertEquals(6, Patterns.count());
        assertNotNull(view("Sequenciador de 16 passos, padrão F"));
        // The recreated index 6 starts empty: removal also dropped G's notes.
        tap("+");
        assertEquals(6, Patterns.current());
        assertFalse(Patterns.hasContent(6, app.model));
    }

    @Test
    public void focusModeShowsTheTrackPadsAndCollapses() {
        tap("Modo foco");
        assertTrue(app.sequencer.focusMode());
        // Pad 9 of the kick: second row of 8, second column.
        float left = Theme.dp(app, 162);
        // Eight pads per row from 162 dp, leaving 70 dp on the right. Each pad's height is the
        // smaller of 1.15 × width and half the height below 32 dp.
        float width = (app.sequencer.getWidth() - left - Theme.dp(app, 70)) / 8f;
        float height = Math.min(width * 1.15f, (app.sequencer.getHeight() - Theme.dp(app, 32)) / 2f);
        tap(app.sequencer, left + width * 1.5f + Theme.dp(app, 10), Theme.dp(app, 32) + height * 1.5f);
        assertEquals(1, AudioEngine.getStep(0, 0, 9));
        tap("Sair do foco");
        assertFalse(app.sequencer.focusMode());
        assertNotNull(view("Modo foco"));
    }

    @Test
    public void holdingATrackNameOpensItsSoundEditor() {
        holdName(0);
        assertNotNull(view(Tracks.name(0)));
        float before = app.params.base(Params.KICK_DECAY);
        drag(view("Decay"), 50, 50, 0, -Theme.dp(app, 30), 0);
        float after = app.params.base(Params.KICK_DECAY);
        // 30 dp again adds 0.2, and the new base value reaches the engine.
        assertEquals(before + 0.2f, after, 0.02f);
        assertEquals(after, AudioEngine.getParamValue(Params.KICK_DECAY), 0f);
        tap("Sample…");
        assertNotNull(view("Nenhum áudio"));
    }

    @Test
    public void theBassHasItsFilterKnobsAndNoSample() {
        holdName(4);
        assertNotNull(view("Cutoff"));
        assertNotNull(view("Ressonância"));
        assertNull(find(dialog().getWindow().getDecorView(), "Sample…"));
        // Row 4, the bass, shows filter knobs and has neither a sample button nor decay.
        assertNull(find(dialog().getWindow().getDecorView(), "Decay"));
    }

    @Test
    public void stepEditorChanceAndRepeatsReachTheEngineShowBackAndAreSaved() {
        step(2, 5, 800);
        // Lets the long press open the step editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap("50%");
        tap("3×");
        assertEquals(50, AudioEngine.getStepChance(0, 2, 5));
        assertEquals(3, AudioEngine.getStepRepeats(0, 2, 5));
        // Lets the scheduled autosave run before reading it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ProjectStore.Snapshot saved = app.store.restoreAutosave();
        assertEquals(50, saved.chance[0][2][5]);
        assertEquals(3, saved.repeats[0][2][5]);
        dialog().dismiss();
        step(2, 5, 800);
        // Holding the step again opens the editor without switching the step off.
        assertEquals(1, AudioEngine.getStep(0, 2, 5));
        // A background marks the chosen chance and repeat options.
        assertNotNull(view("50%").getBackground());
        assertNull(view("75%").getBackground());
        assertNotNull(view("3×").getBackground());
    }
}
