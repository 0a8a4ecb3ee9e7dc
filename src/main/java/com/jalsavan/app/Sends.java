package com.jalsavan.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estado compartilhado dos sends: nível de cada canal em cada bus e parâmetros dos buses,
 * espelhados no AudioEngine; listeners mantêm as superfícies sincronizadas.
 */
final class Sends {

  interface Listener {
    void onSendsChanged();
  }

  static final int BUSES = 2; // reverb, delay

  static final String[] BUS_NAMES = {"Reverb", "Delay"};
  static final String[][] BUS_PARAM_NAMES = {
    {"Tamanho", "Brilho", "Volume"}, {"Tempo", "Retorno", "Volume"},
  };

  /** Defaults de bus: reverb = tamanho/brilho/volume; delay = tempo/retorno/volume. */
  static final float[][] BUS_DEFAULTS = {{0.60f, 0.50f, 0.70f}, {0.30f, 0.40f, 0.70f}};

  /** Rótulos musicais do tempo de delay. */
  private static final String[] DELAY_TIMES = {"1/16", "1/8", "3/16", "1/4", "3/8"};

  private static final float[][] levels = new float[Params.CHANNELS][BUSES];
  private static final float[][] bus = {BUS_DEFAULTS[0].clone(), BUS_DEFAULTS[1].clone()};
  private static final List<Listener> listeners = new ArrayList<>();

  static void addListener(Listener l) {
    listeners.add(l);
  }

  static void removeListener(Listener l) {
    listeners.remove(l);
  }

  static float level(int canal, int bus) {
    return levels[canal][bus];
  }

  static void setLevel(int canal, int bus, float value) {
    levels[canal][bus] = Math.max(0f, Math.min(1f, value));
    AudioEngine.setSend(canal, bus, levels[canal][bus]);
    changed();
  }

  static float busParam(int bus, int param) {
    return Sends.bus[bus][param];
  }

  static void setBusParam(int bus, int param, float value) {
    Sends.bus[bus][param] = Math.max(0f, Math.min(1f, value));
    AudioEngine.setSendBusParam(bus, param, Sends.bus[bus][param]);
    changed();
  }

  static boolean any(int canal) {
    return levels[canal][0] > 0 || levels[canal][1] > 0;
  }

  /** Zera os sends do canal nos dois buses. */
  static void resetChannel(int canal) {
    for (int b = 0; b < BUSES; b++) {
      levels[canal][b] = 0f;
      AudioEngine.setSend(canal, b, 0f);
    }
    changed();
  }

  // --- Projeto ---

  static float[][] copyLevels() {
    float[][] all = new float[Params.CHANNELS][];
    for (int c = 0; c < Params.CHANNELS; c++) all[c] = levels[c].clone();
    return all;
  }

  static float[][] copyBuses() {
    return new float[][] {bus[0].clone(), bus[1].clone()};
  }

  /** Aplica o estado inteiro (carga de projeto): motor primeiro, depois superfícies via listener. */
  static void setAll(float[][] all, float[][] buses) {
    for (int canal = 0; canal < Params.CHANNELS; canal++) {
      for (int b = 0; b < BUSES; b++) {
        levels[canal][b] = (all != null && all[canal] != null) ? all[canal][b] : 0f;
        AudioEngine.setSend(canal, b, levels[canal][b]);
      }
    }
    for (int b = 0; b < BUSES; b++) {
      for (int p = 0; p < 3; p++) {
        bus[b][p] = (buses != null && buses[b] != null) ? buses[b][p] : BUS_DEFAULTS[b][p];
        AudioEngine.setSendBusParam(b, p, bus[b][p]);
      }
    }
    changed();
  }

  // --- Formatação ---

  /** Texto do readout de um parâmetro (0..1 bruto → o que a faixa mostra). */
  static String formatBus(int b, int param, float value) {
    if (b == 1 && param == 0) return DELAY_TIMES[Math.min(DELAY_TIMES.length - 1, (int) (value * DELAY_TIMES.length))];
    if (b == 1 && param == 1) return Math.round(value * 85f) + "%"; // retorno mostrado até 85%
    return Math.round(value * 100f) + "%";
  }

  /** Resumo textual dos sends do canal, ou null se nenhum está ativo. */
  static String summary(int canal) {
    if (!any(canal)) return null;
    return String.format(Locale.ROOT, "", Math.round(levels[canal][0] * 100), Math.round(levels[canal][1] * 100));
  }

  private Sends() {}

  private static void changed() {
    for (Listener l : new ArrayList<>(listeners)) l.onSendsChanged();
  }
}
