/*
 * Converts audio between a content URI, an in-memory mono float buffer and a 16-bit mono WAV file.
 * decode reads the first audio track through MediaExtractor into a MediaCodec decoder, averages
 * the channels into mono floats and stops at MAX_SECONDS of the current output rate. writeWav
 * saves that Audio, and readWav/parseWav load it back, averaging any multichannel 16-bit WAV down
 * to mono. displayName is independent and gives a short label for a URI.
 */
package com.jalsavan.app;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * I/O do sampler: a decodificação usa MediaExtractor/MediaCodec e o arquivo de trabalho sempre
 * vira WAV 16-bit mono.
 */
final class SampleFile {

  /** Teto de duração do áudio decodificado, em segundos. */
  static final float MAX_SECONDS = 30f;

  /**
   * Holds mono samples scaled by 1/32768, the rate they play at, and whether decode hit the
   * duration ceiling; parseWav always passes false.
   */
  static final class Audio {
    final float[] frames;
    final int rate;
    /** Passou do teto de duração. */
    final boolean truncated;

    Audio(float[] frames, int rate, boolean truncated) {
      this.frames = frames;
      this.rate = rate;
      this.truncated = truncated;
    }
  }

  private SampleFile() {}

  /** Nome legível pra listagem: nome do arquivo sem extensão, ou "Áudio" se a URI não revela. */
  static String displayName(Context context, Uri uri) {
    String name = null;
    try (Cursor c =
        context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // Only the first row's single DISPLAY_NAME column is read; a null cursor leaves name null
      // for the fallbacks.
      if (c != null && c.moveToFirst()) name = c.getString(0);
    } catch (RuntimeException ignored) {
      // provider recusou o cursor: cai no fallback
    }
    if (name == null) name = uri.getLastPathSegment();
    if (name == null) return "Áudio";
    // dot > 0 keeps names that start with a dot whole; "beat.loop.mp3" becomes "beat.loop", which
    // is then capped at 28 characters.
    int dot = name.lastIndexOf('.');
    if (dot > 0) name = name.substring(0, dot);
    return name.length() > 28 ? name.substring(0, 28) : name;
  }

