/*
 * Runs an in-game options panel drawn over the paused game. Input events routed in from
 * InputHandler (keys, named pad buttons, stick, wheel) change the tab, the selection, the modal
 * state and item values through the attached OptionsMenu. render() is called every frame: it ticks
 * the menu, applies held-direction repeats, polls the mouse, lays out the list and draws. Drawing
 * has two passes: compose() records rectangles and text into per-layer command lists, and flush()
 * replays them with a ShapeRenderer and a SpriteBatch. attach() must come first, since open() and
 * render() do nothing while menu is null. While closed, render only shows a timed start hint.
 */
package gothic3.desktop.options;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;

import gothic3.desktop.Config;
import gothic3.desktop.GraphicsPresets;
import gothic3.desktop.InputHandler;
import gothic3.platform.RenderConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The options menu: an overlay panel to change settings and rebind keys and pad buttons.
 *
 * <p>While open it pauses the game and releases all held input. It can be driven by mouse,
 * keyboard or gamepad.
 */
public final class OptionsOverlay {
    /**
     * Only NONE lets the list take navigation. CAPTURE sends the next key or pad button into a
     * binding, CONFLICT waits for a swap or cancel answer, and QUIT waits for the quit
     * confirmation.
     */
    private enum Modal { NONE, CAPTURE, CONFLICT, QUIT }

    // ---- palette ----

    private static final Color BG      = new Color(0.04f, 0.05f, 0.08f, 0.90f);
    /**
     * Highlight for the selected row and for the selected button in a dialog.
     */
    private static final Color SEL     = new Color(0.20f, 0.32f, 0.55f, 0.65f);
    private static final Color HOVER   = new Color(1f, 1f, 1f, 0.07f);
    private static final Color ACCENT  = new Color(0.40f, 0.70f, 1.00f, 1f);
    private static final Color TEXT    = new Color(0.93f, 0.93f, 0.95f, 1f);
    private static final Color DIM     = new Color(0.58f, 0.60f, 0.66f, 1f);
    private static final Color WARN    = new Color(1.00f, 0.72f, 0.28f, 1f);
    private static final Color BAD     = new Color(1.00f, 0.45f, 0.40f, 1f);
    private static final Color GOOD    = new Color(0.55f, 0.90f, 0.55f, 1f);
    /**
     * Faint white fill for value cells, slider tracks, separators and unselected dialog buttons.
     */
    private static final Color FIELD   = new Color(1f, 1f, 1f, 0.09f);

    // ---- state ----

    private final Config cfg;
    /**
     * Fixed at construction. It is false when the caller disables the hint or the config already
     * records options.hintShown, so the hint runs at most once per saved config.
     */
    private final boolean showHint;
    private OptionsMenu menu;
    private InputHandler input;

    private boolean open;
    /**
     * tab indexes menu.tabs, sel indexes the current tab's items (-1 means none), and top is the
     * first list row drawn.
     */
    private int tab, sel, top, bindCol;          // bindCol: 0 = primary, 1 = secondary column
    private Modal modal = Modal.NONE;
    /**
     * capUntil is the wall-clock deadline in milliseconds after which render cancels the capture.
     */
    private Item.Bind capItem; private int capSlot; private long capUntil;
    private OptionsMenu.Conflict conflict;
    private int quitSel;                         // 0 = cancel, 1 = quit
    /**
     * D-pad and stick are stored separately so releasing one doesn't clear the other. heldX/heldY
     * is the combined direction, and the D-pad wins.
     */
    private int dpadX, dpadY, stickX, stickY, heldX, heldY;  // held nav directions
    /**
     * Wall-clock time of the next auto-repeat step while a direction stays held.
     */
    private long repeatAt;
    // Mouse state; a script can override the position and button to drive the menu in tests.
    private boolean mouseOverride, scriptHeld, wasDown;
    private float omx, omy;                      // overridden mouse position
    // lastM* start negative so the first frame always counts as mouse motion.
    private float lastMx = -1f, lastMy = -1f;
    private Item drag;                           // slider being dragged
    private boolean ensureVisible = true;        // whether selection moves scroll into view

    // ---- rendering ----

    private BitmapFont font;
    private SpriteBatch batch;
    private ShapeRenderer shapes;
    /**
     * Shared GlyphLayout used to measure text widths for tab hit boxes and text alignment.
     */
    private final GlyphLayout gl = new GlyphLayout();
    private final Matrix4 proj = new Matrix4();
    /**
     * Layer 0 is the panel and layer 1 the modal dialog. Each entry is {x, y, w, h, r, g, b, a}.
     */
    private final List<float[]>[] shapeCmds = newLists();
    /**
     * Each entry is {string, x, y, scale, Color, align}, where align 0 is left, 1 is centered on x
     * and 2 is right-aligned at x.
     */
    private final List<Object[]>[] textCmds = newLists();

    /**
     * Java can't create a generic array directly, so a raw List[] is cast. Both lists start empty.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T>[] newLists() {
        List<T>[] l = new List[2];
        l[0] = new ArrayList<>(); l[1] = new ArrayList<>();
        return l;
    }

    // per-frame layout
    private float bw, bh, ui, rowH, lineH, panelW, pad, listTop, listBottom, valueX, valueW;
    /**
     * Rebuilt by compose. handleMouse runs before compose in render, so clicks are tested against
     * the rectangles from the previous frame.
     */
    private float[][] tabRects = new float[0][], btnRects = new float[0][]; // screen coords
    private int visibleRows;

