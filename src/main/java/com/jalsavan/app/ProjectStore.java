/*
 * Saves and loads music projects as indented JSON files in the app's private storage, in a
 * "projects" folder plus a single autosave file. Snapshot holds the whole project state in memory.
 * toJson turns a Snapshot into text, leaving out sections that still hold default values. fromJson
 * rebuilds a Snapshot from a default one, clamping every value it reads into range and skipping
 * entries it cannot use. Every write goes through writeAtomically, and every read goes through
 * read.
 */
package com.jalsavan.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two fixed paths and no mutable state; the JSON conversions are static and can be used
 * without an instance.
 */
final class ProjectStore {
    static final String UNTITLED = "Sem título";
    private static final String EXTENSION = ".jalsavan";
    private static final String FORMAT = "jalsavan-project";
    /**
     * fromJson rejects files whose "version" is higher than this number; files with a lower or
     * missing version still load, with absent sections left at their defaults.
     */
    private static final int VERSION = 11;
    /**
     * The position of a key is the instrument number stored in Snapshot.instrument. Files store
     * the key rather than the number, and an unknown key loads as index 0.
     */
    private static final String[] INSTRUMENT_KEYS = {
            "fm", "saw", "sampler", "triosc", "pluck", "organ", "pad", "chip", "wavetable", "piano"};

    private final File projectsDir;
    private final File autosaveFile;

    /**
     * Project state as plain mutable fields, with 8 MIDI tracks, 64 pattern slots and 5 step
     * tracks of 16 steps each. Build instances with empty(), because the automation list must hold
     * one entry per parameter before toJson or fromJson index it by parameter id.
     */
    static final class Snapshot {
        String name = UNTITLED;
        int bpm = 120;
        // Tracks MIDI (slots 0..7): dados do instrumento.
        final boolean[] trackUsed = new boolean[8];
        final String[] trackName = new String[8];
        /**
         * Index into INSTRUMENT_KEYS for each MIDI track slot.
         */
        final int[] instrument = new int[8];
        /**
         * Per-track synth settings, each normalized to 0..1. On load the row is replaced by
         * Synths.defaults for the track's instrument.
         */
        float[][] synth = new float[8][Synths.PARAMS];
        // Amostras: um slot por faixa de amostra.
        Samples.Entry[] samples = new Samples.Entry[Samples.SLOTS];
        // Envios do mixer (por canal, nível 0..1). Retornos: nível + parâmetros.
        float[][] sends = new float[Params.CHANNELS][Sends.BUSES];
        /**
         * One row per return bus, each a clone of its default so that edits do not change the
         * shared defaults. The loader reads at most 3 values per bus.
         */
        float[][] sendBuses = {Sends.BUS_DEFAULTS[0].clone(), Sends.BUS_DEFAULTS[1].clone()};
        // Mix final do master + proteção de saída.
        float masterDb = 0f;
        boolean limiter = true;
        /**
         * Indexed [pattern][track][step]. A value of 0 marks an empty step, and loaded values fall
         * in 0..127.
         */
        final int[][][] steps = new int[64][5][16];
        // Por passo (tracks 0..4): chance em % e repetições.
        final int[][][] chance = new int[64][5][16];
        final int[][][] repeats = new int[64][5][16];
        /**
         * Swing per pattern, in 0..1.
         */
        final float[] swing = new float[64];
        int currentPattern;
        int patternCount = Patterns.DEFAULT_COUNT;
        // Arrangement: sequência de padrões (-1 = bloco vazio) e modo de reprodução.
        int[] song = new int[0];
        boolean songMode;
        /**
         * Runs parallel to song: markers[i] names block i, and null means no marker.
         */
        String[] markers = new String[0];
        final int[] patternColors = Patterns.defaultColors();
        /**
         * ARGB colour per mixer channel, where 0 means no custom colour, so toJson omits it.
         */
        final int[] channelColors = new int[Params.CHANNELS];
        final List<PianoRollModel.Note> notes = new ArrayList<>();
        final float[] volume = new float[Params.CHANNELS];
        final float[] pan = new float[Params.CHANNELS];
        final boolean[] mute = new boolean[Params.CHANNELS];
        final boolean[] solo = new boolean[Params.CHANNELS];
        /**
         * Two insert slots per channel, each holding an index into Inserts.KEYS. Index 0 counts as
         * no effect in hasInserts and when loading.
         */
        int[][] insertType = new int[Params.CHANNELS][2];
        float[][][] insertParams = new float[Params.CHANNELS][2][];
        /**
         * Normalized value per parameter id, starting from each parameter's default.
         */
        final float[] params = new float[Params.COUNT];
        final List<List<ParamStore.Point>> automation = new ArrayList<>();

