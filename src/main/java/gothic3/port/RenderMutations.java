/*
 * Saves and restores a fixed list of static game fields, found by reflection in g3 classes through
 * the game class loader, together with an entity table's rows and the SnapshotRandom state.
 * capturePre and capturePost each record a copy, and applyPre and applyPost write the matching
 * copy back, but only for the entity table last given to capturePre. A separate sequence,
 * guardPrepare then guardBegin then guardEnd, copies the contents of the field arrays aside and
 * restores them in place. Fields that cannot be found are logged and dropped, so fields may be
 * shorter than STATICS.
 */
package gothic3.port;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RenderMutations {

  private RenderMutations() {
  }

  /**
   * Each entry is Class.field; init adds the g3. prefix to the class part.
   */
  private static final String[] STATICS = {
      "GameEngine.textAreaScroll",
      "GameEngine.textAreaScrollDir",
      "GameEngine.animBoundsOut",
      "GameEngine.shadowPos",
      "GameEngine.scratchPos3",
      "GameEngine.worldMapPlayerPos",
      "GameEngine.xD",
      "GameWorld.scratchPosHitbox",
      "GameWorld.scratchPosSort",
      "GameWorld.scratchRectSort",
      "GameWorld.scratchPosTile",
  };

  private static Field[] fields;
  private static Object[] pre, post;
  private static int[][] entPre = new int[0][];
  private static int[][] entPost = new int[0][];
  private static int[][] entTable;
  /**
   * Random states saved alongside the pre and post copies.
   */
  private static long rngPre, rngPost;

  /**
   * Runs once: later calls return as soon as fields is set. Classes are looked up without being
   * initialized.
   */
  private static
  synchronized
  void init() {
    if (fields != null) return;
    final List<Field> list = new ArrayList<>();
    for (final String s : STATICS) {
      final int dot = s.indexOf('.');
      try {
        final Class<?> cls = Class.forName(
            "g3." + s.substring(0, dot),
            false,
            GameHooks.bridge().gameClassLoader());
        final Field f = cls.getDeclaredField(s.substring(dot + 1));
        f.setAccessible(true);
        list.add(f);
      } catch (final ReflectiveOperationException | RuntimeException e) {
        System.err.println("[port] RenderMutations: no field " + s + " (" + e + ")");
      }
    }
    fields = list.toArray(new Field[0]);
    pre = new Object[fields.length];
    post = new Object[fields.length];
  }

  /**
   * Clones int, short, byte, boolean and long arrays. Any other value, including other array
   * types, is returned as the same reference.
   */
  private static
  Object copyOf(final Object v) {
    if (v == null) return null;
    if (v instanceof int[]) return ((int[]) v).clone();
    if (v instanceof short[]) return ((short[]) v).clone();
    if (v instanceof byte[]) return ((byte[]) v).clone();
    if (v instanceof boolean[]) return ((boolean[]) v).clone();
    if (v instanceof long[]) return ((long[]) v).clone();
    return v;
  }

  /**
   * A saved array whose length equals the current array's is copied into the current array, so
   * code holding that array sees the restored contents. Otherwise the field is reassigned to a
   * fresh copy.
   */
  private static
  void store(final Field f, final Object saved) {
    try {
      final Object cur = f.get(null);
      if (saved != null
          && cur != null
          && cur.getClass().isArray()
          && Array.getLength(cur) == Array.getLength(saved)) {
        System.arraycopy(saved, 0, cur, 0, Array.getLength(saved));
      } else f.set(null, copyOf(saved));
    } catch (final ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reuses dst and its rows where lengths match and allocates only where sizes differ. It returns
   * the array to keep, which may be new.
   */
  private static
  int[][] copyRows(final int[][] ent, int[][] dst) {
    if (dst.length != ent.length) dst = new int[ent.length][];
    for (int i = 0; i < ent.length; i++) {
      final int[] e = ent[i];
      if (dst[i] == null || dst[i].length != e.length) dst[i] = new int[e.length];
      System.arraycopy(e, 0, dst[i], 0, e.length);
    }
    return dst;
  }

  private static
  void capture(final Object[] dst, final int[][] ent, final boolean isPre) {
    init();
    try {
      for (int i = 0; i < fields.length; i++)
        dst[i] = copyOf(fields[i].get(null));
    } catch (final ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    if (ent != null) {
      if (isPre) entPre = copyRows(ent, entPre);
      else entPost = copyRows(ent, entPost);
    }
  }

  /**
   * Rows are copied back only when their count equals the table's, and each row is copied at its
   * own saved length.
   */
  private static
  void apply(final Object[] src, final int[][] ent, final int[][] rows) {
    init();
    for (int i = 0; i < fields.length; i++)
      store(fields[i], src[i]);
    if (ent != null && rows.length == ent.length)
      for (int i = 0; i < ent.length; i++)
        System.arraycopy(rows[i], 0, ent[i], 0, rows[i].length);
  }

  /**
   * Returns null when the game's Random is not a SnapshotRandom; in that case no random state is
   * saved or restored.
   */
  private static
  SnapshotRandom rng() {
    final Random r = GameHooks.bridge().gameRandom();
    return r instanceof SnapshotRandom ? (SnapshotRandom) r : null;
  }

  public static
  void capturePre(final int[][] entities) {
    init();
    // Records the one entity table that applyPre and applyPost will accept.
    entTable = entities;
    capture(pre, entities, true);
    final SnapshotRandom r = rng();
    if (r != null) rngPre = r.state();
  }

  public static
  void capturePost(final int[][] entities) {
    init();
    capture(post, entities, false);
    final SnapshotRandom r = rng();
    if (r != null) rngPost = r.state();
  }

  public static
  void applyPre(final int[][] entities) {
    // Does nothing for any table other than the one passed to capturePre, compared by identity.
    if (entities != entTable) return;
    apply(pre, entities, entPre);
    final SnapshotRandom r = rng();
    if (r != null) r.state(rngPre);
  }

  public static
  void applyPost(final int[][] entities) {
    if (entities != entTable) return;
    apply(post, entities, entPost);
    final SnapshotRandom r = rng();
    if (r != null) r.state(rngPost);
  }

  /**
   * Guard state: gArr holds the field values seen by guardPrepare, and gSave holds the buffers
   * their contents are copied into.
   */
  private static Object[] gArr = new Object[0];
  private static Object[] gSave = new Object[0];
  private static long gRng;

  /**
   * Must run before guardBegin. A buffer is replaced only when it is missing or the array's length
   * or class changed, so repeated guards reuse it. Non-array values are recorded but never saved.
   */
  public static
  void guardPrepare() {
    init();
    if (gArr.length != fields.length) {
      gArr = new Object[fields.length];
      gSave = new Object[fields.length];
    }
    try {
      for (int i = 0; i < fields.length; i++) {
        final Object value = fields[i].get(null);
        gArr[i] = value;
        if (value != null && value.getClass().isArray()) {
          final int len = Array.getLength(value);
          if (gSave[i] == null
              || Array.getLength(gSave[i]) != len
              || gSave[i].getClass() != value.getClass())
            gSave[i] = copyOf(value);
        }
      }
    } catch (final ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static
  void guardBegin() {
    // Works on the arrays recorded by the last guardPrepare, not on what the fields hold now; a
    // field reassigned since then is not covered.
    for (int i = 0; i < gArr.length; i++)
      if (gArr[i] != null && gArr[i].getClass().isArray() && gSave[i] != null)
        System.arraycopy(gArr[i], 0, gSave[i], 0, Array.getLength(gArr[i]));
    final SnapshotRandom r = rng();
    if (r != null) gRng = r.state();
  }

  public static
  void guardEnd() {
    // Copies the saved contents back into the same array objects, then restores the random state
    // taken in guardBegin.
    for (int i = 0; i < gArr.length; i++)
      if (gArr[i] != null && gArr[i].getClass().isArray() && gSave[i] != null)
        System.arraycopy(gSave[i], 0, gArr[i], 0, Array.getLength(gArr[i]));
    final SnapshotRandom r = rng();
    if (r != null) r.state(gRng);
  }
}
