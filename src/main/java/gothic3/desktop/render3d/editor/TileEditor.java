/*
 * Provides an in-scene editor that assigns shape kinds and parameters to map tiles, either for
 * every use of a tile in a tileset, for its uses on one map, or for a single cell. Mouse, wheel
 * and key events, or text commands through script(), all funnel into click() and keyDown(), which
 * change the selection or build a Change that write() pushes into the TileTable and records in the
 * dirty queue. Each frame render() picks up the renderer's table and map, rebuilds the mesh after
 * edits, casts the pointer ray to find the hovered quad, then draws highlights and lays out a
 * command list that flush() draws in depth order. Clicks are hit-tested against the buttons and
 * panel rectangles from the most recent layout, so render() must run before input can reach any
 * button. Save writes the net changes through TableFile and empties the queue only on success.
 */
package gothic3.desktop.render3d.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import gothic3.desktop.render3d.Renderer3D;
import gothic3.desktop.render3d.TileTable;
import gothic3.platform.scene3d.MapSnapshot;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.microedition.lcdui.Image;

/**
 * Interactive tile-table editor for the desktop 3D renderer.
 *
 * <p>Click a cell to select it, then press <kbd>1</kbd>-<kbd>9</kbd>/<kbd>0</kbd>/<kbd>F</kbd>
 * to set the shape kind, adjust its parameter with <kbd>+</kbd>/<kbd>-</kbd>, and
 * <kbd>Ctrl+S</kbd> writes the changes to the table's save target. <kbd>F7</kbd> closes.</p>
 *
 * <p>The UI is drawn with {@link ShapeRenderer} + {@link BitmapFont}. Pick/hover/highlight
 * come from {@link PickGeometry}; shape data flows through {@link TileTable} +
 * {@link TableFile} and the live shape is applied via {@link Renderer3D#rebuildMesh()}.</p>
 *
 * <p>{@link #script(String)} drives the same operations from text commands.</p>
 */
public final class TileEditor extends InputAdapter
{
    // ---------------------------------------------------------------- model

    /** What the hotkeys edit. Wider scopes apply to more map cells. */
    private enum Scope
    {
        /** The tile itself (a tileset cell) -- every use of that tile in that tileset. */
        TILESET("tileset"),
        /** The tile in this map -- every use of it on this map's layer + tileset. */
        MAP("this map"),
        /** This single cell on this map. */
        CELL("this cell");

        /**
         * Text shown on the scope tab buttons and inside status messages such as the no-entry
         * warning.
         */
        final String label;

        Scope(String l)
        {
            label = l;
        }
    }

    /** The cell id of a palette (not-a-specific-cell) selection. */
    private static final int NO_CELL = 60000;

    /**
     * One undoable edit: the key of the table entry at its scope, plus the shape before and after;
     * a null shape means no entry exists at that key.
     */
    private static final class Change
    {
        Scope scope;
        /**
         * Scope decides which fields form the key: TILESET uses layer, tileset, tile and depth;
         * MAP uses layer, mapId, tile and depth; CELL uses layer, mapId, x and y.
         */
        int layer, tileset, mapId, tile, depth, x, y;
        TileTable.Shape before, after;

        /**
         * Builds the spec that names this entry in the table file; tile scopes use a one-tile
         * range with lo and hi both set to the tile, and cell scope switches the spec type to
         * CELL.
         */
        TileTable.Spec spec()
        {
            TileTable.Spec s = new TileTable.Spec();
            s.layer = layer;
            switch (scope)
            {
                case TILESET:
                    s.tileset = tileset;
                    s.lo = s.hi = tile;
                    s.depth = depth;
                    break;
                case MAP:
                    s.mapId = mapId;
                    s.lo = s.hi = tile;
                    s.depth = depth;
                    break;
                default:
                    s.type = TileTable.Spec.Type.CELL;
                    s.mapId = mapId;
                    s.cx = x;
                    s.cy = y;
                    break;
            }
            return s;
        }
    }

    /** One entry this session changed, mapped back to where it belongs in the table. */
    private static final class Dirty
    {
        /**
         * Key used for saving; it is also formatted to build the dirty map's string key.
         */
        TileTable.Spec spec;
        /**
         * Value the table held at this key before the first edit this session or since the last
         * save; may be null.
         */
        TileTable.Shape original;
        /**
         * Latest value written at this key; null when the entry was removed, which is then what
         * save() passes on.
         */
        TileTable.Shape current;
    }

    private static final class Cmd
    {
        /**
         * Draw layer: flush() draws every command of a lower z before any of a higher z, so text
         * always ends up on top.
         */
        int z; // 0 bg, 1 image, 2 rect, 3 text
        float x, y, w, h;
        Color color;
        String text;
        float scale;
        boolean outline;
        /**
         * Only read for z 1 commands, which draw a palette sheet.
         */
        Texture texture;
    }

    /**
     * Clickable area in backbuffer pixels with y up, the same space click() receives.
     */
    private static final class Button
    {
        float x, y, w, h;
        Runnable action;
    }

    // ------------------------------------------------------------ UI constants

    private static final Color BG = new Color(0.05f, 0.06f, 0.09f, 0.82f);
    /**
     * Text and button colours; BTN_ON marks the active scope tab, the kind of the selection's
     * current shape, and the palette button while the palette is shown.
     */
    private static final Color WHITE = Color.WHITE;
    private static final Color GRAY = new Color(0.70f, 0.72f, 0.78f, 1f);
    private static final Color YELLOW = new Color(1f, 0.92f, 0.3f, 1f);
    private static final Color CYAN = new Color(0.4f, 1f, 1f, 1f);
    private static final Color RED = new Color(1f, 0.4f, 0.35f, 1f);
    private static final Color GREEN = new Color(0.5f, 1f, 0.5f, 1f);
    private static final Color BTN = new Color(0.2f, 0.24f, 0.34f, 1f);
    private static final Color BTN_ON = new Color(0.25f, 0.5f, 0.8f, 1f);

    /**
     * Used for any kind that has no entry in KIND_COLOR, so a new kind still gets a badge.
     */
    private static final Color COLOR_FALLBACK = new Color(0.8f, 0.8f, 0.8f, 1f);
    private static final EnumMap<TileTable.Kind, Color> KIND_COLOR = new EnumMap<>(TileTable.Kind.class);

    /**
     * Fills the badge colours once at class load; the palette legend and the kind buttons both
     * read them through kindColor().
     */
    static
    {
        // Badge colour per shape kind.
        KIND_COLOR.put(TileTable.Kind.FLOOR, new Color(0.55f, 0.80f, 0.45f, 1f));
        KIND_COLOR.put(TileTable.Kind.FLAT, new Color(0.30f, 0.85f, 0.85f, 1f));
        KIND_COLOR.put(TileTable.Kind.UPRIGHT, new Color(0.35f, 0.55f, 1.00f, 1f));
        KIND_COLOR.put(TileTable.Kind.SLOPE, new Color(1.00f, 0.60f, 0.15f, 1f));
        KIND_COLOR.put(TileTable.Kind.CROSS, new Color(0.90f, 0.40f, 0.90f, 1f));
        KIND_COLOR.put(TileTable.Kind.BLOCK, new Color(0.95f, 0.30f, 0.30f, 1f));
        KIND_COLOR.put(TileTable.Kind.HIDDEN, new Color(0.60f, 0.60f, 0.60f, 1f));
        KIND_COLOR.put(TileTable.Kind.STEPS, new Color(0.85f, 0.80f, 0.30f, 1f));
        KIND_COLOR.put(TileTable.Kind.DECK, new Color(0.65f, 0.45f, 0.25f, 1f));
        KIND_COLOR.put(TileTable.Kind.STAIRS, new Color(0.95f, 0.75f, 0.55f, 1f));
        KIND_COLOR.put(TileTable.Kind.FLIGHT, new Color(0.45f, 0.90f, 0.65f, 1f));
    }

    /**
     * Index order here is the hotkey order: kindKey() labels, kindForKey() returns and the shape
     * buttons are laid out by this same index.
     */
    private static final TileTable.Kind[] KINDS = TileTable.Kind.values();

    private static Color kindColor(TileTable.Kind k)
    {
        Color c = KIND_COLOR.get(k);
        return c != null ? c : COLOR_FALLBACK;
    }

    /** Hotkey label for KINDS[i] (top-row numbers set the shape). */
    private static String kindKey(int i)
    {
        // Maps index to label: 0..8 give "1".."9", 9 gives "0", 10 gives "F", and any later kind
        // shows "-" because it has no hotkey.
        return i < 9 ? String.valueOf(i + 1) : i == 9 ? "0" : i == 10 ? "F" : "-";
    }

