/*
 * Drives the song arrangement section: adding, inserting, swapping, silencing, marking and
 * removing blocks, the playback order in song mode, the length label, the 128-block limit, and how
 * the list follows changes made elsewhere. Blocks are added from the selected pattern through the
 * + Padrão atual button and edited through each block's menu. Results are read back from Song's
 * static arrangement and from the views on screen. Playback timing is checked by advancing the
 * main looper in fixed steps and reading AudioEngine's playing pattern.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SongSectionTest extends AppTest {

    private void open() {
        // Idling lets the section finish building its views before the first tap.
        app.showSection(MainActivity.SONG);
        idle();
    }

    private void append(int pattern) {
        // The button appends whichever pattern is selected, so the pattern is chosen first.
        Patterns.select(pattern);
        tap("+ Padrão atual");
    }

    private void block(int number, String action) {
        // Blocks are numbered from 1 on screen while Song indexes them from 0, so Bloco 4 is
        // Song.marker(3).
        tap("Bloco " + number);
        tap(action);
    }

    @Test
    public void buildsASongAndEditsItsBlocks() {
        open();
        append(0);
        append(1);
        append(2);
        assertArrayEquals(new int[]{0, 1, 2}, Song.toArray());
        // Pattern 2 shows as C, so the letters count from A for pattern 0.
        assertTrue(view("C").isShown());

        Patterns.select(3);
        block(2, "Inserir padrão atual antes");
        assertArrayEquals(new int[]{0, 3, 1, 2}, Song.toArray());
        // Block 1 becomes pattern E, that is 4, and block 3 becomes Song.SILENT.
        block(1, "Trocar padrão");
        tap("E");
        block(3, "Silenciar");
        assertArrayEquals(new int[]{4, 3, Song.SILENT, 2}, Song.toArray());
        assertTrue(view("Silêncio").isShown());

        block(4, "Marcador");
        field().setText("  Refrão final que é longo  ");
        tap("Salvar");
        // The text is trimmed and passed through cleanMarker before it is stored.
        assertEquals(ProjectStore.cleanMarker("Refrão final que é longo"), Song.marker(3));
        assertTrue(view(Song.marker(3)).isShown());
        block(4, "Marcador");
        // A blank marker clears the stored marker to null.
        field().setText("   ");
        tap("Salvar");
        assertNull(Song.marker(3));

        block(1, "Remover");
        assertArrayEquals(new int[]{3, Song.SILENT, 2}, Song.toArray());
        tap("Limpar");
        assertEquals(0, Song.length());
        assertTrue(view("Arranjo vazio: adicione o padrão atual.").isShown());
    }

    @Test
    public void songModePlaysTheBlocksInOrderAtTheTempo() {
        app.setTempo(150); // 100 ms a step, 3.2 s a block
        open();
        append(0);
        append(1);
        append(2);
        // Silencing block 3 and adding pattern 2 again give the order 0, 1, silence, 2 that the
        // loop below walks through.
        block(3, "Silenciar");
        append(2);
        tap("Modo música: desligado");
        assertTrue(Song.playingSong());
        assertTrue(view("Modo música: ligado").isShown());

        tap("Tocar");
        // The final 0 shows the song starting over after its fourth block.
        int[] order = {0, 1, Song.SILENT, 2, 0};
        assertEquals(0, AudioEngine.getPlayingPattern());
        // Each pass advances 3.2 s, one block: at 3150 ms the previous block is still playing, and
        // 50 ms later the next one has begun.
        for (int k = 1; k < order.length; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3150));
            assertEquals(order[k - 1], AudioEngine.getPlayingPattern());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(order[k], AudioEngine.getPlayingPattern());
        }
        tap("Parar");

        // Off, playback stays on the selected pattern.
        tap("Modo música: ligado");
        Patterns.select(1);
        tap("Tocar");
        // 3.25 s is past one block's length, yet playback stays on pattern 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3250));
        assertEquals(1, AudioEngine.getPlayingPattern());
    }

    @Test
    public void theLengthFollowsTheBlocksAndTheTempo() {
        open();
        assertTrue(view("0 blocos · 0:00").isShown());
        for (int i = 0; i < 5; i++) append(0);
        // At 120 BPM a block lasts 4 s, so five blocks last 20 s.
        assertEquals("5 blocos · 0:20", length(120));
        tap("120 BPM");
        // At 97 BPM the 20 s become 20 * 120 / 97 ≈ 24.7 s, which rounds to 0:25.
        app.setTempo(97); // as the dialog's knob does
        tap("Pronto");
        assertEquals("5 blocos · 0:25", length(97));
    }

    private String length(int bpm) {
        // Rounds the song's seconds, formats them as minutes and two-digit seconds, and asserts
        // that exact text is on screen.
        long s = Math.round(Song.seconds(bpm));
        String text = String.format(Locale.ROOT, "%d blocos · %d:%02d", Song.length(), s / 60, s % 60);
        assertTrue(view(text).isShown());
        return text;
    }

    @Test
    public void aFullSongRefusesMoreBlocksWithAToast() {
        int[] full = new int[128];
        Arrays.fill(full, 1);
        // 128 copies of pattern 1 fill the song to its limit, and none of them is pattern 0.
        Song.setAll(full, null, false);
        open();
        append(0);
        assertEquals("O arranjo já tem 128 blocos", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Inserting before a block hits the same limit; the toast was reset, so this check reads a
        // new toast.
        block(5, "Inserir padrão atual antes");
        assertEquals("O arranjo já tem 128 blocos", ShadowToast.getTextOfLatestToast());
        assertEquals(128, Song.length());
        // Pattern 0 is still absent, so both attempts were refused.
        assertTrue(!Song.uses(0));
    }

    @Test
    public void theListFollowsASongSetElsewhereAndLeavesNoListenerBehind() {
        open();
        // A song set outside the section must refresh its list: F is pattern 5, and the marker and
        // song mode appear too.
        Song.setAll(new int[]{5, Song.SILENT}, new String[]{"Intro", null}, true);
        assertTrue(view("F").isShown());
        assertTrue(view("Intro").isShown());
        assertTrue(view("Modo música: ligado").isShown());
        // Two blocks at 120 BPM last 8 s.
        TextView shown = (TextView) view("2 blocos · 0:08");

        app.showSection(MainActivity.PATTERNS);
        idle();
        // After leaving the section, a further change must not reach the old label, as it would if
        // its listener were still registered.
        Song.append(0);
        assertEquals("2 blocos · 0:08", shown.getText().toString());
    }
}
