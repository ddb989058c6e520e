/*
 * Defines the rows an options tab holds. The base class gives defaults: a selectable row with no
 * key, not a slider, and no-op input handlers. Header is an unselectable label, Action runs a
 * Runnable when activated, Bind only reports a key, and Setting reads its value from a live
 * supplier or the menu config and writes changes through the menu. Setting acts as a choice when
 * values is set and as a slider otherwise. Setters such as hint, restart, choice and slider return
 * the same object so they can be chained.
 */
package gothic3.desktop.options;

import gothic3.desktop.Config;

import java.util.Locale;
import java.util.function.Supplier;

/** One row in an options tab. Subclasses supply their value text and handle input. */
abstract class Item {
    final String label;
    String hint = "";
    /**
     * Set only through restart(), which returns the row for chaining.
     */
    boolean restart;
    String startText;

    Item(String label) {
        this.label = label;
    }

    /** True if the cursor should land on this row. */
    boolean selectable() {
        return true;
    }

    /**
     * Text shown as the row's value; labels-only rows return an empty string.
     */
    abstract String text();

    /** Moves the value one step in direction dir. */
    void step(int dir) {
    }

    void activate() {
    }

    boolean isSlider() {
        return false;
    }

    float frac() {
        return 0f;
    }

    void setFrac(float f) {
    }

    String key() {
        return null;
    }

    void reset() {
    }

    Item restart() {
        restart = true;
        return this;
    }

    Item hint(String h) {
        hint = h;
        return this;
    }

    static final class Header extends Item {
        Header(String t) {
            super(t);
        }

        @Override
        boolean selectable() {
            return false;
        }

        @Override
        String text() {
            return "";
        }
    }

    static final class Action extends Item {
        final Runnable run;
        boolean danger;

        Action(String l, Runnable r) {
            super(l);
            run = r;
        }

        Action danger() {
            danger = true;
            return this;
        }

        @Override
        String text() {
            return "";
        }

        @Override
        void activate() {
            run.run();
        }
    }

    static final class Bind extends Item {
        final String midp;
        final boolean pad;

        Bind(String name, String l, boolean pad) {
            super(l);
            midp = name;
            this.pad = pad;
        }

        @Override
        String text() {
            return "";
        }

        @Override
        String key() {
            // The prefix comes from the pad flag, e.g. midp "jump" with pad true gives "pad.jump".
            return (pad ? "pad." : "key.") + midp;
        }
    }

    static final class Setting extends Item {
        final String key;
        /**
         * Null values marks a slider; values and shown are parallel arrays matched by index.
         */
        String[] values;
        String[] shown;
        double min;
        double max;
        double step;
        int decimals;
        final OptionsMenu menu;
        /**
         * When set, raw reads from this supplier instead of the menu config.
         */
        Supplier<String> live;

        Setting(OptionsMenu m, String l, String key) {
            super(l);
            menu = m;
            this.key = key;
        }

        Setting choice(String[] v, String[] s) {
            values = v;
            shown = s;
            return this;
        }

        Setting toggle() {
            // Stored as "false"/"true" but shown as "off"/"on".
            return choice(new String[]{"false", "true"}, new String[]{"off", "on"});
        }

        Setting slider(double lo, double hi, double st) {
            min = lo;
            max = hi;
            step = st;
            // Decimal places follow the step: 1 gives 0, 0.5 gives 1, 0.05 gives 2.
            decimals = st >= 1 ? 0 : (st >= 0.1 ? 1 : 2);
            return this;
        }

        Setting live(Supplier<String> s) {
            live = s;
            return this;
        }

        String raw() {
            return live != null ? live.get() : menu.cfg.get(key);
        }

        private int index() {
            String cur = raw();
            // Matching ignores case; a value that is not listed gives -1.
            for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(cur)) return i;
            return -1;
        }

        private double number() {
            try {
                return Double.parseDouble(raw());
            } catch (NumberFormatException e) {
                // Text that does not parse as a number is treated as the slider minimum.
                return min;
            }
        }

        private String fmt(double v) {
            return String.format(Locale.ROOT, "%." + decimals + "f", v);
        }

        @Override
        String key() {
            return key;
        }

        @Override
        boolean isSlider() {
            return values == null;
        }

        @Override
        String text() {
            if (values == null) return fmt(number());
            int i = index();
            // A value that is not in the list is shown as its raw text.
            return i < 0 ? raw() : shown[i];
        }

        @Override
        void step(int dir) {
            if (values != null) {
                int i = index();
                int n = values.length;
                // Wraps around: with 4 values, index 3 stepping forward gives 0, and index 0
                // stepping back gives 3; an unknown value goes to the first entry forward or the
                // last backward.
                i = i < 0 ? (dir > 0 ? 0 : n - 1) : ((i + dir + n) % n);
                menu.change(key, values[i]);
            } else {
                // Snaps to the step grid and then clamps, e.g. 1.03 with step 0.05 and dir 1 gives
                // 1.08/0.05 = 21.6, which rounds to 22 and yields 1.10.
                double v = Math.max(min, Math.min(max, Math.round((number() + dir * step) / step) * step));
                menu.change(key, fmt(v));
            }
        }

        @Override
        void activate() {
            // Activating a choice advances it by one; activating a slider does nothing.
            if (values != null) step(1);
        }

        @Override
        float frac() {
            // Position of the clamped value within the range, e.g. min 0.5, max 2.0 and value 1.25
            // give 0.5; choices report 0.
            return values != null ? 0f : (float) ((Math.max(min, Math.min(max, number())) - min) / (max - min));
        }

        @Override
        void setFrac(float f) {
            // Clamps f to [0, 1] and maps it onto the range, then snaps to the step, e.g. range
            // 0..24, step 0.5 and f 0.3 give 7.2, which snaps to "7.0".
            double v = min + Math.max(0f, Math.min(1f, f)) * (max - min);
            v = Math.max(min, Math.min(max, Math.round(v / step) * step));
            String s = fmt(v);
            // Writes only when the formatted text changes, so dragging within one step does not
            // call change again.
            if (!s.equals(fmt(number()))) menu.change(key, s);
        }

        @Override
        void reset() {
            // Keys without a config default are left unchanged.
            String d = Config.defaultOf(key);
            if (d != null) menu.change(key, d);
        }
    }
}