        /**
         * Builds the baseline that fromJson overwrites. Its defaults, such as chance 100 and
         * repeats 1, match the values toJson treats as "unchanged" and omits.
         */
        static Snapshot empty(String name) {
            Snapshot project = new Snapshot();
            project.name = name;
            Arrays.fill(project.trackName, "");
            // A new project starts with only track 0 in use. fromJson clears this flag again when
            // the file lists its own tracks.
            project.trackUsed[0] = true;
            project.trackName[0] = "Lead";
            Arrays.fill(project.volume, MixerState.DEFAULT_VOLUME);
            for (int param = 0; param < Params.COUNT; param++) {
                project.params[param] = Params.info(param).defaultNormalized();
                project.automation.add(new ArrayList<>());
            }
            for (int pattern = 0; pattern < 64; pattern++) {
                for (int track = 0; track < 5; track++) {
                    Arrays.fill(project.chance[pattern][track], 100);
                    Arrays.fill(project.repeats[pattern][track], 1);
                }
            }
            for (float[][] slots : project.insertParams) {
                for (int slot = 0; slot < slots.length; slot++) {
                    // Every insert slot starts with the parameter array for type 0, so toJson
                    // always has an array to iterate over.
                    slots[slot] = Inserts.defaults(0);
                }
            }
            return project;
        }

        /**
         * Non-MIDI channels always count as used. A MIDI channel counts only when its track slot
         * is in use, and toJson skips unused channels and their parameters.
         */
        boolean channelUsed(int channel) {
            return !Tracks.isMidiChannel(channel) || trackUsed[Tracks.midiTrackOf(channel)];
        }
    }

    /**
     * Only builds the paths. The projects folder is created later by save, while autosave writes
     * directly into the files directory.
     */
    ProjectStore(Context context) {
        projectsDir = new File(context.getFilesDir(), "projects");
        autosaveFile = new File(context.getFilesDir(), "autosave" + EXTENSION);
    }

    /**
     * Returns the names of the saved project files with the extension stripped, newest first. If
     * the folder does not exist, listFiles gives null and the result is an empty list.
     */
    List<String> list() {
        File[] files = projectsDir.listFiles((dir, name) -> name.endsWith(EXTENSION));
        if (files == null) {
            return new ArrayList<>();
        }
        // Sorts by descending modification time, so a file written at time 200 comes before one
        // written at time 100.
        Arrays.sort(files, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
        List<String> names = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            // The listed name is the cleaned file name, which can differ from the name stored
            // inside the JSON.
            names.add(name.substring(0, name.length() - EXTENSION.length()));
        }
        return names;
    }

    boolean exists(String name) {
        return fileFor(name).exists();
    }

    /**
     * The file name comes from cleanName, so two project names that clean to the same string write
     * to the same file.
     */
    void save(Snapshot project) throws IOException {
        if (!projectsDir.isDirectory() && !projectsDir.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta de projetos");
        }
        writeAtomically(fileFor(project.name), toJson(project));
    }

    /**
     * The name passed in replaces the one stored in the file, so the opened project keeps the name
     * shown in list().
     */
    Snapshot open(String name) throws IOException {
        Snapshot project = fromJson(read(fileFor(name)));
        project.name = name;
        return project;
    }

    /**
     * Overwrites the single autosave file. Unlike open, the name stored in the JSON is kept on
     * restore.
     */
    void autosave(Snapshot project) throws IOException {
        writeAtomically(autosaveFile, toJson(project));
    }

    /**
     * Returns null when there is no autosave or when it cannot be read or parsed. fromJson reports
     * a wrong format, a newer version and corrupt JSON as IOException, so all of these land in the
     * catch.
     */
    Snapshot restoreAutosave() {
        if (!autosaveFile.exists()) {
            return null;
        }
        try {
            return fromJson(read(autosaveFile));
        } catch (IOException corrupt) {
            return null;
        }
    }