    // start hint
    private long hintStart; private boolean hintDone;

    public OptionsOverlay(Config cfg, boolean showHint) {
        this.cfg = cfg;
        this.showHint = showHint && !cfg.getBool("options.hintShown");
    }

    /**
     * Must be called before the overlay can open or draw.
     */
    public void attach(OptionsMenu menu, InputHandler input) {
        this.menu = menu; this.input = input;
    }

    public boolean isOpen() { return open; }
    /**
     * True only while the panel is open and waiting for a key or button to bind.
     */
    public boolean capturing() { return open && modal == Modal.CAPTURE; }

    public void toggle() { if (open) close(); else open(); }

    /**
     * Does nothing if already open or no menu is attached. Held directions are zeroed so that a
     * direction held before opening doesn't start auto-repeat.
     */
    public void open() {
        if (open || menu == null) return;
        open = true; modal = Modal.NONE;
        heldX = heldY = stickX = stickY = dpadX = dpadY = 0;
        input.releaseAllInput();                 // nothing keeps driving the frozen game
        RenderConfig.setPaused(true);
        ensureVisible = true;
        // Asks libGDX for a frame so the overlay appears even when continuous rendering is off.
        Gdx.graphics.requestRendering();
        System.err.println("[options] opened (game paused)");
    }

    /**
     * Clears any modal and any slider drag, so a reopened panel starts in NONE.
     */
    public void close() {
        if (!open) return;
        open = false; modal = Modal.NONE; drag = null;
        menu.flush();
        input.releaseAllInput();                   // no key may remain held into the resumed game
        RenderConfig.setPaused(false);
        System.err.println("[options] closed (game resumed)");
    }

    private OptionsMenu.Tab curTab() { return menu.tabs.get(tab); }
    /**
     * Returns null when sel is -1 or out of range, for example after sel is set by a script.
     */
    private Item curItem() { List<Item> l = curTab().items; return sel >= 0 && sel < l.size() ? l.get(sel) : null; }

    // ====================== input (routed from InputHandler) ======================

