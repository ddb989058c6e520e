/*
 * Draws a setup and build-progress screen each frame by first queueing coloured rectangles and
 * text blocks into two lists, then painting them in one pass. render records the back-buffer size
 * and UI scale and creates the GL objects on first use. It then lays out either the jar-selection
 * view or the stage list, depending on the provider's state, tests the mouse against the buttons
 * just laid out, and paints. Keyboard, gamepad, stick and drop callbacks act only in NEED_JAR,
 * where they move the shared selection index or call into the provider. All layout is in
 * top-left-origin back-buffer pixels.
 */
package gothic3.desktop.byo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Align;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The full-screen UI: first-time setup (find/choose jar) and the build progress,
 * shown in the libGDX window. State transitions are driven by {@link GameProvider};
 * this class only composes, handles keyboard/gamepad/mouse navigation, and paints.
 */
public final class SetupScreen {

  /**
   * RGBA palette; colours with alpha below 1 rely on the blending that flush enables.
   */
  private static final Color BG = new Color(0.04f, 0.05f, 0.08f, 1f);
  private static final Color SEL = new Color(0.20f, 0.32f, 0.55f, 0.85f);
  private static final Color ACCENT = new Color(0.40f, 0.70f, 1.00f, 1f);
  private static final Color TEXT = new Color(0.93f, 0.93f, 0.95f, 1f);
  private static final Color DIM = new Color(0.58f, 0.60f, 0.66f, 1f);
  private static final Color WARN = new Color(1.00f, 0.72f, 0.28f, 1f);
  private static final Color BAD = new Color(1.00f, 0.45f, 0.40f, 1f);
  private static final Color GOOD = new Color(0.55f, 0.90f, 0.55f, 1f);
  private static final Color FIELD = new Color(1f, 1f, 1f, 0.09f);

  private final GameProvider gp;
  /**
   * Invoked by Escape, gamepad B and the third button, and by any activate index other than 0 or
   * 1.
   */
  private final Runnable quit;

  // GL
  private BitmapFont font;
  /**
   * Created together in init on the first render; dispose nulls only font, so a later render
   * creates all three again.
   */
  private SpriteBatch batch;
  private ShapeRenderer shapes;
  /**
   * Single layout object shared by text() measurement and right-aligned drawing in flush, so each
   * call overwrites the previous result.
   */
  private final GlyphLayout gl = new GlyphLayout();
  private final Matrix4 proj = new Matrix4();

  // Frame composition (back-buffer pixels, top-left origin)
  private final List<float[]> rects = new ArrayList<>(); // {x,y,w,h, r,g,b,a}
  /**
   * Entries hold boxed Float and Integer values that flush casts back by position, so the slot
   * order here and in flush must match.
   */
  private final List<Object[]> texts = new ArrayList<>(); // {string,x,y,wrap,scale,color,align}
  /**
   * ui is clamped to 0.8..3 in render.
   */
  private float bw, bh, ui; // back-buffer size and UI scale

  // Setup-screen buttons
  private int sel = 0;
  /**
   * Rebuilt by setupView on every frame and emptied by buildingView, so handleMouse only hit-tests
   * buttons from the current layout.
   */
  private float[][] btn = new float[0][]; // x,y,w,h
  private static final String[] BUTTONS = {"Choose jar...", "Search again", "Quit"};
  /**
   * Left-button state from the previous frame, used to detect a fresh press.
   */
  private boolean wasDown;
  private int stickDir; // last discrete stick direction (debounce to one step per flick)

  public SetupScreen(GameProvider gp, Runnable quit) {
    this.gp = gp;
    this.quit = quit;
  }

  public boolean active() {
    return gp.active();
  }

  // ---------------- input ----------------

  private boolean askingForJar() {
    return gp.state == GameProvider.State.NEED_JAR;
  }

