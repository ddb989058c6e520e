package gothic3.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

/** The graphics presets, read from the render3d/presets.properties table: every preset - low,
 *  medium, high or ultra - and every value lives in that table. Applying a preset writes each
 *  configured key through the given setter. */
public final class GraphicsPresets
{
   private GraphicsPresets() {}

   /** Preset columns, in file order. */
   public static final String[] NAMES = { "low", "medium", "high", "ultra" };
   /** Reported when the live settings match no preset. */
   public static final String CUSTOM = "custom";

   /** The lone preset-valued key (it chooses the bloom variant). */
   private static final String POST_PRESET = "post.preset";

   /** key, then one value per NAMES column, with "-" for 'leave untouched'. */
   private static List<String[]> rows;

   /**
    * Loaded once and cached. A missing or unreadable table is cached as an empty list and is never
    * retried, so apply then writes nothing.
    */
   private static synchronized List<String[]> rows()
   {
      if (rows != null) return rows;
      List<String[]> out = new ArrayList<>();
      try (InputStream in = GraphicsPresets.class.getResourceAsStream("/render3d/presets.properties"))
      {
         if (in == null) throw new IOException("render3d/presets.properties not found");
         BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         String line;
         while ((line = r.readLine()) != null)
         {
            // Everything from '#' onward is dropped, so no key or value can contain '#'.
            int h = line.indexOf('#');
            if (h >= 0) line = line.substring(0, h);
            line = line.trim();
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            // Lines with no '=' are skipped without a warning.
            if (eq < 0) continue;
            // For example, "a = 1|2|3|4" gives key "a" with cells 1, 2, 3 and 4. split drops
            // trailing empty strings, so a row ending in "|" counts too few cells and is rejected.
            String[] cells = line.substring(eq + 1).split("\\|");
            if (cells.length != NAMES.length)
            {
               System.err.println("[presets] bad row (need " + NAMES.length + " columns): " + line);
               continue;
            }
            // Column 0 holds the key, so the value for NAMES[i] sits at i + 1, matching what
            // column() returns.
            String[] row = new String[NAMES.length + 1];
            row[0] = line.substring(0, eq).trim();
            for (int i = 0; i < NAMES.length; i++) row[i + 1] = cells[i].trim();
            out.add(row);
         }
      }
      catch (IOException e)
      {
         System.err.println("[presets] cannot read the preset table: " + e);
      }
      rows = out;
      return out;
   }

   /** Column of a (case-insensitive) preset name, or -1. */
   private static int column(String name)
   {
      for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equalsIgnoreCase(name)) return i + 1;
      return -1;
   }

   /** A row that applies in this column: not 'untouched', and known to the app settings. */
   private static boolean active(String[] row, int col) { return !row[col].equals("-") && Config.defaultOf(row[0]) != null; }

   /** True when two value strings are the same setting (numbers compare numerically: "2.50"
    *  holds the same as "2.5"). */
   private static boolean same(String a, String b)
   {
      if (a.equalsIgnoreCase(b)) return true;
      // Numeric strings match within 1e-6. Non-numeric strings match only case-insensitively, and
      // any parse failure means the values differ.
      try { return Math.abs(Double.parseDouble(a) - Double.parseDouble(b)) < 1e-6; }
      catch (NumberFormatException e) { return false; }
   }

   /** Apply a preset: write each configured key into the settings.
    *
    *  post.preset is the one preset-valued key, so applying must not inherit a filter from
    *  wherever the setting happened to start: reset it to "subtle" first, write everything
    *  else, then set post.preset LAST. */
   public static void apply(String name, BiConsumer<String, String> setter)
   {
      int col = column(name);
      if (col < 0) return;
      String post = null;
      // The reset to "subtle" happens only when this column sets post.preset. A "-" or unknown row
      // leaves the setting alone.
      for (String[] row : rows()) if (row[0].equals(POST_PRESET) && active(row, col)) setter.accept(POST_PRESET, "subtle");
      for (String[] row : rows())
         if (active(row, col))
         {
            if (row[0].equals(POST_PRESET)) post = row[col];
            else setter.accept(row[0], row[col]);
         }
      if (post != null) setter.accept(POST_PRESET, post);
   }

   /** The first preset whose every active row matches the live settings, or CUSTOM. */
   public static String current(Config cfg)
   {
      // Columns are tried in NAMES order, so when two presets agree on every active row, the
      // earlier one is reported.
      for (int c = 1; c <= NAMES.length; c++)
      {
         boolean ok = true;
         for (String[] row : rows())
            if (active(row, c) && !same(cfg.get(row[0]), row[c])) { ok = false; break; }
         if (ok) return NAMES[c - 1];
      }
      return CUSTOM;
   }

   /** Checks that the high column sits on the engine defaults key for key. Returns the drifts. */
   public static List<String> highVsDefaults()
   {
      List<String> bad = new ArrayList<>();
      int col = column("high");
      for (String[] row : rows())
      {
         String d = Config.defaultOf(row[0]);
         // Rows marked "-" and keys that Config does not know are skipped, not reported.
         if (d != null && !row[col].equals("-") && !same(d, row[col]))
            bad.add(row[0] + ": high=" + row[col] + " default=" + d);
      }
      return bad;
   }

   /** Capitalized preset name. */
   public static String label(String name)
   {
      // Only the first character is upper-cased ("ultra" gives "Ultra"). An empty name comes back
      // as it is.
      return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
   }
}
