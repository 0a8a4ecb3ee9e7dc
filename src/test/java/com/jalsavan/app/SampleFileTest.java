/*
 * Checks the WAV reading and writing in SampleFile. A round trip through a file must keep the
 * sample rate and the samples within a small tolerance. The byte parser must skip a chunk it does
 * not use and throw IOException on data that is not WAV.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleFileTest {

    @Test
    public void aWrittenWavReadsBackWithItsRateAndSamples() throws IOException {
        float[] frames = {0f, 0.5f, -0.5f, 1f, -1f, 0.25f};
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.wav");
        SampleFile.writeWav(file, new SampleFile.Audio(frames, 22050, false));
        SampleFile.Audio audio = SampleFile.readWav(file);
        assertEquals(22050, audio.rate);
        assertArrayEquals(frames, audio.frames, 1f / 16384);
    }

    @Test
    public void theParserSkipsUnknownChunksAndRefusesWhatIsNotWav() throws IOException {
        // Sixty bytes hold a 12-byte file header, a 12-byte chunk with 4 bytes of body that the
        // parser must skip, a 24-byte format chunk (PCM, 2 channels, 8000 Hz, 4 bytes a frame, 16
        // bits) and a 12-byte data chunk with one frame; 52 is the 60 bytes less the first 8.
        ByteBuffer b = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(52).putInt(0x45564157);
        b.putInt(0x5453494c).putInt(4).putInt(0);
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000)
                .putShort((short) 4).putShort((short) 16);
        // The frame's two 16-bit samples, 16384 and 0, are 0.5 and 0 on a 32768 scale; mixed to
        // one channel they give the single 0.25 asserted below.
        b.putInt(0x61746164).putInt(4).putShort((short) 16384).putShort((short) 0);
        SampleFile.Audio audio = SampleFile.parseWav(b.array());
        assertEquals(8000, audio.rate);
        assertArrayEquals(new float[]{0.25f}, audio.frames, 0f);
        try {
            // Twelve bytes starting with a different four-byte tag must throw IOException instead
            // of parsing.
            SampleFile.parseWav(new byte[]{'O', 'g', 'g', 'S', 0, 0, 0, 0, 0, 0, 0, 0});
            fail();
        } catch (IOException expected) {
            // not a RIFF/WAVE file
        }
    }
}