    /**
     * Trims the name and replaces any character that is not a letter, digit, space, underscore or
     * hyphen with "_", so "Demo/v2.1" becomes "Demo_v2_1". It then cuts the result to 40
     * characters and falls back to UNTITLED when nothing is left.
     */
    static String cleanName(String name) {
        String clean = name == null ? "" : name.trim().replaceAll("[^\\p{L}\\p{N} _-]", "_");
        if (clean.length() > 40) {
            clean = clean.substring(0, 40).trim();
        }
        return clean.isEmpty() ? UNTITLED : clean;
    }

    private File fileFor(String name) {
        return new File(projectsDir, cleanName(name) + EXTENSION);
    }

    /**
     * Serializes section by section, rounding floats to 4 decimals. Optional sections (samples,
     * stepExtras, swing, pattern colours, markers) are written only when they differ from the
     * defaults fromJson would rebuild.
     */
    static String toJson(Snapshot project) {
        try {
    JSONObject root = new JSONObject();
    root.put("format", FORMAT);
    root.put("version", VERSION);
    root.put("name", project.name);
    root.put("bpm", project.bpm);
// Mix final do master, incluindo os retornos de cada efeito.
    JSONObject master = new JSONObject()
    .put("volume", round(project.masterDb))
    .put("limiter", project.limiter);
// Return-bus parameters are keyed by name: bus 0 is "reverb" and the other bus is "delay",
// matching the keys fromJson looks up.
JSONObject wetBuses = new JSONObject();

for (int bus = 0; bus < Sends.BUSES; bus++) {
    JSONArray values = new JSONArray();

    for (float value : project.sendBuses[bus]) {
        values.put(round(value));
    }

    wetBuses.put(bus == 0 ? "reverb" : "delay", values);
}

master.put("retornos", wetBuses);
root.put("master", master);
// Biblioteca de amostras.
JSONArray samples = new JSONArray();

for (int slot = 0; slot < Samples.SLOTS; slot++) {
    Samples.Entry sample = project.samples[slot];

    // Empty sample slots are dropped, and each written entry carries its own slot key, so gaps
    // need no placeholders.
    if (sample == null || sample.file == null) {
        continue;
    }

    samples.put(new JSONObject()
            .put("slot", Samples.key(slot))
            .put("file", sample.file)
            .put("name", sample.name)
            .put("start", round(sample.start))
            .put("end", round(sample.end))
            .put("loop", sample.loop)
            .put("transpose", sample.transpose)
            .put("attack", round(sample.attack))
            .put("release", round(sample.release)));
}

if (samples.length() > 0) {
    root.put("samples", samples);
}
root.put("patternCount", project.patternCount);
    JSONArray patterns = new JSONArray();
    // Only the first patternCount patterns are written, each as 5 track arrays of 16 step values.
    for (int p = 0; p < project.patternCount; p++) {
        JSONArray pattern = new JSONArray();
        for (int[] track : project.steps[p]) {
            JSONArray trackJson = new JSONArray();
            for (int step : track) {
                trackJson.put(step);
            }
            pattern.put(trackJson);
        }
        patterns.put(pattern);
    }
    root.put("patterns", patterns);
    // Chance e repetições por passo (tracks 0..4); valores padrão são omitidos.
    JSONArray stepExtras = new JSONArray();
    // Entries are written only for non-empty steps whose chance or repeats differ from 100 and 1.
    // fromJson also ignores extras on empty steps.
    for (int p = 0; p < project.patternCount; p++) {
        for (int track = 0; track < 5; track++) {
            for (int s = 0; s < 16; s++) {
                if (project.steps[p][track][s] == 0) {
                    continue;
                }
                if (project.chance[p][track][s] == 100 && project.repeats[p][track][s] == 1) {
                    continue;
                }
                stepExtras.put(new JSONObject()
                        .put("pattern", p).put("track", track).put("step", s)
                        .put("chance", project.chance[p][track][s])
                        .put("repeats", project.repeats[p][track][s]));
            }
        }
    }
    if (stepExtras.length() > 0) {
        root.put("stepExtras", stepExtras);
    }
    JSONArray swing = new JSONArray();
    boolean usedSwing = false;
    // Writes one value per pattern but keeps the array only if at least one pattern has non-zero
    // swing.
    for (int p = 0; p < project.patternCount; p++) {
        swing.put(round(project.swing[p]));
        usedSwing |= project.swing[p] != 0f;
    }
    if (usedSwing) {
        root.put("swing", swing);
    }
    root.put("currentPattern", project.currentPattern);
    JSONArray songJson = new JSONArray();
    for (int cell : project.song) {
        songJson.put(cell);
    }
    // Modo de reprodução e marcadores ficam junto do arrangement que ordenam.
    JSONObject song = new JSONObject()
            .put("mode", project.songMode)
            .put("blocks", songJson);
    JSONArray markers = new JSONArray();
    // The limit of song.length keeps only markers that point at an existing block. The block index
    // keeps each marker tied to its position.
    for (int slot = 0; slot < project.markers.length && slot < project.song.length; slot++) {
        if (project.markers[slot] != null) {
            markers.put(new JSONObject().put("block", slot).put("name", project.markers[slot]));
        }
    }
    if (markers.length() > 0) {
        song.put("markers", markers);
    }
    root.put("song", song);
    // Cores dos padrões: omitidas quando todas são as padrão.
    JSONArray patternColors = new JSONArray();
    boolean usedColors = false;
    // The hex list is written only if at least one colour differs from Patterns.defaultColor for
    // its index.
    for (int p = 0; p < project.patternCount; p++) {
        patternColors.put(hex(project.patternColors[p]));
        usedColors |= project.patternColors[p] != Patterns.defaultColor(p);
    }
    if (usedColors) {
        root.put("coresPadroes", patternColors);
    }

    JSONArray tracks = new JSONArray();
    // Only used track slots are written. The "slot" field carries the index, because unused slots
    // leave gaps.
    for (int t = 0; t < 8; t++) {
        if (!project.trackUsed[t]) {
            continue;
        }
        JSONObject track = new JSONObject();
        track.put("slot", t);
        track.put("name", project.trackName[t]);
        track.put("instrument", INSTRUMENT_KEYS[project.instrument[t]]);
        // Synth settings are stored only for instruments that Synths reports as having settings.
        if (Synths.hasSettings(project.instrument[t])) {
            JSONArray values = new JSONArray();
            for (float value : project.synth[t]) {
                values.put(round(value));
            }
            track.put("settings", values);
        }
        tracks.put(track);
    }
    root.put("tracks", tracks);
    JSONArray notes = new JSONArray();
    for (PianoRollModel.Note note : project.notes) {
        JSONObject item = new JSONObject();
        item.put("pattern", note.pattern);
        item.put("track", note.track);
        item.put("pitch", note.pitch);
        item.put("start", note.start);
        item.put("length", note.length);
        item.put("velocity", round(note.velocity));
        notes.put(item);
    }
    root.put("notes", notes);
    JSONArray mixer = new JSONArray();
    // Channels are keyed by Params.channelKey rather than by array position; fromJson still
    // accepts position for entries without a key.
    for (int channel = 0; channel < Params.CHANNELS; channel++) {
        if (!project.channelUsed(channel)) {
            continue;
        }
        JSONObject item = new JSONObject();
        item.put("channel", Params.channelKey(channel));
        item.put("volume", round(project.volume[channel]));
        item.put("pan", round(project.pan[channel]));
        item.put("mute", project.mute[channel]);
        item.put("solo", project.solo[channel]);
        if (project.channelColors[channel] != 0) {
            item.put("cor", hex(project.channelColors[channel]));
        }
        // Both send levels are written together, and only when either is above 0.
        if (project.sends[channel][0] > 0f || project.sends[channel][1] > 0f) {
            item.put("envios", new JSONArray()
                    .put(round(project.sends[channel][0]))
                    .put(round(project.sends[channel][1])));
        }
        // When either slot has an effect, both slots are written, so the slot number comes from
        // position in the array.
        if (hasInserts(project, channel)) {
            JSONArray inserts = new JSONArray();
            for (int slot = 0; slot < 2; slot++) {
                JSONArray values = new JSONArray();
                for (float value : project.insertParams[channel][slot]) {
                    values.put(round(value));
                }
                inserts.put(new JSONObject()
                        .put("type", Inserts.KEYS[project.insertType[channel][slot]])
                        .put("values", values));
            }
            item.put("inserts", inserts);
        }
        mixer.put(item);
    }
    root.put("mixer", mixer);
    JSONObject params = new JSONObject();
    JSONObject automation = new JSONObject();
    // Parameters on unused channels are skipped. Mixer parameters stay out of "params" (fromJson
    // ignores them there too) but still get their automation written.
    for (int param = 0; param < Params.COUNT; param++) {
        Params.Info info = Params.info(param);
        if (!project.channelUsed(info.track)) {
            continue;
        }
        if (!Params.isMixer(param)) {
            params.put(info.key, round(project.params[param]));
        }
        List<ParamStore.Point> points = project.automation.get(param);
        if (!points.isEmpty()) {
            JSONArray pointsJson = new JSONArray();
            for (ParamStore.Point point : points) {
                pointsJson.put(new JSONArray().put(point.tick).put(round(point.value)));
            }
            automation.put(info.key, pointsJson);
        }
    }
    root.put("params", params);
    root.put("automation", automation);
    // An indent of 2 makes the file human-readable.
    return root.toString(2);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Starts from Snapshot.empty and overwrites only what the file provides, clamping each value.
     * Steps are read before stepExtras and tracks before notes, because the later sections check
     * or change what the earlier ones set.
     */
    static Snapshot fromJson(String text) throws IOException {
        try {
    JSONObject root = new JSONObject(text);
    // A missing or different "format" string rejects the file before any other field is read.
    if (!FORMAT.equals(root.optString("format"))) {
        throw new IOException("O arquivo não é um projeto do Jalsavan");
    }
    if (root.optInt("version", 0) > VERSION) {
        throw new IOException("Projeto feito numa versão mais nova do Jalsavan");
    }
    // optString falls back to UNTITLED only when "name" is missing.
    Snapshot project = Snapshot.empty(root.optString("name", UNTITLED));
    // Out-of-range tempos are pinned, so 250 loads as 200 and 30 loads as 60.
    project.bpm = clamp(root.optInt("bpm", 120), 60, 200);
    JSONArray savedSamples = root.optJSONArray("samples");

    for (int i = 0;
            savedSamples != null && i < savedSamples.length();
            i++) {
        JSONObject value = savedSamples.optJSONObject(i);

        if (value == null) {
            continue;
        }

        int slot = Samples.slotByKey(value.optString("slot"));
        String file = value.optString("file", "");

        // Só nomes simples de arquivo: nada de caminhos.
        if (slot < 0
                || file.isEmpty()
                || file.contains("/")
                || file.contains("\\")
                || file.startsWith(".")) {
            continue;
        }

        Samples.Entry sample = new Samples.Entry();
        sample.file = file;
        sample.name = value.optString("name", "Áudio");

        // Start and end are each clamped to 0..1 on their own; their order is not checked.
        sample.start = (float) Math.max(
                0.0,
                Math.min(1.0, value.optDouble("start", 0.0)));

        sample.end = (float) Math.max(
                0.0,
                Math.min(1.0, value.optDouble("end", 1.0)));

        sample.loop = value.optBoolean("loop", false);
        sample.transpose = clamp(value.optInt("transpose", 0), -24, 24);

        // Attack is held to 0.002..1 and release to 0.01..3. The defaults of 0.002 and 0.15 apply
        // when the key is missing.
        sample.attack = (float) Math.max(
                0.002,
                Math.min(1.0, value.optDouble("attack", 0.002)));

        sample.release = (float) Math.max(
                0.01,
                Math.min(3.0, value.optDouble("release", 0.15)));

        project.samples[slot] = sample;
    }


    JSONObject masterJson = root.optJSONObject("master");

    if (masterJson != null) {
        // Master gain in dB, limited to -24..+6.
        project.masterDb = (float) Math.max(
                -24.0,
                Math.min(6.0, masterJson.optDouble("volume", 0.0)));
        project.limiter = masterJson.optBoolean("limiter", true);

        JSONObject buses = masterJson.optJSONObject("retornos");

        for (int bus = 0; buses != null && bus < Sends.BUSES; bus++) {
            JSONArray values = buses.optJSONArray(bus == 0 ? "reverb" : "delay");

            // Reads up to 3 values per bus. An unreadable entry falls back to the value already in
            // the slot, which is the bus default.
            for (int index = 0; values != null
                    && index < Math.min(values.length(), 3); index++) {
                project.sendBuses[bus][index] = (float) Math.max(
                        0.0,
                        Math.min(1.0, values.optDouble(index, project.sendBuses[bus][index])));
            }
        }
    }

    JSONArray patterns = root.optJSONArray("patterns");
        if (patterns != null) {
            // Reads at most 64 patterns. Entries beyond the array leave their steps at 0.
            for (int p = 0; p < Math.min(patterns.length(), 64); p++) {
                readGrid(patterns.optJSONArray(p), project.steps[p]);
            }
        } else {
            // Formato antigo: um único padrão gravado na raiz.
            readGrid(root.optJSONArray("pattern"), project.steps[0]);
        }
        // The current pattern is clamped to a valid slot here. It is also used below to raise
        // patternCount.
        project.currentPattern = clamp(root.optInt("currentPattern", 0), 0, 63);
        JSONArray stepExtras = root.optJSONArray("stepExtras");
    // This must run after the patterns are read, because the check for empty steps looks at the
    // loaded grid.
    for (int i = 0; stepExtras != null && i < stepExtras.length(); i++) {
        JSONObject item = stepExtras.optJSONObject(i);
        if (item == null) {
            continue;
        }
        int p = item.optInt("pattern", -1);
        int track = item.optInt("track", -1);
        int step = item.optInt("step", -1);
        // Extras de um passo vazio são ignorados.
        if (p < 0 || p >= 64 || track < 0 || track >= 5 || step < 0 || step >= 16
                || project.steps[p][track][step] == 0) {
            continue;
        }
        // Chance is held to 1..100 percent and repeats to 1..4.
        project.chance[p][track][step] = clamp(item.optInt("chance", 100), 1, 100);
        project.repeats[p][track][step] = clamp(item.optInt("repeats", 1), 1, 4);
    }
    JSONArray swing = root.optJSONArray("swing");
        for (int p = 0; swing != null && p < Math.min(swing.length(), 64); p++) {
            project.swing[p] = (float) Math.max(0, Math.min(1, swing.optDouble(p, 0)));
        }
        JSONObject songJson = root.optJSONObject("song");
    if (songJson != null) {
        JSONArray songItems = songJson.optJSONArray("blocks");
        // No máximo 128 blocos.
        int songLength = songItems == null ? 0 : Math.min(songItems.length(), 128);
        project.song = new int[songLength];

        // Each block is either a pattern index 0..63 or -1 for an empty block, and a missing or
        // non-numeric entry becomes -1.
        for (int i = 0; i < songLength; i++) {
            project.song[i] = clamp(songItems.optInt(i, -1), -1, 63);
        }

        project.songMode = songJson.optBoolean("mode", false);

        // Sized to the song, so markers that point past the last block are dropped.
        project.markers = new String[songLength];
        JSONArray markersJson = songJson.optJSONArray("markers");

        for (int i = 0;
                markersJson != null && i < markersJson.length();
                i++) {
            JSONObject value = markersJson.optJSONObject(i);

            if (value == null) {
                continue;
            }

            int block = value.optInt("block", -1);
            String name = cleanMarker(value.optString("name", ""));

            if (block >= 0 && block < songLength && !name.isEmpty()) {
                project.markers[block] = name;
            }
        }
    }
        JSONArray patternColors = root.optJSONArray("coresPadroes");
        for (int i = 0; patternColors != null && i < Math.min(patternColors.length(), 64); i++) {
            // Invalid colour strings parse to 0 and are skipped, which leaves that pattern's
            // default colour in place.
            int color = parseColor(patternColors.optString(i, ""));
            if (color != 0) {
                project.patternColors[i] = color;
            }
        }
        // Formato antigo: cores por índice da paleta.
        patternColors = patternColors == null ? root.optJSONArray("patternColors") : null;
        // The palette list is read only when "coresPadroes" is absent. A missing entry uses its
        // own index i as the palette position before clamping.
        for (int i = 0; patternColors != null && i < Math.min(patternColors.length(), 64); i++) {
            project.patternColors[i] = Patterns.PALETTE[clamp(
                    patternColors.optInt(i, i), 0, Patterns.PALETTE.length - 1)];
        }
        // patternCount grows to cover the current pattern and every song block. For example, a
        // stored count of 4, a current pattern of 6 and song [2, 9] give max(4, 7) = 7 and then
        // 10. A -1 block adds 0 and changes nothing.
        int count = Math.max(root.optInt("patternCount", Math.max(Patterns.DEFAULT_COUNT,
                patterns == null ? 0 : patterns.length())), project.currentPattern + 1);
        for (int slot : project.song) {
            count = Math.max(count, slot + 1);
        }
        project.patternCount = clamp(count, 1, 64);
        JSONArray tracks = root.optJSONArray("tracks");
        if (tracks != null) {
            // A file that lists tracks decides the full set of used slots, replacing the track 0
            // default from empty().
            Arrays.fill(project.trackUsed, false);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject item = tracks.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                int slot = item.optInt("slot", -1);
                if (slot < 0 || slot >= 8) {
                    continue;
                }
                project.trackUsed[slot] = true;
                project.trackName[slot] = cleanTrackName(item.optString("name", ""));
                project.instrument[slot] = Math.max(0,
                        Arrays.asList(INSTRUMENT_KEYS).indexOf(item.optString("instrument")));
                // The synth row is reset to the loaded instrument's defaults before any saved
                // values overwrite it.
                project.synth[slot] = Synths.defaults(project.instrument[slot]);
                JSONArray values = item.optJSONArray("settings");
                for (int v = 0; values != null && v < Math.min(values.length(), Synths.PARAMS); v++) {
                    project.synth[slot][v] = (float) Math.max(0, Math.min(1,
                            values.optDouble(v, project.synth[slot][v])));
                }
            }
        }
        JSONArray notes = root.optJSONArray("notes");
        // Reads at most 2048 notes.
        for (int i = 0; notes != null && i < Math.min(notes.length(), 2048); i++) {
            JSONObject item = notes.optJSONObject(i);
            if (item == null) {
                continue;
            }
            PianoRollModel.Note note = new PianoRollModel.Note(-1);
            note.pattern = clamp(item.optInt("pattern", 0), 0, 63);
            note.track = clamp(item.optInt("track", 0), 0, 7);
            // A note on a track that the tracks list left out marks that slot as used again. This
            // is why notes are read after tracks.
            project.trackUsed[note.track] = true;
            note.pitch = clamp(item.optInt("pitch", 60),
                    PianoRollModel.MIN_PITCH, PianoRollModel.MAX_PITCH);
            note.start = clamp(item.optInt("start", 0), 0, 767);
            // The length is capped so the note ends by tick 768. A note starting at 760 with
            // length 24 loads with length 8.
            note.length = clamp(item.optInt("length", 24), 1, 768 - note.start);
            note.velocity = (float) Math.max(0.05, Math.min(1, item.optDouble("velocity", 0.8)));
            project.notes.add(note);
            // A note on a higher pattern index raises patternCount past the earlier clamp, up to
            // at most 64.
            project.patternCount = Math.max(project.patternCount, note.pattern + 1);
        }
        JSONArray mixer = root.optJSONArray("mixer");
        for (int i = 0; mixer != null && i < mixer.length(); i++) {
            JSONObject item = mixer.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Entries without a "channel" key are placed by their position in the array.
            int channel = item.has("channel") ? channelByKey(item.optString("channel")) : i;
            if (channel < 0 || channel >= Params.CHANNELS) {
                continue;
            }
            project.volume[channel] = (float) Math.max(0, Math.min(1, item.optDouble("volume", 0.8f)));
            project.pan[channel] = (float) Math.max(-1, Math.min(1, item.optDouble("pan", 0)));
            project.mute[channel] = item.optBoolean("mute", false);
            project.solo[channel] = item.optBoolean("solo", false);
            // A missing or invalid "cor" gives 0, meaning no custom colour.
            project.channelColors[channel] = parseColor(item.optString("cor", ""));
            JSONArray sends = item.optJSONArray("envios");
            for (int bus = 0; sends != null && bus < Math.min(sends.length(), Sends.BUSES); bus++) {
                project.sends[channel][bus] = (float) Math.max(0, Math.min(1, sends.optDouble(bus, 0)));
            }
            JSONArray inserts = item.optJSONArray("inserts");
            for (int slot = 0; inserts != null && slot < Math.min(inserts.length(), 2); slot++) {
                JSONObject effect = inserts.optJSONObject(slot);
                if (effect == null) {
                    continue;
                }
                // indexOf gives -1 for unknown types and 0 for the first key; both leave the slot
                // empty.
                int type = Arrays.asList(Inserts.KEYS).indexOf(effect.optString("type"));
                if (type <= 0) {
                    continue;
                }
                project.insertType[channel][slot] = type;
                // Starts from the type's defaults and overwrites at most 3 saved values.
                project.insertParams[channel][slot] = Inserts.defaults(type);
                JSONArray values = effect.optJSONArray("values");
                for (int v = 0; values != null && v < Math.min(values.length(), 3); v++) {
                    project.insertParams[channel][slot][v] = (float) Math.max(0,
                            Math.min(1, values.optDouble(v,
                                    project.insertParams[channel][slot][v])));
                }
            }
        }
        JSONObject params = root.optJSONObject("params");
        // Unknown keys and mixer parameters are ignored. Every other value is clamped to 0..1,
        // falling back to the default if it is not numeric.
        for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            Params.Info info = Params.byKey(key);
            if (info != null && !Params.isMixer(info.id)) {
                project.params[info.id] = (float) Math.max(0, Math.min(1,
                        params.optDouble(key, project.params[info.id])));
            }
        }
        JSONObject automation = root.optJSONObject("automation");
        if (automation != null) {
            for (Iterator<String> keys = automation.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Params.Info info = Params.byKey(key);
                if (info == null) {
                    continue;
                }
                // Clearing first makes the file's points replace, not extend, the list for that
                // parameter.
                project.automation.get(info.id).clear();
                JSONArray points = automation.optJSONArray(key);
                // Reads at most ParamStore.MAX_POINTS points. Each point must be a [tick, value]
                // pair, and shorter entries are skipped.
                for (int i = 0; points != null && i < Math.min(points.length(), ParamStore.MAX_POINTS);
                        i++) {
                    JSONArray point = points.optJSONArray(i);
                    if (point == null || point.length() < 2) {
                        continue;
                    }
                    // Ticks are limited to 0..768, the same span that notes use.
                    int tick = clamp(point.optInt(0, 0), 0, 768);
                    float value = (float) Math.max(0, Math.min(1, point.optDouble(1, 0)));
                    project.automation.get(info.id).add(new ParamStore.Point(tick, value));
                }
            }
        }
        return project;
        } catch (JSONException corrupt) {
            throw new IOException("Arquivo de projeto corrompido", corrupt);
        }
    }

