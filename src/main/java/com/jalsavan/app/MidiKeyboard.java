package com.jalsavan.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * An external MIDI keyboard, as a note source.
 *
 * <p>Note-on and note-off are not symmetric: many controllers send a
 * <em>velocity-0</em> note-on for release, and reading every 0x90 as a hit
 * would gate the note on and off together, so a held key would make no sound
 * at all. Both are handled.
 */
final class MidiKeyboard {

    interface Listener {
        void onConnected(String name);
        void onDisconnected();
        void onNoteOn(int note, int velocity);
        void onNoteOff(int note);
    }

    private static final String TAG = "Jalsavan";

    private final MidiManager manager;
    private final Listener listener;
    /**
     * Device callbacks and the openDevice result arrive on the main looper through this handler;
     * note bytes reach the receiver without passing through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private MidiDevice device;
    private MidiOutputPort port;
    private int openingId = -1;
    private boolean stopped;

    private MidiKeyboard(MidiManager manager, Listener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Start listening. Returns {@code null} where the platform has no MIDI.
     */
    static MidiKeyboard start(Context context, Listener listener) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            return null;
        }
        MidiManager m = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        if (m == null) {
            return null;
        }
        MidiKeyboard keyboard = new MidiKeyboard(m, listener);
        /* Devices attached later are picked up by the callback. */
        m.registerDeviceCallback(keyboard.callback, keyboard.main);
        for (MidiDeviceInfo info : m.getDevices()) {
            keyboard.open(info);
        }
        return keyboard;
    }

    void stop() {
        // Unregistered first, so no device added during shutdown is opened after close; an open
        // still pending closes its device when it arrives.
        stopped = true;
        manager.unregisterDeviceCallback(callback);
        close();
    }

    private void open(MidiDeviceInfo info) {
        // One keyboard at a time: while one is open or opening, other devices are ignored, not
        // queued.
        if (device != null || openingId >= 0) {
            return;
        }
        if (info.getOutputPortCount() == 0) {
            /* A device with no output ports has no notes to send. */
            return;
        }
        openingId = info.getId();
        manager.openDevice(info, d -> {
            // Cleared before the null check, so a failed open lets the next added device be tried.
            openingId = -1;
            if (d == null) {
                return;
            }
            device = d;
            if (stopped) {
                close();
                return;
            }
            // Only the first output port is used.
            port = device.openOutputPort(0);
            if (port == null) {
                // A device whose port will not open is released, and onConnected is never called
                // for it.
                close();
                return;
            }
            port.connect(receiver);
            listener.onConnected(nameOf(info));
        }, main);
    }

    private void close() {
        try {
            if (port != null) port.close();
            if (device != null) device.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing the MIDI keyboard failed", e);
        }
        port = null;
        device = null;
    }

    private static String nameOf(MidiDeviceInfo info) {
        Bundle p = info.getProperties();
        String name = p.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        if (name == null) {
            name = p.getString(MidiDeviceInfo.PROPERTY_NAME);
        }
        return name != null ? name : "Teclado MIDI";
    }

    /* --------------------------------------------------------------------- */

    private final MidiManager.DeviceCallback callback = new MidiManager.DeviceCallback() {
        @Override public void onDeviceAdded(MidiDeviceInfo info) {
            open(info);
        }
        @Override public void onDeviceRemoved(MidiDeviceInfo info) {
            /* Only the device in use counts as a disconnect. */
            if (device != null && device.getInfo().getId() == info.getId()) {
                close();
                listener.onDisconnected();
            }
        }
    };

    /**
     * Parse the byte stream.
     *
     * <p>Running status is supported: a controller may send note after note
     * under one 0x90 byte.
     */
    private final MidiReceiver receiver = new MidiReceiver() {
        // status starts at 0, so data bytes before any status byte are dropped. d1 is -1 while the
        // note number is still awaited.
        private int status;
        private int d1 = -1;

        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            /* Data can arrive in pieces; the status has to survive the call. */
            for (int i = offset; i < offset + count; i++) {
                int b = data[i] & 0xFF;
                if (b >= 0xF8) {
                    /* System real-time (clock, start, stop) can be injected
                     * between any two bytes and is never a status change. */
                    continue;
                }
                // A new status byte discards a half-read message. System common bytes land here
                // too, and their data bytes are then skipped by the kind check.
                if (b >= 0x80) {
                    status = b;
                    d1 = -1;
                    continue;
                }
                // Masking off the channel nibble makes all 16 channels play alike.
                int kind = status & 0xF0;
                if (kind != 0x90 && kind != 0x80) {
                    /* Only note messages are handled. */
                    continue;
                }
                if (d1 < 0) {
                    d1 = b;
                    continue;
                }
                if (kind == 0x90 && b > 0) {
                    listener.onNoteOn(d1, b);
                } else {
                    /* Velocity 0 is a release, not a zero-velocity hit. */
                    listener.onNoteOff(d1);
                }
                // status is kept, so 90 3C 64 3C 00 gives a note-on for 60 at velocity 100, then a
                // note-off for 60. Note-off velocity is dropped.
                d1 = -1;
            }
        }
    };
}
