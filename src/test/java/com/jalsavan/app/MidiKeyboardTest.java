/*
 * Shadows MidiManager, MidiDevice and MidiOutputPort so the app sees one USB device with a single
 * output port. When the app connects a receiver, the port shadow keeps it in the static receiver
 * field, and tests push raw MIDI bytes through it. Before each test the MIDI feature and service
 * are installed and the activity is cycled, so onStart looks for the keyboard again. The first
 * test goes through the app; the second drives MidiKeyboard's parser through its listener.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** A stand-in keyboard: MidiManager lists one device whose output port hands its receiver to the test. */
@Config(shadows = {MidiKeyboardTest.Manager.class, MidiKeyboardTest.Device.class, MidiKeyboardTest.Port.class})
public class MidiKeyboardTest extends AppTest {

    // Static because Robolectric creates the shadow instances; these fields are how shadows and
    // tests share state.
    static MidiDeviceInfo keys;
    static MidiReceiver receiver;
    static MidiManager.DeviceCallback callback;

    @Implements(MidiManager.class)
    public static class Manager {
        @Implementation protected MidiDeviceInfo[] getDevices() { return new MidiDeviceInfo[] {keys}; }
        @Implementation protected void registerDeviceCallback(MidiManager.DeviceCallback c, Handler h) { callback = c; }
        @Implementation protected void unregisterDeviceCallback(MidiManager.DeviceCallback c) { callback = null; }
        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler h) {
            // The open is posted, so a device only arrives after the looper runs; that is why the
            // tests idle.
            h.post(() -> listener.onDeviceOpened(Shadow.newInstanceOf(MidiDevice.class)));
        }
    }

    @Implements(MidiDevice.class)
    public static class Device {
        @Implementation protected MidiDeviceInfo getInfo() { return keys; }
        @Implementation protected MidiOutputPort openOutputPort(int port) { return Shadow.newInstanceOf(MidiOutputPort.class); }
        @Implementation protected void close() {}
    }

    @Implements(MidiOutputPort.class)
    public static class Port {
        @Implementation protected void onConnect(MidiReceiver r) { receiver = r; }
        @Implementation protected void close() {}
    }

    @Before
    public void plugIn() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "KeyStep");
        // The arguments give no input ports and one output port named "out".
        keys = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 7, 0, 1, new String[0], new String[] {"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.MIDI_SERVICE,
                new MidiManager(null));
        controller.pause().stop().restart().resume(); // the keyboard is looked for in onStart
        idle();
    }

    @Test
    public void keysPlayTheTrackThePianoRollEdits() throws IOException {
        assertEquals("Teclado conectado: KeyStep", ShadowToast.getTextOfLatestToast());
        app.pianoRoll.setTrack(Tracks.add("Teclas"));
        int channel = AudioEngine.midiChannel(app.pianoRoll.track());
        // Note-on, note 60, velocity 100: the expected peak is 100/127 ≈ 0.787 of the channel's
        // volume.
        receiver.send(new byte[] {(byte) 0x90, 60, 100}, 0, 3);
        idle();
        assertEquals(100 / 127f * AudioEngine.getParamValue(Params.volume(channel)),
                AudioEngine.getTrackPeak(channel), 1e-4);
        callback.onDeviceRemoved(keys);
        assertEquals("Teclado desconectado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void runningStatusAndVelocityZeroNoteOffs() throws IOException {
        StringBuilder heard = new StringBuilder();
        MidiKeyboard.Listener listener = new MidiKeyboard.Listener() {
            @Override public void onConnected(String name) { heard.append(name).append(';'); }
            @Override public void onDisconnected() { heard.append("fora;"); }
            @Override public void onNoteOn(int note, int velocity) { heard.append(note).append('+').append(velocity).append(';'); }
            @Override public void onNoteOff(int note) { heard.append(note).append("-;"); }
        };
        // A keyboard stopped while its device is still opening connects nothing.
        MidiKeyboard.start(app, listener).stop();
        MidiKeyboard keyboard = MidiKeyboard.start(app, listener);
        idle();
        // A stray data byte, a note-on, then under running status another note-on, a clock byte
        // mid-message, a velocity-0 release; a controller change; a note-off split across sends.
        byte[] bytes = {62, (byte) 0x91, 60, 100, 64, (byte) 0xF8, 90, 60, 0, (byte) 0xB1, 7, 100, (byte) 0x81, 64};
        receiver.send(bytes, 0, bytes.length);
        // Offset 1 and length 1 deliver only 0x40, which completes the note-off of 64.
        receiver.send(new byte[] {9, 0x40}, 1, 1);
        keyboard.stop();
        // One connection name only: the keyboard stopped before idling never reported one.
        assertEquals("KeyStep;60+100;64+90;60-;64-;", heard.toString());
    }
}