    /**
     * Inverse of kindKey(); relies on the libGDX codes for NUM_1..NUM_9 and NUMPAD_1..NUMPAD_9
     * being consecutive, so NUMPAD_3 yields 2. Returns -1 for keys that pick no kind.
     */
    private static int kindForKey(int key)
    {
        if (key >= Input.Keys.NUM_1 && key <= Input.Keys.NUM_9)
        {
            return key - Input.Keys.NUM_1;
        }
        if (key >= Input.Keys.NUMPAD_1 && key <= Input.Keys.NUMPAD_9)
        {
            return key - Input.Keys.NUMPAD_1;
        }
        if (key == Input.Keys.NUM_0 || key == Input.Keys.NUMPAD_0)
        {
            return 9;
        }
        if (key == Input.Keys.F)
        {
            return 10;
        }
        return -1;
    }

    // -------------------------------------------------------------- state

    private boolean open;
    /**
     * Toggled by P, the palette button and the "palette" command; layoutPalette() lays out nothing
     * while it is false.
     */
    private boolean showPalette;
    private int palLayer = 1; // which layer's sheet the palette shows
    /**
     * Scroll offset counted in tile rows; layoutPalette() clamps it each frame, so wheel steps
     * past either end are absorbed.
     */
    private int palScroll;

    /**
     * Hotkey edits start at the widest scope; M cycles through the three.
     */
    private Scope scope = Scope.TILESET;
    /**
     * selHas means a selection exists; selCell tells a map cell (true) from a palette tile
     * (false).
     */
    private boolean selHas, selCell;
    /**
     * selX/selY hold NO_CELL for palette selections; selDepth stays -1 unless a layer 1 cell was
     * selected.
     */
    private int selLayer, selTile, selX, selY, selDepth = -1;

    /**
     * Rebuilt in render() whenever the map instance or the table version differs; null until the
     * first frame with a map, and most actions do nothing while it is null.
     */
    private PickGeometry geo;
    /**
     * Taken from the renderer each frame; a different instance wipes the undo, redo and dirty
     * state.
     */
    private TileTable table;
    /**
     * Quad under the pointer, recomputed from scratch every render().
     */
    private PickGeometry.Quad hover;
    private int hoverPalTile = -1;

    /**
     * Undo holds at most 500 changes; any new commit clears the redo list.
     */
    private final List<Change> undo = new ArrayList<>(), redo = new ArrayList<>();
    /**
     * Keyed by spec.format(); insertion order is kept, so save() writes entries in the order they
     * were first edited.
     */
    private final LinkedHashMap<String, Dirty> dirty = new LinkedHashMap<>();
    /**
     * Set by write() and consumed by the next render(), so several edits in one frame cost one
     * mesh rebuild.
     */
    private boolean needRebuild;
    /**
     * Arms the two-step close: true after the unsaved-changes warning, reset by any other key or
     * edit.
     */
    private boolean closeWarned;
    private String msg = "";
    /**
     * Status text stays visible until this time, six seconds after msg() was called.
     */
    private long msgUntil;
    /**
     * Set just before an msg() call to keep that message off stderr; msg() clears it again right
     * after.
     */
    private boolean msgBad;
    /**
     * -2 means no map seen yet, so the first map to appear does not clear a selection made before
     * it.
     */
    private int lastMapId = -2;
    /**
     * Runs each time the editor actually closes; replaced through onClose().
     */
    private Runnable onClose = () ->
    {
    };

