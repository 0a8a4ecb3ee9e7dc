/*
 * Builds the section that lists the used MIDI tracks, each row opening a menu to change
 * instrument, apply a preset, edit the sampler or synth settings, rename or remove the track, next
 * to a drum-kit picker. The list is rebuilt from Tracks and Samples whenever either reports a
 * change, but only while the section's view is attached. Sample import is split in two:
 * importSample remembers the slot and starts the system picker, and onSamplePicked, called by
 * MainActivity when the picker answers, decodes and stores the file for that slot. Each edit ends
 * with MainActivity.changed so the project is autosaved.
 */
package com.jalsavan.app;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Instrumentos section: the MIDI tracks with their instruments, presets and sampler, and the drum kits. */
final class InstrumentsSection {

    /**
     * The instrument index treated as the sampler: such tracks show their sample and get the
     * Sampler editor instead of instrument settings.
     */
    private static final int SAMPLER = 2;
    /** The slot waiting for the file picker's answer. */
    private static int pendingSlot;

    private InstrumentsSection() {}

    static View build(MainActivity a) {
        LinearLayout bar = new LinearLayout(a);
        bar.addView(MainActivity.chip(a, "Nova faixa", v -> add(a)));
        bar.addView(MainActivity.chip(a, "Kits de bateria", v -> kits(a)));
        LinearLayout list = MainActivity.panel(a);
        ScrollView body = new ScrollView(a);
        body.addView(list);
        LinearLayout root = MainActivity.section(a, bar, body);
        // One refresh serves the first fill, the Tracks listener and the Samples listener.
        Runnable refresh = () -> fill(a, list);
        refresh.run();
        Tracks.Listener tracks = refresh::run;
        // The sampler's editor changes the slot through Samples: the project counts as changed.
        Samples.Listener samples = () -> {
            refresh.run();
            a.changed();
        };
        // The listeners live only while attached, so a section replaced by another stops
        // rebuilding its list; the refresh on attach catches changes made meanwhile.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Tracks.addListener(tracks);
                Samples.addListener(samples);
                refresh.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Tracks.removeListener(tracks);
                Samples.removeListener(samples);
            }
        });
        return root;
    }

    /** One row per used track: colour, name and instrument; a tap opens the track's menu. */
    private static void fill(MainActivity a, LinearLayout list) {
        list.removeAllViews();
        for (int t = 0; t < 8; t++) {
            if (!Tracks.used(t)) continue;
            int track = t, channel = AudioEngine.midiChannel(t);
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(MainActivity.dp(a, 52));
            row.setPadding(MainActivity.dp(a, 12), 0, MainActivity.dp(a, 12), 0);
            row.setBackground(Theme.glass(a, 12));
            row.setContentDescription(Tracks.name(channel));
            row.setOnClickListener(v -> menu(a, track));
            View swatch = new View(a);
            swatch.setBackgroundColor(Tracks.color(channel));
            row.addView(swatch, new LinearLayout.LayoutParams(MainActivity.dp(a, 6), MainActivity.dp(a, 30)));
            TextView name = text(a, Tracks.name(channel), 15, 0xFFF4ECE4);
            name.setPadding(MainActivity.dp(a, 12), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(text(a, instrumentText(track), 13, 0xFF8C817A));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = MainActivity.dp(a, 6);
            list.addView(row, lp);
        }
        if (list.getChildCount() == 0) {
            list.addView(text(a, "Nenhuma faixa MIDI. Toque em Nova faixa para criar uma.", 13, 0xFF8C817A));
        }
    }

    /**
     * Sampler tracks add the name of their slot's sample, or "sem áudio" when the slot is empty.
     */
    private static String instrumentText(int track) {
        int instrument = Tracks.instrument(track);
        String text = Tracks.INSTRUMENT_NAMES[instrument];
        if (instrument != SAMPLER) return text;
        int slot = Samples.midiSlot(track);
        return text + " · " + (Samples.has(slot) ? Samples.entry(slot).name : "sem áudio");
    }

    private static TextView text(MainActivity a, String value, float size, int color) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTypeface(Theme.SANS_MEDIUM);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setSingleLine(true);
        return view;
    }

    // ---- tracks ----

    private static void add(MainActivity a) {
        // channels() also counts the five drum channels (sectionHint subtracts 5), so reaching
        // Params.CHANNELS means no MIDI track is free.
        if (Tracks.channels().length == Params.CHANNELS) {
            a.toast("As 8 faixas MIDI já estão em uso");
            return;
        }
        EditText field = KDialog.input(a, "Nome da faixa");
        new KDialog.Builder(a).setTitle("Nova faixa MIDI").setView(field)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Adicionar", (d, w) -> {
                    // The typed name passes through ProjectStore.cleanTrackName, as in rename.
                    Tracks.add(ProjectStore.cleanTrackName(field.getText().toString()));
                    a.changed();
                })
                .show();
    }

    /**
     * labels and actions grow in step, so the tapped row's index picks its action; the Sampler
     * entry appears only for sampler tracks, and instrument settings only for other instruments
     * that have them.
     */
    private static void menu(MainActivity a, int track) {
        int instrument = Tracks.instrument(track);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Instrumento: " + Tracks.INSTRUMENT_NAMES[instrument]);
        actions.add(() -> instruments(a, track));
        labels.add("Presets");
        actions.add(() -> presets(a, track));
        if (instrument == SAMPLER) {
            labels.add("Sampler");
            actions.add(() -> SampleEditor.show(a, Samples.midiSlot(track), title(Samples.midiSlot(track)), a));
        } else if (Synths.hasSettings(instrument)) {
            labels.add("Ajustes do instrumento");
            actions.add(() -> InstrumentEditor.show(a, track));
        }
        labels.add("Renomear");
        actions.add(() -> rename(a, track));
        labels.add("Remover");
        actions.add(() -> confirmRemove(a, track));
        new KDialog.Builder(a).setTitle(Tracks.name(AudioEngine.midiChannel(track)))
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    private static void instruments(MainActivity a, int track) {
        new KDialog.Builder(a).setTitle("Instrumento")
                .setItems(Tracks.INSTRUMENT_NAMES, (d, instrument) -> {
                    Tracks.setInstrument(track, instrument);
                    Synths.setAll(track, instrument, null);
                    a.changed();
                })
                .show();
    }

    private static void presets(MainActivity a, int track) {
        String[] labels = new String[Presets.SYNTHS.length];
        // Each preset shows as its name, a dash and its hint.
        for (int i = 0; i < labels.length; i++) labels[i] = Presets.SYNTHS[i].name + " — " + Presets.SYNTHS[i].hint;
        new KDialog.Builder(a).setTitle("Presets")
                .setItems(labels, (d, i) -> {
                    Presets.apply(track, Presets.SYNTHS[i], a.params);
                    a.changed();
                })
                .show();
    }

    private static void rename(MainActivity a, int track) {
        EditText field = KDialog.input(a, "Nome da faixa");
        field.setText(Tracks.name(AudioEngine.midiChannel(track)));
        new KDialog.Builder(a).setTitle("Renomear faixa").setView(field)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Renomear", (d, w) -> {
                    Tracks.rename(track, ProjectStore.cleanTrackName(field.getText().toString()));
                    a.changed();
                })
                .show();
    }

    private static void confirmRemove(MainActivity a, int track) {
        new KDialog.Builder(a).setTitle("Remover " + Tracks.name(AudioEngine.midiChannel(track)) + "?")
                .setMessage("As notas, os efeitos, a automação e o sample da faixa são apagados.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Remover", (d, w) -> remove(a, track))
                .show();
    }

    /** Frees the track and drops what belongs to its channel. */
    private static void remove(MainActivity a, int track) {
        int channel = AudioEngine.midiChannel(track);
        a.model.removeTrack(track);
        Inserts.resetChannel(channel);
        Sends.resetChannel(channel);
        a.mixer.resetChannel(channel);
        for (int id : Params.ofChannel(channel)) a.params.clear(id);
        Samples.clear(Samples.midiSlot(track));
        Tracks.remove(track);
        a.changed();
    }

    // ---- drum kits ----

    static void kits(MainActivity a) {
        // Synth kits fill the first labels and sample kits follow, so an index below synthKits is
        // a synth kit and the rest are offset by synthKits.
        int synthKits = Presets.KITS.length;
        String[] labels = new String[synthKits + Presets.SAMPLE_KITS.length];
        for (int i = 0; i < synthKits; i++) labels[i] = Presets.KITS[i].name + " — " + Presets.KITS[i].hint;
        for (int i = 0; i < Presets.SAMPLE_KITS.length; i++) {
            labels[synthKits + i] = Presets.SAMPLE_KITS[i].name + " — " + Presets.SAMPLE_KITS[i].hint;
        }
        new KDialog.Builder(a).setTitle("Kits de bateria")
                .setItems(labels, (d, i) -> {
                    if (i < synthKits) {
                        Presets.apply(Presets.KITS[i], a.params);
                    } else {
                        try {
                            // Sample kits read audio files and can fail with IOException, shown as
                            // a toast; the project is marked changed either way.
                            Presets.apply(a, Presets.SAMPLE_KITS[i - synthKits]);
                        } catch (IOException e) {
                            a.toast(failure("Não foi possível carregar o kit", e));
                        }
                    }
                    a.changed();
                })
                .show();
    }

    // ---- samples ----

    private static String title(int slot) {
        // A drum slot s takes the name of channel s - 8; any other slot is read as a MIDI track
        // number.
        return Samples.isDrum(slot) ? Tracks.name(slot - 8)
                : "Sampler · " + Tracks.name(AudioEngine.midiChannel(slot));
    }

    private static String failure(String text, IOException e) {
        // The exception's message follows a colon when there is one; otherwise the plain text is
        // shown.
        String detail = e.getMessage();
        return detail == null || detail.isEmpty() ? text : text + ": " + detail;
    }

    /** Opens the system picker for an audio file; its answer comes to onSamplePicked. */
    static void importSample(MainActivity a, int slot) {
        // Only one pick is pending at a time: a second import before the answer overwrites the
        // slot.
        pendingSlot = slot;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // OPENABLE limits the picker to documents that can be opened as streams; the answer
        // returns through MainActivity.onActivityResult under REQUEST_SAMPLE.
        intent.setType("audio/*");
        a.startActivityForResult(intent, MainActivity.REQUEST_SAMPLE);
    }

    /** Decodes the picked file into a working WAV of its own, assigns it and reopens the editor. */
    static void onSamplePicked(MainActivity a, Uri uri) {
        // The slot saved by importSample; the picked URI carries none.
        int slot = pendingSlot;
        try {
            SampleFile.Audio audio = SampleFile.decode(a, uri);
            // A name from the current time gives each import its own file instead of overwriting
            // an earlier sample's.
            String file = "som-" + System.currentTimeMillis() + ".wav";
            SampleFile.writeWav(new File(Samples.dir(a), file), audio);
            Samples.assign(a, slot, file, SampleFile.displayName(a, uri));
            // A decode cut at SampleFile.MAX_SECONDS is still assigned; the user is only told.
            if (audio.truncated) {
                a.toast(String.format(Locale.ROOT, "O áudio foi cortado em %.0f s", SampleFile.MAX_SECONDS));
            }
            a.changed();
            SampleEditor.show(a, slot, title(slot), a);
        } catch (IOException e) {
            a.toast(failure("Não foi possível importar o áudio", e));
        }
    }
}
