package gothic3.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;

import gothic3.desktop.byo.SetupScreen;
import gothic3.desktop.options.OptionsOverlay;
import gothic3.desktop.render3d.Renderer3D;
import gothic3.desktop.render3d.editor.TileEditor;
import gothic3.platform.RenderConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps desktop keys AND controllers to MIDP key codes via {@link InputState} (source-tagged,
 * multi-source). The overlay toggle is a separate non-game key, handled before the game map.
 */
public final class InputHandler extends InputAdapter
{
   private final InputState state;
   /** LibGDX keycode -> MIDP key code (rebuildable when bindings are edited live). */
   private final Map<Integer, Integer> keyMap = new HashMap<>();
   /** Pad button name -> MIDP key code. */
   private final Map<String, Integer> padMap = new HashMap<>();
   private volatile boolean stickEnabled;
   private volatile float deadzone;
   private volatile int ffKey = Input.Keys.F8;          // fast-forward key (or -1 = off)
   private volatile String ffPad = "R_STICK";           // pad button name (or "" = off)
   private Config ffConfig;                             // for the fast-forward target speed
   private OptionsOverlay options;                      // in-game options panel (F10 / Back+Start)
   private boolean startHeld, backHeld;                 // hold Back+Start to open options
   private final Runnable toggleFullscreen;
   private Runnable toggleOverlay = () -> {};
   private Runnable toggleView3d = () -> {};
   private Runnable reload3d = () -> {};
   private Runnable toggleEditor = () -> {};
   private TileEditor editor;                            // the tile-hole carver (owns keys while open)
   private int stickX, stickY;                          // current synthetic D-pad dirs, -1/0/+1

   // The boot setup owns all input while active.
   private SetupScreen setup;                           // null unless this launch runs the setup
   /**
    * Bindings are read here, so the maps are filled before the first event arrives.
    */
   public InputHandler(Config cfg, InputState state, Runnable toggleFullscreen)
   {
      this.state = state;
      this.toggleFullscreen = toggleFullscreen;
      reloadBindings(cfg);
   }

   /** (Re)read all key/pad bindings from the config, so changes take effect live without a
    *  restart. */
   public void reloadBindings(Config cfg)
   {
      // The maps are cleared first so a removed binding stops working. A key bound under two MIDP
      // names keeps the later one in BY_NAME order, because put overwrites.
      keyMap.clear();
      padMap.clear();
      for (Map.Entry<String, Integer> e : MidpKey.BY_NAME.entrySet())
      {
         for (String k : cfg.list("key." + e.getKey()))
         {
            int gk = keyByName(k);
            if (gk < 0) System.err.println("[input] unknown key name in config: " + k);
            else keyMap.put(gk, e.getValue());
         }
         for (String b : cfg.list("pad." + e.getKey()))
            padMap.put(b.toUpperCase(), e.getValue());
      }
      stickEnabled = cfg.getBool("pad.stick.enabled");
      deadzone = cfg.getFloat("pad.stick.deadzone", 0.5f);
      String fk = cfg.props.getProperty("fastforward.key", "F8").trim();
      // An empty value turns the key off. An unknown name also yields -1, so after the warning it
      // is off too, since -1 matches no keycode.
      ffKey = fk.isEmpty() ? -1 : keyByName(fk);
      if (!fk.isEmpty() && ffKey < 0) System.err.println("[input] unknown key name in config: fastforward.key = " + fk);
      // Upper-cased to match buttonName. An empty value turns off the pad toggle.
      ffPad = cfg.props.getProperty("fastforward.pad", "R_STICK").trim().toUpperCase();
      ffConfig = cfg;
   }