  public void keyDown(int k) {
    switch (k) {
      case Input.Keys.UP:
      case Input.Keys.LEFT:
        nav(-1);
        break;
      case Input.Keys.DOWN:
      case Input.Keys.RIGHT:
      case Input.Keys.TAB:
        nav(1);
        break;
      case Input.Keys.ENTER:
      case Input.Keys.SPACE:
      case Input.Keys.NUMPAD_ENTER:
        activate(sel);
        break;
      case Input.Keys.ESCAPE:
        quit.run();
        break;
      default:
        break;
    }
  }

  /** Gamepad button (libGDX controller mapping names), active during setup only. */
  public void padButton(String name, boolean down) {
    if (!down) {
      return;
    }
    switch (name) {
      case "DPAD_UP":
      case "DPAD_LEFT":
        nav(-1);
        break;
      case "DPAD_DOWN":
      case "DPAD_RIGHT":
        nav(1);
        break;
      case "A":
        activate(sel);
        break;
      case "B":
        quit.run();
        break;
      default:
        break;
    }
  }

  /** Analog stick as discrete steps: moves one button per new direction (vertical axis first). */
  public void padStick(int x, int y) {
    // Vertical wins: y=1, x=-1 gives d=1. Holding the same direction repeats nothing, and
    // returning to 0 resets stickDir so the next flick counts again.
    int d = y != 0 ? y : x;
    if (d != 0 && d != stickDir) {
      nav(d);
    }
    stickDir = d;
  }

  private void nav(int d) {
    if (!askingForJar()) {
      return;
    }
    // Adding the length keeps the modulo non-negative: sel=0, d=-1 gives (0-1+3)%3 = 2, wrapping
    // to the last button.
    sel = (sel + d + BUTTONS.length) % BUTTONS.length;
  }

  private void activate(int i) {
    if (!askingForJar()) {
      return;
    }
    switch (i) {
      case 0:
        gp.openFileDialog();
        break;
      case 1:
        gp.rescan();
        break;
      default:
        quit.run();
        break;
    }
  }

  /** Drag-and-drop: files dropped onto the window. Picks the first .jar. */
  public void filesDropped(String[] files) {
    if (files == null || !askingForJar()) {
      return;
    }
    for (String f : files) {
      // Only the first .jar path is used and the rest are ignored; if no path ends in .jar, a
      // notice is set for the next frame.
      if (f.toLowerCase().endsWith(".jar")) {
        gp.choose(Paths.get(f));
        return;
      }
    }
    gp.notice = "That is not a .jar file.";
  }

  // ---------------- GL ----------------