    /**
     * True while a script-set pointer position is in force; mouse() drops it as soon as the real
     * pointer moves.
     */
    private boolean mouseOverride;
    private float mx, my; // backbuffer px

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Opening does not touch the dirty queue, so unsaved edits from before a close are still
     * pending here.
     */
    public void open()
    {
        open = true;
        closeWarned = false;
        msg("Tile editor on. Hover + click a tile, 1-9/0/F set the shape, Ctrl+S saves, F7 closes.");
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public TileEditor onClose(Runnable r)
    {
        onClose = r;
        return this;
    }

    public void toggle()
    {
        if (!open)
        {
            open();
        }
        else
        {
            requestClose();
        }
    }

    /**
     * First request with unsaved changes only warns; a second request while the warning is still
     * armed closes and keeps the dirty entries. Example: F7 warns, then X resets closeWarned, so
     * the next F7 warns again instead of closing.
     */
    public void requestClose()
    {
        if (!dirty.isEmpty() && !closeWarned)
        {
            closeWarned = true;
            msgBad = true;
            msg("UNSAVED CHANGES (" + dirty.size() + "): Ctrl+S saves, F7 / Esc again closes without saving.");
            return;
        }
        open = false;
        // Dropping the hover keeps a stale highlight from being drawn if the overlay is shown
        // again before the next pick.
        hover = null;
        onClose.run();
    }

    /**
     * Closes without the unsaved-changes check; does nothing when already closed, so onClose never
     * runs twice in a row from here.
     */
    public void forceClose()
    {
        if (open)
        {
            open = false;
            hover = null;
            onClose.run();
        }
    }

    private void msg(String m)
    {
        msg = m;
        // Status lifetime is six seconds from now; layoutUi() compares against the clock each
        // frame.
        msgUntil = System.currentTimeMillis() + 6000;
        if (!msgBad)
        {
            System.err.println("[tile-editor] " + m);
        }
        msgBad = false;
    }

    private static boolean ctrlDown()
    {
        return Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
    }

    // headless-driven modifier overrides (the script path has no real modifier keys)
    private boolean scriptCtrl, scriptShift, scriptAlt;

    /**
     * Script flags OR the physical keys, so a scripted "ctrl+s" saves even though no key is held.
     */
    private boolean ctrl()
    {
        return scriptCtrl || ctrlDown();
    }

    private boolean alt()
    {
        return scriptAlt || Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
    }

    private boolean shift()
    {
        return scriptShift || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
    }

    @Override
    public boolean keyDown(int k)
    {
        // Returning false while closed lets other input processors receive the key.
        if (!open)
        {
            return false;
        }
        // Ctrl is read once up front; shift() is still read live inside the Z case.
        boolean c = ctrl();
        // Any key other than Esc or F7 re-arms the unsaved-changes warning.
        if (k != Input.Keys.ESCAPE && k != Input.Keys.F7)
        {
            closeWarned = false;
        }

        switch (k)
        {
            case Input.Keys.F7:
                requestClose();
                return true;
            case Input.Keys.ESCAPE:
                // Esc first drops the selection; only an Esc with nothing selected asks to close.
                if (selHas)
                {
                    selHas = false;
                }
                else
                {
                    requestClose();
                }
                return true;
            case Input.Keys.TAB:
                cycleLayer();
                return true;
            // Arrow keys move only a map-cell selection; up is row -1, and selectCell() clamps at
            // the map edges.
            case Input.Keys.UP:
                moveSel(0, -1);
                return true;
            case Input.Keys.DOWN:
                moveSel(0, 1);
                return true;
            case Input.Keys.LEFT:
                moveSel(-1, 0);
                return true;
            case Input.Keys.RIGHT:
                moveSel(1, 0);
                return true;
            // Both delete keys remove the entry at the current scope; the script alias "del" sends
            // FORWARD_DEL.
            case Input.Keys.DEL:
            case Input.Keys.FORWARD_DEL:
                removeEntry();
                return true;
            case Input.Keys.PLUS:
                adjust(+1);
                return true;
            // EQUALS is the unshifted key carrying "+" on common layouts, so plain "=" also
            // increases.
            case Input.Keys.EQUALS:
            case Input.Keys.NUMPAD_ADD:
                adjust(+1);
                return true;
            case Input.Keys.MINUS:
            case Input.Keys.NUMPAD_SUBTRACT:
                adjust(-1);
                return true;
            case Input.Keys.M:
                // Cycles TILESET -> MAP -> CELL -> TILESET by ordinal.
                scope = Scope.values()[(scope.ordinal() + 1) % Scope.values().length];
                return true;
            case Input.Keys.P:
                showPalette = !showPalette;
                return true;
            // Ctrl+Shift+Z redoes, Ctrl+Z undoes; a bare Z is consumed and does nothing.
            case Input.Keys.Z:
                if (c)
                {
                    if (shift())
                    {
                        redo();
                    }
                    else
                    {
                        undo();
                    }
                }
                return true;
            case Input.Keys.Y:
                if (c)
                {
                    redo();
                }
                return true;
            // A bare S is consumed here, so it never reaches the kind lookup below.
            case Input.Keys.S:
                if (c)
                {
                    save();
                }
                return true;
            default:
                break;
        }

        // Only keys not handled by the switch get here; indexes past the last kind are ignored and
        // the key is reported unhandled.
        int ki = kindForKey(k);
        if (ki >= 0 && ki < KINDS.length)
        {
            setKind(KINDS[ki]);
            return true;
        }
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY)
    {
        // Only the sign of amountY is used; each wheel event moves the palette by one row or the
        // parameter by one step.
        if (!open)
        {
            return false;
        }
        // Scrolling the palette takes priority over Ctrl+wheel when the pointer is over a palette
        // that is taller than its panel.
        if (palScrollable() && overPalette())
        {
            palScroll += amountY > 0 ? 1 : -1;
            return true;
        }
        if (ctrl())
        {
            // Wheel down (positive amountY) lowers the parameter and wheel up raises it.
            adjust(amountY > 0 ? -1 : +1);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchDown(int sx, int sy, int pointer, int button)
    {
        // Event coordinates are ignored; the pointer is read again and converted so hit tests use
        // backbuffer space. A click always returns true, so nothing underneath sees it while the
        // editor is open.
        if (!open)
        {
            return false;
        }
        float[] m = realMouse();
        click(m[0], m[1], button == Input.Buttons.LEFT);
        return true;
    }

    /** Real libGDX input converted to backbuffer px (y up). */
    private float[] realMouse()
    {
        int bw = Gdx.graphics.getBackBufferWidth();
        int bh = Gdx.graphics.getBackBufferHeight();
        float x = Gdx.input.getX() * bw / (float) Math.max(1, Gdx.graphics.getWidth());
        float y = bh - Gdx.input.getY() * bh / (float) Math.max(1, Gdx.graphics.getHeight());
        return new float[]{x, y};
    }

    /**
     * -1 means no real pointer position has been sampled yet.
     */
    private int lastRealX = -1, lastRealY = -1;

    /** Current pointer in backbuffer px: the script override, or the real mouse. */
    private float[] mouse()
    {
        int ax = Gdx.input.getX(), ay = Gdx.input.getY();
        if (ax != lastRealX || ay != lastRealY)
        {
            if (lastRealX >= 0)
            {
                mouseOverride = false;
            }
            lastRealX = ax;
            lastRealY = ay;
        }
        return mouseOverride ? new float[]{mx, my} : realMouse();
    }

    /**
     * Half-open bounds: a point on the right or top edge lies outside, so neighbouring buttons
     * never both match.
     */
    private static boolean in(float x, float y, float bx, float by, float w, float h)
    {
        return x >= bx && x < bx + w && y >= by && y < by + h;
    }

    // ------------------------------------------------------------ click + actions

    private boolean overPanel(float x, float y)
    {
        return in(x, y, panelX, panelY, panelW, panelH) || (showPalette && in(x, y, palX, palY, palW, palH));
    }

    private boolean overPalette()
    {
        float[] m = mouse();
        return showPalette && in(m[0], m[1], palX, palY, palW, palH);
    }

    /**
     * Order decides what a click hits: right button clears the selection; then buttons, palette
     * cells, and the panel background (which swallows the click); only then the hovered 3D cell,
     * and a click on empty scene clears the selection.
     */
    private void click(float x, float y, boolean left)
    {
        if (!left)
        {
            selHas = false;
            return;
        }
        for (Button b : buttons)
        {
            if (in(x, y, b.x, b.y, b.w, b.h))
            {
                b.action.run();
                return;
            }
        }
        int pt = paletteTileAt(x, y);
        if (pt >= 0)
        {
            // A palette pick has no cell: coordinates become NO_CELL and depth -1, so resolving it
            // ignores cell and depth keys.
            selHas = true;
            selCell = false;
            selLayer = palLayer;
            selTile = pt;
            selDepth = -1;
            selX = selY = NO_CELL;
            return;
        }
        if (overPanel(x, y))
        {
            return;
        }
        if (hover != null)
        {
            selectCell(hover.layer, hover.cx, hover.cy);
        }
        else
        {
            selHas = false;
        }
    }

    /**
     * Clamps the coordinates into the map, so on a 64 wide map x = -1 becomes 0 and x = 70 becomes
     * 63. The tile comes from the geometry for that layer and may be negative for an empty cell,
     * which canEdit() rejects; depth is read only for layer 1.
     */
    private void selectCell(int layer, int x, int y)
    {
        if (geo == null)
        {
            return;
        }
        x = Math.max(0, Math.min(geo.map.w - 1, x));
        y = Math.max(0, Math.min(geo.map.h - 1, y));
        selHas = true;
        selCell = true;
        selLayer = layer;
        selX = x;
        selY = y;
        selTile = layer == 0 ? geo.tile0(x, y) : geo.tile1(x, y);
        selDepth = layer == 1 ? geo.depth(x, y) : -1;
        // The palette follows the layer of the picked cell.
        palLayer = layer;
    }

    /**
     * Layers are 0 and 1, so 1 - layer switches between them. A cell selection moves to the same
     * cell on the other layer; otherwise the palette layer flips.
     */
    private void cycleLayer()
    {
        if (selHas && selCell)
        {
            selectCell(1 - selLayer, selX, selY);
        }
        else
        {
            palLayer = 1 - palLayer;
            if (selHas)
            {
                selHas = false;
            } // the old selection belongs to another layer now
        }
    }

    /**
     * Palette selections have no position, so arrows leave them unchanged.
     */
    private void moveSel(int dx, int dy)
    {
        if (selHas && selCell)
        {
            selectCell(selLayer, selX + dx, selY + dy);
        }
    }

    /**
     * Returns 0 when there is no geometry yet.
     */
    private int selTileset()
    {
        return geo == null ? 0 : (selLayer == 0 ? geo.map.tileset0 : geo.map.tileset1);
    }

    /**
     * Asks the table which entry applies to the selection and at what level; palette selections
     * pass NO_CELL as coordinates. Needs geo to be non-null, which every caller checks first.
     */
    private TileTable.Resolved resolveSel()
    {
        MapSnapshot m = geo.map;
        return table.resolve(m.mapId, selLayer, selTileset(), selTile, selDepth,
                selCell ? selX : NO_CELL, selCell ? selY : NO_CELL);
    }

    /**
     * Gate for all editing actions; it posts the reason when it refuses, so callers just return.
     */
    private boolean canEdit()
    {
        if (geo == null || !selHas)
        {
            msg("Nothing selected: click a tile first.");
            return false;
        }
        if (selTile < 0)
        {
            msg("This cell has no tile on layer " + selLayer + ".");
            return false;
        }
        return true;
    }

    /**
     * Picking the kind the shape already has changes nothing, so its parameter is kept. Otherwise
     * the new shape gets a starting parameter: for example SLOPE starts at 45, STEPS and STAIRS at
     * 4, and kinds not listed at 0.
     */
    private void setKind(TileTable.Kind k)
    {
        if (!canEdit())
        {
            return;
        }
        TileTable.Shape cur = resolveSel().shape;
        if (cur.kind == k)
        {
            return;
        }
        float p = 0;
        switch (k)
        {
            case SLOPE:
                p = 45;
                break;
            case BLOCK:
                p = 0.5f;
                break;
            case DECK:
                p = 0.75f;
                break;
            case STEPS:
            case STAIRS:
                p = 4;
                break;
            case FLIGHT:
                p = 3;
                break;
            default:
                break;
        }
        apply(new TileTable.Shape(k, p));
    }

    /**
     * Steps the parameter of the resolved shape by dir; Shift picks the fine step, and Alt on
     * STAIRS or FLIGHT steps param2 instead of the count.
     */
    private void adjust(int dir)
    {
        if (!canEdit())
        {
            return;
        }
        TileTable.Shape cur = resolveSel().shape;
        boolean fine = shift();
        boolean alt = alt();
        switch (cur.kind)
        {
            // Example: a slope at 45 with + becomes 50 (51 with Shift); at 83, + clamps to 85, and
            // the range is 0..85.
            case SLOPE:
                apply(new TileTable.Shape(TileTable.Kind.SLOPE,
                        Math.max(0, Math.min(85, cur.param + dir * (fine ? 1 : 5)))));
                break;
            // Block parameter moves by 0.25 (0.05 with Shift) within 0.25..8.
            case BLOCK:
                apply(new TileTable.Shape(TileTable.Kind.BLOCK,
                        Math.max(0.25f, Math.min(8f, cur.param + dir * (fine ? 0.05f : 0.25f)))));
                break;
            // Deck values are rounded to two decimals, so repeated 0.05 steps stay exact.
            case DECK:
                apply(new TileTable.Shape(TileTable.Kind.DECK,
                        round2(Math.max(0.05f, Math.min(4f, cur.param + dir * (fine ? 0.05f : 0.25f))))));
                break;
            // The count is rounded to a whole number before the step and kept within 1..16.
            case STEPS:
                apply(new TileTable.Shape(TileTable.Kind.STEPS, Math.max(1, Math.min(16, Math.round(cur.param) + dir))));
                break;
            case STAIRS:
            case FLIGHT:
                if (alt)
                {
                    // Alt keeps the count and moves param2 by 0.25 (0.05 fine) within 0.05..4,
                    // rounded to two decimals.
                    apply(new TileTable.Shape(cur.kind, cur.param,
                            round2(Math.max(0.05f, Math.min(4f, cur.param2 + dir * (fine ? 0.05f : 0.25f))))));
                }
                else
                {
                    // Without Alt the count moves by one within 1..16 and param2 is carried over
                    // unchanged.
                    apply(new TileTable.Shape(cur.kind, Math.max(1, Math.min(16, Math.round(cur.param) + dir)), cur.param2));
                }
                break;
            default:
                msg("This shape has no parameter (slope, block, deck, steps, stairs, flight do).");
                break;
        }
    }

    /**
     * Rounds to hundredths, e.g. 0.7999999 becomes 0.8.
     */
    private static float round2(float f)
    {
        return Math.round(f * 100f) / 100f;
    }

    /**
     * Removal is a Change whose after is null; if nothing exists at exactly this scope's key there
     * is nothing to undo, so no change is recorded.
     */
    private void removeEntry()
    {
        if (!canEdit())
        {
            return;
        }
        Change c = makeChange(null);
        if (c.before == null)
        {
            msg("No " + scope.label + " entry to remove.");
            return;
        }
        commit(c);
    }

    /**
     * Writes shape at the current scope, then resolves the selection again; if a different entry
     * still wins, the user is told which source overrides the saved value.
     */
    private void apply(TileTable.Shape shape)
    {
        // Cell scope needs real coordinates, which a palette selection lacks.
        if (scope == Scope.CELL && !selCell)
        {
            msg("Cell scope needs a tile picked in the map (not the palette).");
            return;
        }
        Change c = makeChange(shape);
        // An identical shape already stored at this key would only create an empty undo step.
        if (shape.equals(c.before))
        {
            return;
        }
        commit(c);
        TileTable.Resolved after = resolveSel();
        if (!after.shape.equals(shape))
        {
            msg("Saved at " + scope.label + " scope, but shadowed by " + after.source
                    + " (" + after.shape + ").");
        }
    }

    /**
     * Captures everything about the current selection and scope into a Change, including the value
     * stored at that exact key right now.
     */
    private Change makeChange(TileTable.Shape after)
    {
        TileTable.Resolved r = resolveSel();
        MapSnapshot m = geo.map;
        Change c = new Change();
        // A palette selection at cell scope falls back to map scope; apply() refuses that case
        // earlier, but removeEntry() reaches it.
        c.scope = scope == Scope.CELL && !selCell ? Scope.MAP : scope;
        c.layer = selLayer;
        c.tileset = selTileset();
        c.mapId = m.mapId;
        c.tile = selTile;
        c.x = selX;
        c.y = selY;
        // Reuse the depth the resolved entry is keyed at when that entry lives at this scope.
        c.depth = (r.keyDepth >= 0 && ((c.scope == Scope.TILESET && r.level == TileTable.Level.TABLE)
                || (c.scope == Scope.MAP && r.level == TileTable.Level.MAP_TILE))) ? r.keyDepth : -1;
        c.after = after;
        // Read from the exact key, not from the resolved shape, so before can be null even when
        // the tile visibly has a shape from another level.
        c.before = current(c);
        return c;
    }

    /**
     * Looks up the table at the change's exact key for its scope.
     */
    private TileTable.Shape current(Change c)
    {
        switch (c.scope)
        {
            case TILESET:
                return table.tileEntry(c.layer, c.tileset, c.tile, c.depth);
            case MAP:
                return table.mapTileEntry(c.mapId, c.layer, c.tile, c.depth);
            default:
                return table.cellEntry(c.mapId, c.layer, c.x, c.y);
        }
    }

    /**
     * Applies the change forward and records it; a new edit clears redo, and past 500 entries the
     * oldest undo step is dropped.
     */
    private void commit(Change c)
    {
        write(c, true);
        undo.add(c);
        redo.clear();
        if (undo.size() > 500)
        {
            undo.remove(0);
        }
    }

    /**
     * Writes after (forward) or before (backward) at the change's key. Example: an edit A->B
     * creates a dirty entry with original A and current B; undoing writes A, current equals
     * original, and the entry leaves the queue.
     */
    private void write(Change c, boolean forward)
    {
        TileTable.Shape v = forward ? c.after : c.before;
        TileTable.Shape was = forward ? c.before : c.after;
        switch (c.scope)
        {
            case TILESET:
                table.setTile(c.layer, c.tileset, c.tile, c.depth, v);
                break;
            case MAP:
                table.setMapTile(c.mapId, c.layer, c.tile, c.depth, v);
                break;
            default:
                table.setCell(c.mapId, c.layer, c.x, c.y, v);
                break;
        }
        // Track the net against what the file already holds, so an edit reverted to its
        // original drops out of the save queue.
        TileTable.Spec spec = c.spec();
        String key = spec.format();
        Dirty d = dirty.get(key);
        if  (d == null )
        {
            d = new Dirty();
            d.spec = spec;
            // The original is only taken when a key first becomes dirty, so it stays the value
            // from before the first edit since load or the last save.
            d.original = was;
            dirty.put(key, d);
        }
        d.current = v;
        if (Objects.equals(d.original, d.current))
        {
            dirty.remove(key);
        }

        // The mesh is rebuilt on the next render(), not here.
        needRebuild = true;
        closeWarned = false;
        // The message names the key and new value; tileset scope also warns that every use of the
        // tile in that tileset changes.
        msg(key + " = " + (v == null ? "(removed)" : v.toString())
                + (c.scope == Scope.TILESET ? "  (every use of the tile in tileset " + c.tileset + ")" : ""));
    }

    /**
     * Pops the newest change, writes its before-value and moves it to redo; write() updates the
     * dirty queue the same way as a forward edit.
     */
    private void undo()
    {
        if (undo.isEmpty())
        {
            msg("Nothing to undo.");
            return;
        }
        Change c = undo.remove(undo.size() - 1);
        write(c, false);
        redo.add(c);
    }

    /**
     * Replays the newest undone change forward and returns it to the undo list without clearing
     * redo.
     */
    private void redo()
    {
        if (redo.isEmpty())
        {
            msg("Nothing to redo.");
            return;
        }
        Change c = redo.remove(redo.size() - 1);
        write(c, true);
        undo.add(c);
    }

    /**
     * Writes every pending entry in first-edit order; the queue is emptied only after
     * TableFile.save returns, so after a failure the same changes can be saved again. Undo history
     * survives a save, and undoing afterwards makes the key dirty again against the saved value.
     */
    private void save()
    {
        if (table == null)
        {
            return;
        }
        if (dirty.isEmpty())
        {
            msg("No changes to save.");
            return;
        }
        // Where the file goes is up to the table; without a target nothing is written and the
        // queue stays.
        File target = table.saveTarget();
        if (target == null)
        {
            msgBad = true;
            msg("No save target.");
            return;
        }

        List<TileTable.Spec> specs = new ArrayList<>();
        List<TileTable.Shape> vals = new ArrayList<>();
        for (Dirty d : dirty.values())
        {
            specs.add(d.spec);
            vals.add(d.current);
        }
        try
        {
            TableFile.save(target, specs, vals);
            int n = dirty.size();
            dirty.clear();
            closeWarned = false;
            msg("Saved " + n + " change(s) to " + target.getPath());
        }
        catch ( Exception e )
        {
            msgBad = true;
            msg("SAVE FAILED: " + e);
            System.err.println("[tile-editor] save failed: " + e);
        }
    }

    // ------------------------------------------------------------ scripting (QA)

    /**
     * Drive the editor from a text command. Commands: {@code open close mouse click cell
     * select tile key palette layer scope save info}.
     */
    public void script(String line)
    {
        String[] t = line.trim().split("\\s+");
        switch (t[0])
        {
            case "open":
                if (!open)
                {
                    open();
                }
                break;
            case "close":
                forceClose();
                break;
            // Arguments are x and y with y measured from the top; y is flipped into the y-up
            // backbuffer space that click() uses.
            case "mouse":
                mouseOverride = true;
                mx = Float.parseFloat(t[1]);
                my = Gdx.graphics.getBackBufferHeight() - Float.parseFloat(t[2]);
                break;
            // "click right" is a right click; "click" alone or with any other word is a left click
            // at the current pointer.
            case "click":
            {
                float[] m = mouse();
                click(m[0], m[1], t.length < 2 || !t[1].equals("right"));
                break;
            }
            // Projects the quad found by quadAt (the three integers are passed unchanged) and
            // parks the pointer at its centre, so the next render() hovers it and a following
            // "click" selects it.
            case "cell":
            {
                if (geo == null)
                {
                    break;
                }
                PickGeometry.Quad q = geo.quadAt(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]));
                if (q == null)
                {
                    System.err.println("[tile-editor] no quad at " + line);
                    break;
                }
                float[] p = project(q);
                mouseOverride = true;
                mx = p[0];
                my = p[1];
                break;
            }
            // Arguments are layer, x, y, passed to selectCell(), which clamps them.
            case "select":
                selectCell(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]));
                break;
            // Makes a palette-style selection of layer and tile id directly, without the palette
            // being shown.
            case "tile":
                selHas = true;
                selCell = false;
                selLayer = palLayer = Integer.parseInt(t[1]);
                selTile = Integer.parseInt(t[2]);
                selDepth = -1;
                selX = selY = NO_CELL;
                break;
            case "key":
            {
                // Modifier prefixes may appear in any order, e.g. "ctrl+shift+z" sets Ctrl and
                // Shift, leaving "z" for the lookup, which then redoes.
                String kn = t[1];
                scriptAlt = scriptShift = scriptCtrl = false;
                while (true)
                {
                    if (kn.startsWith("alt+"))
                    {
                        scriptAlt = true;
                        kn = kn.substring(4);
                    }
                    else if (kn.startsWith("ctrl+"))
                    {
                        scriptCtrl = true;
                        kn = kn.substring(5);
                    }
                    else if (kn.startsWith("shift+"))
                    {
                        scriptShift = true;
                        kn = kn.substring(6);
                    }
                    else
                    {
                        break;
                    }
                }
                int k = keyCode(kn);
                if (k < 0)
                {
                    System.err.println("[tile-editor] unknown key " + kn);
                }
                else
                {
                    keyDown(k);
                }
                // Clearing the flags keeps a scripted modifier from leaking into real key presses.
                scriptAlt = scriptShift = scriptCtrl = false;
                break;
            }
            case "palette":
                showPalette = !showPalette;
                break;
            case "layer":
                // The value is not checked; layers 0 and 1 are the ones the palette can show.
                palLayer = Integer.parseInt(t[1]);
                break;
            case "scope":
            {
                // Accepts the enum names in any case: "tileset", "map" or "cell".
                scope = Scope.valueOf(t[1].toUpperCase());
                break;
            }
            case "save":
                save();
                break;
            case "info":
                info();
                break;
            default:
                System.err.println("[tile-editor] unknown command: " + line);
        }
    }

    /**
     * Tries the aliases first, then libGDX key names; Keys.valueOf is case-sensitive, so "z" is
     * retried as "Z". Returns a negative code when nothing matches, which script() reports.
     */
    private static int keyCode(String name)
    {
        switch (name.toLowerCase())
        {
            case "plus":
                return Input.Keys.PLUS;
            case "minus":
                return Input.Keys.MINUS;
            case "tab":
                return Input.Keys.TAB;
            case "del":
                return Input.Keys.FORWARD_DEL;
            case "esc":
                return Input.Keys.ESCAPE;
            case "f7":
                return Input.Keys.F7;
            default:
                int k = Input.Keys.valueOf(name);
                if (k < 0 && !name.isEmpty())
                {
                    k = Input.Keys.valueOf(Character.toUpperCase(name.charAt(0)) + name.substring(1));
                }
                return k;
        }
    }

    /** Dump hover + selection so a QA run can assert on the editor's view of a tile. */
    private void info()
    {
        StringBuilder sb = new StringBuilder("[tile-editor] info: open=" + open + " dirty=" + dirty.size()
                + " undo=" + undo.size() + " redo=" + redo.size());
        if (geo != null)
        {
            sb.append(" map=").append(geo.map.mapId).append(" ").append(geo.map.w).append("x").append(geo.map.h)
                    .append(" quads=").append(geo.quads.size());
        }
        if (hover != null)
        {
            sb.append(String.format(" hover=L%d cell(%d,%d) tile %d depth %d shape %s",
                    hover.layer, hover.cx, hover.cy, hover.tile, hover.depth, hover.shape));
        }
        if (selHas && geo != null && selTile >= 0)
        {
            TileTable.Resolved r = resolveSel();
            sb.append(String.format(" sel=L%d tile %d cell(%d,%d) depth %d shape %s from %s [%s]",
                    selLayer, selTile, selX, selY, selDepth, r.shape, r.source, r.level));
        }
        System.err.println(sb);
    }

    /**
     * Screen position of the quad's centre, averaging its four corners projected with the camera
     * and viewport saved by the last render().
     */
    private float[] project(PickGeometry.Quad q)
    {
        int[] v = vpRect;
        Vector3 v0 = new Vector3();
        float sx = 0, sy = 0;
        for (int i = 0; i < 4; i++)
        {
            v0.set(q.p[i * 3], q.p[i * 3 + 1], q.p[i * 3 + 2]).prj(camCombined);
            // Maps normalised device coordinates -1..1 into the viewport; with viewport
            // (0,0,1920,1080), x = 0 lands at 960.
            sx += v[0] + (v0.x + 1) / 2f * v[2];
            sy += v[1] + (v0.y + 1) / 2f * v[3];
        }
        return new float[]{sx / 4, sy / 4};
    }

    // ---------------------------------------------------------------- rendering

    private Matrix4 camCombined = new Matrix4();
    /**
     * Viewport as x, y, width, height in backbuffer pixels, copied from the renderer each frame.
     */
    private int[] vpRect = {0, 0, 1, 1};

    /**
     * Created on the first render() so GL objects are made on the render thread with a live
     * context.
     */
    private SpriteBatch batch;
    private ShapeRenderer shapes;
    private BitmapFont font;
    // Palette textures, one per sheet Image.
    private final Map<Image, Texture> palTex = new IdentityHashMap<>();

    /**
     * Rebuilt from scratch by every layoutUi() call.
     */
    private final List<Cmd> cmds = new ArrayList<>();
    /**
     * The buttons of the finished layout, the ones clicks test against; nextButtons is filled
     * during layout and copied over at its end, so input never sees a half-built list.
     */
    private List<Button> buttons = new ArrayList<>();
    private final List<Button> nextButtons = new ArrayList<>();

    /**
     * Panel bounds from the last layout, used by click, scroll and hover tests between frames.
     */
    private float panelX, panelY, panelW, panelH;
    private float palX, palY, palW, palH, palSheetX, palSheetY, palScale;
    private Image palImage;
    private int palCols, palRows;
    private float ui = 1f; // UI scale, read from the backbuffer height

    /**
     * Draw the overlay, with the renderer's camera and viewport so highlights line up
     * with the 3D quads.
     */
    public void render(Renderer3D renderer, int bw, int bh)
    {
        if (batch == null)
        {
            batch = new SpriteBatch();
            shapes = new ShapeRenderer();
            font = new BitmapFont();
        }
        // The UI scale follows the backbuffer height every frame.
        ui = Math.max(1f, Math.min(2.5f, bh / 720f));
        TileTable loaded = renderer.table();
        if (loaded == null)
        {
            // With no table loaded nothing is drawn and no state changes.
            return;
        }
        // A new table instance invalidates all recorded changes, since they refer to entries of
        // the old one.
        if (loaded != table)
        {
            if (table != null && !dirty.isEmpty())
            {
                // Tell the user that the reload dropped the unsaved edits.
                msgBad = true;
                msg("Tile table reloaded from disk: unsaved editor changes were dropped.");
            }
            table = loaded;
            undo.clear();
            redo.clear();
            dirty.clear();
            geo = null;
        }

        if (needRebuild)
        {
            // Applies edits written by write() to the renderer's mesh before this frame's pick.
            renderer.rebuildMesh();
            needRebuild = false;
        }

        MapSnapshot m = renderer.currentMap();
        // Geometry is remade when the renderer shows another map or the table version differs from
        // the one it was built against.
        if (m != null && (geo == null || geo.map != m || geo.tableVersion != table.version()))
        {
            geo = new PickGeometry(m, table);
            if (lastMapId != m.mapId)
            {
                // Switching maps clears the selection, except for the very first map; the palette
                // scroll returns to the top.
                if (lastMapId != -2)
                {
                    selHas = false;
                }
                lastMapId = m.mapId;
                palScroll = 0;
            }
            // Selecting the same cell again refreshes its tile and depth from the new geometry.
            if (selHas && selCell)
            {
                selectCell(selLayer, selX, selY);
            }
        }

        camCombined = renderer.camera().combined;
        vpRect = renderer.viewport();
        float[] mm = mouse();
        float mx2 = mm[0], my2 = mm[1];
        hover = null;
        hoverPalTile = paletteTileAt(mx2, my2);
        // Hover is picked only for a pointer inside the 3D viewport and not over any editor panel.
        if (geo != null && !overPanel(mx2, my2) && in(mx2, my2, vpRect[0], vpRect[1], vpRect[2], vpRect[3]))
        {
            // Pointer to normalised device coordinates; the viewport's centre maps to (0,0).
            float ndcX = 2 * (mx2 - vpRect[0]) / vpRect[2] - 1;
            float ndcY = 2 * (my2 - vpRect[1]) / vpRect[3] - 1;
            Matrix4 inv = renderer.camera().invProjectionView;
            // Unprojecting the same point on the near (-1) and far (+1) planes gives the pick ray.
            Vector3 near = new Vector3(ndcX, ndcY, -1f).prj(inv);
            Vector3 far = new Vector3(ndcX, ndcY, 1f).prj(inv);
            Vector3 dir = far.sub(near).nor();
            PickGeometry.Hit h = geo.pick(near, dir);
            if (h != null)
            {
                hover = h.quad;
            }
        }

        // The overlay spans the full backbuffer; depth testing is off so highlights draw over the
        // scene.
        Gdx.gl.glViewport(0, 0, bw, bh);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        drawHighlights(bw, bh);
        layoutUi(bw, bh);
        flush(bw, bh);
    }

    // -------------------------------------------------------- 3D highlighting

    private float[] poly = new float[8];

    /**
     * Writes the quad's four projected corners into the shared poly array as x,y pairs; q.p is
     * read as four x,y,z triples.
     */
    private void projectQuad(PickGeometry.Quad q)
    {
        Vector3 v = new Vector3();
        for (int i = 0; i < 4; i++)
        {
            v.set(q.p[i * 3], q.p[i * 3 + 1], q.p[i * 3 + 2]).prj(camCombined);
            poly[i * 2] = vpRect[0] + (v.x + 1) / 2f * vpRect[2];
            poly[i * 2 + 1] = vpRect[1] + (v.y + 1) / 2f * vpRect[3];
        }
    }

    /**
     * Fills every quad using the selected tile on the selected layer (all its uses), fills the
     * hovered cell, then outlines the hovered cell and the selected cell.
     */
    private void drawHighlights(int bw, int bh)
    {
        if (geo == null)
        {
            return;
        }
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        shapes.updateMatrices();
        shapes.begin(ShapeRenderer.ShapeType.Filled);

        if (selHas && selTile >= 0)
        {
            shapes.setColor(0.2f, 0.9f, 1f, 0.22f);
            for (PickGeometry.Quad q : geo.quads)
            {
                if (q.layer == selLayer && q.tile == selTile)
                {
                    projectQuad(q);
                    // Each quad is filled as two triangles, corners 0-1-2 and 0-2-3.
                    shapes.triangle(poly[0], poly[1], poly[2], poly[3], poly[4], poly[5]);
                    shapes.triangle(poly[0], poly[1], poly[4], poly[5], poly[6], poly[7]);
                }
            }
        }
        if (hover != null)
        {
            shapes.setColor(1f, 0.9f, 0.1f, 0.35f);
            for (PickGeometry.Quad q : geo.quads)
            {
                if (q.layer == hover.layer && q.cx == hover.cx && q.cy == hover.cy)
                {
                    projectQuad(q);
                    shapes.triangle(poly[0], poly[1], poly[2], poly[3], poly[4], poly[5]);
                    shapes.triangle(poly[0], poly[1], poly[4], poly[5], poly[6], poly[7]);
                }
            }
        }
        // Outline thickness grows with the UI scale.
        float lw = 2f * ui;
        for (int pass = 0; pass < 2; pass++)
        {
            boolean selPass = pass == 1;
            // Pass 0 outlines the hovered cell, pass 1 the selected cell; a palette selection has
            // no cell, so pass 1 is skipped for it.
            if (selPass && (!selHas || !selCell))
            {
                continue;
            }
            if (selPass)
            {
                shapes.setColor(0.2f, 1f, 1f, 1f);
            }
            else if  (hover != null )
            {
                shapes.setColor(1f, 0.95f, 0.2f, 1f);
            }
            else
            {
                continue;
            }
            int layer = selPass ? selLayer : hover.layer;
            int cx = selPass ? selX : hover.cx, cy = selPass ? selY : hover.cy;
            for (PickGeometry.Quad q : geo.quads)
            {
                if (q.layer != layer || q.cx != cx || q.cy != cy)
                {
                    continue;
                }
                projectQuad(q);
                for (int i = 0; i < 4; i++)
                {
                    int j = (i + 1) % 4;
                    shapes.rectLine(poly[i * 2], poly[i * 2 + 1], poly[j * 2], poly[j * 2 + 1], lw);
                }
            }
        }
        shapes.end();
    }

    // ------------------------------------------------------------ 2D UI layout

    private void rect(int z, float x, float y, float w, float h, Color c, boolean outline)
    {
        Cmd cmd = new Cmd();
        cmd.z = z;
        cmd.x = x;
        cmd.y = y;
        cmd.w = w;
        cmd.h = h;
        cmd.color = c;
        cmd.outline = outline;
        cmds.add(cmd);
    }

    /**
     * Queues text; yTop is passed to BitmapFont.draw, which takes it as the top of the text.
     */
    private void text(String s, float x, float yTop, Color c, float scale)
    {
        Cmd cmd = new Cmd();
        cmd.z = 3;
        cmd.text = s;
        cmd.x = x;
        cmd.y = yTop;
        cmd.color = c;
        cmd.scale = scale;
        cmds.add(cmd);
    }

    /**
     * Queues the fill, a faint outline and the label, and registers the hit area for the next
     * click.
     */
    private void button(String label, float x, float y, float w, float h, boolean on, Runnable a)
    {
        rect(0, x, y, w, h, on ? BTN_ON : BTN, false);
        rect(2, x, y, w, h, new Color(1, 1, 1, 0.25f), true);
        text(label, x + 6 * ui, y + h - 3 * ui, WHITE, ui);
        Button b = new Button();
        b.x = x;
        b.y = y;
        b.w = w;
        b.h = h;
        b.action = a;
        nextButtons.add(b);
    }

    /**
     * Shortens a path under the user's home directory to start with "~"; shows "?" when there is
     * no file.
     */
    private static String shortName(File f)
    {
        if (f == null)
        {
            return "?";
        }
        String p = f.getPath();
        String home = System.getProperty("user.home");
        return (home != null && p.startsWith(home)) ? "~" + p.substring(home.length()) : p;
    }

    /**
     * Text such as "shape   <- map tile: source", built from the resolved level name in lower case
     * with underscores turned into spaces.
     */
    private String describeTile(int layer, int tile, int tilesetId, int depth, int x, int y, boolean cell)
    {
        TileTable.Resolved r = table.resolve(geo.map.mapId, layer, tilesetId, tile, depth,
                cell ? x : NO_CELL, cell ? y : NO_CELL);
        return r.shape + "   <- " + r.level.name().toLowerCase().replace('_', ' ') + ": " + r.source;
    }

    /**
     * Builds the command list and button list for the side panel, then for the palette, from the
     * current state.
     */
    private void layoutUi(int bw, int bh)
    {
        cmds.clear();
        nextButtons.clear();
        float lh = 18 * ui, pad = 8 * ui, w = 430 * ui, x = 10 * ui;
        float top = bh - 10 * ui;

        // ---- text block
        List<Object[]> lines = new ArrayList<>(); // {String, Color}
        boolean dirtyNow = !dirty.isEmpty();
        MapSnapshot m = geo == null ? null : geo.map;
        lines.add(new Object[]{"TILE EDITOR   " + (dirtyNow ? "UNSAVED (" + dirty.size() + ")" : "saved"),
                dirtyNow ? RED : GREEN});
        if (m != null)
        {
            lines.add(new Object[]{"map " + m.mapId + "   " + m.w + "x" + m.h + "   tilesets L0=" + m.tileset0 + " L1="
                    + m.tileset1, WHITE});
            lines.add(new Object[]{"file: " + shortName(table.saveTarget())
                    + (table.saveTargetIsUserFile() ? " (user)" : " (source)"), GRAY});
        }
        lines.add(new Object[]{"-- hover --", YELLOW});
        if (hoverPalTile >= 0 && m != null)
        {
            int ts = palLayer == 0 ? m.tileset0 : m.tileset1;
            // How many times the tile appears on this map, from the geometry's per-layer use
            // counts.
            lines.add(new Object[]{"palette L" + palLayer + " tile " + hoverPalTile + "  (used "
                    + (palLayer == 0 ? geo.used0[hoverPalTile] : geo.used1[hoverPalTile]) + "x here)", WHITE});
            lines.add(new Object[]{describeTile(palLayer, hoverPalTile, ts, -1, 0, 0, false), GRAY});
        }
        else if (hover != null)
        {
            lines.add(new Object[]{
                    String.format("cell (%d,%d)  layer %d  tile %d  xf %d%s", hover.cx, hover.cy, hover.layer, hover.tile,
                            hover.transform, hover.layer == 1 ? "  depth d" + hover.depth + " (base row " + hover.baseRow + ")" : ""), WHITE});
            lines.add(new Object[]{
                    describeTile(hover.layer, hover.tile, hover.layer == 0 ? m.tileset0 : m.tileset1,
                            hover.depth, hover.cx, hover.cy, true), GRAY});
        }
        else
        {
            lines.add(new Object[]{"(point at a tile)", GRAY});
        }
        lines.add(new Object[]{"-- selected --", CYAN});
        if (selHas && m != null)
        {
            if (selCell)
            {
                lines.add(new Object[]{
                        String.format("cell (%d,%d)  layer %d (Tab: other)  tile %s  xf %d%s", selX, selY, selLayer,
                                selTile < 0 ? "none" : String.valueOf(selTile), selLayer == 0 ? geo.transform0(selX, selY) : geo.transform1(selX, selY),
                                selLayer == 1 && selDepth >= 0 ? "  depth d" + selDepth : ""), WHITE
                });
            }
            else
            {
                lines.add(new Object[]{"palette tile " + selTile + "  layer " + selLayer, WHITE});
            }

            if (selTile >= 0)
            {
                lines.add(new Object[]{describeTile(selLayer, selTile, selTileset(), selDepth, selX, selY, selCell), GRAY});
            }
        }
        else
        {
            lines.add(new Object[]{"(nothing; click a tile)", GRAY});
        }

        // ---- panel height: the text lines plus fixed room for the button rows and help
        float h = pad * 2 + lines.size() * lh + 156 * ui + 3.6f * lh;
        panelX = x - 4 * ui;
        panelW = w;
        panelH = h;
        panelY = top - h;
        rect(0, panelX, panelY, panelW, panelH, BG, false);

        float ty = top - pad;
        for (Object[] lc : lines)
        {
            text((String) lc[0], x + pad / 2, ty, (Color) lc[1], ui);
            ty -= lh;
        }
        ty -= 6 * ui;

        // scope row
        text("scope (M):", x + pad / 2, ty, GRAY, ui);

        // One tab per scope; the active scope is drawn in the highlight colour.
        float sx = x + 90 * ui;
        for (Scope s : Scope.values())
        {
            float tabW = 100 * ui;
            // Each lambda captures its own scope value, so the tab sets that scope when clicked.
            button(s.label, sx, ty - 20 * ui, tabW, 22 * ui, scope == s, () -> scope = s);
            sx += tabW + 6 * ui;
        }
        ty -= 28 * ui;

        // shape buttons: 4 columns + param -/+
        TileTable.Shape cur = selHas && selTile >= 0 && geo != null ? resolveSel().shape : null;
        float bwid = (w - 2 * pad - 18 * ui) / 4;
        // Rows include one extra slot for the -/+ pair; with 11 kinds that is (11 + 1 + 3) / 4 = 3
        // rows.
        int cols = 4, rowsN = (KINDS.length + 1 + cols - 1) / cols;
        for (int i = 0; i < KINDS.length; i++)
        {
            int col = i % cols, row = i / cols;
            TileTable.Kind k = KINDS[i];
            float bx = x + col * (bwid + 6 * ui), by = ty - row * 26 * ui - 22 * ui;
            button(kindKey(i) + " " + k.name().toLowerCase(), bx, by, bwid, 22 * ui, cur != null && cur.kind == k, () -> setKind(k));
            // Coloured stripe on the button's left edge matching the palette badge colour.
            rect(2, bx, by, 4 * ui, 22 * ui, kindColor(k), false);
        }
        // param buttons in the slot after the last kind
        int paramSlot = KINDS.length;
        float bx = x + (paramSlot % cols) * (bwid + 6 * ui), by = ty - (paramSlot / cols) * 26 * ui - 22 * ui;
        button("-", bx, by, bwid / 2 - 3 * ui, 22 * ui, false, () -> adjust(-1));
        button("+", bx + bwid / 2 + 3 * ui, by, bwid / 2 - 3 * ui, 22 * ui, false, () -> adjust(+1));
        ty -= rowsN * 26 * ui + 4 * ui;

        // action row
        float aw = (w - 2 * pad - 24 * ui) / 5;
        float ax = x;
        String[] names = {"Undo", "Redo", "Del entry", "Palette (P)", "Save"};
        // Runs in the same order as the names above; the fourth toggles the palette and is drawn
        // lit while it is open.
        Runnable[] acts = {this::undo, this::redo, this::removeEntry, () -> showPalette = !showPalette, this::save};
        for (int i = 0; i < 5; i++)
        {
            button(names[i], ax, ty - 22 * ui, aw, 22 * ui, i == 3 && showPalette, acts[i]);
            ax += aw + 6 * ui;
        }
        ty -= 30 * ui;

        // status + help
        if (System.currentTimeMillis() < msgUntil)
        {
            // Messages starting with UNSAVED or SAVE FAILED are red; all others are yellow.
            Color c = msg.startsWith("UNSAVED") || msg.startsWith("SAVE FAILED") ? RED : YELLOW;

            String rest = msg;
            for ( int ln = 0; ln < 2 && !rest.isEmpty(); ln++ )
            {
                // wrap at ~64 chars on a space; we can't measure glyphs cheaply here
                int cut = rest.length();
                // Example: a 100 character message whose last space at or before index 64 is 58
                // splits there; if that space comes before index 20 the text is cut hard at 64. At
                // most two lines are drawn and the rest is dropped.
                if (cut > 64)
                {
                    cut = rest.lastIndexOf(' ', 64);
                    if (cut < 20)
                    {
                        cut = 64;
                    }
                }
                text(rest.substring(0, cut), x + pad / 2, ty - ln * lh * 0.9f, c, ui * 0.9f);
                rest = rest.substring(cut).trim();
            }
        }
        // Room for two status lines is kept whether or not a message is showing, so the help text
        // does not jump.
        ty -= lh * 2;
        text("click select | 1-9,0,F shape | +/- or Ctrl+wheel param (Alt: rise) | Tab layer | arrows move",
                x + pad / 2, ty, GRAY, ui * 0.78f);
        ty -= lh * 0.85f;
        text("Ctrl+Z/Y undo/redo | Ctrl+S save | Del remove | M scope | P palette | F7 close",
                x + pad / 2, ty, GRAY, ui * 0.78f);

        layoutPalette(bw, bh);
        // Publishes this frame's buttons as the click targets.
        buttons = new ArrayList<>(nextButtons);
    }

    private static String clip(String s, int n)
    {
        return s.length() <= n ? s : s.substring(0, n);
    }

    // --------------------------------------------------------------- palette

    private boolean palScrollable()
    {
        return showPalette && palScale > 0 && palImage != null
                && palImage.getHeight() * palScale > palH - 60f;
    }

    /** Tile id of the palette cell under (x,y), or -1. */
    private int paletteTileAt(float x, float y)
    {
        if (!showPalette || palImage == null || palScale <= 0)
        {
            return -1;
        }
        // y grows upward on screen but downward in the sheet, so py is measured down from the
        // sheet's top edge.
        float px = (x - palSheetX) / palScale, py = (palSheetY - y) / palScale;
        if (px < 0 || py < 0 || px >= palImage.getWidth() || py >= palImage.getHeight())
        {
            return -1;
        }
        // the sheet can extend outside the panel when scrolled; bound to the visible area
        if (!in(x, y, palX, palY, palW, palH))
        {
            return -1;
        }
        MapSnapshot m = geo == null ? null : geo.map;
        if (m == null)
        {
            return -1;
        }
        int tw = m.tileW, th = m.tileH;
        int id = (int) (py / th) * palCols + (int) (px / tw);
        return id < palCols * palRows && id < 256 ? id : -1;
    }

    /**
     * Converts the image's ARGB ints to RGBA bytes once per Image instance; e.g. 0x80FF0000
     * becomes bytes FF 00 00 80. Nearest filtering keeps tile pixels sharp when scaled, and the
     * Pixmap is freed once uploaded.
     */
    private Texture texture(Image im)
    {
        Texture t = palTex.get(im);
        if (t == null)
        {
            int w = im.getWidth(), h = im.getHeight();
            int[] px = im.getPixelsInternal();
            Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            ByteBuffer bb = pm.getPixels();
            for (int i = 0; i < w * h; i++)
            {
                int p = px[i]; // ARGB
                bb.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            }
            // Rewinds the buffer after the writes so the texture upload reads from its start.
            bb.flip();
            t = new Texture(pm);
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            pm.dispose();
            palTex.put(im, t);
        }
        return t;
    }

    /**
     * Sizes and places the palette on the right edge, draws its header and legend, and queues the
     * scrolled sheet with per-cell overlays; it also records the geometry that paletteTileAt() and
     * scrolling rely on.
     */
    private void layoutPalette(int bw, int bh)
    {
        palImage = null;
        palScale = 0;
        if (!showPalette || geo == null)
        {
            return;
        }
        MapSnapshot m = geo.map;
        int layer = palLayer;
        Image im = layer == 0 ? m.sheet0 : m.sheet1;
        int ts = layer == 0 ? m.tileset0 : m.tileset1;
        if (im == null)
        {
            return;
        }
        palCols = layer == 0 ? m.cols0 : m.cols1;
        palRows = layer == 0 ? m.rows0 : m.rows1;
        palImage = im;

        float lh = 18 * ui, pad = 8 * ui;
        float maxW = bw * 0.46f;
        float maxH = bh - 20 * ui - 4 * lh - 70 * ui;
        float s = Math.min(maxW / im.getWidth(), maxH / im.getHeight());
        // Whole-number scale (up to 4x) when the sheet fits at 1x or more; otherwise shrink,
        // but not below 0.5x.
        s = s >= 1f ? Math.min(4f, (float) Math.floor(s)) : Math.max(0.5f, s);
        palScale = s;
        float sheetW = im.getWidth() * s, sheetH = im.getHeight() * s;

        // At least as wide as the side panel so the header text fits.
        palW = Math.max(sheetW + 2 * pad, 430 * ui);
        // Never taller than the screen less margins; taller sheets scroll inside.
        palH = Math.min(bh - 20 * ui, sheetH + 2 * pad + 4 * lh + 14 * ui);
        palX = bw - palW - 10 * ui;
        palY = bh - 10 * ui - palH;
        rect(0, palX, palY, palW, palH, BG, false);

        float ty = palY + palH - pad;
        text("PALETTE  layer " + layer + "  tileset " + ts + "  (Tab layer, wheel scroll)", palX + pad, ty, WHITE, ui);
        ty -= lh;
        text("badge = shape, yellow frame = used on this map", palX + pad, ty, GRAY, ui * 0.85f);
        ty -= lh;
        float lx = palX + pad;
        for (int i = 0; i < KINDS.length; i++)
        {
            Color kc = kindColor(KINDS[i]);
            rect(2, lx, ty - 12 * ui, 10 * ui, 10 * ui, kc, false);
            String n = KINDS[i].name().toLowerCase();
            text(n, lx + 13 * ui, ty, WHITE, ui * 0.8f);
            // Legend spacing uses an estimate of about 6.2 px per character, and wraps to a new
            // row when the next entry would pass the right edge.
            lx += (13 + n.length() * 6.2f + 8) * ui * 0.8f * 1.25f;
            if (i + 1 < KINDS.length && lx + (13 + KINDS[i + 1].name().length() * 6.2f) * ui * 0.8f * 1.25f > palX + palW - pad)
            {
                lx = palX + pad;
                ty -= lh * 0.85f;
            }
        }
        ty -= lh + 2 * ui;

        // Example: sheet 800 px tall, 500 px visible: maxScroll 300, rows of 32 px, so at most
        // ceil(9.375) = 10 steps, and the last step is limited to 300 so the sheet bottom lines up
        // exactly.
        float availH = ty - (palY + pad);
        float maxScroll = Math.max(0, sheetH - availH);
        float stepPx = m.tileH * s;
        int maxSteps = (int) Math.ceil(maxScroll / stepPx);
        palScroll = Math.max(0, Math.min(maxSteps, palScroll));
        float scroll = Math.min(maxScroll, palScroll * stepPx);
        palSheetX = palX + pad;
        // Adding the scroll moves the sheet up, bringing lower rows into view.
        palSheetY = ty + scroll; // sheet top edge in screen space

        // sheet image over a solid backdrop
        Cmd img = new Cmd();
        img.z = 1;
        img.texture = texture(im);
        img.x = palSheetX;
        img.y = palSheetY - sheetH;
        img.w = sheetW;
        img.h = sheetH;
        img.color = new Color(0.24f, 0.36f, 0.24f, 1f); // backdrop behind transparent pixels
        cmds.add(img);

        // Cell overlays (only for cells inside the visible area): dim unused cells, badge every
        // cell with its shape kind, outline badges of non-default entries, frame the cells used
        // on this map, and box the selected tile.
        int[] used = layer == 0 ? geo.used0 : geo.used1;
        float tw = m.tileW * s, th = m.tileH * s;
        float clipTop = ty, clipBot = palY + pad;
        for (int id = 0; id < palCols * palRows && id < 256; id++)
        {
            float tx = palSheetX + (id % palCols) * tw;
            // Bottom edge of the cell's row; row 0 sits just under the sheet's top edge.
            float cellY = palSheetY - (id / palCols + 1) * th;
            if (cellY + th > clipTop + 0.5f || cellY < clipBot - 0.5f)
            {
                continue;
            }
            // Resolved with depth -1 and no cell, so badges show the tile's shape regardless of
            // any per-cell or per-depth entry.
            TileTable.Resolved r = table.resolve(m.mapId, layer, ts, id, -1, NO_CELL, NO_CELL);
            // Marks this cell when the selection, palette or map cell alike, is on this layer and
            // points at this tile id.
            boolean sel = selHas && !selCell && selLayer == layer && selTile == id
                    || (selHas && selCell && selLayer == layer && selTile == id);
            if (used[id] == 0)
            {
                rect(2, tx, cellY, tw, th, new Color(0, 0, 0, 0.6f), false);
            }
            Color kc = kindColor(r.shape.kind);
            // Badge sits in the cell's top-right corner and is at least 6 px so it stays visible
            // at small scales.
            float bsz = Math.max(6, tw * 0.28f);
            // Tiles with no table entry get a dimmer badge; entries from the table or a map get
            // full colour and a white border.
            boolean isDefault = r.level == TileTable.Level.DEFAULT;
            rect(2, tx + tw - bsz, cellY + th - bsz, bsz, bsz, new Color(kc.r, kc.g, kc.b, isDefault ? 0.55f : 1f), false);
            if (!isDefault)
            {
                rect(2, tx + tw - bsz, cellY + th - bsz, bsz, bsz, new Color(1, 1, 1, 0.9f), true);
            }

            if (used[id] > 0)
            {
                rect(2, tx, cellY, tw, th, new Color(1f, 0.9f, 0.2f, 0.85f), true);
            }
            else
            {
                rect(2, tx, cellY, tw, th, new Color(1, 1, 1, 0.12f), true);
            }

            if (sel)
            {
                rect(2, tx - 1, cellY - 1, tw + 2, th + 2, CYAN, true);
                rect(2, tx + 1, cellY + 1, tw - 2, th - 2, CYAN, true);
            }

            if (id == hoverPalTile)
            {
                rect(2, tx, cellY, tw, th, WHITE, true);
            }

            // Ids are printed only when cells are wide enough for the label.
            if (tw >= 22 * ui * 0.9f)
            {
                text(String.valueOf(id), tx + 2, cellY + th - 1, WHITE, ui * 0.7f);
            }
        }
    }

    // ----------------------------------------------------------------- flush

    private void flush(int bw, int bh)
    {
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        shapes.updateMatrices();
        batch.getProjectionMatrix().setToOrtho2D(0, 0, bw, bh);
        for (int z = 0; z <= 3; z++)
        {
            if (z == 1)
            {
                batch.begin();
                for (Cmd c : cmds)
                {
                    if (c.z == 1)
                    {
                        batch.setColor(c.color);
                        // The 1x1 white texture tinted with the backdrop colour fills the area
                        // under the sheet's transparent pixels.
                        batch.draw(rectTex(), c.x, c.y, c.w, c.h);
                        batch.setColor(Color.WHITE);
                        batch.draw(c.texture, c.x, c.y, c.w, c.h);
                    }
                }
                batch.end();
                // SpriteBatch.end() turns blending off; the rectangle pass needs it.
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
            else if  ( z == 3 )
            {
                batch.begin();
                float last = -1;
                for (Cmd c : cmds)
                {
                    if (c.z != 3)
                    {
                        continue;
                    }
                    // The font scale is changed only when it differs from the previous text
                    // command.
                    if  ( c.scale != last )
                    {
                        font.getData().setScale(c.scale);
                        last = c.scale;
                    }
                    // A dark copy one pixel right and down acts as a shadow, keeping text readable
                    // over the scene.
                    font.setColor(0, 0, 0, 0.9f);
                    font.draw(batch, c.text, c.x + 1, c.y - 1);
                    font.setColor(c.color);
                    font.draw(batch, c.text, c.x, c.y);
                }
                batch.end();
            }
            else
            {
                shapes.begin(ShapeRenderer.ShapeType.Filled);
                for (Cmd c : cmds)
                {
                    if (c.z != z || c.outline)
                    {
                        continue;
                    }
                    shapes.setColor(c.color);
                    shapes.rect(c.x, c.y, c.w, c.h);
                }
                shapes.end();
                if (z == 2)
                {
                    // Outline width follows the UI scale, never below 1 px.
                    Gdx.gl.glLineWidth(Math.max(1f, ui));
                    shapes.begin(ShapeRenderer.ShapeType.Line);
                    for (Cmd c : cmds)
                    {
                        if (c.z != 2 || !c.outline)
                        {
                            continue;
                        }
                        shapes.setColor(c.color);
                        shapes.rect(c.x, c.y, c.w, c.h);
                    }
                    shapes.end();
                }
            }
        }
        // Restores the default font scale after drawing.
        font.getData().setScale(1f);
    }

    private Texture whiteTex;

    /**
     * Created on first use and kept for the editor's lifetime; dispose() releases it.
     */
    private Texture rectTex()
    {
        if (whiteTex == null)
        {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            whiteTex = new Texture(pm);
            pm.dispose();
        }
        return whiteTex;
    }

    /**
     * Releases every GL object created for the overlay, including each cached palette texture.
     */
    public void dispose()
    {
        if (batch != null)
        {
            batch.dispose();
        }
        if (shapes != null)
        {
            shapes.dispose();
        }
        if (font != null)
        {
            font.dispose();
        }
        if (whiteTex != null)
        {
            whiteTex.dispose();
        }
        for (Texture t : palTex.values())
        {
            t.dispose();
        }
        palTex.clear();
    }
}