   /** Toggle between 1x and the game.fastForwardSpeed setting (clamped to 2x..8x, 3x by
    *  default). */
   public void toggleFastForward()
   {
      // Any speed above 1x drops back to 1x, and only 1x jumps to the target. A setting of 12
      // clamps to 8, and a setting of 1 clamps to 2.
      int cur = RenderConfig.speed();
      int target = ffConfig == null ? 3
         : Math.max(2, Math.min(8, ffConfig.getInt("game.fastForwardSpeed", 3)));
      RenderConfig.setSpeed(cur > 1 ? 1 : target);
   }

   /** Attach the options panel so in-game keys can open/drive it. */
   public InputHandler optionsScreen(OptionsOverlay o) { this.options = o; return this; }

   /** MIDP keycode bound to a GDX key (0 if none). */
   public int midpFor(int gdxKey) { Integer c = keyMap.get(gdxKey); return c == null ? 0 : c; }
   /** Bind the boot setup screen. It takes over input while it is running. */
   public InputHandler setupScreen(SetupScreen s) { this.setup = s; return this; }
   private boolean setupActive() { return setup != null && setup.active(); }

   private boolean optionsOpen() { return options != null && options.isOpen(); }

   /** Drain every held game key AND reset the synthetic D-pad, so a key held down can't stay
    *  stuck. */
   public void releaseAllInput()
   {
      state.releaseAll();
      stickX = 0;
      stickY = 0;
   }

   public InputHandler overlayToggle(Runnable r) { this.toggleOverlay = r; return this; }

   /** Register the 3D-view toggle and the area-reload action (F5 / F6). */
   public InputHandler view3dKeys(Runnable toggle, Runnable reload)
   {
      this.toggleView3d = toggle;
      this.reload3d = reload;
      return this;
   }

   /** Register the tile-hole editor toggle (F7) and its instance. While it is open it owns the
    *  keys. */
   public InputHandler editorKeys(Runnable toggle, TileEditor ed)
   {
      this.toggleEditor = toggle;
      this.editor = ed;
      return this;
   }

   private boolean editorOpen() { return editor != null && editor.isOpen(); }

   /**
    * Resolve a Java {@link Input.Keys} constant *name* to its code by asking LibGDX, with no
    * version-specific mapping table. Matching is tolerant of case/underscores/spaces so the
    * config can say "LEFT_BRACKET", "Numpad 5", or "NUMPAD_5".
    */
   // Built once from LibGDX itself (code -> name), so it tracks the installed version
   // with no hand-maintained mapping table. Codes without a name are skipped.
   private static Map<String, Integer> names;

   public static int keyByName(String n)
   {
      if (names == null)
      {
         names = new HashMap<>();
         // Only codes 0..255 are scanned. putIfAbsent keeps the lowest code when two codes share a
         // normalized name.
         for (int i = 0; i < 256; i++)
         {
            String s;
            try { s = Input.Keys.toString(i); }
            catch (RuntimeException e) { continue; }   // unnamed code in this range
            if (s != null) names.putIfAbsent(norm(s), i);
         }
      }
      // Normalizing lets "Numpad 5", "NUMPAD_5" and "numpad5" all hit the same entry.
      Integer v = names.get(norm(n));
      if (v != null) return v;
      // Fallback for a field name that the scanned names lack: "left bracket" is tried as
      // LEFT_BRACKET. The result is -1 when neither lookup resolves.
      try { return Input.Keys.class.getField(n.trim().toUpperCase().replace(' ', '_')).getInt(null); }
      catch (ReflectiveOperationException e) { return -1; }
   }

   /** Canonical key for matching: drop underscores and spaces, uppercase. */
   private static String norm(String s) { return s.replace("_", "").replace(" ", "").toUpperCase(); }

