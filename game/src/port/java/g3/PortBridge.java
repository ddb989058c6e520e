/*
 * Adapts the game's own statics in GameEngine and GameWorld to the GameBridge interface, so the
 * port layer can read game state and drive each frame (updateInput, updateState, render,
 * flushGraphics) without naming game classes. The bridge keeps no state of its own, so every call
 * sees the game's current values. Only warp takes a lock, GameEngine.lock, the same object
 * loaderLock() hands out, so any other code holding that lock is kept out while warp decides
 * between loading and moving.
 */
package g3;

import gothic3.platform.Platform;
import gothic3.port.GameBridge;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The port layer's way into the patched game: GameEngine's static initializer registers it with
 * GameHooks. Every method reads or drives the game's own statics.
 */
final class PortBridge implements GameBridge {

    /**
     * The class loader that loaded GameEngine, so the port layer can reach other game classes
     * through the same loader.
     */
    @Override public ClassLoader gameClassLoader() { return GameEngine.class.getClassLoader(); }
    @Override public Random gameRandom() { return GameEngine.rnd; }
    @Override public boolean running() { return GameEngine.running; }
    @Override public boolean paused() { return GameEngine.paused; }
    @Override public Object loaderLock() { return GameEngine.lock; }

    @Override public int tickCounter() { return GameEngine.tick; }
    @Override public void setTickCounter(int v) { GameEngine.tick = v; }
    @Override public int gameState() { return GameEngine.state; }
    /** Any state but play takes its input as menu choices. */
    @Override public boolean menuInputEnabled() { return GameEngine.state != 6; }
    /** Bit 0: the pause menu is shown over the world. */
    @Override public int menuViewFlags() { return GameEngine.state == 7 ? 1 : 0; }
    /**
     * dialogueOpen and messageBoxOpen split one messageTicks countdown by the talking flag, so at
     * most one of them is true at a time, and both turn false once messageTicks reaches 0.
     */
    @Override public boolean dialogueOpen() { return GameEngine.messageTicks > 0 && GameEngine.talking; }
    @Override public boolean messageBoxOpen() { return GameEngine.messageTicks > 0 && !GameEngine.talking; }
    @Override public boolean lockpickingActive() { return GameEngine.picking > 0; }
    /**
     * pendingSound uses -1 for nothing pending; any value of 0 or more is a sound waiting for
     * playPendingSound.
     */
    @Override public boolean soundDeferred() { return GameEngine.pendingSound >= 0; }

    @Override
    public void playPendingSound() {
        // soundDeferred is not tested here, so with nothing pending -1 goes to SoundThread.play;
        // resetting to -1 afterwards keeps the same sound from playing twice.
        SoundThread.play(GameEngine.pendingSound);
        GameEngine.pendingSound = -1;
    }

    @Override public void updateInput() { GameEngine.updateInput(); }
    @Override public void updateState() { GameEngine.updateState(); }
    @Override public void render() { GameEngine.render(); }
    /**
     * Unlike the other members these go through the GameEngine.instance object rather than a
     * static, so they need that instance to exist.
     */
    @Override public void flushGraphics() { GameEngine.instance.flushGraphics(); }
    @Override public int[] pixelsInternal() { return GameEngine.instance.pixelsInternal(); }
    @Override public void setIntermediateFrame(boolean on) { GameEngine.intermediateFrame = on; }

    /** To another map through the loader; on the current map the player is put down at once. */
    @Override
    public void warp(int map, int tx, int ty) {
        // The check of mapId and player and the position write form one step against every other
        // holder of this lock.
        synchronized (GameEngine.lock) {
            int[] p = GameWorld.player;
            // With no player yet, or a different map, the whole move is left to startLoad with the
            // target tile.
            if (p == null || map != GameWorld.mapId) {
                GameEngine.startLoad(map, tx, ty);
                return;
            }
            // Shifting by 12 turns a tile index into 4096 units per tile: tile 3 becomes 12288.
            // Slots 4/5 and 6/7 get the same value so the pairs agree after the jump.
            p[4] = p[6] = tx << 12;
            p[5] = p[7] = ty << 12;
            GameEngine.camera();
        }
    }

    @Override public int[] player() { return GameWorld.player; }
    @Override public int[][] entities() { return GameWorld.entities; }
    @Override public int[][] tileGrid() { return GameWorld.grid; }
    @Override public int mapWidth() { return GameWorld.mapW; }
    @Override public int mapHeight() { return GameWorld.mapH; }
    /**
     * Width and height both return TILE: tiles are square.
     */
    @Override public int tileWidth() { return GameWorld.TILE; }
    @Override public int tileHeight() { return GameWorld.TILE; }
    /**
     * ts0 fills the low 16 bits and ts1 the high 16: ts0 = 3, ts1 = 5 gives 3 | 327680 = 327683.
     * The halves only separate again while ts0 stays within 0..65535.
     */
    @Override public int tilesetIds() { return GameWorld.ts0 | GameWorld.ts1 << 16; }
    @Override public int paletteTheme() { return GameWorld.theme; }

    @Override public int cameraX() { return GameEngine.cameraX; }
    @Override public int cameraY() { return GameEngine.cameraY; }

    @Override
    public void setCamera(int x, int y) {
        GameEngine.cameraX = x;
        GameEngine.cameraY = y;
    }

    @Override public int screenWidth() { return Platform.getWidth(); }
    @Override public int screenHeight() { return Platform.getHeight(); }

    /**
     * Writes into the caller's array instead of allocating; out needs at least two slots. With
     * row[4] = 8192 and row[5] = 4096 the result is (10240, 8192).
     */
    @Override
    public void entityPos(int[] row, int[] out) {
        // The point the sprite stands on: mid-tile in x, its feet one tile below the row's corner.
        out[0] = row[4] + 2048;
        out[1] = row[5] + 4096;
    }

    @Override public short[] imageTable() { return GameEngine.imageTable; }
    @Override public void setImageTable(short[] tbl) { GameEngine.imageTable = tbl; }
    @Override public void initImageTable() { GameEngine.initImageTable(); }

    @Override
    public boolean ensureImageVariant(int typeid, int variation) {
        Image[][] im = GameEngine.images;
        // The bounds are tested before loadTileset, and && stops at the first false, so an
        // out-of-range id or variation returns false without indexing past images; true only when
        // loadTileset returns an image.
        return typeid >= 0 && typeid < im.length && variation >= 0 && variation < im[typeid].length
                && GameEngine.loadTileset(typeid, variation) != null;
    }

    @Override public Image[][] images() { return GameEngine.images; }
    @Override public Image[][][] sheetImages() { return GameEngine.sheetImages; }
}
