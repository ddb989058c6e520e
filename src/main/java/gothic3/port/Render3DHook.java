/*
 * Connects the game's world drawing to DrawCapture's 3D scene. begin decides whether a frame is
 * captured. finish reports the player's focus point, passes a MapSnapshot of the tile grid and
 * keeps the resulting scene, so keepLastScene can hold it again until reset clears it. snapshot
 * reuses its cached MapSnapshot while the grid array, sizes, sheets, tilesets, tile width, map id
 * and every cell match, and otherwise builds a new one with the next version. extendWindow widens
 * a drawing window toward a capture hint or margins, bounded by MAX_EXTRA and the map edges. POS,
 * CR0 and CR1 are scratch arrays reused by every call.
 */
package gothic3.port;

import gothic3.platform.RenderConfig;
import gothic3.platform.scene3d.DrawCapture;
import gothic3.platform.scene3d.MapSnapshot;
import gothic3.platform.scene3d.Scene3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Render3DHook {

  private
  static GameBridge bridge() {
    return GameHooks.bridge();
  }

  private Render3DHook() {
  }

  public static final boolean DEBUG = Boolean.getBoolean("g3.debug");

  static final int MAX_EXTRA = 48;

  /**
   * Applies a warp queued in RenderConfig by passing its first three values to bridge.warp;
   * nothing happens when takeWarp returns null.
   */
  static
  void debugWarp(final GameBridge bridge) {
    final int[] w = RenderConfig.takeWarp();
    if (w != null) bridge.warp(w[0], w[1], w[2]);
  }

  /**
   * When true, extendWindow prefers RenderConfig's capture hint. It is off in deterministic mode
   * unless the g3.render3d.captureFeedback property is set.
   */
  private static final boolean FEEDBACK =
      !Port.DETERMINISTIC || Boolean.getBoolean("g3.render3d.captureFeedback");

  private static MapSnapshot cached;
  private static int[][] cachedGridRef;
  private static int version;

  private static Scene3D lastScene;

  /**
   * With a hint, each edge reaches out to include the hint rectangle; without one, the margins
   * from captureMargin are added. Either way, each edge ends at most MAX_EXTRA beyond the input
   * and inside 0 to mapWidth or mapHeight. Example: x0 = 100 with hint left 20 gives left 20, but
   * out[0] = max(52, 20) = 52. And x0 = 10 with margin 5 gives out[0] = max(0, 5) = 5.
   */
  public static
  void extendWindow(final int x0, final int y0, final int x1, final int y1, final int[] out) {
    final int[] h = FEEDBACK ? RenderConfig.captureHint() : null;
    final int left;
    final int top;
    final int right;
    final int bottom;
    if (h == null) {
      final int[] m = RenderConfig.captureMargin();
      left = x0 - m[0];
      top = y0 - m[1];
      right = x1 + m[2];
      bottom = y1 + m[3];
    } else {
      left = Math.min(x0, h[0]);
      top = Math.min(y0, h[1]);
      right = Math.max(x1, h[2]);
      bottom = Math.max(y1, h[3]);
    }
    out[0] = Math.max(Math.max(0, x0 - MAX_EXTRA), left);
    out[1] = Math.max(Math.max(0, y0 - MAX_EXTRA), top);
    out[2] = Math.min(Math.min(bridge().mapWidth(), x1 + MAX_EXTRA), right);
    out[3] = Math.min(Math.min(bridge().mapHeight(), y1 + MAX_EXTRA), bottom);
  }

  /**
   * Captures only when DrawCapture is enabled and the player, its slot 11 (which snapshot records
   * as the map id), the tile grid, the image table and the images all exist. The camera position
   * and screen size set the captured world view.
   */
  public static
  boolean begin(final Graphics g) {
    final GameBridge bridge = bridge();
    final int[] pl = bridge.player();
    if (!DrawCapture.enabled || pl == null || pl[11] == 0
        || bridge.tileGrid() == null || bridge.imageTable() == null || bridge.images() == null) return false;
    return DrawCapture.beginWorld(g, bridge.cameraX(), bridge.cameraY(), bridge.screenWidth(), bridge.screenHeight());
  }

  public static
  void finish() {
    final GameBridge bridge = bridge();
    final int[] p = bridge.player();
    boolean ok = p != null && p[11] != 0;
    float fx = 0, fy = 0;
    if (ok) {
      bridge.entityPos(p, POS);
      // POS holds the player position at 4096 units per tile, so it is scaled to pixels: POS[0] =
      // 8192 with tileWidth 16 gives fx = 32. The focus counts only when that point lies inside
      // the camera rectangle, edges included.
      fx = (float) POS[0] * bridge.tileWidth() / 4096f;
      fy = (float) POS[1] * bridge.tileHeight() / 4096f;
      ok = fx >= bridge.cameraX() && fx <= bridge.cameraX() + bridge.screenWidth()
          && fy >= bridge.cameraY() && fy <= bridge.cameraY() + bridge.screenHeight();
    }
    DrawCapture.focus(ok, fx, fy);
    DrawCapture.finish(snapshot());
    // The pending scene is kept so keepLastScene can hold it on a later frame.
    lastScene = DrawCapture.pending();
  }

  public static
  void keepLastScene() {
    if (DrawCapture.enabled && lastScene != null) DrawCapture.hold(lastScene);
  }

  public static
  void reset() {
    lastScene = null;
  }

  /**
   * Reads the tileset's 11-short record in imageTable. Entry 4 equal to 5 picks the palette-theme
   * image, otherwise image 0, and entries 5 and 6 go into colsRows[0] and colsRows[1]. Returns
   * null for an out-of-range tileset, an out-of-range palette index or a missing image list;
   * colsRows is still written in the last two cases.
   */
  private static
  Image sheet(final int tileset, final int[] colsRows) {
    final GameBridge bridge = bridge();
    final short[] table = bridge.imageTable();
    if (tileset < 0 || tileset * 11 + 6 >= table.length || tileset >= bridge.images().length) return null;
    final int pal = table[tileset * 11 + 4] == 5 ? bridge.paletteTheme() : 0;
    final Image[] imgs = bridge.images()[tileset];
    colsRows[0] = table[tileset * 11 + 5];
    colsRows[1] = table[tileset * 11 + 6];
    return (imgs != null && pal >= 0 && pal < imgs.length) ? imgs[pal] : null;
  }

  private static final int[] POS = new int[2];

  private static final int[] CR0 = new int[2];
  private static final int[] CR1 = new int[2];

  private static
  MapSnapshot snapshot() {
    final GameBridge bridge = bridge();
    final int[][] grid = bridge.tileGrid();
    // The width comes from row 0, so every row is expected to hold at least that many cells.
    final int h = grid.length, w = grid[0].length;
    // tilesetIds packs two ids: 0x00030002 gives ts0 = 2 and ts1 = 3.
    final int ts0 = bridge.tilesetIds() & 0xFFFF;
    final int ts1 = (bridge.tilesetIds() & ~0xFFFF) >> 16;
    final Image s0 = sheet(ts0, CR0), s1 = sheet(ts1, CR1);
    final int[] pl = bridge.player();
    final int mapId = pl != null && pl.length > 11 ? pl[11] : -1;
    MapSnapshot snap = cached;
    boolean same =
        snap != null && grid == cachedGridRef
            && snap.w == w && snap.h == h && snap.sheet0 == s0 && snap.sheet1 == s1
            && snap.tileset0 == ts0 && snap.tileset1 == ts1 && snap.tileW == bridge.tileWidth()
            && snap.mapId == mapId;
    // Compares grid[y][x] against the flat row-major cells[y * w + x] and stops at the first
    // difference.
    if (same) {
      final int[] cells = snap.cells;
      outer:
      for (int y = 0; y < h; y++) {
        final int[] row = grid[y];
        final int o = y * w;
        for (int x = 0; x < w; x++) {
          if (row[x] != cells[o + x]) {
            same = false;
            break outer;
          }
        }
      }
    }
    // The rebuild copies the rows into a fresh flat array, so later edits to the grid leave this
    // snapshot unchanged. The version increment lets consumers tell snapshots apart.
    if (!same) {
      final int[] cells = new int[w * h];
      for (int y = 0; y < h; y++) System.arraycopy(grid[y], 0, cells, y * w, w);
      snap = new MapSnapshot(
          ++version, w, h, bridge.tileWidth(), bridge.tileHeight(), cells, s0, s1,
          CR0[0], CR0[1], CR1[0], CR1[1], ts0, ts1, mapId);
      cached = snap;
      cachedGridRef = grid;
    }
    return snap;
  }
}