   /**
    * Wire gamepads via LibGDX {@link Controller}s. Buttons carry through auto-mapping;
    * the left stick is synthesized into D-pad presses iff {@code pad.stick.enabled}.
    */
   public void installControllers()
   {
      Controllers.addListener(new ControllerAdapter()
      {
         @Override public void connected(Controller c)
         {
            System.err.println("[input] controller connected: " + c.getName());
         }

         @Override public void disconnected(Controller c)
         {
            System.err.println("[input] controller disconnected: " + c.getName());
            // A pad can vanish while the stick is held, so the synthetic directions are released
            // here.
            setStick(0, 0);   // drop any held synthetic directions
         }

         @Override public boolean buttonDown(Controller c, int buttonCode) { return pad(c, buttonCode, true); }
         @Override public boolean buttonUp(Controller c, int buttonCode)   { return pad(c, buttonCode, false); }

         @Override public boolean axisMoved(Controller c, int axisCode, float value)
         {
            ControllerMapping m = c.getMapping();
            if (setupActive())
            { // sticks drive the setup menu lists
               // Menus use a fixed 0.5 threshold, not the configured deadzone. Each axis event
               // updates only its own axis, and the other axis keeps its last direction.
               int d = value > 0.5f ? 1 : (value < -0.5f ? -1 : 0);
               if (axisCode == m.axisLeftX)      { stickX = d; setup.padStick(stickX, stickY); }
               else if (axisCode == m.axisLeftY) { stickY = d; setup.padStick(stickX, stickY); }
               return true;
            }
            if (optionsOpen())
            { // the panel owns the stick, not the game's D-pad
               int d = value > 0.5f ? 1 : (value < -0.5f ? -1 : 0);
               if (axisCode == m.axisLeftX)      { stickX = d; options.padStick(stickX, stickY); }
               else if (axisCode == m.axisLeftY) { stickY = d; options.padStick(stickX, stickY); }
               return true;
            }
            // With the stick disabled, axis events go unhandled and nothing is pressed.
            if (!stickEnabled) return false;
            // With a deadzone of 0.5, a value of 0.6 gives +1, -0.3 gives 0 and -0.7 gives -1.
            int dir = value > deadzone ? 1 : (value < -deadzone ? -1 : 0);
            if (axisCode == m.axisLeftX)      setStick(dir, stickY);
            else if (axisCode == m.axisLeftY) setStick(stickX, dir);
            return true;
         }
      });
   }

   /** Update the synthetic D-pad: release the old direction, press the new one
    *  (MIDP codes: UP -1, DOWN -2, LEFT -3, RIGHT -4). */
   private void setStick(int x, int y)
   {
      // The old direction is released before the new one is pressed, so a flip from -1 to +1
      // releases LEFT, then presses RIGHT. Everything is tagged "stick", so a keyboard hold on the
      // same code keeps its press in InputState.
      if (x != stickX)
      {
         if (stickX != 0) state.release("stick", stickX < 0 ? -3 : -4);
         if (x != 0)      state.press("stick", x < 0 ? -3 : -4);
         stickX = x;
      }
      if (y != stickY)
      {
         if (stickY != 0) state.release("stick", stickY < 0 ? -1 : -2);
         if (y != 0)      state.press("stick", y < 0 ? -1 : -2);
         stickY = y;
      }
   }

   private boolean pad(Controller c, int code, boolean down)
   {
      return padButton(buttonName(c.getMapping(), code), down);
   }

   /**
    * Drive one pad button by name, exactly as the matching {@link #buttonDown}/{@link #buttonUp}
    * callback would.
    */
   public boolean padButton(String name, boolean down)
   {
      // Buttons that buttonName cannot map arrive as null and are left unhandled.
      if (name == null) return false;
      // The setup screen owns the pad for its whole run; the options panel owns it while open.
      if (setupActive()) { setup.padButton(name, down); return true; }
      // Start and Back are tracked before the options check, so the chord works in either press
      // order.
      if (name.equals("START")) startHeld = down;
      else if (name.equals("BACK")) backHeld = down;
      // The press that completes the chord only opens or closes the panel (as F10 does). It
      // reaches neither the panel nor the game, unless the panel is waiting for a button to bind.
      if (down && startHeld && backHeld && options != null && !options.capturing())
      { // hold Back+Start to open or close the options panel
         options.toggle();
         return true;
      }
      if (optionsOpen())
      { // the panel steals the whole pad while open so the game doesn't react underneath
         options.padButton(name, down);
         return true;
      }
      // Both press and release are consumed, so a fast-forward button never reaches padMap even if
      // it is also bound there.
      if (!ffPad.isEmpty() && name.equals(ffPad))  // fast-forward: each press toggles
      {
         if (down) toggleFastForward();
         return true;
      }
      Integer code = padMap.get(name);
      if (code == null) return false;
      // The source carries the button name, so two buttons bound to one code each hold it until
      // both are released.
      if (down) state.press("pad:" + name, code);
      else      state.release("pad:" + name, code);
      return true;
   }

