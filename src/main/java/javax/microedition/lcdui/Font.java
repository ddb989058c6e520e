/*
 * Supplies MIDP fonts backed by two bundled TrueType files, with one instance per face/style/size
 * triple. Each instance derives an AWT font at 10, 12 or 14 px and takes its ascent and descent
 * from it. Characters are rasterised on first use into a shared scratch image, and the inked
 * pixels are cropped into a cached mask. Width queries sum the cached advances, while drawGlyphs
 * plots each mask pixel through Graphics and can add an underline. The face is stored and reported
 * but does not affect the derived font.
 */
package javax.microedition.lcdui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * MIDP 2.0 {@code javax.microedition.lcdui.Font} implemented through the real
 * platform font (AWT), with per-glyph bitmap caching. The MIDP style/size pair
 * maps onto fixed-size derivations of the bundled Liberation Sans fonts.
 *
 * <p>Text is drawn with anti-aliasing disabled so glyphs stay sharp and
 * screen-aligned.
 */
public final class Font {

    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;

    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;

    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    public static final int FONT_STATIC_TEXT = 0;
    public static final int FONT_INPUT_TEXT = 1;

    /** Fixed point sizes (px) per MIDP size class: small, medium, large. */
    private static final float[] PX = {10f, 12f, 14f};

    /**
     * Keyed by the packed value built in getFont and accessed only inside that class-synchronized
     * method.
     */
    private static final Map<Integer, Font> CACHE = new HashMap<>();

    // Bundled base fonts, loaded once and derived per style/size.
    private static java.awt.Font baseRegular;
    /**
     * Set together with baseRegular in loadBase, so the null check on baseRegular covers both.
     */
    private static java.awt.Font baseBold;

    private final int face, style, size;
    private final int ascent, descent, height;
    private final java.awt.Font awt;
    private final FontMetrics fm;

    /** Cached per-glyph bitmap (alpha mask) + metrics, for fast draw. */
    static final class Glyph {
        int advance;
        int ox, oy, w, h;       // draw offset relative to the pen and the line top
        boolean[] bits;         // w*h coverage
    }

    /**
     * One slot per char value, so every char indexes directly, filled lazily by glyph().
     */
    private final Glyph[] glyphs = new Glyph[65536];
    private final BufferedImage scratch;
    private final Graphics2D sg;
    private final int pad;

    private Font(int face, int style, int size) {
        this.face = face;
        this.style = style;
        this.size = size;
        loadBase();
        // SIZE_SMALL maps to index 0 (10 px) and SIZE_LARGE to 2 (14 px); anything else gets 12
        // px.
        int idx = (size == SIZE_SMALL) ? 0 : (size == SIZE_LARGE) ? 2 : 1;
        boolean bold = (style & STYLE_BOLD) != 0;
        // Bold is chosen by base file, italic by AWT style; underline is not part of the AWT font
        // and is drawn in drawGlyphs.
        int awtStyle = (style & STYLE_ITALIC) != 0 ? java.awt.Font.ITALIC : java.awt.Font.PLAIN;
        awt = (bold ? baseBold : baseRegular).deriveFont(awtStyle, PX[idx]);
        // The margin around each rasterised glyph; for 12 px the scratch is 48 by 36, with the pen
        // at x 12.
        pad = (int) PX[idx];
        scratch = new BufferedImage(pad * 4, pad * 3, BufferedImage.TYPE_INT_ARGB);
        sg = scratch.createGraphics();
        // With anti-aliasing off, pixels come out almost fully opaque or clear, which suits the
        // 128 alpha threshold in glyph().
        sg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        sg.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        sg.setFont(awt);
        fm = sg.getFontMetrics();
        ascent = fm.getAscent();
        descent = fm.getDescent();
        // Height includes leading, so it can exceed the ascent plus descent that the glyph offsets
        // use.
        height = ascent + descent + fm.getLeading();
    }

    /**
     * Static synchronized with a null check, so the files load once; any failure becomes an
     * unchecked exception.
     */
    private static synchronized void loadBase() {
        if (baseRegular != null) return;
        try {
            baseRegular = load("gothic3/platform/fonts/LiberationSans-Regular.ttf");
            baseBold = load("gothic3/platform/fonts/LiberationSans-Bold.ttf");
        } catch (Exception e) {
            throw new RuntimeException("Cannot load bundled fonts", e);
        }
    }

    private static java.awt.Font load(String res) throws Exception {
        try (InputStream in = Font.class.getClassLoader().getResourceAsStream(res)) {
            return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
        }
    }

    // ---- factories ----------------------------------------------------------------

