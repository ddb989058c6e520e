// Part of the stand-in for the original game, which can't be had here.
// The current map (cell grid, tilesets, doors), the entities, and the reader of /d.

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class World {

    static final int TILE = 16;
    // closed and open door tiles of the outdoor object sheet (layer 1)
    static final int DOOR_SHUT = 8, DOOR_OPEN = 9;
    static final int WALK = 0x8000;

    // cell word: layer 0 in bits 0-15, layer 1 in bits 16-31
    static int[][] grid;
    static int mapW, mapH, mapId, ts0, ts1, doorX, doorY, theme;
    // one row per door: x, y, target map, target x, target y, lock bit (-1 always open)
    static int[][] doors;
    static String mapName = "";
    // rows of 12 ints: sprite, facing, anim, flags, x, y, target x, target y, -, -, -, map id
    static int[][] entities;
    static int[] player;

    static boolean walkable(int x, int y) {
        return x >= 0 && y >= 0 && x < mapW && y < mapH && (grid[y][x] & WALK) != 0;
    }

    static int doorAt(int x, int y) {
        for (int i = 0; i < doors.length; i++) {
            if (doors[i][0] == x && doors[i][1] == y) return i;
        }
        return -1;
    }

    // Sets the tile and walkable bit of every lockable door from the object states.
    static void applyDoors(int[][] g, int[][] list) {
        for (int i = 0; i < list.length; i++) {
            int[] d = list[i];
            if (d[5] < 0) continue;
            boolean open = (Engine.objectStateMasks[0] >> d[5] & 1) != 0;
            int c = g[d[1]][d[0]] & ~(0xFF << 16) & ~WALK;
            g[d[1]][d[0]] = c | (open ? DOOR_OPEN : DOOR_SHUT) << 16 | (open ? WALK : 0);
        }
    }

    // Reads map id from the bytes of /d into the loader's fields.
    static void read(byte[] data, int id, Loader l) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte[][] blocks = new byte[9][];
        for (int i = 0; i < 9; i++) {
            blocks[i] = new byte[in.readUnsignedShort()];
            in.readFully(blocks[i]);
        }
        in.readShort();
        int n = in.readShort();
        if (id < 0 || id >= n) throw new IOException("no map " + id);
        for (int i = 0; i < id; i++) in.skipBytes(in.readUnsignedShort());
        in.readUnsignedShort();

        int w = in.readShort(), h = in.readShort(), layers = in.readByte();
        int[][] g = new int[h][w];
        for (int layer = 0; layer < layers; layer++) {
            int lw = in.readShort(), lh = in.readShort(), ts = in.readByte(), comp = in.readByte();
            if (layer == 0) l.ts0 = ts; else l.ts1 = ts;
            int total = lw * lh, shift = 16 * layer;
            for (int p = 0; p < total; ) {
                int k = comp == 0 ? 1 : in.readByte();
                for (; k < 0 && p < total; k++, p++) g[p / lw][p % lw] |= 0xFFFF << shift;
                for (; k > 0 && p < total; k--, p++) {
                    int lo = in.readUnsignedByte(), hi = in.readUnsignedByte();
                    g[p / lw][p % lw] |= (lo | hi << 8) << shift;
                }
            }
        }
        l.grid = g;
        l.w = w;
        l.h = h;

        // block 0: per map theme, NPC count and doors; block 1: per map name
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(blocks[0]));
        DataInputStream names = new DataInputStream(new ByteArrayInputStream(blocks[1]));
        for (int i = 0; i <= id; i++) {
            l.theme = info.readByte();
            l.npcs = info.readByte();
            l.doors = new int[info.readByte()][6];
            for (int j = 0; j < l.doors.length; j++) {
                for (int k = 0; k < 6; k++) l.doors[j][k] = info.readByte();
            }
            l.name = names.readUTF();
        }
    }
}
