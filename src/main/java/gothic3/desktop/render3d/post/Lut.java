package gothic3.desktop.render3d.post;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import gothic3.desktop.Config;

import java.io.File;
import java.io.InputStream;

/**
 * Loads a 3D-grading LUT into a single ready-to-sample GL texture. A strip LUT is a 2D texture holding
 * a 16³ cube unwrapped along blue: 16 tiles of 16×16 side by side, giving a 256×16 image. The shader
 * rebuilds the 3D lookup from two adjacent tiles.
 *
 * <p>A {@code .png} strip in the config dir's {@code luts/} folder overrides a bundled one of the same
 * name at {@code post/luts/} on the classpath.
 */
public final class Lut {
    private Lut() {}

    /** Load {@code name.png} from the user dir (preferred) else the bundled {@code post/luts/}. Returns a
     *  {@link Texture} ready to sample (linear filter, clamp), or null if it can't be found / isn't a
     *  valid 256×16 strip (logged, never thrown). */
    public static Texture load(String name) {
        // A name containing a slash or ".." returns null without a log line.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("..")) return null; // no path tricks
        try {
            File user = new File(new File(Config.configDir(), "luts"), name + ".png");
            Pixmap pm;
            // A directory with that name does not count, and the bundled copy is tried instead.
            if (user.isFile()) {
                pm = new Pixmap(new FileHandle(user));
            } else {
                // The path has no leading slash because it goes through the class loader.
                // try-with-resources closes the stream, including on the not-found return.
                try (InputStream in = Lut.class.getClassLoader().getResourceAsStream("post/luts/" + name + ".png")) {
                    if (in == null) { System.err.println("[post] LUT '" + name + "' not found"); return null; }
                    byte[] b = in.readAllBytes();
                    pm = new Pixmap(b, 0, b.length);
                }
            }
            // The shader assumes 16 tiles of 16x16. Any other size would misplace every lookup.
            if (pm.getWidth() != 256 || pm.getHeight() != 16) {
                System.err.println("[post] LUT '" + name + "' must be a 256x16 strip, got "
                        + pm.getWidth() + "x" + pm.getHeight());
                pm.dispose();
                return null;
            }
            Texture t = new Texture(pm);
            pm.dispose();
            // Linear filter blends red and green within a tile; the shader blends the two blue tiles itself.
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // ClampToEdge on both axes, never wrap.
            t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // The caller owns the returned texture and must dispose it.
            return t;
        } catch (Throwable e) { // Catch every failure mode (file / decode), fail soft to "no LUT".
            System.err.println("[post] LUT '" + name + "': " + e);
            return null;
        }
    }
}
