/*
 * Drives the instruments section through the inherited UI helpers (tap, field, view, drag, dialog,
 * find) and checks what lands in Tracks, Synths, Inserts, Sends, Samples, the mixer and
 * AudioEngine. Setup opens the section and registers a decoder for "audio/raw" that copies its
 * input to its output. Because of that decoder, raw PCM handed to the shadow extractor by wav
 * reaches the importer unchanged. Imports go through the document-picker intent the app starts;
 * pick returns a result for it and then drains the looper.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class InstrumentsSectionTest extends AppTest {

    @Before
    public void openSection() {
        tap("Instrumentos");
        // A pass-through decoder: the test's files already hold 16-bit PCM.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @Test
    public void addsRenamesAndRemovesAMidiTrack() throws Exception {
        tap("Nova faixa");
        // The expected stored name is the trimmed input cut to its first 23 characters.
        field().setText("   Baixo de synth com nome muito comprido  ");
        tap("Adicionar");
        // Added as MIDI track 1, it takes mixer channel 6, right after the Lead track's channel 5.
        assertTrue(Tracks.used(1));
        assertEquals("Baixo de synth com nome", Tracks.name(6));
        assertEquals(6, Tracks.channels()[6]);

        tap("Baixo de synth com nome");
        tap("Renomear");
        field().setText(" Graves ");
        tap("Renomear");
        assertEquals("Graves", Tracks.name(6));

        // What belongs to the track: a note, inserts, a send, the mixer strip, an automation lane, a sample.
        app.model.add(1, 50, 0, 96, 1f);
        // Notes not on the new track, counted on the assumption that the note just added is the
        // only one on track 1.
        int others = app.model.notes().size() - 1;
        Inserts.setType(6, 0, Inserts.DELAY);
        Sends.setLevel(6, 0, 0.7f);
        app.mixer.setVolume(6, 0.3f);
        // Automation is keyed by MIDI track index (1), while inserts, sends and volume use the
        // channel (6).
        app.params.addPoint(Params.tone(1), 0, 0.9f);
        SampleFile.writeWav(new File(Samples.dir(app), "t.wav"), new SampleFile.Audio(new float[8], 8000, false));
        Samples.assign(app, Samples.midiSlot(1), "t.wav", "t");
        tap("Graves");
        tap("Remover");
        tap("Remover");
        assertFalse(Tracks.used(1));
        // Removal drops the channel and puts back every per-channel and per-track default checked
        // below, including the sample slot.
        assertEquals(6, Tracks.channels().length);
        assertEquals(others, app.model.notes().size());
        assertTrue(app.model.notes().stream().noneMatch(n -> n.track == 1));
        assertEquals(Inserts.NONE, Inserts.type(6, 0));
        assertEquals(0f, Sends.level(6, 0), 0f);
        assertEquals(MixerState.DEFAULT_VOLUME, app.mixer.volume(6), 0f);
        assertFalse(app.params.isAutomated(Params.tone(1)));
        assertFalse(Samples.has(Samples.midiSlot(1)));
        assertTrue(find(app.getWindow().getDecorView(), "Graves") == null);
    }

    @Test
    public void refusesANinthTrack() {
        // Lead already holds one of the eight MIDI tracks, so seven more fill them; 5 fixed
        // channels plus 8 tracks gives the 13 channels asserted.
        for (int t = 1; t < 8; t++) Tracks.add("T" + t);
        ShadowToast.reset();
        tap("Nova faixa");
        assertEquals("As 8 faixas MIDI já estão em uso", ShadowToast.getTextOfLatestToast());
        assertEquals(13, Tracks.channels().length);
    }

    @Test
    public void changesTheInstrumentAndAppliesAPreset() {
        // Moving parameter 0 off its default shows that choosing an instrument reloads
        // Synths.defaults for it.
        Synths.set(0, 0, 0.99f);
        tap("Lead");
        tap("Instrumento: FM");
        tap("Órgão");
        // Choosing "Órgão" makes the track and the engine both report instrument 5.
        assertEquals(5, Tracks.instrument(0));
        assertEquals(5, AudioEngine.getInstrument(0));
        assertEquals(Synths.defaults(5)[0], Synths.get(0, 0), 0f);
        assertTrue(find(app.getWindow().getDecorView(), "Órgão") != null);

        // A preset sets the instrument, every one of the Synths.PARAMS settings and the tone base
        // on track 0. It also puts its first effect on channel 5 and leaves the second insert
        // empty.
        Presets.Synth violao = Presets.SYNTHS[11];
        tap("Lead");
        tap("Presets");
        tap(violao.name + " — " + violao.hint);
        assertEquals(violao.instrument, Tracks.instrument(0));
        for (int i = 0; i < Synths.PARAMS; i++) assertEquals(violao.settings[i], Synths.get(0, i), 0f);
        assertEquals(violao.tone, app.params.base(Params.tone(0)), 1e-6f);
        assertEquals(violao.fx1.type, Inserts.type(5, 0));
        assertEquals(violao.fx1.values[1], Inserts.param(5, 0, 1), 1e-6f);
        assertEquals(Inserts.NONE, Inserts.type(5, 1));
    }

    @Test
    public void theKnobsOfAnInstrumentChangeItsSettings() {
        tap("Lead");
        assertTrue(find(dialog().getWindow().getDecorView(), "Ajustes do instrumento") == null); // FM has none
        tap("Instrumento: FM");
        tap("3 osciladores");
        tap("Lead");
        tap("Ajustes do instrumento");
        View knob = view("Onda 2");
        float before = Synths.get(0, 1);
        // At 150 dp of upward drag per full knob turn, as the other knob tests assume, 30 dp adds
        // 0.2.
        drag(knob, 40, 60, 0, -Theme.dp(app, 30), 0);
        assertEquals(before + 0.2f, Synths.get(0, 1), 0.01f);
    }

    @Test
    public void importsIntoTheSamplerThenTrimsLoopsTunesPlaysAndRemovesIt() throws Exception {
        tap("Lead");
        tap("Instrumento: FM");
        tap("Sampler");
        assertTrue(find(app.getWindow().getDecorView(), "Sampler · sem áudio") != null);
        tap("Lead");
        tap("Sampler");
        tap("Importar áudio…");
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(MainActivity.REQUEST_SAMPLE, shadowOf(app).getNextStartedActivityForResult().requestCode);

        // Two seconds at 8000 Hz makes 16000 frames; the entry is named after the file without its
        // extension and copied under a "som-" prefix.
        pick(picker, wav("voz.wav", 8000, 2));
        Samples.Entry entry = Samples.entry(0);
        assertEquals("voz", entry.name);
        assertTrue(entry.file.startsWith("som-") && new File(Samples.dir(app), entry.file).isFile());
        assertEquals(16000, SampleFile.readWav(new File(Samples.dir(app), entry.file)).frames.length);
        assertTrue(find(app.getWindow().getDecorView(), "Sampler · voz") != null);

        // The editor reopened on the sound.
        View wave = null;
        for (View v : all(dialog().getWindow().getDecorView())) if (v instanceof SampleEditor.WaveView) wave = v;
        assertNotNull(wave);
        // A horizontal drag across a quarter of the wave's width moves the start point to 0.25.
        drag(wave, 0, 10, wave.getWidth() / 4f, 0, 0);
        assertEquals(0.25f, entry.start, 0.01f);
        tap("Loop");
        assertTrue(entry.loop);
        // 37.5 dp is a quarter of the knob's travel and gives a transpose of 12.
        drag(view("Afinação"), 40, 60, 0, -Theme.dp(app, 37.5f), 0);
        assertEquals(12, entry.transpose);
        tap("Ouvir");
        // Lead plays through channel 5, so auditioning lights that channel's peak.
        assertTrue(AudioEngine.getTrackPeak(5) > 0);
        tap("Remover");
        assertFalse(Samples.has(0));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void importsIntoADrumSlotAndCutsAtThirtySeconds() throws Exception {
        SampleEditor.show(app, Samples.drumSlot(1), "Caixa", app);
        tap("Importar áudio…");
        // 31 seconds at 1000 Hz is 31000 frames; the importer keeps 30 s, that is 30000 frames,
        // and says so with a toast.
        pick(shadowOf(app).getNextStartedActivity(), wav("longo.wav", 1000, 31));
        assertEquals("O áudio foi cortado em 30 s", ShadowToast.getTextOfLatestToast());
        Samples.Entry entry = Samples.entry(Samples.drumSlot(1));
        assertEquals("longo", entry.name);
        assertEquals(30000, SampleFile.readWav(new File(Samples.dir(app), entry.file)).frames.length);
        // Importing into a drum slot also switches that drum track's machine to "SAMPLE".
        assertEquals("SAMPLE", Tracks.machine(1));
        assertTrue(find(dialog().getWindow().getDecorView(), "Trocar áudio…") != null);
    }

    @Test
    public void aFileWithoutAudioShowsAToastAndKeepsTheSlot() {
        SampleEditor.show(app, Samples.midiSlot(0), "Sampler", app);
        tap("Importar áudio…");
        Intent picker = shadowOf(app).getNextStartedActivity();
        File none = new File(app.getCacheDir(), "nada.txt");
        // For this uri the extractor reports a single video track, so the importer finds no audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(none), null),
                MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[0]);
        pick(picker, Uri.fromFile(none));
        assertEquals("Não foi possível importar o áudio: o arquivo não tem áudio", ShadowToast.getTextOfLatestToast());
        assertFalse(Samples.has(0));
    }

    @Test
    public void appliesADrumKitAndASampleKit() {
        Samples.clear(Samples.drumSlot(0));
        Presets.Kit kit = Presets.KITS[1];
        tap("Kits de bateria");
        tap(kit.name + " — " + kit.hint);
        // Kit 1's first knob value sets the kick decay, and its first effect of drum 0 goes into
        // insert 0 of channel 0.
        assertEquals(kit.knobs[0], app.params.base(Params.KICK_DECAY), 1e-6f);
        assertEquals(kit.fx[0][0].type, Inserts.type(0, 0));

        Presets.SampleKit trap = Presets.SAMPLE_KITS[0];
        tap("Kits de bateria");
        tap(trap.name + " — " + trap.hint);
        // A sample kit fills all four drum slots, naming each entry as kit name, middle dot, drum
        // name.
        for (int d = 0; d < 4; d++) assertTrue(Samples.has(Samples.drumSlot(d)));
        assertEquals("Trap 808 · Caixa", Samples.entry(Samples.drumSlot(1)).name);

        // A kit whose sound cannot be read: its copy is in the way as a folder.
        Presets.SampleKit boombap = Presets.SAMPLE_KITS[1];
        // A folder sitting where the kick's copy would be written makes loading fail. After that
        // failure, the entries of the previous kit stay as they were.
        assertTrue(new File(Samples.dir(app), "kit-boombap-kick.wav").mkdirs());
        tap("Kits de bateria");
        tap(boombap.name + " — " + boombap.hint);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não foi possível carregar o kit"));
        assertEquals("Trap 808 · Caixa", Samples.entry(Samples.drumSlot(1)).name);
    }

    /** A 16-bit mono WAV of a sine, which the extractor hands on as the file's only track. */
    private Uri wav(String name, int rate, int seconds) throws Exception {
        // rate times seconds frames of a sine at 0.05 radians per frame and half amplitude.
        float[] frames = new float[rate * seconds];
        for (int i = 0; i < frames.length; i++) frames[i] = (float) Math.sin(i * 0.05) * 0.5f;
        File file = new File(app.getCacheDir(), name);
        SampleFile.writeWav(file, new SampleFile.Audio(frames, rate, false));
        byte[] bytes = Files.readAllBytes(file.toPath());
        Uri uri = Uri.fromFile(file);
        // The bytes after the 44-byte WAV header are 16-bit PCM, which the pass-through decoder
        // returns as is. They are registered for the uri so the extractor serves them when the app
        // opens it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null),
                MediaFormat.createAudioFormat("audio/raw", rate, 1), Arrays.copyOfRange(bytes, 44, bytes.length));
        return uri;
    }

    private void pick(Intent picker, Uri uri) {
        // Delivers RESULT_OK with the chosen uri as data, as the picker would.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }
}
