package gothic3.desktop.render3d.autotag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ----- collection -----------------------------------------------------------

final class Collector
{
    final Map<Long, TileStats> stats = new HashMap<>();
    final GameData data;

    Collector(GameData d)
    {
        this.data = d;
        for (GameData.MapInfo m : d.maps)
        {
            if (m.id == 0) continue;
            collect(m);
        }
    }

    /**
     * Packs layer above bit 24, tileset in bits 8..23 and id in the low 8 bits. Keys stay distinct
     * only while id < 256 and ts < 65536. Example: layer 1, ts 3, id 5 gives 0x1000305.
     */
    static long key(int layer, int ts, int id) { return (long) layer << 24 | (long) ts << 8 | id; }

    TileStats get(int layer, int ts, int id)
    {
        return stats.computeIfAbsent(key(layer, ts, id), k ->
        {
            TileStats s = new TileStats();
            s.layer = layer;
            s.ts = ts;
            s.id = id;
            return s;
        });
    }

    private void touch(TileStats s, GameData.MapInfo m)
    {
        s.n++;
        if (s.lastMap != m.id) { s.maps++; s.lastMap = m.id; }
        if (!m.prefab()) s.fixedN++;
    }

    private void collect(GameData.MapInfo m)
    {
        int w = m.w, h = m.h;
        int[] c = m.cells;
        // A column based at (y, x) is a chain of layer-1 cells (y-o, x): the base
        // cell's bits 12..14 give the first depth o, each chain cell's bits 28..30
        // the next (7 ends it), as the renderer walks it. chainO[y*w+x] lists the
        // depths o of the cells that belong to the column based at (y, x).
        int[] colLen = new int[w * h];
        int[][] chainO = new int[w * h][];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                List<Integer> os = new ArrayList<>();
                for (int o = c[y * w + x] >> 12 & 7, g = 0; o != 7 && g < 8 && y - o >= 0; o = c[(y - o) * w + x] >> 28 & 7, g++)
                {
                    // A chain cell joins the column only if it holds a layer-1 tile (0xff means none).
                    if ((c[(y - o) * w + x] >> 16 & 0xff) != 0xff) os.add(o);
                }
                if (os.isEmpty()) continue;
                chainO[y * w + x] = os.stream().mapToInt(v -> v).toArray();
                for (int o : chainO[y * w + x]) colLen[(y - o) * w + x] = os.size();
            }
        }
        boolean[] linked = new boolean[w * h];
        // layer-1 columns (depth 0 = the base cell itself)
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int[] ch = chainO[y * w + x];
                if (ch == null) continue;
                for (int i = 0; i < ch.length; i++)
                {
                    int o = ch[i];
                    int r = y - o;
                    int cell = c[r * w + x];
                    int id = cell >> 16 & 0xff;
                    TileStats s = get(1, m.ts1, id);
                    touch(s, m);
                    // Depth tags are 3 bits (0..7), matching the 8 depth buckets.
                    s.depth[o]++;
                    // Chain entry 0 has the smallest depth, so it is the lowest cell of the
                    // column; the last entry is the highest.
                    if (i == 0) s.bottom++;
                    if (i == ch.length - 1) s.top++;
                    if (ch.length == 1) s.single++;
                    s.posSum += i;
                    s.lenSum += ch.length;
                    if (walk(c[y * w + x])) s.onWalkBase++;
                    if (walk(cell)) s.onWalkSelf++;
                    if ((cell & 0xff) == 0xff) s.onNoGround++;
                    // Neighbouring tile ids inside the column, with -1 where the column ends.
                    s.below.merge(i > 0 ? c[(y - ch[i - 1]) * w + x] >> 16 & 0xff : -1, 1, Integer::sum);
                    s.above.merge(i < ch.length - 1 ? c[(y - ch[i + 1]) * w + x] >> 16 & 0xff : -1, 1, Integer::sum);
                    // This pass must run before the next one, which treats every layer-1 cell left
                    // unmarked here as unlinked.
                    linked[r * w + x] = true;
                }
            }
        }
        // layer-0 usage, layer-1 cover, and layer-1 tiles not part of any column
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int cell = c[y * w + x];
                int id = cell & 0xff;
                int l1 = cell >> 16 & 0xff;
                if (id != 0xff)
                {
                    TileStats s = get(0, m.ts0, id);
                    touch(s, m);
                    if (walk(cell)) s.walk++;
                    s.xform[cell >> 8 & 7]++;
                    if (l1 != 0xff)
                    {
                        s.cover.merge(m.ts1 << 8 | l1, 1, Integer::sum);
                        s.withL1++;
                        if (linked[y * w + x]) s.withL1Col++;
                    }
                }
                if (l1 != 0xff && !linked[y * w + x]) get(1, m.ts1, l1).unlinked++;
            }
        }
    }

    /**
     * Walkable needs bit 15 and a layer-0 tile, so a cell without ground never counts as walkable.
     */
    static boolean walk(int cell) { return (cell & 0x8000) != 0 && (cell & 0xff) != 0xff; }
}
