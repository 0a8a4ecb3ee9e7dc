/*
 * Drives the piano roll section through taps on its chips and on the roll's canvas, then checks
 * track 0's notes, the autosave, the audio engine and the roll's own state. Every test starts with
 * the roll opened by openRoll, so roll holds the view under test. The x and y helpers turn a tick
 * and a pitch into canvas coordinates, so every canvas tap depends on the layout they encode;
 * changing the key column width, row height or visible span means changing them too. Track 0 holds
 * 12 notes at the start, and several counts rely on that.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PianoRollSectionTest extends AppTest {

    private PianoRollView roll;

    @Before
    public void openRoll() {
        // Every test begins in the piano roll section; roll is read after the tap, so it is the
        // view that tap brought up.
        tap("Piano roll");
        roll = app.pianoRoll;
    }

    /** The roll opens on the whole loop, pitch 71 on the top row (compact layout). */
    private float x(int tick) {
        // The key column takes 52 dp on the left and 768 ticks span the rest; with K px of keys
        // and G px of grid, tick 240 sits at K + 244 * G / 768, so for K = 52 and G = 768 that is
        // 296. The +4 puts the point 4 ticks right of the tick's left edge.
        float keys = Theme.dp(app, 52);
        return keys + (tick + 4) * (roll.getWidth() - keys) / 768f;
    }

    private float y(int pitch) {
        // Rows are 14 dp high below a 20 dp top margin, and the +0.5 aims at the middle of a row;
        // pitch 58 is 13.5 rows down, at 20 + 13.5 * 14 = 209 dp.
        return Theme.dp(app, 20) + (71 - pitch + 0.5f) * Theme.dp(app, 14);
    }

    private void pick(String chip, String item) {
        tap(chip);
        tap(item);
    }

    private List<PianoRollModel.Note> notes() {
        return app.model.notes(0);
    }

    private String velocityChip() {
        // A negative selectionVelocity means nothing is selected, and then the drawing velocity is
        // shown instead; the 0..1 value is scaled by 127 and rounded, so 0.8 reads as Vel 102.
        float selected = roll.selectionVelocity();
        return "Vel " + Math.round((selected >= 0 ? selected : roll.drawVelocity()) * 127);
    }

    @Test
    public void aTriadDrawnInAChosenScaleLandsOnItsTones() {
        // Sets the key to Ré and the mode to maior, then switches the tool to triads, so one tap
        // at pitch 58 must add three notes that all belong to that scale.
        pick("Dó menor", "Ré");
        tap("maior");
        pick("Nota", "Tríade");
        tap(roll, x(0), y(58));
        PianoRollView.Scale dMajor = new PianoRollView.Scale(2, 1);
        int drawn = 0;
        for (PianoRollModel.Note n : notes()) {
            // Only notes at tick 0 other than pitch 67 are counted, so exactly the three tapped
            // chord tones must pass the scale check.
            if (n.start != 0 || n.pitch == 67) continue;
            assertTrue(n.pitch + " is in Ré maior", dMajor.contains(n.pitch));
            drawn++;
        }
        assertEquals(3, drawn);
    }

    @Test
    public void quantizeMovesTheNotesOntoTheGridAndIsAutosaved() {
        // With the grid at 1/8, quantizing snaps every start to a multiple of 48 ticks.
        pick("Grade 1/16", "1/8");
        tap("Quantizar");
        for (PianoRollModel.Note n : notes()) assertEquals(0, n.start % 48);
        // Idling the main looper for 3 s lets the delayed autosave run, and the stored copy must
        // carry the quantized starts too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (PianoRollModel.Note n : app.store.restoreAutosave().notes) assertEquals(0, n.start % 48);
    }

    @Test
    public void duplicateCopyPasteAndDeleteWorkOnTheSelection() {
        pick("Desenhar", "Selecionar");
        // In select mode, one tap at tick 240 and pitch 65 selects the single note there.
        tap(roll, x(240), y(65));
        assertEquals(1, roll.selectionCount());
        tap("Duplicar");
        // Duplicar appends the copy as the last note, 48 ticks later: 240 + 48 = 288.
        assertEquals(13, notes().size());
        assertEquals(288, notes().get(12).start);
        // Excluir removes only the selected copy and leaves the 12 original notes; afterwards
        // nothing is selected, so Copiar is disabled.
        tap("Excluir");
        assertEquals(12, notes().size());
        assertFalse("nothing selected", view("Copiar").isEnabled());

        tap("Selecionar tudo");
        tap("Copiar");
        tap("Excluir");
        assertEquals(0, notes().size());
        // With the track empty, the scale suggestion has no notes to work from and says so in a
        // toast.
        pick("Dó menor", "Sugerir");
        assertEquals("Sem notas nesta faixa para sugerir uma escala", ShadowToast.getTextOfLatestToast());
        // Colar brings back the 12 copied notes and selects all of them.
        tap("Colar");
        assertEquals(12, notes().size());
        assertEquals(12, roll.selectionCount());
    }

    @Test
    public void theVelocityKnobSetsTheSelectionOrTheDrawingVelocity() {
        tap("Selecionar tudo");
        // The velocity dialog is opened through its chip, whose label here reflects the
        // selection's velocity.
        tap(velocityChip());
        float before = roll.selectionVelocity();
        // A 75 dp downward drag on the selection knob lowers every selected note by 0.5.
        drag(view("Seleção"), 20, 20, 0, Theme.dp(app, 75), 0);
        for (PianoRollModel.Note n : notes()) assertEquals(before - 0.5f, n.velocity, 0.01f);
        tap("Pronto");

        // Without a selection (the eraser drops it) the knob sets the velocity of drawn notes.
        pick("Desenhar", "Apagar");
        tap(velocityChip());
        // Dragging 15 dp up raises the drawing velocity to 0.9; at the 150 dp per unit seen above,
        // that is +0.1 from 0.8.
        drag(view("Desenho"), 20, 20, 0, -Theme.dp(app, 15), 0);
        tap("Pronto");
        assertEquals(0.9f, roll.drawVelocity(), 0.01f);
        // The existing notes keep their lowered velocity, so this knob changed only the drawing
        // velocity.
        for (PianoRollModel.Note n : notes()) assertEquals(before - 0.5f, n.velocity, 0.01f);
        pick("Apagar", "Desenhar");
        // The new note is last in the list, at index 12, and carries the drawing velocity.
        tap(roll, x(600), y(57));
        assertEquals(0.9f, notes().get(12).velocity, 0.01f);
    }

    @Test
    public void aKeyOfTheKeyColumnSoundsOnTheTrackWhilePressed() {
        // Halving the channel volume makes the expected peak the key's velocity 100, taken as
        // 100/127, times 0.5.
        app.mixer.setVolume(AudioEngine.midiChannel(0), 0.5f);
        long t = SystemClock.uptimeMillis();
        // x = 20 dp falls inside the 52 dp key column, so this press plays pitch 60 instead of
        // drawing a note.
        roll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, Theme.dp(app, 20), y(60), 0));
        assertEquals(100 / 127f * 0.5f,
                AudioEngine.getTrackPeak(AudioEngine.midiChannel(0)), 1e-4f);
        // The matching up event releases the pressed key.
        roll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, Theme.dp(app, 20), y(60), 0));
    }

    @Test
    public void theLaneToggleGivesItsRoomToTheGrid() {
        // Two pixels above the bottom edge lie in the velocity lane while it is shown, so the
        // first tap adds no note.
        float bottom = roll.getHeight() - 2;
        tap(roll, x(600), bottom);
        assertEquals(12, notes().size());
        tap("Veloc.");
        assertFalse(roll.laneShown());
        // With the lane hidden, the grid reaches the bottom, and the same point now draws a 13th
        // note.
        tap(roll, x(600), bottom);
        assertEquals(13, notes().size());
        tap("Veloc.");
        assertTrue(roll.laneShown());
    }

    @Test
    public void aChosenTrackTakesTheDrawnMelodyAndItsScaleIsSuggestedFirst() {
        // Tracks.add returns the new track's index; choosing it in the track chip makes the roll
        // draw there.
        int pad = Tracks.add("Pad");
        pick("Lead", "Pad");
        assertEquals(pad, roll.track());
        pick("Dó menor", "Dó");
        tap("cromática");
        // Eight taps 48 ticks apart draw on the Pad track only, while track 0 keeps its 12 notes;
        // the pitches 64, 66, 68, 69 and 71 all lie in Mi maior.
        int[] melody = {64, 66, 64, 68, 69, 71, 64, 71};
        for (int i = 0; i < melody.length; i++) tap(roll, x(i * 48), y(melody[i]));
        assertEquals(8, app.model.notes(pad).size());
        assertEquals(12, notes().size());

        pick("Cromática", "Sugerir");
        View first = view("Mi maior");
        // The best suggestion must be listed first, so Mi maior has to be the first child of its
        // container.
        assertSame(first, ((ViewGroup) first.getParent()).getChildAt(0));
        tap("Mi maior");
        assertEquals("Mi maior", roll.scale().name);
    }
}
