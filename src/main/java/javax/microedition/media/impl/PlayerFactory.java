package javax.microedition.media.impl;

import gothic3.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Builds a {@link Player} from in-memory media. */
public final class PlayerFactory {

  private PlayerFactory() {}

  /** Sets the master volume, 0f..1f = full. Backs {@link MasterVolume}. */
  public static void setMasterVolume(float level) {
    MasterVolume.set(level);
  }

  /** Current effective master volume (0f..1f). */
  public static float masterVolume() {
    return MasterVolume.get();
  }

  /** Debug: log each player's type + bytes. */
  static final boolean DEBUG = Boolean.getBoolean("g3.media.debug");

  /**
   * Kill switch for headless or quiet runs: {@code -Dg3.audio.off=true}
   * replaces every backend with a no-op sink that keeps full timing state.
   */
  static final boolean MUTED = Boolean.getBoolean("g3.audio.off");

  /**
   * Muting swaps the whole chain for a SilentBackend with the same duration, so timing stays
   * unchanged.
   */
  private static Backend audible(Backend b, long durationUs) {
    return MUTED ? new SilentBackend(durationUs)
        : new AsyncBackend(new FallbackBackend(b, durationUs));
  }

  /** Create from in-memory media (MIDI / WAV / AMR). */
  public static Player create(byte[] data, String type) throws MediaException {
    if (DEBUG) System.err.println("[media] createPlayer type=" + type + " bytes=" + data.length);
    // The format is picked from the leading bytes; type only appears in the log and the error
    // message.
    if (startsWith(data, "MThd")) {
      return midi(data);
    }
    if (startsWith(data, "#!AMR")) {
      return amr(data);
    }
    if (startsWith(data, "RIFF")) {
      return new BasePlayer(audible(new ClipBackend(data), wavDuration(data)), "audio/x-wav");
    }
    throw new MediaException("Unsupported media type: " + type);
  }

  private static Player midi(byte[] data) throws MediaException {
    try {
      Sequence seq = MidiSystem.getSequence(new ByteArrayInputStream(data));
      // Same wrapping as audible(), written out because the duration comes from the parsed
      // sequence.
      return new BasePlayer(MUTED ? new SilentBackend(seq.getMicrosecondLength())
          : new AsyncBackend(
          new FallbackBackend(new MidiBackend(seq), seq.getMicrosecondLength())),
          "audio/midi");
    } catch (Exception e) {
      throw new MediaException("Invalid MIDI data: " + e);
    }
  }

  // ------------------------------------------------------------------ AMR
  //
  // AMR data is not decoded: its SHA-1 is looked up in audio/index.properties,
  // which maps it to a WAV resource. Unknown data plays as silence.

  private static Properties amrIndex;

  /**
   * Loaded once; a missing or unreadable index is cached as empty, so every later AMR lookup
   * misses without rereading.
   */
  private static synchronized Properties index() {
    if (amrIndex == null) {
      Properties p = new Properties();
      try (InputStream in =
          Platform.resourceLoader().getResourceAsStream("audio/index.properties")) {
        if (in != null) {
          p.load(in);
        } else {
          System.err.println("[media] WARNING: /audio/index.properties missing");
        }
      } catch (IOException e) {
        System.err.println("[media] cannot read AMR index: " + e);
      }
      // Cached even after a failure, so it is never retried.
      amrIndex = p;
    }
    return amrIndex;
  }

  private static Player amr(byte[] data) throws MediaException {
    String hash = sha1(data);
    String path = index().getProperty(hash);
    if (path != null) {
      try (InputStream in = Platform.resourceLoader().getResourceAsStream(path)) {
        if (in != null) {
          byte[] wav = in.readAllBytes();
          return new BasePlayer(audible(new ClipBackend(wav), wavDuration(wav)), "audio/amr");
        }
      } catch (IOException e) {
        System.err.println("[media] cannot read " + path + ": " + e);
      }
    }
    // Name the hash so the missing mapping can be added:
    System.err.println("[media] WARNING: unknown AMR data (sha1 " + hash
        + "), playing silence");
    // Silence still lasts as long as the AMR data would, so player timing matches.
    return new BasePlayer(new SilentBackend(amrDurationUs(data)), "audio/amr");
  }

  private static long wavDuration(byte[] wav) {
    try (AudioInputStream in =
        AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
      // E.g. 44100 frames at 22050 frames per second gives 2,000,000 us; any failure gives 0.
      return (long) (in.getFrameLength() * 1_000_000d / in.getFormat().getFrameRate());
    } catch (Exception e) {
      return 0;
    }
  }

  /** AMR-NB frame walk: 6-byte header, 20ms per frame, size by frame type. */
  static long amrDurationUs(byte[] d) {
    // Bytes per frame, header byte included, indexed by the 4-bit frame type.
    final int[] size = {13, 14, 16, 18, 20, 21, 27, 32, 6, 6, 6, 6, 1, 1, 1, 1};
    int pos = 6; // "#!AMR\n"
    long frames = 0;
    while (pos < d.length) {
      // The frame type is bits 3 to 6 of the frame's header byte.
      int ft = (d[pos] >> 3) & 0x0F;
      pos += size[ft];
      frames++;
    }
    // E.g. 50 frames give 1,000,000 us, one second.
    return frames * 20000L;
  }

  private static boolean startsWith(byte[] d, String s) {
    if (d.length < s.length()) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (d[i] != (byte) s.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /** Lowercase hex SHA-1 of the given bytes. */
  public static String sha1(byte[] d) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-1").digest(d);
      StringBuilder sb = new StringBuilder();
      for (byte b : h) {
        // Two hex digits per byte, so 40 characters for the 20-byte digest.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
