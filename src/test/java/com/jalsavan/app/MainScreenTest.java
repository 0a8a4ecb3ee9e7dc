/*
 * Checks that the rail and the drawer select each section and that the step clock follows the
 * tempo. It also checks that meters follow volume and mute, that song mode moves through its
 * blocks, and that the density setting rebuilds the screen. Time is advanced with idleFor on the
 * main looper.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void eachSectionOpensFromTheRailAndFromTheDrawer() {
        // Walking backwards ends on section 0, so the pattern-A sequencer is what shows next.
        for (int i = MainActivity.SECTIONS.length - 1; i >= 0; i--) {
            tap(MainActivity.SECTIONS[i]);
            assertEquals(i, app.currentSection());
            assertTrue(view(MainActivity.SECTIONS[i]).isSelected());
        }
        assertTrue(view("Sequenciador de 16 passos, padrão A").isShown());
        for (int i = 1; i < MainActivity.SECTIONS.length; i++) {
            tap("Menu");
            view("Sem título");
            ((View) view(MainActivity.SECTIONS[i]).getParent()).performClick();
            idle();
            assertEquals(i, app.currentSection());
        }
        tap(MainActivity.SECTIONS[MainActivity.AUTOMATION]);
        assertTrue(app.automationView.isShown());
        tap(MainActivity.SECTIONS[MainActivity.MIXER]);
        assertTrue(app.mixerView.isShown());
    }

    @Test
    public void theClockAdvancesAtTheTempoAndStopReturnsToMinusOne() {
        assertEquals(-1, AudioEngine.getCurrentStep());
        app.setTempo(60);
        tap("Tocar");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        int slow = AudioEngine.getCurrentStep();
        tap("Parar");
        assertEquals(-1, AudioEngine.getCurrentStep());
        app.setTempo(120);
        tap("Tocar");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        int fast = AudioEngine.getCurrentStep();
        tap("Parar");
        // A sixteenth-note step lasts 60000 / tempo / 4 ms: 250 ms at 60 and 125 ms at 120. So
        // 2100 ms lands in step 8 and step 16.
        assertEquals(8, slow);
        assertEquals(16, fast);
        app.setTempo(500);
        // Tempo is clamped, so 500 becomes 200.
        assertEquals(200, AudioEngine.getTempo());
    }

    @Test
    public void aPlayedStepLightsItsMeterUnlessTheChannelIsMuted() {
        AudioEngine.setStep(0, 0, 0, 1);
        AudioEngine.setStep(0, 1, 0, 1);
        app.mixer.setVolume(0, 0.5f);
        app.mixer.toggleMute(1);
        tap(MainActivity.SECTIONS[MainActivity.MIXER]);
        tap("Tocar");
        // The hit's level is the channel's volume, falling back a little each frame.
        assertTrue(AudioEngine.getTrackPeak(0) > 0.4f && AudioEngine.getTrackPeak(0) <= 0.5f);
        assertEquals(0f, AudioEngine.getTrackPeak(1), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms of decay the peak is nearly gone.
        assertTrue(AudioEngine.getTrackPeak(0) < 0.01f);
    }

    @Test
    public void songModeWalksTheBlocksAndASilentBlockPlaysNothing() {
        Song.setAll(new int[]{2, Song.SILENT}, null, true);
        app.setTempo(120);
        app.play();
        assertEquals(2, AudioEngine.getPlayingPattern());
        // 32 steps of 125 ms, plus 10 ms, takes playback past the first block into the silent one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32 * 125 + 10));
        assertEquals(Song.SILENT, AudioEngine.getPlayingPattern());
        Song.setSongMode(false);
        // Leaving song mode goes back to playing the selected pattern.
        assertEquals(Patterns.current(), AudioEngine.getPlayingPattern());
    }

    @Test
    public void theDensityRowFlipsTheSettingAndRebuildsTheScreen() {
        while (Tracks.add("Faixa") >= 0) continue;
        tap(MainActivity.SECTIONS[MainActivity.MIXER]);
        int compact = app.mixerView.getMeasuredWidth();
        SequencerView before = app.sequencer;
        tap("Menu");
        ((View) view("Visualização").getParent()).performClick();
        idle();
        assertTrue(Ui.ample(app));
        // The density change builds a new sequencer instead of reusing the old one.
        assertNotSame(before, app.sequencer);
        assertTrue(app.mixerView.getMeasuredWidth() > compact);
    }
}
