// Part of the stand-in for the original game, which can't be had here.
// Loads a map on its own thread and swaps it in under the engine's lock.

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Loader implements Runnable {

    static int progress;

    int map, tx, ty;
    int w, h, ts0, ts1, theme, npcs;
    int[][] grid, doors, entities;
    String name;

    Loader(int map, int tx, int ty) {
        this.map = map;
        this.tx = tx;
        this.ty = ty;
    }

    public void run() {
        try {
            progress = 5;
            World.read(readAll("/d"), map, this);
            World.applyDoors(grid, doors);
            progress = 30;
            placeEntities();
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                progress += 6;
            }
            Engine.loadTileset(ts0, Engine.isThemed(ts0) ? theme : 0);
            Engine.loadTileset(ts1, Engine.isThemed(ts1) ? theme : 0);
            progress = 100;
            synchronized (Engine.lock) {
                World.grid = grid;
                World.mapW = w;
                World.mapH = h;
                World.mapId = map;
                World.ts0 = ts0;
                World.ts1 = ts1;
                World.theme = theme;
                World.doors = doors;
                World.doorX = doors.length > 0 ? doors[0][0] : -1;
                World.doorY = doors.length > 0 ? doors[0][1] : -1;
                World.mapName = name;
                World.entities = entities;
                World.player = entities[0];
                Engine.camera();
                Engine.state = Engine.PLAYING;
            }
        } catch (Exception e) {
            System.out.println("[game] loading map " + map + " failed: " + e);
            synchronized (Engine.lock) {
                Engine.state = Engine.TITLE;
                Engine.menuSel = 0;
            }
        }
    }

    // The player at (tx, ty), the NPCs on free walkable cells chosen at random.
    void placeEntities() {
        entities = new int[1 + npcs][12];
        set(entities[0], 0, 0x8 | 0x10, tx, ty);
        for (int i = 1; i <= npcs; i++) {
            int x = tx, y = ty;
            for (int tries = 0; tries < 200; tries++) {
                x = Engine.rnd.nextInt(w);
                y = Engine.rnd.nextInt(h);
                if (freeCell(x, y, i)) break;
            }
            set(entities[i], 1 + (i - 1) % 2, 0x8 | 0x20, x, y);
            entities[i][1] = Engine.rnd.nextInt(4);
        }
    }

    boolean freeCell(int x, int y, int count) {
        if ((grid[y][x] & World.WALK) == 0) return false;
        for (int j = 0; j < doors.length; j++) {
            if (doors[j][0] == x && doors[j][1] == y) return false;
        }
        for (int j = 0; j < count; j++) {
            if (entities[j][4] >> 12 == x && entities[j][5] >> 12 == y) return false;
        }
        return true;
    }

    void set(int[] e, int sprite, int flags, int x, int y) {
        e[0] = sprite;
        e[3] = flags;
        e[4] = e[6] = x << 12;
        e[5] = e[7] = y << 12;
        e[11] = map;
    }

    byte[] readAll(String res) throws Exception {
        InputStream in = getClass().getResourceAsStream(res);
        if (in == null) throw new Exception("missing " + res);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
