package com.jalsavan.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estado dos samples por slot: arquivo, região, tuning e overview, espelhado no AudioEngine.
 */
final class Samples {

  interface Listener {
    void onSamplesChanged();
  }

  private static final String TAG = "Jalsavan";
  /** Pontos do overview de picos por slot. */
  private static final int OVERVIEW = 400;

  /** 8 slots MIDI + 4 slots de bateria. */
  static final int SLOTS = 8 + 4;

  /** Chaves dos slots de bateria, na ordem dos slots 8..11. */
  static final String[] DRUM_KEYS = {"kick", "snare", "hihat", "clap"};

  private static final Entry[] entries = new Entry[SLOTS];
  /** Último file efetivamente carregado por slot: evita recarregar o mesmo arquivo. */
  private static final String[] loaded = new String[SLOTS];
  private static final float[][] overviews = new float[SLOTS][];
  private static final float[] seconds = new float[SLOTS];
  private static final List<Listener> listeners = new ArrayList<>();

  static {
    for (int s = 0; s < SLOTS; s++) entries[s] = new Entry();
  }

  private Samples() {}

  static void addListener(Listener l) {
    listeners.add(l);
  }

  static void removeListener(Listener l) {
    listeners.remove(l);
  }

  /** Pasta dos samples de trabalho. */
  static File dir(Context context) {
    File d = new File(context.getFilesDir(), "samples");
    if (!d.isDirectory()) d.mkdirs();
    return d;
  }

  static String key(int slot) {
    return isDrum(slot) ? DRUM_KEYS[slot - 8] : "midi" + (slot + 1);
  }

  /** Slot pela chave textual; -1 se a chave não é conhecida. */
  static int slotByKey(String key) {
    for (int s = 0; s < SLOTS; s++) if (key(s).equals(key)) return s;
    return -1;
  }

  static boolean isDrum(int slot) {
    return slot >= 8;
  }

  static int drumSlot(int note) {
    return 8 + note;
  }

  static int midiSlot(int channel) {
    return channel;
  }

  /** Estado copiável de um slot. */
  static final class Entry {
    String name = "";
    String file; // nome do WAV de trabalho; null = sem sample
    float start = 0;
    float end = 1;
    boolean loop;
    int transpose; // semitons, ±24
    float attack = 0.002f;
    float release = 0.15f;

    Entry copy() {
      Entry e = new Entry();
      e.file = file;
      e.name = name;
      e.start = start;
      e.end = end;
      e.loop = loop;
      e.transpose = transpose;
      e.attack = attack;
      e.release = release;
      return e;
    }
  }

  static Entry entry(int slot) {
    return entries[slot];
  }

  static boolean has(int slot) {
    return entries[slot].file != null;
  }

  /** Picos absolutos pré-resumidos por faixa, pra desenhar sem reamostrar. */
  static float[] overview(int slot) {
    return overviews[slot];
  }

  static String duration(int slot) {
    return String.format(Locale.ROOT, "", seconds[slot]);
  }

  /** Associa um WAV de trabalho ao slot: carrega no motor e reinicia o estado do slot. */
  static void assign(Context context, int slot, String file, String name) throws IOException {
    Entry e = new Entry();
    e.file = file;
    e.name = name;
    // bateria: release curto; tonal: release mais longo
    e.release = isDrum(slot) ? 0.05f : 0.15f;
    load(context, slot, e);
    entries[slot] = e;
    push(slot);
    changed();
  }

  static void clear(int slot) {
    entries[slot] = new Entry();
    loaded[slot] = null;
    overviews[slot] = null;
    AudioEngine.clearSample(slot);
    changed();
  }

  static void setRegion(int slot, float start, float end, boolean loop) {
    Entry e = entries[slot];
    e.start = Math.max(0f, Math.min(1f, Math.min(start, end)));
    e.end = Math.max(0f, Math.min(1f, Math.max(start, end)));
    e.loop = loop;
    AudioEngine.setSampleRegion(slot, e.start, e.end, e.loop);
    changed();
  }

  static void setTuning(int slot, int transpose, float attack, float release) {
    Entry e = entries[slot];
    e.transpose = Math.max(-24, Math.min(24, transpose));
    e.attack = attack;
    e.release = release;
    AudioEngine.setSampleTuning(slot, e.transpose, attack, release);
    changed();
  }

  // --- Projeto / seção ---

  static Entry[] copyAll() {
    Entry[] all = new Entry[SLOTS];
    for (int s = 0; s < SLOTS; s++) all[s] = entries[s].copy();
    return all;
  }

  /** Aplica um mapa inteiro (trocar projeto/seção): ausente = slot vazio; falha de carga = vazio. */
  static void setAll(Context context, Entry[] map) {
    for (int s = 0; s < SLOTS; s++) {
      Entry e = (map != null && map[s] != null) ? map[s].copy() : new Entry();
      if (e.file == null) {
        if (loaded[s] != null) AudioEngine.clearSample(s);
        loaded[s] = null;
        overviews[s] = null;
      } else if (!e.file.equals(loaded[s])) {
        try {
          load(context, s, e);
        } catch (IOException ex) {
          Log.w(TAG, "Sample " + e.file + " missing", ex);
          e = new Entry(); // projeto segue abrindo; o slot fica vazio
          AudioEngine.clearSample(s);
          loaded[s] = null;
          overviews[s] = null;
        }
      }
      entries[s] = e;
      push(s);
    }
    changed();
  }

  private static void load(Context context, int slot, Entry e) throws IOException {
    SampleFile.Audio audio = SampleFile.readWav(new File(dir(context), e.file));
    AudioEngine.setSample(slot, audio.frames, audio.rate);
    loaded[slot] = e.file;
    seconds[slot] = audio.frames.length / (float) audio.rate;

    int n = audio.frames.length;
    float[] overview = new float[OVERVIEW];
    int bucket = Math.max(1, n / OVERVIEW);
    for (int p = 0; p < OVERVIEW; p++) {
      float peak = 0;
      for (int s = p * bucket; s < Math.min(n, (p + 1) * bucket); s++) {
        peak = Math.max(peak, Math.abs(audio.frames[s]));
      }
      overview[p] = peak;
    }
    overviews[slot] = overview;
  }

  private static void push(int slot) {
    Entry e = entries[slot];
    AudioEngine.setSampleRegion(slot, e.start, e.end, e.loop);
    AudioEngine.setSampleTuning(slot, e.transpose, e.attack, e.release);
  }

  private static void changed() {
    for (Listener l : new ArrayList<>(listeners)) l.onSamplesChanged();
  }
}
