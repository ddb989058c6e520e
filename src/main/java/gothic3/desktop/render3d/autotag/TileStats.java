package gothic3.desktop.render3d.autotag;

import java.util.Map;
import java.util.TreeMap;

/** Per-tile usage facts gathered for the analyser. */
final class TileStats {
    int layer, ts, id;
    int n;            // occurrences
    int maps;         // distinct maps
    /**
     * No map id is -1 (ids count from 0).
     */
    int lastMap = -1;

    // stack context
    int fixedN;
    int walk;
    int withL1, withL1Col; // a layer-1 tile shares this cell

    // geometry
    int[] xform = new int[8];
    int[] depth = new int[8];
    int top, bottom, single; // row position
    int onWalkBase, onWalkSelf, onNoGround;
    int posSum, lenSum;
    int unlinked;
    int belowSame;
    int aboveSame;
    int upperHalf;
    final Map<Integer, Integer> below = new TreeMap<>();
    final Map<Integer, Integer> above = new TreeMap<>();
    final Map<Integer, Integer> cover = new TreeMap<>(); // cover id → count

    Features img;     // image features

    /**
     * Matches the hand-tag key used by Report.
     */
    String key() { return layer + "/" + ts + "/" + id; }
}
