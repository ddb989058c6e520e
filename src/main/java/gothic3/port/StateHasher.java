/*
 * Hashes the game's static state so two runs can be compared field by field. init collects the
 * static, non-synthetic fields of the listed g3 classes that can be made accessible. fieldHashes
 * hashes each value not named in EXCLUDED into a map sorted by name, and total folds the names and
 * hashes, in that order, into one long. hash recurses through values: strings and boxed scalars
 * use hashCode, primitive arrays use Arrays.hashCode, object arrays, collections and dictionaries
 * mix their element hashes, Random instances hash their serialized bytes, and any other object
 * contributes only its class name.
 */
package gothic3.port;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public final class StateHasher {

  private StateHasher() {
  }

  private static final String[] CLASSES = {
      "g3.GameEngine",
      "g3.GameWorld",
      "g3.Gothic3Midlet",
      "g3.LoadTask",
      "g3.SoundThread",
  };

  /**
   * Fields left out of the hash, written as Class.field the way name produces them.
   */
  private static final Set<String> EXCLUDED =
      new HashSet<>(Arrays.asList(
          "GameEngine.portExtraOn",
          "GameEngine.portWx0", "GameEngine.portWy0",
          "GameEngine.portWx1", "GameEngine.portWy1",
          "GameEngine.portExt",
          "GameEngine.portWinIds", "GameEngine.portWinLinks",
          "GameEngine.portExtraIds", "GameEngine.portExtraRows",
          "GameEngine.portWinN", "GameEngine.portExtraN",
          "GameEngine.portAnim", "GameEngine.portAnimEnt", "GameEngine.portAnimMap",
          "GameEngine.images", "GameEngine.imageFrames", "GameEngine.imageTable",
          "GameEngine.sheetImages", "GameEngine.sheetPngBytes",
          "GameEngine.rawImageBytes", "GameEngine.rawOffsetBytes",
          "GameEngine.packStream", "GameEngine.packEntryLength",
          "GameEngine.packCurrentImage", "GameEngine.packBuffer",
          "GameEngine.crcTable",
          "GameEngine.bgTileX", "GameEngine.bgTileY", "GameEngine.bgDirty",
          "GameEngine.bgBuffer", "GameEngine.bgGraphics",
          "GameEngine.cameraX", "GameEngine.cameraY",
          "GameEngine.cameraTargetX", "GameEngine.cameraTargetY",
          "GameEngine.screenWidth", "GameEngine.screenHeight",
          "GameEngine.textAreaRects", "GameEngine.bgTilesW", "GameEngine.bgTilesH",
          "GameEngine.dialogueRectX", "GameEngine.dialogueRectW", "GameEngine.dialogueRectH",
          "GameEngine.dialogueLines", "GameEngine.dialogueContentH", "GameEngine.dialogueHistory",
          "GameEngine.quickslotPos", "GameEngine.quickslotLabelX", "GameEngine.quickslotLabelY",
          "GameEngine.quickslotLabelW", "GameEngine.quickslotLabelH",
          "GameEngine.quickslotGapX", "GameEngine.quickslotGapY",
          "GameEngine.targetBarX", "GameEngine.targetBarW", "GameEngine.targetBarH",
          "GameEngine.targetBarFill",
          "GameEngine.msgBoxX", "GameEngine.msgBoxW", "GameEngine.msgBoxTop",
          "GameEngine.msgBoxHeight", "GameEngine.messageLines",
          "Gothic3Midlet.contentW", "Gothic3Midlet.contentH",
          "GameEngine.frameStartTime", "GameEngine.gameThread", "LoadTask.progress"));

  private static final List<Field> FIELDS = new ArrayList<>();

  private static boolean init;

  private static synchronized void init() {
    if (init) return;
    // The flag is set before scanning, so the scan runs at most once. Absent classes and fields
    // that refuse setAccessible are skipped.
    init = true;
    for (final String cn : CLASSES) {
      final Class<?> cls;
      try {
        cls = Class.forName(cn, false, GameHooks.bridge().gameClassLoader());
      } catch (final ClassNotFoundException e) {
        continue;
      }
      for (final Field f : cls.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
        try {
          f.setAccessible(true);
        } catch (final RuntimeException e) {
          continue;
        }
        FIELDS.add(f);
      }
    }
  }

  public static String name(final Field f) {
    return f.getDeclaringClass().getSimpleName() + "." + f.getName();
  }

  public static Map<String, Long> fieldHashes() {
    init();
    final Map<String, Long> out = new TreeMap<>();
    for (final Field f : FIELDS) {
      final String n = name(f);
      if (EXCLUDED.contains(n)) continue;
      try {
        out.put(n, hashValue(f.get(null)));
      } catch (final Throwable t) {
        // A field whose read or hash throws is recorded as -1.
        out.put(n, -1L);
      }
    }
    return out;
  }

  /**
   * Starts from a fixed seed and mixes in each name's String.hashCode, then its value hash. The
   * TreeMap order makes the total independent of the order in which reflection returned the
   * fields.
   */
  public static long total() {
    long h = 1125899906842597L;
    for (final Map.Entry<String, Long> e : fieldHashes().entrySet()) {
      h = mix(h, e.getKey().hashCode());
      h = mix(h, e.getValue());
    }
    return h;
  }

  /**
   * XORs in the value plus a constant and shifted copies of h, then multiplies and XOR-shifts so a
   * change in one input bit spreads across the word.
   */
  static long mix(long h, final long v) {
    h ^= v + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
    h *= 0xBF58476D1CE4E5B9L;
    return h ^ (h >>> 31);
  }

  /**
   * Rewrites the class name in the serialized bytes of a gothic3.port.SnapshotRandom to
   * g3.port.SnapshotRandom, so its hash is computed under that name; other classes pass through
   * unchanged. Serialization writes the name as a two-byte length followed by the bytes. The scan
   * therefore looks for 0, 27 and then the 27 name bytes, and replaces the first match with 0, 22
   * and the shorter name, making the output five bytes shorter.
   */
  private static byte[] legacyName(final byte[] bytes, final Object obj) {
    final String now = obj.getClass().getName();
    if (!now.equals("gothic3.port.SnapshotRandom")) return bytes;

    final byte[] nameBytes = now.getBytes(StandardCharsets.US_ASCII);
    final byte[] old = "g3.port.SnapshotRandom".getBytes(StandardCharsets.US_ASCII);
    for (int i = 0; i + 2 + nameBytes.length <= bytes.length; i++) {
      if (bytes[i] != 0 || (bytes[i + 1] & 0xFF) != nameBytes.length) continue;
      boolean m = true;
      for (int j = 0; j < nameBytes.length && m; j++)
        m = bytes[i + 2 + j] == nameBytes[j];
      if (!m) continue;
      final byte[] out = new byte[bytes.length - nameBytes.length + old.length];
      System.arraycopy(bytes, 0, out, 0, i);
      out[i] = 0;
      out[i + 1] = (byte) old.length;
      System.arraycopy(old, 0, out, i + 2, old.length);
      System.arraycopy(
          bytes, i + 2 + nameBytes.length,
          out, i + 2 + old.length,
          bytes.length - i - 2 - nameBytes.length);
      return out;
    }
    return bytes;
  }

  public static long hashValue(final Object o) {
    return hash(o, new IdentityHashMap<>(), 0);
  }

  /**
   * Fixed markers: 0x07 for null, 0x0B past depth 12, 0x0D for float and double arrays. 0x11 marks
   * an object array, collection or dictionary already visited in this call, whether reached
   * through a cycle or a shared reference. Primitive arrays are not recorded, so a shared one is
   * hashed each time.
   */
  private static long hash(final Object o, final IdentityHashMap<Object, Boolean> seen, final int depth) {
    if (o == null) return 0x07L;
    if (depth > 12) return 0x0BL;
    final Class<?> cls = o.getClass();
    if (cls == String.class || o instanceof Number || o instanceof Boolean || o instanceof Character)
      return o.hashCode();

    if (cls.isArray()) {
      final Class<?> ct = cls.getComponentType();
      if (ct == int.class) return Arrays.hashCode((int[]) o);
      if (ct == short.class) return Arrays.hashCode((short[]) o);
      if (ct == byte.class) return Arrays.hashCode((byte[]) o);
      if (ct == boolean.class) return Arrays.hashCode((boolean[]) o);
      if (ct == long.class) return Arrays.hashCode((long[]) o);
      if (ct == char.class) return Arrays.hashCode((char[]) o);
      if (ct.isPrimitive()) return 0x0DL;
      if (seen.put(o, Boolean.TRUE) != null) return 0x11L;
      // Seeding with 31 plus the length separates arrays of different lengths even when all their
      // elements are null.
      long h = 31 + Array.getLength(o);
      for (final Object e : (Object[]) o) h = mix(h, hash(e, seen, depth + 1));
      return h;
    }
    // Random instances are written with Java serialization and the bytes are hashed, so the hash
    // follows their internal state; any failure gives -2.
    if (o instanceof Random) {
      try {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (final ObjectOutputStream oo = new ObjectOutputStream(bo)) {
          oo.writeObject(o);
        }
        return Arrays.hashCode(legacyName(bo.toByteArray(), o));
      } catch (final Exception e) {
        return -2L;
      }
    }

    // Collections are copied to a list and mixed in iteration order, so their order matters.
    // Dictionary entry hashes are summed, so their enumeration order does not.
    if (o instanceof Collection) {
      if (seen.put(o, Boolean.TRUE) != null) return 0x11L;
      long h = 0x29L;
      for (final Object e : new ArrayList<>((Collection<?>) o)) h = mix(h, hash(e, seen, depth + 1));
      return h;
    }
    if (o instanceof Dictionary) {
      if (seen.put(o, Boolean.TRUE) != null) return 0x11L;
      long h = 0x2BL;
      final Dictionary<?, ?> dict = (Dictionary<?, ?>) o;
      for (final Enumeration<?> keys = dict.keys(); keys.hasMoreElements(); ) {
        final Object key = keys.nextElement();
        h += mix(hash(key, seen, depth + 1), hash(dict.get(key), seen, depth + 1));
      }
      return h;
    }

    // Objects of any other type are not inspected: only their class name counts, so changes inside
    // them leave the hash unchanged.
    return cls.getName().hashCode();
  }
}