   /**
    * The first matching field wins. Buttons not listed here (for example, triggers) give null.
    */
   private static String buttonName(ControllerMapping m, int c)
   {
      if (c == m.buttonA) return "A";
      if (c == m.buttonB) return "B";
      if (c == m.buttonX) return "X";
      if (c == m.buttonY) return "Y";
      if (c == m.buttonBack) return "BACK";
      if (c == m.buttonStart) return "START";
      if (c == m.buttonL1) return "L1";
      if (c == m.buttonR1) return "R1";
      if (c == m.buttonLeftStick) return "L_STICK";
      if (c == m.buttonRightStick) return "R_STICK";
      if (c == m.buttonDpadUp) return "DPAD_UP";
      if (c == m.buttonDpadDown) return "DPAD_DOWN";
      if (c == m.buttonDpadLeft) return "DPAD_LEFT";
      if (c == m.buttonDpadRight) return "DPAD_RIGHT";
      return null;
   }

   /**
    * The order of checks sets precedence: setup, rebind capture, fullscreen, function keys,
    * options panel, editor, camera, then game bindings.
    */
   @Override
   public boolean keyDown(int keycode)
   {
      // The setup screen owns the keyboard for its whole run; only the fullscreen key (F11)
      // gets past it.
      if (setupActive() && keycode != Input.Keys.F11)
      {
         setup.keyDown(keycode);
         return true;
      }
      // While the options panel is capturing a rebind keypress, it swallows the key — return
      // before the fullscreen check so e.g. Enter can be bound.
      if (options != null && options.capturing())
      {
         options.keyDown(keycode);
         return true;
      }
      // F11 or Alt+Enter toggles fullscreen.
      if (keycode == Input.Keys.F11
         || (keycode == Input.Keys.ENTER && (Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT))))
      {
         toggleFullscreen.run();
         return true;
      }
      // When fast-forward is off, ffKey is -1 and never equals a keycode.
      if (keycode == ffKey) { toggleFastForward(); return true; }       // e.g. F8
      if (keycode == Input.Keys.F3) { toggleOverlay.run(); return true; } // overlay
      if (keycode == Input.Keys.F5) { toggleView3d.run(); return true; } // 3D map view
      if (keycode == Input.Keys.F6) { reload3d.run(); return true; }     // reload area
      if (keycode == Input.Keys.F10 && options != null)                  // options panel
      {
         if (!editorOpen()) options.toggle();   // F10 must not reach under the editor
         return true;
      }
      if (keycode == Input.Keys.F7)                                      // the tile-hole editor
      {
         if (!optionsOpen()) toggleEditor.run();   // an open panel holds its keys until closed
         return true;
      }
      // The options panel owns the whole keyboard while it is open — its nav keys don't leak
      // to the game.
      if (optionsOpen()) { options.keyDown(keycode); return true; }
      if (editorOpen())
      {
         // The editor owns the keyboard while open; keys it doesn't use still drive the camera.
         if (!editor.keyDown(keycode)) camKey(keycode);
         return true;
      }
      // 3D-view camera controls, then the emulated game keys.
      if (camKey(keycode)) return true;
      // The source is tagged per keycode, so two keyboard keys bound to the same MIDP code release
      // independently.
      Integer code = keyMap.get(keycode);
      if (code == null) return false;
      state.press("key:" + keycode, code);
      return true;
   }

   /** Camera keys of the 3D view. Returns whether the key was a camera key. */
   private static boolean camKey(int k)
   {
      // Outside the 3D view these keys fall through to the game bindings.
      if (!RenderConfig.view3d()) return false;
      switch (k)
      {
         case Input.Keys.HOME:          Renderer3D.resetCamera();    return true;
         case Input.Keys.MINUS:         Renderer3D.adjust(0, 1, 0);  return true;
         case Input.Keys.EQUALS:        case Input.Keys.PLUS: Renderer3D.adjust(0, -1, 0); return true;
         case Input.Keys.LEFT_BRACKET:  Renderer3D.adjust(0, 0, -2); return true;
         case Input.Keys.RIGHT_BRACKET: Renderer3D.adjust(0, 0, 2);  return true;
         case Input.Keys.PAGE_UP:       Renderer3D.adjust(2, 0, 0);  return true;
         case Input.Keys.PAGE_DOWN:     Renderer3D.adjust(-2, 0, 0); return true;
         default:                       return false;
      }
   }

   /** Mouse wheel adjusts the 3D camera along its second axis, as -/+ do. */
   @Override
   public boolean scrolled(float amountX, float amountY)
   {
      if (optionsOpen()) { options.scrolled(amountY); return true; }   // wheel navigates the panel
      if (editorOpen() && editor.scrolled(amountX, amountY)) return true; // editor grabbed the wheel
      if (!RenderConfig.view3d()) return false;
      Renderer3D.adjust(0, amountY, 0);
      return true;
   }

   @Override
   public boolean touchDown(int screenX, int screenY, int pointer, int button)
   {
      // The options panel swallows pointer presses while open.
      if (optionsOpen()) return true;
      // The tile-hole editor owns the cursor while open.
      return editorOpen() && editor.touchDown(screenX, screenY, pointer, button);
   }

   @Override
   public boolean touchUp(int screenX, int screenY, int pointer, int button)
   {
      return editorOpen() || optionsOpen();   // swallow releases while the editor or panel is open
   }

   @Override
   public boolean keyUp(int keycode)
   {
      // The editor, options and fast-forward keys act on key-down only.
      if (keycode == Input.Keys.F7 || keycode == Input.Keys.F10 || keycode == ffKey) return true;
      // The options panel navigates on keyDown; swallow key-ups while it is open.
      if (optionsOpen()) return true;
      // While the tile editor is open, only the release of a bound game key gets through, so
      // a key held from before the editor opened cannot stay stuck.
      if (editorOpen())
      {
         Integer code = keyMap.get(keycode);
         if (code != null) state.release("key:" + keycode, code);
         return true;
      }
      // Key-down of these keys in the 3D view went to the camera and pressed nothing, so their
      // release is swallowed too.
      if (RenderConfig.view3d()) // camera keys aren't emulated-key bindings: swallow them
      {                          // while the 3D view is active
         switch (keycode)
         {
            case Input.Keys.PAGE_UP: case Input.Keys.PAGE_DOWN: case Input.Keys.MINUS: case Input.Keys.EQUALS:
            case Input.Keys.PLUS: case Input.Keys.LEFT_BRACKET: case Input.Keys.RIGHT_BRACKET: case Input.Keys.HOME:
               return true;
         }
      }
      // F3, F5 and F6 are consumed on key-down, so their key-ups must not reach the bindings.
      if (keycode == Input.Keys.F3 || keycode == Input.Keys.F5 || keycode == Input.Keys.F6) return true;
      Integer code = keyMap.get(keycode);
      if (code == null) return false;
      state.release("key:" + keycode, code);
      return true;
   }
}