    public void keyDown(int k) {
        // While capturing, every key (including Esc, Tab and arrows) goes to captureKey instead of
        // navigation.
        if (modal == Modal.CAPTURE) { captureKey(k); return; }
        switch (k) {
            case Keys.ESCAPE -> back();
            // Shift+Tab steps one tab back, and plain Tab steps forward.
            case Keys.TAB -> tabStep(Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) ||
                    Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT) ? -1 : 1);
            case Keys.PAGE_UP -> tabStep(-1);
            case Keys.PAGE_DOWN -> tabStep(1);
            case Keys.UP -> nav(0, -1);
            case Keys.DOWN -> nav(0, 1);
            case Keys.LEFT -> nav(-1, 0);
            case Keys.RIGHT -> nav(1, 0);
            // ±1000 is the jump value that moveSel treats as Home/End.
            case Keys.HOME -> moveSel(-1000);
            case Keys.END -> moveSel(1000);
            case Keys.ENTER, Keys.SPACE, Keys.NUMPAD_ENTER -> confirm();
            case Keys.BACKSPACE, Keys.FORWARD_DEL -> clearSlot();
            default -> {}
        }
    }

    /** Gamepad button by name (A, DPAD_UP, L1, ...). */
    public void padButton(String name, boolean down) {
        switch (name) {
            case "DPAD_UP" -> { dpadY = down ? -1 : (dpadY == -1 ? 0 : dpadY); heldChanged(); }
            case "DPAD_DOWN" -> { dpadY = down ? 1 : (dpadY == 1 ? 0 : dpadY); heldChanged(); }
            case "DPAD_LEFT" -> { dpadX = down ? -1 : (dpadX == -1 ? 0 : dpadX); heldChanged(); }
            case "DPAD_RIGHT" -> { dpadX = down ? 1 : (dpadX == 1 ? 0 : dpadX); heldChanged(); }
            default -> {
                // The remaining buttons act only on press. During capture, each of them is offered
                // as a binding instead of an action.
                if (!down) return;
                if (modal == Modal.CAPTURE) { captureButton(name); return; }
                switch (name) {
                    case "A" -> confirm();
                    case "B" -> back();
                    case "X" -> clearSlot();
                    case "L1" -> tabStep(-1);
                    case "R1" -> tabStep(1);
                    default -> {}
                }
            }
        }
    }

    /**
     * x and y are expected as -1, 0 or 1, like the D-pad values they share heldChanged with.
     */
    public void padStick(int x, int y) { stickX = x; stickY = y; heldChanged(); }

    /**
     * Acts only when the combined direction changes. A new non-zero direction navigates once at
     * once and schedules the first repeat 380 ms later, and render then repeats every 90 ms while
     * held.
     */
    private void heldChanged() {
        int nx = dpadX != 0 ? dpadX : stickX;
        int ny = dpadY != 0 ? dpadY : stickY;
        if (nx == heldX && ny == heldY) return;
        heldX = nx; heldY = ny;
        if ((nx != 0 || ny != 0) && modal != Modal.CAPTURE) {
            // When both axes are held, vertical movement wins.
            if (ny != 0) nav(0, ny); else nav(nx, 0);
            repeatAt = System.currentTimeMillis() + 380;
        }
    }

    /**
     * Scrolls three rows per wheel event. With 20 items and 8 visible rows the limit is 12, so top
     * 10 plus a step of 3 clamps to 12. ensureVisible is cleared so layoutList doesn't pull the
     * view back to the selection.
     */
    public void scrolled(float amountY) {
        if (modal != Modal.NONE) return;
        int max = Math.max(0, curTab().items.size() - Math.max(1, visibleRows));
        top = Math.max(0, Math.min(max, top + (amountY > 0 ? 3 : -3)));
        ensureVisible = false;
    }

    // ---- navigation ----

    private void tabStep(int d) {
        if (modal != Modal.NONE) return;
        // Wraps around. With 5 tabs, stepping -1 from tab 0 gives (0 - 1 + 5) % 5 = 4.
        selectTab((tab + d + menu.tabs.size()) % menu.tabs.size());
    }

    /**
     * sel is reset to -1, and moveSel(1) then lands on the first selectable item, skipping a
     * leading header. If the tab has no selectable item, sel stays -1.
     */
    private void selectTab(int t) {
        tab = t; sel = -1; top = 0; bindCol = 0;
        moveSel(1);
    }

    /** Move the selection to the next selectable item in direction d (header rows are skipped). */
    private void moveSel(int d) {
        List<Item> l = curTab().items;
        int n = l.size();
        int dir = d < 0 ? -1 : 1;
        int i = sel;
        if (Math.abs(d) >= 1000) { i = d < 0 ? -1 : n; }          // a jump starts outside the list
        // Capped at 1000 steps, so a jump of ±1000 (Home/End) stays bounded.
        for (int step = 0; step < Math.abs(d) && step < 1000; step++) {
            int j = i + dir;
            while (j >= 0 && j < n && !l.get(j).selectable()) j += dir;
            if (j < 0 || j >= n) break;
            i = j;
        }
        // For a jump, the stepping loop exits at once because its first step lands further outside
        // the list, so this block does the landing. End starts at n - 1 and walks back past
        // headers, and Home starts at 0 and walks forward. If nothing is selectable, i leaves the
        // range and sel is kept.
        if (Math.abs(d) >= 1000 && (i < 0 || i >= n)) {
            // jumped off the end: land on the first/last selectable item
            i = d < 0 ? 0 : n - 1;
            while (i >= 0 && i < n && !l.get(i).selectable()) i -= dir;
        }
        if (i >= 0 && i < n) sel = i;
        ensureVisible = true;
    }

    /** Directional navigation: up/down move the selection, left/right change values (or columns). */
    private void nav(int dx, int dy) {
        // In the quit dialog, left picks Cancel (0) and right picks Quit (1). Up and down are
        // ignored.
        if (modal == Modal.QUIT) { if (dx != 0) quitSel = dx > 0 ? 1 : 0; return; }
        if (modal != Modal.NONE) return;
        if (dy != 0) { moveSel(dy); return; }
        Item it = curItem();
        if (it instanceof Item.Bind) {
            // On a binding row, left/right moves between the two columns, clamped to 0..1.
            bindCol = Math.max(0, Math.min(1, bindCol + dx));
        } else if (it != null) {
            it.step(dx);
        }
    }

    /**
     * Confirm does nothing during CAPTURE. In QUIT, the menu is flushed and the quit hook runs
     * only if Quit is selected, and the dialog closes either way.
     */
    private void confirm() {
        switch (modal) {
            case NONE -> { activate(curItem()); return; }
            case CONFLICT -> { menu.resolveSwap(conflict); conflict = null; modal = Modal.NONE; return; }
            case QUIT -> { if (quitSel == 1) { menu.flush(); quitNow(); } modal = Modal.NONE; return; }
            default -> {}
        }
    }

    /**
     * Dangerous actions open the quit confirmation instead of running directly. Binding rows start
     * a capture on the current column.
     */
    private void activate(Item it) {
        if (it == null) return;
        if (it instanceof Item.Bind) beginCapture((Item.Bind) it, bindCol);
        else if (it instanceof Item.Action a && a.danger) { modal = Modal.QUIT; quitSel = 0; }
        else it.activate();
    }

    /**
     * Does nothing until onQuit sets a hook. onQuit returns this so it can be chained after
     * construction.
     */
    private Runnable quitHook = () -> {};
    public OptionsOverlay onQuit(Runnable r) { quitHook = r; return this; }
    private void quitNow() { quitHook.run(); }

    /**
     * Back does nothing during CAPTURE. Esc reaches captureKey instead, and pad buttons reach
     * captureButton.
     */
    private void back() {
        if (modal == Modal.CONFLICT) { conflict = null; modal = Modal.NONE; menu.toast("Cancelled"); }
        else if (modal == Modal.QUIT) { modal = Modal.NONE; }
        else if (modal == Modal.NONE) close();
    }

    // ---- capture ----

    private void clearSlot() {
        // Acts only outside modals and only on binding rows, clearing the column selected by
        // bindCol.
        if (modal != Modal.NONE) return;
        Item it = curItem();
        if (it instanceof Item.Bind) menu.clear((Item.Bind) it, bindCol);
    }

    private void beginCapture(Item.Bind b, int slot) {
        capItem = b; capSlot = slot; modal = Modal.CAPTURE;
        // Pad captures time out after 6 s and key captures after 15 s. render checks the deadline
        // each frame.
        capUntil = System.currentTimeMillis() + (b.pad ? 6000 : 15000);
    }

    private void captureKey(int k) {
        if (k == Keys.ESCAPE) { endCapture("Cancelled"); return; }
        // Backspace and Delete clear the slot rather than binding it. This check comes before the
        // pad check, so it works for pad slots too.
        if (k == Keys.BACKSPACE || k == Keys.FORWARD_DEL) {
            modal = Modal.NONE; menu.clear(capItem, capSlot); return;
        }
        if (capItem.pad) return;                 // gamepad-only slot: pad buttons only
        String name = OptionsMenu.keyName(k);
        // A key with no name is refused with a toast, and the capture stays open for another key.
        if (name == null) { menu.toast("That key cannot be used (F3 F5 F6 F7 F8 F10 F11 are reserved)"); return; }
        finishCapture(name);
    }

    /**
     * Pad buttons bind only pad slots. For key slots they are ignored, so the capture keeps
     * waiting.
     */
    private void captureButton(String name) {
        if (!capItem.pad) return;
        finishCapture(name);
    }

    /**
     * A non-null Conflict from assign opens the swap dialog, and null ends the capture.
     */
    private void finishCapture(String name) {
        OptionsMenu.Conflict c = menu.assign(capItem, capSlot, name);
        if (c == null) modal = Modal.NONE;
        else { conflict = c; modal = Modal.CONFLICT; }
    }

    private void endCapture(String msg) {
        modal = Modal.NONE;
        menu.toast(msg);
    }

    // ====================== test hook ======================

    /** Scripted test commands; key and pad commands go through the real input paths. */
    public void script(String line) {
        String[] t = line.trim().split("\\s+");
        switch (t[0].toLowerCase()) {
            case "open" -> open();
            case "close" -> close();
            case "toggle" -> toggle();
            case "key" -> {
                int code = InputHandler.keyByName(t[1]);
                if (code < 0) { System.err.println("[options] unknown key " + t[1]); break; }
                // Presses and releases go through InputHandler rather than straight to keyDown
                // here, so scripted keys follow the same routing as real ones.
                input.keyDown(code); input.keyUp(code);
            }
            // The button counts as pressed unless the third token is "up".
            case "pad" -> input.padButton(t[1].toUpperCase(), t.length < 3 || !t[2].equalsIgnoreCase("up"));
            case "stick" -> { if (open) padStick(Integer.parseInt(t[1]), Integer.parseInt(t[2])); }
            case "tab" -> { if (open) selectTab(Integer.parseInt(t[1])); }
            // Sets the index directly, with no selectable check and no range check.
            case "sel" -> { if (open) { sel = Integer.parseInt(t[1]); ensureVisible = true; } }
            case "col" -> bindCol = Integer.parseInt(t[1]);
            // From here on the mouse position comes from omx/omy, in back-buffer pixels, and the
            // button comes from scriptHeld.
            case "mouse" -> { mouseOverride = true; omx = Float.parseFloat(t[1]); omy = Float.parseFloat(t[2]); }
            case "click" -> scriptHeld = true;
            case "release" -> scriptHeld = false;
            case "wheel" -> scrolled(Float.parseFloat(t[1]));
            case "get" -> System.err.println("[options] " + t[1] + " = "
                    + (t[1].equals("gfx.quality") ? GraphicsPresets.current(cfg) : cfg.get(t[1])));
            case "bound" -> System.err.println("[options] " + t[1] + " -> midp "
                    + input.midpFor(InputHandler.keyByName(t[1])));
            case "set" -> menu.change(t[1], t.length > 2 ? t[2] : "");
            case "state" -> System.err.println("[options] open=" + open + " tab=" + tab + " sel=" + sel
                    + " modal=" + modal + " paused=" + RenderConfig.paused()
                    + " ticks=" + RenderConfig.ticks()
                    + " t=" + (System.currentTimeMillis() % 1000000));
            default -> System.err.println("[options] unknown script command: " + line);
        }
    }

    // ====================== drawing + mouse ======================

    private void init() {
        // A flipped BitmapFont suits the y-down projection set up in flush. Linear filtering
        // smooths the heavy scaling applied to text.
        font = new BitmapFont(true);
        font.getRegion().getTexture().setFilter(
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        batch = new SpriteBatch();
        shapes = new ShapeRenderer();
    }

    /**
     * Each resource is disposed only if it was created, since init runs lazily on first render.
     */
    public void dispose() {
        if (menu != null) menu.flush();
        if (font != null) font.dispose();
        if (batch != null) batch.dispose();
        if (shapes != null) shapes.dispose();
    }

    /** Draws the options overlay (and the start hint when closed). */
    public void render(int backW, int backH) {
        if (menu == null) return;
        bw = backW; bh = backH;
        // GL resources are created lazily on the first render call.
        if (font == null) init();

        if (!open) { drawStartHint(); return; }

        menu.tick();
        long now = System.currentTimeMillis();
        // A capture past its deadline ends with a cancel toast.
        if (modal == Modal.CAPTURE && now > capUntil) endCapture("Cancelled (no input)");

        // held-direction repeat on gamepad-driven navigation
        if ((heldX != 0 || heldY != 0) && modal != Modal.CAPTURE && now >= repeatAt) {
            if (heldY != 0) nav(0, heldY); else nav(heldX, 0);
            repeatAt = now + 90;
        }

        // Scales the UI by back-buffer height relative to 720, clamped to 0.8–3. For example, 1080
        // gives ui 1.5 and a font scale of 1.68.
        ui = Math.max(0.8f, Math.min(3f, backH / 720f));
        font.getData().setScale(1.12f * ui);
        lineH = font.getLineHeight();
        rowH = Math.round(lineH * 1.6f);
        pad = Math.round(16 * ui);
        // The panel is 620·ui wide but no more than 97% of the width, and values start at 47% of
        // it. For example, ui 1.5 gives panelW 930, valueX 437, pad 24 and valueW 469.
        panelW = Math.min(backW * 0.97f, Math.round(620 * ui));
        valueX = Math.round(panelW * 0.47f);
        valueW = panelW - valueX - pad;

        // The first layout gives handleMouse up-to-date listTop, visibleRows and top for
        // hit-testing rows.
        layoutList();
        handleMouse();
        layoutList();                            // mouse scroll/selection may have changed things
        compose();
        flush();
    }

    /**
     * The list spans from below the tab strip to above the three-line footer, and visibleRows is
     * at least 1. For example, listTop 80, listBottom 650 and rowH 30 give 19 rows.
     */
    private void layoutList() {
        float tabsY = pad + lineH * 1.5f + 4 * ui;
        listTop = Math.round(tabsY + lineH * 1.5f + 8 * ui);
        listBottom = Math.round(bh - pad - lineH * 2.7f);
        visibleRows = Math.max(1, (int) ((listBottom - listTop) / rowH));
        int n = curTab().items.size();
        // Scrolls just enough to keep the selection visible. If that leaves only a leading header
        // hidden, it shows that header too.
        if (ensureVisible && sel >= 0) {
            if (sel < top) top = sel;
            if (sel >= top + visibleRows) top = sel - visibleRows + 1;
            if (top == 1 && !curTab().items.get(0).selectable()) top = 0; // show the leading header
        }
        // Clamps top to 0..n - visibleRows. With 5 items and 19 rows, top is always 0.
        top = Math.max(0, Math.min(Math.max(0, n - visibleRows), top));
    }

    /**
     * Maps window coordinates to back-buffer pixels. A 1280-wide window on a 2560-wide buffer maps
     * x 100 to 200. Math.max guards against a zero-sized window.
     */
    private float mouseX() { return mouseOverride ? omx : Gdx.input.getX() * bw / Math.max(1, Gdx.graphics.getWidth()); }
    private float mouseY() { return mouseOverride ? omy : Gdx.input.getY() * bh / Math.max(1, Gdx.graphics.getHeight()); }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean in(float mx, float my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Motion needs more than half a pixel of change. pressed is true only on the frame the button
     * goes down, and releasing the button ends any slider drag.
     */
    private void handleMouse() {
        float mx = mouseX(), my = mouseY();
        boolean moved = Math.abs(mx - lastMx) > 0.5f || Math.abs(my - lastMy) > 0.5f;
        lastMx = mx; lastMy = my;
        boolean down = mouseOverride ? scriptHeld : Gdx.input.isButtonPressed(Buttons.LEFT);
        boolean pressed = down && !wasDown;
        if (!down) drag = null;
        wasDown = down;

        // While a dialog is up, only presses on its buttons count.
        if (modal != Modal.NONE) {
            if (pressed) clickModal(mx, my);
            return;
        }

        List<Item> items = curTab().items;
        // Maps the pointer to an item index. For example, my = listTop + 2.5·rowH with top 4 gives
        // row 6, and -1 outside the list band.
        int row = (my >= listTop && my < listTop + visibleRows * rowH)
                ? top + (int) ((my - listTop) / rowH) : -1;
        boolean overList = row >= 0 && row < items.size() && mx < panelW;
        // Hover changes the selection only when the mouse actually moved, so a still cursor
        // doesn't fight keyboard or pad navigation.
        if (moved && overList && items.get(row).selectable()) {
            sel = row;
            Item it = items.get(row);
            if (it instanceof Item.Bind && mx >= valueX)
                bindCol = mx >= valueX + valueW / 2 ? 1 : 0;
        }
        // While dragging, the slider fraction is the pointer's offset from valueX divided by
        // valueW - 62·ui. With valueW 469 and ui 1.5 that divisor is 376, so 188 px gives 0.5.
        if (drag != null && down) {
            drag.setFrac((mx - valueX) / Math.max(1, valueW - 62 * ui));
            return;
        }
        if (!pressed) return;

        // tab strip
        for (int i = 0; i < tabRects.length; i++)
            if (in(mx, my, tabRects[i][0], tabRects[i][1], tabRects[i][2], tabRects[i][3])) {
                selectTab(i); return;
            }
        if (overList && items.get(row).selectable()) {
            sel = row;
            Item it = items.get(row);
            // The left half of the value area is the primary cell and the right half the secondary
            // one. A click left of valueX only selects the row.
            if (it instanceof Item.Bind) {
                bindCol = mx >= valueX + valueW / 2 ? 1 : 0;
                if (mx >= valueX) beginCapture((Item.Bind) it, bindCol);
            } else if (it.isSlider()) {
                if (mx >= valueX) { drag = it; it.setFrac((mx - valueX) / Math.max(1, valueW - 62 * ui)); }
            } else if (it instanceof Item.Setting) {
                if (mx >= valueX + valueW / 2) it.step(1);
                else if (mx >= valueX) it.step(-1);
            } else activate(it);
        }
    }

    /**
     * Button 0 is the left one. In the quit dialog it is Cancel and 1 is Quit. In the conflict
     * dialog, left confirms the swap and right cancels through back().
     */
    private void clickModal(float mx, float my) {
        for (int i = 0; i < btnRects.length; i++)
            if (in(mx, my, btnRects[i][0], btnRects[i][1], btnRects[i][2], btnRects[i][3])) {
                if (modal == Modal.QUIT) { quitSel = i; confirm(); }
                else if (modal == Modal.CONFLICT) { if (i == 0) confirm(); else back(); }
                else if (modal == Modal.CAPTURE) endCapture("Cancelled");
                return;
            }
    }

    // ---- compose ----

    private void rect(int layer, float x, float y, float w, float h, Color c) {
        shapeCmds[layer].add(new float[]{x, y, w, h, c.r, c.g, c.b, c.a});
    }

    /**
     * Draws four strips of thickness t along the inside of the box.
     */
    private void frame(int layer, float x, float y, float w, float h, Color c, float t) {
        rect(layer, x, y, w, t, c); rect(layer, x, y + h - t, w, t, c);
        rect(layer, x, y, t, h, c); rect(layer, x + w - t, y, t, h, c);
    }

    private void text(int layer, String s, float x, float y, float scale, Color c, int align) {
        textCmds[layer].add(new Object[]{s, x, y, scale, c, align});
    }

    /**
     * Both layers are cleared first so each frame holds only the current commands.
     */
    private void compose() {
        for (int l = 0; l < 2; l++) { shapeCmds[l].clear(); textCmds[l].clear(); }
        rect(0, 0, 0, panelW, bh, BG);
        // Accent stripe along the panel's right edge.
        rect(0, panelW - 2 * ui, 0, 2 * ui, bh, ACCENT);

        text(0, "OPTIONS", pad, pad, 1.25f, ACCENT, 0);
        text(0, "Game paused", panelW - pad - 4 * ui, pad + 2 * ui, 0.85f, DIM, 2);

        // tab strip
        float ty = pad + lineH * 1.5f + 4 * ui;
        // Each tab's hit box extends 6·ui past its text on both sides.
        tabRects = new float[menu.tabs.size()][];
        float tx = pad;
        float tabGap = 18 * ui;
        for (int i = 0; i < menu.tabs.size(); i++) {
            String nm = menu.tabs.get(i).name;
            gl.setText(font, nm);
            float w = gl.width;
            tabRects[i] = new float[]{tx - 6 * ui, ty - 2 * ui, w + 12 * ui, lineH * 1.5f};
            if (i == tab) {
                rect(0, tx - 6 * ui, ty + lineH * 1.35f, w + 12 * ui, 3 * ui, ACCENT);
                text(0, nm, tx, ty, 1f, TEXT, 0);
            } else text(0, nm, tx, ty, 1f, DIM, 0);
            tx += w + tabGap;
        }

        rect(0, pad, listTop - 6 * ui, panelW - 2 * pad, 1, FIELD);
        List<Item> items = curTab().items;
        // On tabs with bindings, header rows show the Primary/Secondary column titles instead of
        // their own label.
        boolean binds = curTab().hasBinds();
        // Two cells share valueW with an 8·ui gap between them.
        float cellW = valueW / 2 - 4 * ui;

        for (int r = 0; r < visibleRows && top + r < items.size(); r++) {
            int idx = top + r;
            Item it = items.get(idx);
            float y = listTop + r * rowH;
            float ty0 = y + (rowH - lineH) / 2;
            if (it instanceof Item.Header) {
                if (binds) {
                    text(0, "Primary", valueX + cellW / 2, ty0, 0.85f, DIM, 1);
                    text(0, "Secondary", valueX + valueW / 2 + 4 * ui + cellW / 2, ty0, 0.85f, DIM, 1);
                } else text(0, it.label, pad, ty0, 0.85f, DIM, 0);
                continue;
            }
            boolean s = idx == sel;
            if (s) rect(0, 4 * ui, y, panelW - 8 * ui - 2 * ui, rowH - 2 * ui, SEL);
            if (it instanceof Item.Action a) {
                text(0, it.label, pad, ty0, 1f, a.danger ? BAD : (s ? TEXT : ACCENT), 0);
                continue;
            }
            text(0, it.label, pad, ty0, 1f, TEXT, 0);
            // The restart marker is right-aligned just left of the value column.
            if (it.restart) text(0, "(restart)", valueX - 10 * ui, ty0 + 1, 0.75f, WARN, 2);

            if (it instanceof Item.Bind b) {
                for (int c = 0; c < 2; c++) {
                    float cx = valueX + c * (valueW / 2 + 4 * ui);
                    rect(0, cx, y + 2 * ui, cellW, rowH - 6 * ui, FIELD);
                    if (s && bindCol == c)
                        frame(0, cx, y + 2 * ui, cellW, rowH - 6 * ui, ACCENT, Math.max(1, ui));
                    String n = menu.bindName(b, c);
                    // The secondary cell also shows a count of extra bindings, for example "Q +2",
                    // or "+2" when the slot is empty.
                    if (c == 1 && menu.extraBindings(b) > 0)
                        n = (n.isEmpty() ? "" : n + " ") + "+" + menu.extraBindings(b);
                    text(0, n.isEmpty() ? "-" : n, cx + cellW / 2, ty0, 0.9f, n.isEmpty() ? DIM : TEXT, 1);
                }
            } else if (it.isSlider()) {
                // The track leaves 68·ui on the right for the value text. The knob is 8·ui wide,
                // centered on the filled length.
                float valW = 60 * ui;
                float trackW = valueW - valW - 8 * ui;
                float cy = y + rowH / 2 - 1;
                rect(0, valueX, cy - 2 * ui, trackW, 4 * ui, FIELD);
                rect(0, valueX, cy - 2 * ui, trackW * it.frac(), 4 * ui, s ? ACCENT : DIM);
                rect(0, valueX + trackW * it.frac() - 4 * ui, cy - 7 * ui, 8 * ui, 14 * ui, s ? TEXT : DIM);
                text(0, it.text(), panelW - pad, ty0, 1f, TEXT, 2);
            } else {
                String v = it.text();
                // "on" is green and "off" is dim. Other values use the normal text color.
                Color vc = v.equals("on") ? GOOD : (v.equals("off") ? DIM : TEXT);
                float mid = valueX + valueW / 2;
                text(0, v, mid, ty0, 1f, vc, 1);
                if (s) {
                    text(0, "<", valueX + 4 * ui, ty0, 1f, ACCENT, 0);
                    text(0, ">", valueX + valueW - 4 * ui, ty0, 1f, ACCENT, 2);
                }
            }
        }
        // scrollbar when the tab overflows
        if (items.size() > visibleRows) {
            float th = listBottom - listTop;
            float bh2 = Math.max(16 * ui, th * visibleRows / items.size());
            float by = listTop + (th - bh2) * top / Math.max(1, items.size() - visibleRows);
            rect(0, panelW - 7 * ui, listTop, 3 * ui, th, FIELD);
            rect(0, panelW - 7 * ui, by, 3 * ui, bh2, DIM);
        }

        // footer: description line + restart notes + hints
        float fy = bh - pad - lineH * 3.5f;
        rect(0, pad, fy - 4 * ui, panelW - 2 * pad, 1, FIELD);
        Item cur = curItem();
        List<String> notes = menu.restartNotes();
        String l1; Color c1 = DIM;
        // An active toast replaces the row hint until menu.toastUntil passes.
        if (System.currentTimeMillis() < menu.toastUntil) { l1 = menu.toast; c1 = TEXT; }
        else if (cur instanceof Item.Bind) l1 = "Enter: rebind   Del: clear   Left/Right: primary / secondary";
        else if (cur != null && !cur.hint.isEmpty()) l1 = cur.hint;
        else l1 = "";
        text(0, l1, pad, fy, 0.85f, c1, 0);
        // Pending restart notes replace the gamepad hint line.
        if (!notes.isEmpty()) text(0, "Restart required: " + String.join(", ", notes),
                pad, fy + lineH * 1.1f, 0.85f, WARN, 0);
        else text(0, "Pad:  D-pad = move,  A = select, B = back, X = clear,  L1/R1 = tabs,  Start+Back = close",
                pad, fy + lineH * 1.1f, 0.78f, DIM, 0);
        text(0, "F5: 2D/3D   F8: fast forward   F3: status   F10 / Esc: close   Tab: next tab",
                pad, fy + lineH * 2.2f, 0.85f, TEXT, 0);

        // Reset every frame, so btnRects holds buttons only when composeModal calls buttons().
        btnRects = new float[0][];
        if (modal != Modal.NONE) composeModal();
    }

    /**
     * Layer 1 dims the whole panel, then draws a framed box 6.4 lines tall, 36% of the way down.
     */
    private void composeModal() {
        rect(1, 0, 0, panelW, bh, new Color(0, 0, 0, 0.55f));
        float w = panelW - 3 * pad, h = lineH * 6.4f;
        float x = (panelW - w) / 2, y = Math.round(bh * 0.36f);
        rect(1, x, y, w, h, new Color(0.08f, 0.09f, 0.14f, 1f));
        frame(1, x, y, w, h, ACCENT, Math.max(1, ui));
        float cx = x + w / 2;
        switch (modal) {
            case CAPTURE -> {
                String what = capItem.pad ? "a gamepad button" : "a key";
                text(1, "Press " + what + " for", cx, y + lineH * 0.7f, 1f, TEXT, 1);
                text(1, capItem.label + "  (" + (capSlot == 0 ? "primary" : "secondary") + ")",
                        cx, y + lineH * 1.8f, 1.1f, ACCENT, 1);
                text(1, "Backspace clears   Esc cancels", cx, y + lineH * 3.2f, 0.85f, DIM, 1);
                // Whole seconds left, rounded down and never negative.
                long left = Math.max(0, (capUntil - System.currentTimeMillis()) / 1000);
                text(1, capItem.pad ? "times out in " + left + " s" : "", cx, y + lineH * 4.2f, 0.8f, DIM, 1);
                btnRects = new float[0][];
            }
            case CONFLICT -> {
                OptionsMenu.Conflict c = conflict;
                text(1, c.name + " is already used by", cx, y + lineH * 0.7f, 1f, WARN, 1);
                text(1, c.other.label + " (slot " + (c.otherSlot + 1) + ")", cx, y + lineH * 1.7f, 1.1f, TEXT, 1);
                // The wording depends on whether the Conflict carries an old binding.
                text(1, c.old != null ? "Swap the two bindings?" : "Move it here?", cx, y + lineH * 2.8f, 0.9f, DIM, 1);
                buttons(y + lineH * 4.1f, cx, "Swap (Enter)", "Cancel (Esc)", 0);
            }
            default -> {
                text(1, "Quit the game?", cx, y + lineH * 0.9f, 1.15f, BAD, 1);
                text(1, "Progress since the last save is lost.", cx, y + lineH * 2.2f, 0.85f, DIM, 1);
                buttons(y + lineH * 4.0f, cx, "Cancel", "Quit", quitSel);
            }
        }
    }

    /**
     * Places two buttons centered on cx with a gap between them, and records their boxes for
     * clickModal. Index 0 is the left button.
     */
    private void buttons(float y, float cx, String a, String b, int selected) {
        float bwid = 150 * ui, bhei = lineH * 1.5f, gap = 14 * ui;
        float x0 = cx - bwid - gap / 2, x1 = cx + gap / 2;
        btnRects = new float[][]{{x0, y, bwid, bhei}, {x1, y, bwid, bhei}};
        rect(1, x0, y, bwid, bhei, selected == 0 ? SEL : FIELD);
        rect(1, x1, y, bwid, bhei, selected == 1 ? SEL : FIELD);
        text(1, a, x0 + bwid / 2, y + (bhei - lineH) / 2, 1f, TEXT, 1);
        text(1, b, x1 + bwid / 2, y + (bhei - lineH) / 2, 1f, TEXT, 1);
    }

    /**
     * Each layer draws its shapes, then its text, so layer 1's dim and dialog cover layer 0's
     * text. setToOrtho2D(0, bh, bw, -bh) puts y = 0 at the top, matching the layout coordinates.
     */
    private void flush() {
        // ShapeRenderer does not set blend state itself (SpriteBatch does in begin()).
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glViewport(0, 0, (int) bw, (int) bh);
        proj.setToOrtho2D(0, bh, bw, -bh);
        shapes.setProjectionMatrix(proj);
        batch.setProjectionMatrix(proj);
        for (int l = 0; l < 2; l++) {
            // batch.end() in drawTexts turns blending off, so it is re-enabled before each layer's
            // shapes. Otherwise layer 1's translucent dim would draw opaque.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            for (float[] r : shapeCmds[l]) {
                shapes.setColor(r[4], r[5], r[6], r[7]);
                shapes.rect(r[0], r[1], r[2], r[3]);
            }
            shapes.end();
            drawTexts(l);
        }
        font.getData().setScale(1f);
    }

    /**
     * Each string is measured at its own scale for alignment. It is drawn first as a black shadow
     * at 60% of its alpha, offset max(1, 0.8·ui) px down and right, then in its color.
     */
    private void drawTexts(int l) {
        float base = 1.12f * ui;
        batch.begin();
        for (Object[] t : textCmds[l]) {
            String s = (String) t[0];
            if (s.isEmpty()) continue;
            // Per-command scale is relative to the frame's base font scale of 1.12·ui.
            font.getData().setScale(base * (float) t[3]);
            gl.setText(font, s);
            float x = (float) t[1];
            int align = (int) t[5];
            if (align == 1) x -= gl.width / 2;
            else if (align == 2) x -= gl.width;
            Color c = (Color) t[4];
            font.setColor(0f, 0f, 0f, c.a * 0.6f);
            font.draw(batch, s, x + Math.max(1, ui * 0.8f), (float) t[2] + Math.max(1, ui * 0.8f));
            font.setColor(c);
            font.draw(batch, s, x, (float) t[2]);
        }
        batch.end();
    }

    // ---- start hint ----

    private void drawStartHint() {
        if (!showHint || hintDone) return;
        long now = System.currentTimeMillis();
        if (hintStart == 0) hintStart = now;
        if (now - hintStart > 9000) {
            hintDone = true;
            cfg.set("options.hintShown", "true");
            cfg.save();
            return;
        }
        // ui is recomputed here because render returns before its own scaling step while the panel
        // is closed.
        ui = Math.max(0.8f, Math.min(3f, bh / 720f));
        font.getData().setScale(1.05f * ui);
        String s = "F10: options    (gamepad: Start + Back)";
        gl.setText(font, s);
        float w = gl.width + 28 * ui, h = font.getLineHeight() + 16 * ui;
        // The hint box is centered horizontally and sits 22·ui above the bottom edge.
        float x = (bw - w) / 2, y = bh - h - 22 * ui;
        float a = Math.min(1f, Math.min((now - hintStart) / 400f, (hintStart + 9000 - now) / 600f));

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        proj.setToOrtho2D(0, bh, bw, -bh);
        shapes.setProjectionMatrix(proj);
        batch.setProjectionMatrix(proj);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0.04f, 0.05f, 0.08f, 0.82f * a);
        shapes.rect(x, y, w, h);
        shapes.setColor(0.40f, 0.70f, 1f, a);
        shapes.rect(x, y + h - 2 * ui, w, 2 * ui);
        shapes.end();
        batch.begin();
        font.setColor(0.93f, 0.93f, 0.95f, a);
        font.draw(batch, s, x + 14 * ui, y + 8 * ui);
        batch.end();
        font.getData().setScale(1f);
    }
}
