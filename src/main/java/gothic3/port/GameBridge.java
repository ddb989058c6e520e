package gothic3.port;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The port code's only way into the engine; registered through GameHooks.register.
 */
public interface GameBridge {

    /* ---- lifecycle access -------------------------------------- */

    ClassLoader gameClassLoader();

    /** The engine's random source. */
    Random gameRandom();

    boolean running();

    /** True while the game is paused. */
    boolean paused();

    /**
     * PortLoop holds this lock while capturing entity state and rendering intermediate frames.
     * Null rules out intermediate frames entirely.
     */
    Object loaderLock();

    /* ---- tick-loop access -------------------------------------- */

    int tickCounter();
    /**
     * PortLoop wraps the counter to 0 at 100000 and overwrites it during intermediate renders,
     * restoring it afterwards.
     */
    void setTickCounter(int v);

    /** Interpolation only runs in state 6. */
    int gameState();

    boolean menuInputEnabled();

    int menuViewFlags();

    boolean dialogueOpen();

    boolean messageBoxOpen();

    boolean lockpickingActive();

    boolean soundDeferred();

    void playPendingSound();

    /* ---- simulation -------------------------------------------- */

    void updateInput();

    void updateState();

    /**
     * Called for canonical and intermediate frames alike; setIntermediateFrame tells them apart.
     */
    void render();

    /** Hand the rendered frame to the display. */
    void flushGraphics();

    /** The engine's own pixel buffer. */
    int[] pixelsInternal();

    /* ---- intermediate render ------------------------------------ */

    /** Marks the following renders as intermediate frames. */
    void setIntermediateFrame(boolean on);

    void warp(int map, int tx, int ty);

    /** The player entity, or null. */
    int[] player();

    /**
     * Null disables interpolated frames.
     */
    int[][] entities();

    /* ---- map data ---------------------------------------------- */

    int [][] tileGrid();

    int mapWidth();
    int mapHeight();
    int tileWidth();
    int tileHeight();
    int tilesetIds();
    int paletteTheme();

    /* ---- camera ------------------------------------------------- */

    int cameraX();
    int cameraY();
    void setCamera(int x, int y);

    /* ---- screen size -------------------------------------------- */

    int screenWidth();
    int screenHeight();

    void entityPos(int[] row, int[] out);

    /* ---- image tables ------------------------------------------- */

    short[] imageTable();

    void setImageTable(short[] tbl);

    void initImageTable();

    boolean ensureImageVariant(int typeid, int variation);

    /* ---- drawing caches ----------------------------------------- */

    Image[][] images();

    Image[][][] sheetImages();
}