  private void init() {
    // The flipped font draws downward from y, matching the inverted projection built in flush.
    font = new BitmapFont(true); // flipped => top-left origin
    font.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); // smooth glyphs when scaled
    batch = new SpriteBatch();
    shapes = new ShapeRenderer();
  }

  public void dispose() {
    if (font != null) {
      font.dispose();
    }
    if (batch != null) {
      batch.dispose();
    }
    if (shapes != null) {
      shapes.dispose();
    }
    font = null;
  }

  private void rect(float x, float y, float w, float h, Color c) {
    rects.add(new float[] {x, y, w, h, c.r, c.g, c.b, c.a});
  }

  /** Queues a text block; returns its measured height. align: 0=left, 1=center, 2=right (single line). */
  private float text(String s, float x, float y, float wrap, float scale, Color c, int align) {
    // Sets scale on the shared font data; the measured height includes wrapping at the given
    // width. Right alignment (2) is measured as left-aligned.
    font.getData().setScale(1.12f * ui * scale); // +12% text size for readability at any resolution
    gl.setText(font, s, c, wrap, align == 1 ? Align.center : Align.left, true);
    texts.add(new Object[] {s, x, y, wrap, scale, c, align});
    // Callers add this height to y to stack blocks vertically.
    return gl.height;
  }

  public void render(int backW, int backH) {
    this.bw = backW;
    this.bh = backH;
    if (font == null) {
      init();
    }
    // 1080 px gives 1.5; 480 px gives 0.67, clamped to 0.8; 4320 px gives 6, clamped to 3.
    this.ui = Math.max(0.8f, Math.min(3f, bh / 720f)); // UI scale vs a 720p baseline

    rects.clear();
    texts.clear();
    // compose must run before handleMouse so hit tests use this frame's button rectangles; a
    // selection change from the mouse shows on the next frame.
    compose();
    handleMouse();
    flush();
  }

  private void compose() {
    rect(0, 0, bw, bh, BG);
    // With bw=1920 and ui=1.5, pw = min(1804.8, 1200) = 1200, so x = 360 centres the panel.
    float pw = Math.min(bw * 0.94f, 800f * ui);
    float x = (bw - pw) / 2f;
    float pad = 18f * ui;
    float y = Math.max(14f * ui, bh * 0.04f); // small top margin, panel grows downward
    float w = pw - 2 * pad;

    // Accent strip + title
    rect(x, y - 6f * ui, pw, 3f * ui, ACCENT);
    y += 6f * ui;
    text("GOTHIC 3: THE BEGINNING", x + pad, y, w, 1.5f, ACCENT, 0);
    y += lineH(1.5f) + 2f * ui;

    GameProvider.State st = gp.state;
    // Every state not listed here, including SCANNING and NEED_JAR, falls through to the setup
    // view.
    if (st == GameProvider.State.BUILDING || st == GameProvider.State.NOTICE
        || st == GameProvider.State.READY) {
      buildingView(x + pad, y, w);
    } else {
      setupView(x + pad, y, w, st);
    }
  }

  /** Line height of the bitmap font at the given scale and current UI scale. */
  private float lineH(float scale) {
    // Changes the shared font scale as a side effect; flush resets it to 1 at the end.
    font.getData().setScale(1.12f * ui * scale);
    return font.getLineHeight();
  }

  private void setupView(float x, float y, float w, GameProvider.State st) {
    Properties p = gp.props;
    y += text("First-time setup", x, y, w, 1f, TEXT, 0) + 10f * ui;

    if (st == GameProvider.State.SCANNING) {
      y += text("Looking for your game jar...", x, y, w, 1f, DIM, 0);
      return;
    }

    y += text("This port does not contain the game. It builds it on this computer from your own "
        + "copy of the original mobile game (a .jar file). Nothing is uploaded; the result is "
        + "kept in your user data folder.", x, y, w, 0.9f, DIM, 0) + 12f * ui;

    // Requirement box: its text is measured first, then the background is sized to fit
    String name = p.getProperty("jar.name", "Gothic3-TheBeginning_s40v3a.jar");
    // Long.parseLong throws NumberFormatException if the property is present but not a plain
    // integer.
    long size = Long.parseLong(p.getProperty("jar.size", "0"));
    String sha = p.getProperty("jar.sha256", "");
    float boxY = y;
    // h is the running offset inside the box; each line is placed at y + h and adds its own height
    // plus spacing.
    float bx = x + 10f * ui, textW = w - 20f * ui, h = 0;
    y += 8f * ui;
    h += text("Please select this file:", bx, y + h, textW, 0.9f, DIM, 0) + 4f * ui;
    h += text(name, bx, y + h, textW, 1.1f, GOOD, 0) + 4f * ui;
    h += text(p.getProperty("jar.description", "") + ", "
        + String.format(Locale.ROOT, "%,d", size) + " bytes", bx, y + h, textW, 0.9f, TEXT, 0)
        + 2f * ui;
    // A 64-character hash shows as its first 8 characters, "...", and the last 4; values of 16
    // characters or fewer are shown whole.
    h += text("SHA-256 " + (sha.length() > 16
        ? sha.substring(0, 8) + "..." + sha.substring(sha.length() - 4) : sha),
        bx, y + h, textW, 0.9f, TEXT, 0) + 6f * ui;
    h += text("Use your own copy, for example from a phone backup. Other builds (such as the "
        + "452x416 or the multiscreen version) do not work.", bx, y + h, textW, 0.85f, DIM, 0)
        + 4f * ui;
    // Queued after its text, but flush draws every rectangle before any text, so the box still
    // appears behind it.
    rect(x, boxY, w, h + 16f * ui, FIELD); // requirement box behind the text
    // The box is h + 16 tall: 8 units of inset above the text from the earlier y increment and the
    // rest below, followed by a 10-unit gap.
    y = boxY + h + 16f * ui + 10f * ui;

    // Error
    String err = gp.error;
    if (err != null) {
      float eh = text(err, x + 10 * ui, y + 6 * ui, w - 20 * ui, 0.85f, BAD, 0);
      rect(x, y, w, eh + 12 * ui, new Color(0.45f, 0.12f, 0.10f, 0.45f));
      rect(x, y, 3 * ui, eh + 12 * ui, BAD);
      y += eh + 12 * ui + 10 * ui;
    }
    String note = gp.notice;
    if (note != null) {
      y += text(note, x, y, w, 0.85f, WARN, 0) + 8f * ui;
    }

    // Buttons, laid out horizontally
    float buttonH = Math.round(lineH(1f) * 1.7f);
    float gap = 14f * ui;
    // Example: w=1164, ui=1.5, gap=21 gives (1164-42)/3 = 374 px per button; rounding keeps the
    // edges on whole pixels.
    float buttonW = Math.round((w - 2 * gap) / BUTTONS.length); // shared width, gaps line up
    btn = new float[BUTTONS.length][];
    for (int i = 0; i < BUTTONS.length; i++) {
      float buttonX = x + i * (buttonW + gap);
      // Stored for handleMouse hit tests; coordinates are back-buffer pixels.
      btn[i] = new float[] {buttonX, y, buttonW, buttonH};
      rect(buttonX, y, buttonW, buttonH, i == sel ? SEL : FIELD);
      if (i == sel) {
        rect(buttonX, y + buttonH - 3 * ui, buttonW, 3 * ui, ACCENT);
      }
      // The x passed is the button centre, and align 1 draws the text centred within buttonW.
      text(BUTTONS[i], buttonX + buttonW / 2f, y + (buttonH - lineH(1f)) / 2f + 3 * ui,
          buttonW, 1f, TEXT, 1);
    }
    y += buttonH + 12 * ui;

    y += text("Up/Down + Enter (gamepad: D-pad + A)   |   or drop the .jar onto this window"
        + "   |   or start with --jar <path>", x, y, w, 0.80f, DIM, 0) + 12f * ui;

    // The searched-folders list is hidden while an error is shown.
    if (!gp.searched.isEmpty() && err == null) {
      StringBuilder sb = new StringBuilder("No copy found in: ");
      for (int i = 0; i < gp.searched.size(); i++) {
        sb.append(i > 0 ? ", " : "").append(gp.searched.get(i));
      }
      text(sb.toString(), x, y, w, 0.75f, DIM, 0);
    }
  }

  private void buildingView(float x, float y, float w) {
    btn = new float[0][];
    y += text("Preparing the game", x, y, w, 1f, TEXT, 0) + 4f * ui;
    y += text("from " + gp.jarName + " - this happens once, later starts are instant.",
        x, y, w, 0.9f, DIM, 0) + 16f * ui;

    // Outside BUILDING, cur is past the last index, so every stage is drawn as done.
    int cur = gp.state == GameProvider.State.BUILDING ? gp.stage : GameProvider.STAGES.length;
    long now = System.currentTimeMillis();
    for (int i = 0; i < GameProvider.STAGES.length; i++) {
      Color c = i < cur ? GOOD : (i == cur ? ACCENT : DIM);
      String mark = i < cur ? "done" : (i == cur ? "..." : "");
      rect(x, y + lineH(1f) * 0.15f, 4 * ui, lineH(1f) * 0.7f, c);
      text(GameProvider.STAGES[i], x + 16 * ui, y, w, 1f, i == cur ? TEXT : c, 0);
      // The current stage shows its detail and whole elapsed seconds (integer division); align 2
      // anchors the text's right edge at x + w.
      text(i == cur ? gp.detail + "  " + ((now - gp.stageStartMs) / 1000) + " s" : mark, x + w,
          y + lineH(1f) * 0.1f, w, 0.85f, c, 2);
      y += lineH(1f) * 1.5f;
    }
    y += 14f * ui;

    if (gp.notice != null) {
      y += text(gp.notice, x, y, w, 0.9f, WARN, 0) + 6f * ui;
    }
    if (gp.state == GameProvider.State.READY) {
      text("Starting the game...", x, y, w, 1f, ACCENT, 0);
    }

    // Indeterminate progress bar
    float t = (now % 1600) / 1600f;
    rect(x, bh - 30f * ui, w, 3f * ui, FIELD);
    rect(x + w * 0.8f * t, bh - 30f * ui, w * 0.2f, 3f * ui, ACCENT);
  }

  /** Mouse hover/click on the setup buttons (window coordinates -> back buffer). */
  private void handleMouse() {
    if (!askingForJar() || btn.length == 0 || Gdx.input == null) {
      return;
    }
    // Window coordinates are scaled to back-buffer pixels: with a 960-wide window and a 1920 back
    // buffer, mx = getX * 2. Math.max avoids dividing by zero.
    float mx = Gdx.input.getX() * bw / Math.max(1f, Gdx.graphics.getWidth());
    float my = Gdx.input.getY() * bh / Math.max(1f, Gdx.graphics.getHeight());
    boolean down = Gdx.input.isButtonPressed(Input.Buttons.LEFT);
    for (int i = 0; i < btn.length; i++) {
      float[] r = btn[i];
      if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + r[3]) {
        // A click is either the library's just-pressed flag or a down edge against wasDown. Either
        // one activates the button under the pointer.
        if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT) || (down && !wasDown)) {
          sel = i;
          activate(i);
        } else if (!down && (Gdx.input.getDeltaX() + Gdx.input.getDeltaY()) != 0) {
          sel = i;
        }
      }
    }
    // Stored after the loop so the next frame can detect a new press.
    wasDown = down;
  }

  private void flush() {
    Gdx.gl.glViewport(0, 0, (int) bw, (int) bh);
    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    // Pixel-space, top-left origin (the bitmap font is flipped to match)
    proj.setToOrtho2D(0, bh, bw, -bh);
    shapes.setProjectionMatrix(proj);
    batch.setProjectionMatrix(proj);

    // All rectangles are drawn before all text, so text always lies on top regardless of the order
    // it was queued.
    shapes.begin(ShapeRenderer.ShapeType.Filled);
    for (float[] r : rects) {
      shapes.setColor(r[4], r[5], r[6], r[7]);
      shapes.rect(r[0], r[1], r[2], r[3]);
    }
    shapes.end();

    Gdx.gl.glEnable(GL20.GL_BLEND);
    batch.begin();
    for (Object[] t : texts) {
      String s = (String) t[0];
      float x = (Float) t[1], y = (Float) t[2], wrap = (Float) t[3], scale = (Float) t[4];
      int align = (Integer) t[6];
      Color c = (Color) t[5];
      font.getData().setScale(1.12f * ui * scale);
      // Shadow offset scales with the UI but is never below one pixel.
      float dx = Math.max(1f, ui * 0.8f);
      if (align == 2) {
        // Right-aligned: position by the measured width
        gl.setText(font, s);
        font.setColor(0, 0, 0, c.a * 0.6f);
        font.draw(batch, s, x - gl.width + dx, y + dx);
        font.setColor(c);
        font.draw(batch, s, x - gl.width, y);
        continue;
      }
      // Each text is drawn twice: a dark, offset shadow first, then the coloured text
      float left = align == 1 ? x - wrap / 2f : x;
      int ha = align == 1 ? Align.center : Align.left;
      font.setColor(0, 0, 0, c.a * 0.6f);
      font.draw(batch, s, left + dx, y + dx, wrap, ha, true);
      font.setColor(c);
      font.draw(batch, s, left, y, wrap, ha, true);
    }
    batch.end();
    // Resets the shared scale so no later user of the font inherits the last text's scale.
    font.getData().setScale(1f);
  }
}
