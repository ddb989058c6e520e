package gothic3.desktop;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

/**
 * Symbolic MIDP key names -> key codes, as targeted by the gamepad/keyboard input layer.
 * Independent of LibGDX.
 */
public final class MidpKey
{
   private MidpKey() {}

   /** Fixed D-pad / softkey / keypad names -> code. */
   public static final Map<String, Integer> BY_NAME = new LinkedHashMap<>();
   static
   {
      BY_NAME.put("UP", -1); BY_NAME.put("DOWN", -2); BY_NAME.put("LEFT", -3);
      BY_NAME.put("RIGHT", -4); BY_NAME.put("FIRE", -5);
      BY_NAME.put("SOFT_LEFT", -6); BY_NAME.put("SOFT_RIGHT", -7);
      // Numeric keypad: codes are the character values '0'..'9'.
      for (int i = 0; i <= 9; i++) BY_NAME.put("NUM" + i, Canvas.KEY_NUM0 + i);
      BY_NAME.put("STAR", Canvas.KEY_STAR); BY_NAME.put("POUND", Canvas.KEY_POUND);
   }

   /** Resolve a config key name (e.g. "UP", "NUM5") to its MIDP key code. */
   public static int parse(String s)
   {
      String n = s.trim().toUpperCase();
      Integer v = BY_NAME.get(n);
      if (v != null) return v;
      // Any integer is accepted, so "53" gives 53 and "-5" gives -5. Anything else that is not a
      // known name throws.
      try { return Integer.parseInt(n); }   // allow a raw code as an escape hatch
      catch (NumberFormatException e) { throw new IllegalArgumentException("Unknown MIDP key: " + s); }
   }
}