    /**
     * Fills at most grid.length tracks and 16 steps, clamping each value to 0..127. Cells the JSON
     * does not reach keep their current value.
     */
    private static void readGrid(JSONArray pattern, int[][] grid) {
        for (int t = 0; pattern != null && t < Math.min(pattern.length(), grid.length); t++) {
            JSONArray track = pattern.optJSONArray(t);
            for (int s = 0; track != null && s < Math.min(track.length(), 16); s++) {
                grid[t][s] = clamp(track.optInt(s, 0), 0, 127);
            }
        }
    }

    /**
     * True when either insert slot of the channel holds a type other than 0.
     */
    private static boolean hasInserts(Snapshot project, int channel) {
        for (int type : project.insertType[channel]) {
            if (type != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the alpha byte and writes six uppercase hex digits, so 0xFF3A7BD5 becomes "#3A7BD5".
     */
    static String hex(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Accepts exactly six hex digits with an optional leading '#', and forces full opacity, so
     * "#3a7bd5" gives 0xFF3A7BD5. Any opaque result is non-zero, which lets 0 stand for "no
     * colour" when the input is invalid.
     */
    static int parseColor(String text) {
        String value = text == null ? "" : text.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (!value.matches("[0-9a-fA-F]{6}")) {
            return 0;
        }
        return 0xFF000000 | Integer.parseInt(value, 16);
    }

    /**
     * Linear search over the channel keys. Returns -1 when none matches, and the caller then skips
     * the entry.
     */
    private static int channelByKey(String key) {
        for (int channel = 0; channel < Params.CHANNELS; channel++) {
            if (Params.channelKey(channel).equals(key)) {
                return channel;
            }
        }
        return -1;
    }

    /**
     * Trims a marker and cuts it to 18 characters. Unlike cleanName, it keeps all characters.
     */
    static String cleanMarker(String text) {
        String value = text == null ? "" : text.trim();
        return value.length() > 18 ? value.substring(0, 18).trim() : value;
    }

    /**
     * Trims a track name and cuts it to 24 characters, trimming again after the cut.
     */
    static String cleanTrackName(String text) {
        String value = text == null ? "" : text.trim();
        return value.length() > 24 ? value.substring(0, 24).trim() : value;
    }

    /**
     * Rounds to 4 decimal places to keep the JSON short, so 0.123456f is written as 0.1235.
     */
    private static double round(float value) {
        return Math.round(value * 10000.0) / 10000.0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Writes the whole text to a sibling ".tmp" file, syncs it to disk, and then renames it over
     * the target. A failure during writing therefore leaves the previous file untouched.
     */
    private static void writeAtomically(File target, String content) throws IOException {
        File temp = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        }
        // When the rename fails, the temp file is removed and the save is reported as failed.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Não foi possível gravar " + target.getName());
        }
    }

    /**
     * Reads the whole file as UTF-8 into a buffer sized from file.length(). It loops because a
     * single read may return fewer bytes, and stops early at end of stream.
     */
    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // If the file shrinks while being read, only the bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }
}
