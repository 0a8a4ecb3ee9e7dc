/*
 * Exercises the project drawer menu from start to finish: saving, opening, replacing, exporting
 * and importing packages, cleaning unused sounds, and restoring the autosave after a restart. Menu
 * actions go through menu, which opens the drawer and the project card before tapping the item,
 * and name dialogs are answered through type. File pickers are simulated by pick, which answers
 * the activity the app started with a chosen file. State is compared as the JSON of app.capture(),
 * so a round trip passes only when the whole snapshot is equal. assertComposed also checks where
 * the engine and the screen keep some of those values.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProjectMenuTest extends AppTest {

    /** The drawer's project card, then its menu. */
    private void menu(String item) {
        tap("Menu");
        // The card's label is built from app.projectName on each call, so it follows renames.
        tap("Projeto " + app.projectName + ". Salvar, abrir ou exportar.");
        tap(item);
    }

    /** Types in the shown dialog's text field and taps Salvar. */
    private void type(String text) {
        field().setText(text);
        tap("Salvar");
    }

    private String json() {
        // Serializes the app's current state; comparing these strings is how the tests check that
        // a project came back whole.
        return ProjectStore.toJson(app.capture());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The system file picker answers the app's request with this file. */
    private Intent pick(File file) {
        // Takes the activity the app just started (the picker request) and delivers RESULT_OK with
        // the file's URI, then idles so the app handles the result before the test goes on.
        Intent request = shadowOf(app).getNextStartedActivity();
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return request;
    }

    private File wav(String name) throws IOException {
        File file = new File(Samples.dir(app), name);
        // Writes a four-sample file at 8000 Hz into the app's sound folder.
        SampleFile.writeWav(file, new SampleFile.Audio(new float[]{0f, 0.5f, -0.5f, 0.25f}, 8000, false));
        return file;
    }

    /** A project that touches every part of the snapshot. */
    private void compose() throws IOException {
        // Where assertComposed checks them, the values set here differ from the empty project's:
        // swing 0.4, step chance 50, song {0, 8}, master −3 and 133 BPM.
        app.setTempo(133);
        AudioEngine.setStep(0, 0, 2, 1);
        AudioEngine.setStep(0, 1, 4, 2);
        AudioEngine.setStepChance(0, 1, 4, 50);
        AudioEngine.setStepRepeats(0, 1, 4, 3);
        Patterns.add();
        AudioEngine.setSwing(8, 0.4f);
        Patterns.setColor(8, 0xFF123456);
        Patterns.select(8);
        int track = Tracks.add("Baixo");
        Tracks.setInstrument(track, 3);
        Synths.set(track, 2, 0.9f);
        app.model.add(8, track, 48, 96, 48, 0.7f);
        wav("voz.wav");
        Samples.assign(app, track, "voz.wav", "Voz");
        Samples.setRegion(track, 0.1f, 0.8f, true);
        Inserts.setType(0, 1, Inserts.DELAY);
        Inserts.setParam(0, 1, 2, 0.65f);
        Sends.setLevel(1, 0, 0.5f);
        Sends.setBusParam(1, 1, 0.2f);
        Tracks.setColor(2, 0xFF00AA00);
        AudioEngine.setMasterLevel(-3f);
        AudioEngine.setLimiter(false);
        Song.append(0);
        Song.append(8);
        Song.setMarker(1, "Fim");
        Song.setSongMode(true);
        app.mixer.setVolume(3, 0.5f);
        app.mixer.setPan(AudioEngine.midiChannel(track), 0.25f);
        app.mixer.toggleMute(4);
        app.params.addPoint(Params.tone(track), 0, 0.2f);
        app.params.addPoint(Params.volume(1), 384, 0.9f);
        app.params.setBase(Params.tone(0), 0.3f);
    }

    /** What compose() set, read where the app keeps it, and shown on screen; or the empty project's values. */
    private void assertComposed(boolean composed) {
        // Each line compares one composed value with the empty project's default: swing 0, chance
        // 100, an empty song, master 0 and 120 BPM.
        assertEquals(composed ? 0.4f : 0f, AudioEngine.getSwing(8), 1e-6f);
        assertEquals(composed ? 50 : 100, AudioEngine.getStepChance(0, 1, 4));
        assertArrayEquals(composed ? new int[]{0, 8} : new int[0], Song.toArray());
        assertEquals(composed ? -3f : 0f, AudioEngine.getMasterLevel(), 1e-6f);
        assertTrue(view((composed ? 133 : 120) + " BPM").isShown());
    }

    @Test
    public void aSavedProjectComesBackWholeAfterNovoAndAbrir() throws IOException {
        compose();
        // The song section is shown so that the marker Fim can be seen on screen after Abrir.
        app.showSection(MainActivity.SONG);
        menu("Salvar");
        type("Demo");
        assertEquals("Projeto salvo: Demo", toast());
        // The JSON taken right after saving is the reference that Abrir must reproduce exactly.
        String saved = json();
        tap("Menu");
        assertTrue(view("Demo").isShown());
        assertTrue(view(app.projectDetail()).isShown());
        // The drawer is a dialog; it is dismissed before menu opens it again.
        dialog().dismiss();

        menu("Novo");
        assertEquals(ProjectStore.UNTITLED, app.projectName);
        // Novo must leave exactly the empty snapshot under the untitled name, with an empty song
        // on screen.
        assertEquals(ProjectStore.toJson(ProjectStore.Snapshot.empty(ProjectStore.UNTITLED)), json());
        assertTrue(view("0 blocos · 0:00").isShown());
        assertComposed(false);

        menu("Abrir");
        tap("Demo");
        assertEquals(saved, json());
        assertTrue(view("Fim").isShown());
        assertComposed(true);
    }

    @Test
    public void salvarComoAsksBeforeReplacingAndSalvarKeepsTheName() throws IOException {
        menu("Salvar");
        // A name of only spaces is refused with a toast and leaves the project untitled.
        type("  ");
        assertEquals("Dê um nome ao projeto", toast());
        assertEquals(ProjectStore.UNTITLED, app.projectName);
        menu("Salvar");
        type("Demo");
        Song.append(1);
        // Once the project has a name, Salvar stores under that name without asking, so the one
        // appended block reaches the file.
        menu("Salvar");
        assertEquals(1, app.store.open("Demo").song.length);

        Song.append(2);
        menu("Salvar como");
        type("Demo"); // the field starts with the name; here it is typed again
        // Salvar como to an existing name asks first, and Cancelar keeps the stored song at one
        // block.
        assertTrue(view("Substituir “Demo”?").isShown());
        tap("Cancelar");
        assertEquals(1, app.store.open("Demo").song.length);
        menu("Salvar como");
        type("Demo");
        tap("Substituir");
        assertEquals(2, app.store.open("Demo").song.length);

        menu("Salvar como");
        // The slash becomes an underscore in the stored name, and list returns Outro_2 ahead of
        // Demo.
        type("Outro/2");
        assertEquals("Outro_2", app.projectName);
        assertEquals(Arrays.asList("Outro_2", "Demo"), app.store.list());
    }

    @Test
    public void exportsAPackageAndImportsItIntoAFreshApp() throws IOException {
        compose();
        String before = json();
        // The zip goes in the cache dir, so it survives the later wipe of the files dir.
        File zip = new File(app.getCacheDir(), "pacote" + ProjectPackage.EXTENSION);
        menu("Exportar");
        Intent request = pick(zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/zip", request.getType());
        // The suggested file name is the untitled project's name plus the package extension.
        assertEquals("Sem título.jalsavan.zip", request.getStringExtra(Intent.EXTRA_TITLE));
        // The same request is also recorded with REQUEST_EXPORT as its request code.
        assertEquals(MainActivity.REQUEST_EXPORT, shadowOf(app).getNextStartedActivityForResult().requestCode);
        Set<String> entries = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The package holds the project file and the used sound voz.wav under samples/.
        assertEquals(new HashSet<>(Arrays.asList("projeto.jalsavan", "samples/voz.wav")), entries);

        // A fresh app: no autosave, no sounds.
        controller.pause().stop().destroy();
        // Destroying the activity and wiping the files dir removes the autosave and the stored
        // sounds before start builds a new activity.
        delete(app.getFilesDir());
        start();
        assertFalse(Samples.has(0) || Samples.has(1));
        // The fresh state must differ from the composed one, or the import below would prove
        // nothing.
        assertNotEquals(before, json());

        menu("Importar");
        request = pick(zip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("*/*", request.getType());
        // Importing restores the whole snapshot and unpacks voz.wav back into the sound folder,
        // assigned to track 1, the track compose added.
        assertEquals(before, json());
        assertComposed(true);
        assertTrue(Samples.has(1));
        assertTrue(new File(Samples.dir(app), "voz.wav").exists());
    }

    private static void delete(File file) {
        // Children go first because File.delete fails on a directory that is not empty; listFiles
        // returns null for a plain file.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Test
    public void aRestartedAppComesBackWithTheAutosave() {
        View sequencer = view("Sequenciador de 16 passos, padrão A");
        // The sequencer's first 150 dp hold no steps, and the 16 cells share the rest; 2.5 cells
        // in is the middle of the third step, index 2.
        float cell = (sequencer.getWidth() - Theme.dp(app, 150)) / 16f;
        tap(sequencer, Theme.dp(app, 150) + cell * 2.5f, Theme.dp(app, 40));
        assertEquals(1, AudioEngine.getStep(0, 0, 2));
        // Idling for 2.1 s lets the pending autosave run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, app.store.restoreAutosave().steps[0][0][2]);

        app.setTempo(140);
        String before = json();
        controller.pause().stop().destroy();
        // The process is gone: only the files remain.
        AudioEngine.setStep(0, 0, 2, 0);
        AudioEngine.setTempo(120);
        start();
        assertEquals(before, json());
        assertEquals(1, AudioEngine.getStep(0, 0, 2));
    }

    @Test
    public void cleaningRemovesOnlyAnUnreferencedSound() throws IOException {
        wav("salvo.wav");
        // salvo.wav is referenced by the saved project Demo, atual.wav by the current project, and
        // solto.wav by neither.
        Samples.assign(app, 0, "salvo.wav", "Salvo");
        menu("Salvar");
        type("Demo");
        wav("atual.wav");
        Samples.assign(app, 0, "atual.wav", "Atual");
        File loose = wav("solto.wav");
        menu("Limpar sons não usados");
        // Only the unreferenced file is deleted, and the toast counts one removal.
        assertEquals("1 som removido", toast());
        assertFalse(loose.exists());
        assertEquals(new HashSet<>(Arrays.asList("salvo.wav", "atual.wav")),
                new HashSet<>(Arrays.asList(Samples.dir(app).list())));
    }

    @Test
    public void aCorruptFileShowsItsErrorAndChangesNothing() throws IOException {
        Song.append(3);
        menu("Salvar");
        type("Bom");
        File bad = new File(app.getFilesDir(), "projects/Quebrado.jalsavan");
        // The JSON stops inside the bpm array, so parsing fails.
        Files.write(bad.toPath(), "{\"format\": \"jalsavan-project\", \"bpm\": [".getBytes(StandardCharsets.UTF_8));
        String before = json();
        menu("Abrir");
        tap("Quebrado");
        assertEquals("Arquivo de projeto corrompido", toast());
        // The failed open leaves the current project as it was.
        assertEquals(before, json());

        menu("Importar");
        pick(bad);
        assertEquals("Arquivo de projeto corrompido", toast());
        File zip = new File(app.getCacheDir(), "vazio.zip");
        // A well-formed zip whose only entry is outro.txt has no project file, which gets its own
        // message.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("outro.txt"));
        }
        menu("Importar");
        pick(zip);
        assertEquals("o arquivo não é um projeto do Jalsavan", toast());
        // A package cut short inside a sound keeps the sound of that name already here.
        byte[] voice = Files.readAllBytes(wav("voz.wav").toPath());
        byte[] noise = new byte[8192];
        // The fixed seed makes the noise the same on every run, and random bytes barely compress,
        // so keeping only the first 4096 bytes of the package cuts the sound entry partway
        // through.
        new java.util.Random(1).nextBytes(noise);
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(packed)) {
            out.putNextEntry(new ZipEntry("samples/voz.wav"));
            out.write(noise);
        }
        Files.write(zip.toPath(), Arrays.copyOf(packed.toByteArray(), 4096));
        menu("Importar");
        pick(zip);
        // The cut-off entry does not overwrite the existing voz.wav.
        assertArrayEquals(voice, Files.readAllBytes(new File(Samples.dir(app), "voz.wav").toPath()));
        menu("Exportar");
        // Nothing creates the folder sem, so the export fails and the toast names the file.
        pick(new File(app.getCacheDir(), "sem/pasta.zip"));
        assertTrue(toast().contains("pasta.zip"));
        // None of the failed imports or the failed export changed the project.
        assertEquals(before, json());

        // A legacy project file (plain JSON) imports too.
        ProjectStore.Snapshot legacy = ProjectStore.Snapshot.empty("Antigo");
        // Setting bpm to 90 makes the file differ from an empty project in more than its name.
        legacy.bpm = 90;
        File old = new File(app.getCacheDir(), "antigo.jalsavan");
        Files.write(old.toPath(), ProjectStore.toJson(legacy).getBytes(StandardCharsets.UTF_8));
        menu("Importar");
        pick(old);
        assertEquals(ProjectStore.toJson(legacy), json());
    }
}
