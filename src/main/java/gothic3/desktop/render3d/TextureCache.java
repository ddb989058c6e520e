package gothic3.desktop.render3d;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

/**
 * least-recently-used cache of GL textures per image; beyond 160 entries the
 * eldest texture is disposed.
 */
final class TextureCache implements TexSource {

    /**
     * access order makes get() refresh an entry; inserting the 161st image disposes and drops the
     * least recently fetched texture.
     */
    private final LinkedHashMap<Image, Texture> map =
            new LinkedHashMap<>(64, 0.75f, true) {
                protected boolean removeEldestEntry(
                        Map.Entry<Image, Texture> e) {
                    if (size() > 160) { e.getValue().dispose(); return true; }
                    return false;
                }
            };
    private Texture white; //unit white px for flat-colour quads

    public Texture get(Image im) {
        Texture t = map.get(im);
        if (t == null) {
            t = create(im.getPixelsInternal(), im.getWidth(), im.getHeight());
            map.put(im, t);
        }
        return t;
    }

    /** 1x1 white texture for untextured quads, so they stay in the shared batch */
    Texture white() {
        // white is kept outside the map, so eviction never disposes it.
        if (white == null) white = create(new int[]{0xFFFFFFFF}, 1, 1);
        return white;
    }

    static Texture create(int[] argb, int w, int h) {
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        //argb -> rgba
        int[] rgba = new int[w * h];
        // ARGB to RGBA, e.g. 0x80FF0000 becomes 0xFF000080.
        for (int i = 0; i < rgba.length; i++) rgba[i] = (argb[i] << 8) | (argb[i] >>> 24);
        ByteBuffer bb = pm.getPixels();
        bb.clear();
        ByteOrder old = bb.order();
        bb.order(ByteOrder.BIG_ENDIAN); //ints written big-endian give RGBA byte order
        bb.asIntBuffer().put(rgba);
        // the buffer's byte order and position are restored before Pixmap uploads it.
        bb.order(old);
        bb.position(0);
        Texture t = new Texture(pm);
        pm.dispose();
        // nearest filtering never blends neighbouring texels.
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        return t;
    }

    void dispose() {
        for (Texture t : map.values()) t.dispose();
        map.clear();
        if (white != null) white.dispose();
        white = null;
    }
}
