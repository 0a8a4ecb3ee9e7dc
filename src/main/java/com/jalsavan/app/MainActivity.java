/*
 * Runs the app's single screen: a rail of section buttons, a top bar with play, stop and tempo,
 * and a content area that shows one section at a time. onCreate makes the shared state, loads the
 * autosave or a new project into it through apply, and only then builds the views; capture and
 * apply convert between this live state, spread over AudioEngine and several static stores, and a
 * ProjectStore.Snapshot. Edits anywhere call changed, which debounces an autosave, and pausing
 * saves at once. The activity also answers the drawer, mixer, sample editor and pattern callbacks
 * and routes picker results to the sections.
 */
package com.jalsavan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

/**
 * The one screen: a rail of sections, the transport, and the section shown. Creates the project's
 * state (mixer, parameters, notes, store) and joins the views and dialogs to it.
 */
public class MainActivity extends Activity implements MenuDrawer.Host, Patterns.Listener,
        MixerView.InsertListener, SampleEditor.Host {

    /**
     * SECTIONS, ICONS and the index constants share one order: index 6, Arranjo, is SONG.
     */
    static final String[] SECTIONS = {"Padrões", "Piano roll", "Instrumentos", "Mixer", "Master", "Automação", "Arranjo"};
    static final int[] ICONS = {Icons.PATTERNS, Icons.PIANO, Icons.RACK, Icons.MIXER, Icons.MASTER, Icons.AUTOMATION, Icons.ARRANGE};
    static final int PATTERNS = 0, PIANO = 1, INSTRUMENTS = 2, MIXER = 3, MASTER = 4, AUTOMATION = 5, SONG = 6;
    /**
     * Request codes of the three pickers, told apart in onActivityResult.
     */
    static final int REQUEST_SAMPLE = 1, REQUEST_EXPORT = 2, REQUEST_IMPORT = 3;
    private static final String TAG = "Jalsavan";

    /**
     * Package-visible so the section builders reach them as a.params, a.model, a.mixer and so on.
     */
    MixerState mixer;
    ParamStore params;
    PianoRollModel model;
    ProjectStore store;
    SequencerView sequencer;
    PianoRollView pianoRoll;
    MixerView mixerView;
    AutomationView automationView;
    String projectName = ProjectStore.UNTITLED;

    /**
     * Kept across rebuilds, so toggling density returns to the same section; 0 on the first build.
     */
    private int section;
    private FrameLayout content;
    private NavItem[] nav;
    private NavItem playButton;
    private TextView tempoText;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in changed and autosave finds what was
     * posted; a fresh method reference each time would not match.
     */
    private final Runnable autosave = this::autosave;
    /** Mixer moves and insert edits, made in the mixer's own views and dialogs, are changes too. */
    private final MixerState.Listener mixerChanged = this::changed;
    private final Inserts.Listener insertsChanged = this::changed;
    private MidiKeyboard keyboard;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mixer = new MixerState();
        params = new ParamStore();
        model = new PianoRollModel();
        store = new ProjectStore(this);
        // Null when there is no autosave to restore.
        ProjectStore.Snapshot saved = store.restoreAutosave();
        if (saved == null) {
            // A new project keeps the piano roll's starting melody.
            saved = ProjectStore.Snapshot.empty(ProjectStore.UNTITLED);
            saved.notes.addAll(model.copyNotes());
        }
        // apply runs before build: setTempo and the piano-roll refresh check for missing views,
        // and the views then read the applied state when built.
        apply(saved);
        Patterns.addListener(this);
        mixer.addListener(mixerChanged);
        Inserts.addListener(insertsChanged);
        build();
        Updater.checkOnStart(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keyboard listens only between onStart and onStop.
        keyboard = MidiKeyboard.start(this, keys);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (keyboard != null) keyboard.stop();
        keyboard = null;
    }

    /** An external keyboard plays the MIDI track that the piano roll edits; its notes arrive off the main thread. */
    private final MidiKeyboard.Listener keys = new MidiKeyboard.Listener() {
        @Override public void onConnected(String name) { toast("Teclado conectado: " + name); }
        @Override public void onDisconnected() { toast("Teclado desconectado"); }
        @Override public void onNoteOn(int note, int velocity) {
            // The track is read when the posted note runs, so a note follows the piano roll's
            // current track.
            main.post(() -> AudioEngine.previewNote(pianoRoll.track(), note, velocity));
        }
        @Override public void onNoteOff(int note) { main.post(() -> AudioEngine.noteOff(pianoRoll.track(), note)); }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Saves at once instead of waiting for a pending debounced save.
        autosave();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine's clock posts to the main looper on its own, so the transport is stopped to
        // keep it from running on past the activity.
        stop();
        main.removeCallbacks(autosave);
        Patterns.removeListener(this);
        Inserts.removeListener(insertsChanged);
        detachViews();
        mixer.removeListener(sequencer);
    }

    // ---- the screen ----

    /** Builds the whole screen; the views read the density when they are built. */
    private void build() {
        // The previous sequencer, made with the same mixer, is taken off the mixer's listeners
        // before its replacement is made.
        if (sequencer != null) mixer.removeListener(sequencer);
        sequencer = new SequencerView(this, mixer);
        sequencer.setOnStepChanged(this::changed);
        // The edited track survives a rebuild; the first build starts on track 0.
        int track = pianoRoll == null ? 0 : pianoRoll.track();
        pianoRoll = new PianoRollView(this, model);
        pianoRoll.setTrack(track);
        pianoRoll.setKeyListener(new PianoRollView.KeyListener() {
            @Override public void onKeyDown(int pitch) { AudioEngine.previewNote(pianoRoll.track(), pitch, 100); }
            @Override public void onKeyUp(int pitch) { AudioEngine.noteOff(pianoRoll.track(), pitch); }
        });

        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Theme.BACKGROUND);
        LinearLayout rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.CENTER_HORIZONTAL);
        MenuDrawer.IconView menu = new MenuDrawer.IconView(this, Icons.GEAR, 0xFFA99D94);
        menu.setContentDescription("Menu");
        menu.setOnClickListener(v -> MenuDrawer.show(this, SECTIONS, ICONS, this));
        rail.addView(menu, new LinearLayout.LayoutParams(-1, dp(this, 44)));
        nav = new NavItem[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++) {
            // A final copy of i for the click lambda.
            int index = i;
            nav[i] = new NavItem(this, ICONS[i], SECTIONS[i]);
            nav[i].setOnClickListener(v -> showSection(index));
            // Height 0 with weight 1: the seven items share the rail's height equally.
            rail.addView(nav[i], new LinearLayout.LayoutParams(-1, 0, 1));
        }
        root.addView(rail, new LinearLayout.LayoutParams(dp(this, 56), -1));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        playButton = new NavItem(this, Icons.PLAY, "Tocar");
        playButton.setOnClickListener(v -> play());
        top.addView(playButton, new LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)));
        NavItem stopButton = new NavItem(this, Icons.STOP, "Parar");
        stopButton.setOnClickListener(v -> stop());
        top.addView(stopButton, new LinearLayout.LayoutParams(dp(this, 44), dp(this, 44)));
        tempoText = chip(this, "", v -> showTempo());
        top.addView(tempoText);
        column.addView(top, new LinearLayout.LayoutParams(-1, -2));
        content = new FrameLayout(this);
        content.setPadding(0, 0, dp(this, 8), dp(this, 4));
        column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new LinearLayout.LayoutParams(0, -1, 1));
        setContentView(root);
        // showTransport needs the play button, sequencer and piano roll just made; showSection
        // then fills the content with the remembered section.
        showTransport();
        showSection(section);
    }

    @Override
    public int currentSection() {
        return section;
    }

    @Override
    public void showSection(int index) {
        // The old section's mixer or automation view is unhooked before its view is removed.
        detachViews();
        section = index;
        for (int i = 0; i < nav.length; i++) nav[i].setSelected(i == index);
        content.removeAllViews();
        content.addView(sectionView(index), new FrameLayout.LayoutParams(-1, -1));
    }

    private View sectionView(int index) {
        switch (index) {
            case PATTERNS:
                return PatternsSection.build(this);
            case PIANO:
                return PianoRollSection.build(this);
            case INSTRUMENTS:
                return InstrumentsSection.build(this);
            case MASTER:
                return MasterSection.build(this);
            case SONG:
                return SongSection.build(this);
            case MIXER:
                // Each visit makes a new view, kept in a field so detachViews can reach it; the
                // mixer sits in a sideways scroll that at least fills the width.
                mixerView = new MixerView(this, mixer, params);
                mixerView.setInsertListener(this);
                HorizontalScrollView scroll = new HorizontalScrollView(this);
                scroll.setFillViewport(true);
                scroll.addView(mixerView, new FrameLayout.LayoutParams(-2, -1));
                return scroll;
            case AUTOMATION:
                automationView = new AutomationView(this, params, mixer);
                return AutomationSection.build(this, automationView);
            default:
                throw new IllegalArgumentException("section " + index);
        }
    }

    /** Unregisters the views that listen to shared state before they are replaced. */
    private void detachViews() {
        if (mixerView != null) mixerView.detach();
        if (automationView != null) automationView.detach();
        mixerView = null;
        automationView = null;
    }

    @Override
    public String sectionHint(int index) {
        switch (index) {
            case PATTERNS: return Patterns.name(Patterns.current()) + " · " + Patterns.count();
            case PIANO: return model.patternNotes().size() + " notas";
            // channels() includes the five drum channels: 7 channels read "2 MIDI".
            case INSTRUMENTS: return (Tracks.channels().length - 5) + " MIDI";
            case MIXER: return Tracks.channels().length + " canais";
            case MASTER: return String.format(Locale.ROOT, "%+.1f dB", AudioEngine.getMasterLevel());
            case AUTOMATION:
                int automated = 0;
                // Counts the parameters that have an automation lane.
                for (int id = 0; id < Params.COUNT; id++) if (params.isAutomated(id)) automated++;
                return automated + " faixas";
            // SONG, the last section, falls to the default.
            default: return Song.length() + " blocos";
        }
    }

    @Override
    public String projectName() {
        return projectName;
    }

    @Override
    public String projectDetail() {
        return AudioEngine.getTempo() + " BPM · " + Patterns.count() + " padrões";
    }

    @Override
    public void openProjectMenu() {
        ProjectMenu.show(this);
    }

    @Override
    public void onInsertTap(int track, int slot) {
        InsertEditor.show(this, track, slot);
    }

    @Override
    public void onSendsTap(int track) {
        MasterSection.showSends(this, track);
    }

    @Override
    public void onColorTap(int track) {
        MasterSection.showColors(this, track);
    }

    @Override
    public void importSample(int slot) {
        InstrumentsSection.importSample(this, slot);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, or one without a URI, is ignored for every request.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == REQUEST_SAMPLE) InstrumentsSection.onSamplePicked(this, data.getData());
        else if (request == REQUEST_EXPORT) ProjectMenu.onExport(this, data.getData());
        else if (request == REQUEST_IMPORT) ProjectMenu.onImport(this, data.getData());
    }

    @Override
    public boolean ample() {
        return Ui.ample(this);
    }

    @Override
    public void toggleDensity() {
        // Flips the stored density, then rebuilds the whole screen, since views read it only when
        // built.
        Ui.setAmple(this, !Ui.ample(this));
        detachViews();
        build();
    }

    @Override
    public void onPatternChanged() {
        // Pattern changes can arrive before the screen is built; they are dropped then.
        if (sequencer == null) return;
        sequencer.reloadPattern();
        pianoRoll.invalidate();
    }

    // ---- transport ----

    void play() {
        AudioEngine.play();
        showTransport();
    }

    void stop() {
        AudioEngine.stop();
        // showTransport touches views, so it is skipped when stop runs before the screen exists.
        if (sequencer != null) showTransport();
    }

    /** 60 to 200 bpm, ProjectStore's range. */
    void setTempo(int bpm) {
        // Clamped: 250 becomes 200 and 40 becomes 60; tempoText is still null while onCreate
        // applies the saved project.
        AudioEngine.setTempo(Math.max(60, Math.min(200, bpm)));
        if (tempoText != null) showTransport();
    }

    private void showTempo() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        // The knob's 0..1 covers 60..200 BPM: 120 BPM shows at 60 / 140 ≈ 0.43, and 0.5 sets 130
        // BPM.
        row.addView(new InsertEditor.ValueKnob(this, "Andamento",
                () -> (AudioEngine.getTempo() - 60) / 140f,
                v -> Math.round(60 + v * 140) + " BPM",
                v -> {
                    setTempo(Math.round(60 + v * 140));
                    changed();
                }), new LinearLayout.LayoutParams(dp(this, 96), dp(this, 104)));
        new KDialog.Builder(this).setTitle("Andamento").setView(row).setPositiveButton("Pronto", null).show();
    }

    private void showTransport() {
        boolean playing = AudioEngine.isPlaying();
        playButton.setSelected(playing);
        sequencer.setAnimating(playing);
        pianoRoll.setAnimating(playing);
        tempoText.setText(AudioEngine.getTempo() + " BPM");
    }

    // ---- the project ----

    /** The project counts as changed: it is autosaved shortly. */
    void changed() {
        // Debounced: each call drops the pending save and posts a new one 2 s out, so a burst of
        // edits saves once, 2 s after the last.
        main.removeCallbacks(autosave);
        main.postDelayed(autosave, 2000);
    }

    private void autosave() {
        // Dropping any pending save means a direct save from onPause is not repeated 2 s later.
        main.removeCallbacks(autosave);
        try {
            store.autosave(capture());
        } catch (IOException e) {
            // A failed autosave is only logged; the live state is left as it is.
            Log.w(TAG, "Autosave failed", e);
        }
    }

    /** The live state as a project. */
    ProjectStore.Snapshot capture() {
        // Reads every store into a fresh snapshot; the loop sizes (8 MIDI tracks, 64 patterns, 5
        // drum tracks, 16 steps) match AudioEngine's arrays.
        ProjectStore.Snapshot s = ProjectStore.Snapshot.empty(projectName);
        s.bpm = AudioEngine.getTempo();
        for (int t = 0; t < 8; t++) {
            s.trackUsed[t] = Tracks.used(t);
            // An unused track stores an empty name.
            s.trackName[t] = Tracks.used(t) ? Tracks.name(AudioEngine.midiChannel(t)) : "";
            s.instrument[t] = Tracks.instrument(t);
        }
        s.synth = Synths.copyAll();
        s.samples = Samples.copyAll();
        s.sends = Sends.copyLevels();
        s.sendBuses = Sends.copyBuses();
        s.masterDb = AudioEngine.getMasterLevel();
        s.limiter = AudioEngine.getLimiter();
        for (int p = 0; p < 64; p++) {
            for (int t = 0; t < 5; t++) {
                for (int i = 0; i < 16; i++) {
                    s.steps[p][t][i] = AudioEngine.getStep(p, t, i);
                    s.chance[p][t][i] = AudioEngine.getStepChance(p, t, i);
                    s.repeats[p][t][i] = AudioEngine.getStepRepeats(p, t, i);
                }
            }
            s.swing[p] = AudioEngine.getSwing(p);
        }
        s.patternCount = Patterns.count();
        s.currentPattern = Patterns.current();
        // The 64 pattern colours and the channel colours are copied into the snapshot's own
        // arrays.
        System.arraycopy(Patterns.colors(), 0, s.patternColors, 0, 64);
        s.song = Song.toArray();
        s.markers = Song.markersArray();
        s.songMode = Song.songMode();
        System.arraycopy(Tracks.colors(), 0, s.channelColors, 0, Params.CHANNELS);
        s.notes.addAll(model.copyNotes());
        for (int c = 0; c < Params.CHANNELS; c++) {
            s.volume[c] = mixer.volume(c);
            s.pan[c] = mixer.pan(c);
            s.mute[c] = mixer.isMuted(c);
            s.solo[c] = mixer.isSoloed(c);
        }
        s.insertType = Inserts.copyTypes();
        s.insertParams = Inserts.copyParams();
        for (int id = 0; id < Params.COUNT; id++) {
            s.params[id] = params.base(id);
            s.automation.set(id, params.copyPoints(id));
        }
        return s;
    }

    /** Makes a project the live state. */
    void apply(ProjectStore.Snapshot s) {
        // setTempo clamps the saved tempo to 60..200.
        projectName = s.name;
        setTempo(s.bpm);
        Tracks.setAll(s.trackUsed, s.trackName, s.instrument, s.channelColors);
        Synths.setAll(s.synth);
        Samples.setAll(this, s.samples);
        Sends.setAll(s.sends, s.sendBuses);
        AudioEngine.setMasterLevel(s.masterDb);
        AudioEngine.setLimiter(s.limiter);
        for (int p = 0; p < 64; p++) {
            for (int t = 0; t < 5; t++) {
                for (int i = 0; i < 16; i++) {
                    AudioEngine.setStep(p, t, i, s.steps[p][t][i]);
                    AudioEngine.setStepChance(p, t, i, s.chance[p][t][i]);
                    AudioEngine.setStepRepeats(p, t, i, s.repeats[p][t][i]);
                }
            }
            AudioEngine.setSwing(p, s.swing[p]);
        }
        Song.setAll(s.song, s.markers, s.songMode);
        model.replaceAll(s.notes);
        mixer.setAll(s.volume, s.pan, s.mute, s.solo);
        Inserts.setAll(s.insertType, s.insertParams);
        for (int id = 0; id < Params.COUNT; id++) {
            params.setBase(id, s.params[id]);
            params.setPoints(id, s.automation.get(id));
        }
        Patterns.setColors(s.patternColors);
        Patterns.setCount(s.patternCount);
        Patterns.select(s.currentPattern);
        // Null while onCreate applies the autosave; after an import it redraws the replaced notes.
        if (pianoRoll != null) pianoRoll.onNotesReplaced();
    }

    // ---- small shared parts of the sections ----

    /** A tappable chip of a section's bar. */
    static TextView chip(Context context, String label, View.OnClickListener listener) {
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTypeface(Theme.SANS_MEDIUM);
        chip.setTextSize(13);
        chip.setTextColor(0xFFF4ECE4);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setMinHeight(dp(context, 36));
        chip.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        chip.setBackground(Theme.chip(context));
        chip.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(context, 3), dp(context, 4), dp(context, 3), dp(context, 4));
        chip.setLayoutParams(lp);
        return chip;
    }

    /** A section: its bar of chips, scrolling sideways, above its main view. */
    static LinearLayout section(Context context, LinearLayout bar, View main) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(bar);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /** A vertical panel for the sections built of rows; each puts it in a ScrollView. */
    static LinearLayout panel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        return panel;
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the view from any parent so it can be added elsewhere; Android refuses to add a view
     * that already has a parent.
     */
    static View detached(View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    /**
     * Theme's density-scaled value, rounded to whole pixels.
     */
    static int dp(Context context, float value) {
        return Math.round(Theme.dp(context, value));
    }
}