    public static synchronized Font getFont(int face, int style, int size) {
        if (face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL)
            throw new IllegalArgumentException("face");
        if (size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE)
            throw new IllegalArgumentException("size");
        // Accepts 0 through 7, meaning any combination of bold, italic and underlined.
        if (style < 0 || style > (STYLE_BOLD | STYLE_ITALIC | STYLE_UNDERLINED))
            throw new IllegalArgumentException("style");
        // For example, proportional (64), bold (1), small (8) packs to 4194304 + 256 + 8 =
        // 4194568.
        int key = (face << 16) | (style << 8) | size;
        return CACHE.computeIfAbsent(key, k -> new Font(face, style, size));
    }

    public static Font getDefaultFont() {
        return getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
    }

    /**
     * The specifier is ignored; every value returns the default font.
     */
    public static Font getFont(int fontSpecifier) {
        return getDefaultFont();
    }

    // ---- queries ------------------------------------------------------------------

    public int getStyle() { return style; }

    public int getSize() { return size; }

    public int getFace() { return face; }

    /**
     * True only for style 0, so an underlined-only font is not plain.
     */
    public boolean isPlain() { return style == STYLE_PLAIN; }

    public boolean isBold() { return (style & STYLE_BOLD) != 0; }

    public boolean isItalic() { return (style & STYLE_ITALIC) != 0; }

    public boolean isUnderlined() { return (style & STYLE_UNDERLINED) != 0; }

    public int getHeight() { return height; }

    public int getBaselinePosition() { return ascent; }

    public int charWidth(char ch) {
        return glyph(ch).advance;
    }

    public int charsWidth(char[] ch, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > ch.length)
            throw new StringIndexOutOfBoundsException();
        int w = 0;
        for (int i = 0; i < length; i++) w += glyph(ch[offset + i]).advance;
        return w;
    }

    public int stringWidth(String str) {
        int w = 0;
        for (int i = 0; i < str.length(); i++) w += glyph(str.charAt(i)).advance;
        return w;
    }

    public int substringWidth(String str, int offset, int len) {
        // A negative offset or an end past the string makes substring throw before any measuring.
        return stringWidth(str.substring(offset, offset + len));
    }

    // ---- glyph rasterisation ------------------------------------------------------

    synchronized Glyph glyph(char c) {
        // Synchronized on the instance because every call reuses the same scratch image and
        // graphics.
        Glyph g = glyphs[c];
        if (g != null) return g;
        g = new Glyph();
        g.advance = fm.charWidth(c);
        // The scratch is cleared to transparent first so the previous glyph's pixels cannot be
        // counted.
        sg.setComposite(AlphaComposite.Clear);
        sg.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
        sg.setComposite(AlphaComposite.SrcOver);
        sg.setColor(Color.WHITE);
        int baseY = pad + ascent;
        sg.drawString(String.valueOf(c), pad, baseY);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        int sw = scratch.getWidth(), sh = scratch.getHeight();
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                // A pixel with alpha of 128 or more counts as ink and widens the bounding box.
                if ((scratch.getRGB(x, y) >>> 24) >= 128) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // A glyph with no ink, such as a space, leaves maxX at -1, so bits stays null and only the
        // advance is used.
        if (maxX >= 0) {
            g.w = maxX - minX + 1;
            g.h = maxY - minY + 1;
            // offsets relative to the pen position and the top of the line
            g.ox = minX - pad;
            g.oy = minY - pad;
            g.bits = new boolean[g.w * g.h];
            for (int y = 0; y < g.h; y++)
                for (int x = 0; x < g.w; x++)
                    g.bits[y * g.w + x] = (scratch.getRGB(minX + x, minY + y) >>> 24) >= 128;
        }
        glyphs[c] = g;
        return g;
    }

    /** Draw a glyph run's pixels at (penX, top) into {@code gr} (baseline = top+ascent). */
    void drawGlyphs(Graphics gr, String s, int penX, int top) {
        for (int i = 0; i < s.length(); i++) {
            Glyph g = glyph(s.charAt(i));
            if (g.bits != null) {
                int gx = penX + g.ox;
                int gy = top + g.oy;
                for (int y = 0; y < g.h; y++)
                    for (int x = 0; x < g.w; x++)
                        if (g.bits[y * g.w + x]) gr.plot(gx + x, gy + y);
            }
            // The pen moves by the advance even when the glyph has no pixels.
            penX += g.advance;
        }
        if ((style & STYLE_UNDERLINED) != 0) {
            int w = 0;
            for (int i = 0; i < s.length(); i++) w += glyph(s.charAt(i)).advance;
            // The underline spans the run one row below the baseline; for a start of 5 and a width
            // of 20 it covers x 5 to 24.
            gr.hline(penX - w, penX - 1, top + ascent + 1);
        }
    }
}