  /** Decodifica a URI pro domínio do motor: mono, taxa de origem, truncado em {@link #MAX_SECONDS}. */
  static Audio decode(Context context, Uri uri) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      extractor.setDataSource(context, uri, null);
      int track = -1;
      MediaFormat format = null;
      // The first track whose MIME starts with audio/ wins, and any later audio tracks are
      // ignored.
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat f = extractor.getTrackFormat(i);
        String mime = f.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          track = i;
          format = f;
          break;
        }
      }
      if (track < 0) throw new IOException("o arquivo não tem áudio");
      extractor.selectTrack(track);
      int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();

      // At 44100 Hz the cap is 1,323,000 frames and the first buffer is 176,400 (4 s), which
      // doubles to 352,800 and 705,600 and is then clamped to the cap.
      int cap = (int) (rate * MAX_SECONDS);
      float[] pcm = new float[Math.min(cap, rate * 4)]; // cresce por dobra até o teto
      int frames = 0;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inDone = false;
      boolean truncated = false;
      boolean outDone = false;

      while (!outDone) {
        if (!inDone) {
          int inIndex = codec.dequeueInputBuffer(10_000);
          if (inIndex >= 0) {
            ByteBuffer inBuf = codec.getInputBuffer(inIndex);
            // readSampleData returns a negative count at end of stream; a null buffer is treated
            // the same way, so end of stream is queued.
            int n = inBuf == null ? -1 : extractor.readSampleData(inBuf, 0);
            if (n < 0) {
              codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inDone = true;
            } else {
              codec.queueInputBuffer(inIndex, 0, n, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        // Both waits use 10 ms timeouts, so each pass feeds one input and drains one output
        // without blocking on either side.
        int outIndex = codec.dequeueOutputBuffer(info, 10_000);
        // The decoder's output format can differ from the container's, so rate, channels and cap
        // are refreshed before the next buffer is converted.
        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat f = codec.getOutputFormat();
          rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          cap = (int) (rate * MAX_SECONDS); // teto recalculado pra nova taxa
        } else if (outIndex >= 0) {
          ByteBuffer out = codec.getOutputBuffer(outIndex);
          if (out != null && info.size > 0 && !truncated) {
            out.position(info.offset);
            out.limit(info.offset + info.size);
            // Output is read as interleaved 16-bit PCM in native byte order.
            ShortBuffer shorts = out.order(ByteOrder.nativeOrder()).asShortBuffer();
            // n counts whole frames; Math.max avoids dividing by a zero channel count.
            for (int f = 0, n = shorts.remaining() / Math.max(1, channels); f < n; f++) {
              if (frames >= cap) {
                truncated = true;
                break;
              }
              float sum = 0;
              for (int c = 0; c < channels; c++) sum += shorts.get(f * channels + c);
              if (frames >= pcm.length) pcm = Arrays.copyOf(pcm, Math.min(cap, pcm.length * 2));
              // For example, stereo samples 16384 and -16384 average to 0, and a mono sample of
              // 32767 gives about 0.99997.
              pcm[frames++] = (sum / channels) / 32768f;
            }
          }
          // The buffer is released even when it is empty or skipped, so the codec can reuse it.
          codec.releaseOutputBuffer(outIndex, false);
          // Truncation ends the loop at once, without waiting for end of stream.
          if (truncated || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
        }
      }
      if (frames < 2) throw new IOException("o áudio está vazio");
      // Trims the unused tail of the growth buffer.
      return new Audio(Arrays.copyOf(pcm, frames), rate, truncated);
    } catch (IllegalStateException | IllegalArgumentException e) {
      // codec que não aceita o formato: vira IOException pro fluxo de erro
      throw new IOException("formato não suportado", e);
    } finally {
      // stop can throw if the codec was never started; that exception is swallowed so both release
      // calls still run.
      if (codec != null) {
        try {
          codec.stop();
        } catch (IllegalStateException ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
  }

  /** Grava WAV 16-bit mono via temp + rename. */
  static void writeWav(File file, Audio audio) throws IOException {
    // The header is 44 bytes, and the RIFF size is the file length minus 8: 1000 frames gives 2000
    // data bytes and a RIFF size of 2036.
    int dataBytes = audio.frames.length * 2;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put(tag("RIFF")).putInt(36 + dataBytes).put(tag("WAVE"));
    header.put(tag("fmt ")).putInt(16).putShort((short) 1) // PCM
        .putShort((short) 1) // mono
        .putInt(audio.rate).putInt(audio.rate * 2).putShort((short) 2).putShort((short) 16);
    header.put(tag("data")).putInt(dataBytes);

    ByteBuffer pcm = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN);
    for (float s : audio.frames) {
      // Samples are clamped to [-1, 1] and scaled by 32767, so 1.0 is stored as 32767.
      pcm.putShort((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767f));
    }

    // Writing to a .tmp file and then renaming means the target is replaced only after a complete
    // write.
    File tmp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(header.array());
      out.write(pcm.array());
    }
    if (!tmp.renameTo(file)) throw new IOException("não foi possível gravar o sample");
  }

  private static byte[] tag(String id) {
    return id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  /** Lê o WAV de trabalho de volta pro domínio do motor. */
  static Audio readWav(File file) throws IOException {
    byte[] all;
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      // Reads at most 64 MiB; parseWav clamps the data length to the bytes actually read.
      all = new byte[(int) Math.min(raf.length(), 64 * 1024 * 1024)];
      raf.readFully(all);
    }
    return parseWav(all);
  }

  /** Parser de chunks: pula chunks desconhecidos até achar o de dados. */
  static Audio parseWav(byte[] bytes) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // Requires at least 12 bytes and the two container tags at offsets 0 and 8 that writeWav
    // emits.
    if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
      throw new IOException("");
    }
    // These defaults apply if the data chunk comes before any fmt chunk.
    int rate = 48000, channels = 1, bits = 16, pos = 12;
    while (pos + 8 <= bytes.length) {
      int id = b.getInt(pos), size = b.getInt(pos + 4);
      if (id == 0x20746d66) { // "fmt "
        // The offsets are measured from the chunk header, so channels is at 10, rate at 12 and
        // bits per sample at 22.
        channels = b.getShort(pos + 10);
        rate = b.getInt(pos + 12);
        bits = b.getShort(pos + 22);
      } else if (id == 0x61746164) { // "data"
        if (bits != 16) throw new IOException("WAV de " + bits + " bits");
        int dataBytes = Math.min(size, bytes.length - pos - 8);
        int frames = dataBytes / (2 * channels);
        float[] pcm = new float[frames];
        for (int f = 0; f < frames; f++) {
          float sum = 0;
          for (int c = 0; c < channels; c++) sum += b.getShort(pos + 8 + (f * channels + c) * 2);
          pcm[f] = (sum / channels) / 32768f;
        }
        return new Audio(pcm, rate, false);
      }
      // Chunks are padded to an even length, so a chunk of size 7 advances pos by 16.
      pos += 8 + size + (size & 1);
    }
    throw new IOException("WAV sem áudio");
  }
}
