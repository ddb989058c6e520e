/*
 * Rasterises MIDP drawing calls into a caller-supplied ARGB int array that is bw pixels wide and
 * bh tall. Translation and clip are held in absolute buffer coordinates, and updateClip derives
 * the x0..x1 and y0..y1 bounds that every primitive tests against. Public methods add tx/ty first,
 * then write through hline, fillAbs, plot, or directly into buf. While capture mode is on,
 * fillRect and drawRegion hand their geometry to DrawCapture, and the other shape, RGB and copy
 * primitives draw nothing. Text is positioned by anchor here and passed to Font.drawGlyphs
 * together with this object.
 */
package javax.microedition.lcdui;

import gothic3.platform.scene3d.DrawCapture;

import java.util.Arrays;

/**
 * MIDP {@code Graphics} drawing context, backed by an ARGB
 * {@code int[]}. All coordinates are relative to a translated, clipped
 * origin. Primitive drawing uses the current colour (alpha 255);
 * {@link #drawImage} honours the source pixels' own alpha.
 */
public class Graphics {

    /**
     * Anchor bits are OR-ed together. Every anchor handler tests HCENTER before RIGHT, so HCENTER
     * wins if both are set. LEFT and TOP need no adjustment because x and y are already the
     * top-left corner.
     */
    public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8;
    public static final int TOP = 16, BOTTOM = 32, BASELINE = 64;
    public static final int SOLID = 0, DOTTED = 1;

    /**
     * Row-major layout: pixel (x, y) is at index y * bw + x. The constructor stores the caller's
     * array reference, so drawing shows up directly in that array.
     */
    private final int[] buf;
    private final int bw, bh;
    private int tx, ty;                 // translation
    /**
     * Stored with the translation in effect when the clip was set, so a later translate does not
     * move the clip. getClipX and getClipY subtract the current translation again.
     */
    private int clipX, clipY, clipW, clipH; // absolute clip
    /**
     * Half-open bounds clamped to the buffer, with x1 >= x0 and y1 >= y0, so an empty clip makes
     * every loop run zero times.
     */
    private int x0, y0, x1, y1;         // absolute intersected bounds
    /**
     * The alpha byte is 0xFF: both setColor paths force it, and so does the initial value.
     */
    private int color = 0xFF000000;
    private int stroke = SOLID;
    private Font font = Font.getDefaultFont();

    /**
     * When true, nothing is drawn into the pixel buffer; filled rectangles and
     * image regions are recorded through {@link DrawCapture} instead.
     */
    private boolean capturing;

    public void setCapture(boolean on) { capturing = on; }

    /** Clears the whole buffer to transparent. */
    public void clearTransparent() { Arrays.fill(buf, 0); }

    /**
     * Package-private; the initial clip is the whole buffer.
     */
    Graphics(int[] buf, int w, int h) {
        this.buf = buf; bw = w; bh = h;
        setClip(0, 0, w, h);
    }

    // --- translation / colour / font / stroke / clip ---------------------

    public void translate(int x, int y) { tx += x; ty += y; }
    public int getTranslateX() { return tx; }
    public int getTranslateY() { return ty; }

    public int getColor() { return color & 0xFFFFFF; }
    public int getRedComponent() { return (color >> 16) & 0xFF; }
    public int getGreenComponent() { return (color >> 8) & 0xFF; }
    public int getBlueComponent() { return color & 0xFF; }
    /**
     * Integer average, e.g. pure red gives (255 + 0 + 0) / 3 = 85.
     */
    public int getGrayScale() { return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3; }

    /**
     * Any alpha bits passed in are discarded and replaced by 0xFF.
     */
    public void setColor(int rgb) { color = 0xFF000000 | (rgb & 0xFFFFFF); }
    public void setColor(int r, int g, int b) {
        if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) throw new IllegalArgumentException();
        color = 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    public void setGrayScale(int v) {
        if (v < 0 || v > 255) throw new IllegalArgumentException();
        setColor(v, v, v);
    }

    public Font getFont() { return font; }
    public void setFont(Font f) { font = (f != null) ? f : Font.getDefaultFont(); }

    public int getStrokeStyle() { return stroke; }
    public void setStrokeStyle(int s) {
        if (s != SOLID && s != DOTTED) throw new IllegalArgumentException();
        stroke = s;
    }

    public int getClipX() { return clipX - tx; }
    public int getClipY() { return clipY - ty; }
    /**
     * Width and height are returned as set, not clamped to the buffer.
     */
    public int getClipWidth() { return clipW; }
    public int getClipHeight() { return clipH; }

    public void setClip(int x, int y, int w, int h) {
        // Negative sizes become an empty clip instead of an error.
        if (w < 0) w = 0; if (h < 0) h = 0;
        clipX = x + tx; clipY = y + ty; clipW = w; clipH = h;
        updateClip();
    }

    public void clipRect(int x, int y, int w, int h) {
        // MIDP clipRect intersects with the current clip
        int ax = x + tx, ay = y + ty;
        // Intersects with the current clip, using long sums so that edges near Integer.MAX_VALUE
        // cannot wrap. Example: clip (0,0,100,100) and clipRect(50,80,100,50) give x 50..100 and y
        // 80..100, so the new clip is 50 wide and 20 high.
        int nx0 = Math.max(clipX, ax);
        int ny0 = Math.max(clipY, ay);
        int nx1 = (int) Math.min((long) clipX + clipW, (long) ax + Math.max(w, 0));
        int ny1 = (int) Math.min((long) clipY + clipH, (long) ay + Math.max(h, 0));
        clipX = nx0; clipY = ny0;
        clipW = Math.max(0, nx1 - nx0);
        clipH = Math.max(0, ny1 - ny0);
        updateClip();
    }

    private void updateClip() {
        // Example: clip (-10,5,30,500) on a 240x320 buffer gives x0=0, x1=20, y0=5, y1=320.
        x0 = Math.max(0, clipX);
        y0 = Math.max(0, clipY);
        x1 = (int) Math.min(bw, (long) clipX + clipW);
        y1 = (int) Math.min(bh, (long) clipY + clipH);
        if (x1 < x0) x1 = x0;
        if (y1 < y0) y1 = y0;
    }

    // --- pixel primitives ------------------------------------------------

    void plot(int ax, int ay) {
        // In capture mode, pixel writes are suppressed here, so every caller of plot, hline and
        // fillAbs is silenced too.
        if (capturing) return;
        if (ax >= x0 && ax < x1 && ay >= y0 && ay < y1) {
            buf[ay * bw + ax] = color;
        }
    }

    void hline(int ax0, int ax1, int ay) {
        if (capturing) return;
        if (ay < y0 || ay >= y1) return;
        // Both ends are inclusive, which is why b is clamped to x1 - 1 and the fill end is b + 1.
        int a = Math.max(ax0, x0), b = Math.min(ax1, x1 - 1);
        if (a > b) return;
        int o = ay * bw;
        Arrays.fill(buf, o + a, o + b + 1, color);
    }

    private void fillAbs(int ax, int ay, int w, int h) {
        if (capturing) return;
        // The far edges are computed as long values so that a huge w or h cannot overflow before
        // clamping.
        long ex = (long) ax + w, ey = (long) ay + h;
        int a = Math.max(ax, x0), b = (int) Math.min(ex, x1);
        int c = Math.max(ay, y0), d = (int) Math.min(ey, y1);
        if (a >= b || c >= d) return;
        for (int y = c; y < d; y++) {
            int o = y * bw;
            Arrays.fill(buf, o + a, o + b, color);
        }
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // The recorded rectangle is translated but not clipped.
        if (capturing) { DrawCapture.rect(color, x + tx, y + ty, w, h); return; }
        fillAbs(x + tx, y + ty, w, h);
    }

    /**
     * Outlines cover w+1 by h+1 pixels. The dotted path passes untranslated coordinates because
     * drawLine adds the translation itself.
     */
    public void drawRect(int x, int y, int w, int h) {
        if (w < 0 || h < 0) return;
        if (stroke == DOTTED) {
            drawLine(x, y, x + w, y);
            drawLine(x + w, y, x + w, y + h);
            drawLine(x + w, y + h, x, y + h);
            drawLine(x, y + h, x, y);
            return;
        }
        int ax = x + tx, ay = y + ty;
        hline(ax, ax + w, ay);
        // With h == 0 only one row is drawn. The vertical sides cover rows ay+1 to ay+h-1,
        // skipping the corners the two hlines already drew. Example: h=2 gives sides on row ay+1
        // only.
        if (h > 0) hline(ax, ax + w, ay + h);
        if (h > 1) { fillAbs(ax, ay + 1, 1, h - 1); if (w > 0) fillAbs(ax + w, ay + 1, 1, h - 1); }
    }

    /**
     * Both endpoints are drawn. Solid horizontal and vertical lines take the row-fill fast paths.
     */
    public void drawLine(int xa, int ya, int xb, int yb) {
        int ax = xa + tx, ay = ya + ty, bx = xb + tx, by = yb + ty;
        if (stroke == SOLID) {
            if (ay == by) { hline(Math.min(ax, bx), Math.max(ax, bx), ay); return; }
            if (ax == bx) { fillAbs(ax, Math.min(ay, by), 1, Math.abs(by - ay) + 1); return; }
        }
        // Bresenham
        int dx = Math.abs(bx - ax), dy = -Math.abs(by - ay);
        int sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1;
        int err = dx + dy, n = 0;
        while (true) {
            // In dotted mode only even-numbered steps are plotted, so the start pixel is drawn and
            // every second pixel after it.
            if (stroke != DOTTED || (n & 1) == 0) plot(ax, ay);
            n++;
            if (ax == bx && ay == by) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; ax += sx; }
            if (e2 <= dx) { err += dx; ay += sy; }
        }
    }

    /**
     * Scans the clipped bounding box and evaluates three edge functions in long arithmetic. A
     * pixel is filled unless it lies on the negative side of one edge and the positive side of
     * another, so either winding order works and edge pixels are included.
     */
    public void fillTriangle(int xa, int ya, int xb, int yb, int xc, int yc) {
        if (capturing) return;
        int ax = xa + tx, ay = ya + ty, bx = xb + tx, by = yb + ty, cx = xc + tx, cy = yc + ty;
        int minY = Math.min(ay, Math.min(by, cy)), maxY = Math.max(ay, Math.max(by, cy));
        int minX = Math.min(ax, Math.min(bx, cx)), maxX = Math.max(ax, Math.max(bx, cx));
        for (int y = Math.max(minY, y0); y <= maxY && y < y1; y++) {
            for (int x = Math.max(minX, x0); x <= maxX && x < x1; x++) {
                long d1 = (long)(x - bx) * (ay - by) - (long)(ax - bx) * (y - by);
                long d2 = (long)(x - cx) * (by - cy) - (long)(bx - cx) * (y - cy);
                long d3 = (long)(x - ax) * (cy - ay) - (long)(cx - ax) * (y - ay);
                boolean neg = d1 < 0 || d2 < 0 || d3 < 0;
                boolean pos = d1 > 0 || d2 > 0 || d3 > 0;
                if (!(neg && pos)) buf[y * bw + x] = color;
            }
        }
    }

    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        arc(x, y, w, h, startAngle, arcAngle, true);
    }
    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        arc(x, y, w, h, startAngle, arcAngle, false);
    }

    /**
     * Tests pixel centres against the ellipse inscribed in the box. Angle 0 points right, and
     * angles increase counter-clockwise because dy is negated for the downward screen y. A
     * negative sweep runs clockwise from start.
     */
    private void arc(int x, int y, int w, int h, int start, int sweep, boolean fill) {
        if (capturing) return;
        if (w < 0 || h < 0) return;
        double cx = x + tx + w / 2.0, cy = y + ty + h / 2.0;
        double rx = w / 2.0, ry = h / 2.0;
        // Rows and columns run through y+h and x+w inclusive, which covers h+1 by w+1 pixels.
        int lo = Math.max(y + ty, y0), hi = Math.min(y + ty + h, y1 - 1);
        for (int py = lo; py <= hi; py++) {
            for (int px = Math.max(x + tx, x0); px <= Math.min(x + tx + w, x1 - 1); px++) {
                // The 0.5 floor keeps a zero-sized box from dividing by zero.
                double dx = (px + 0.5 - cx) / Math.max(rx, 0.5);
                double dy = (py + 0.5 - cy) / Math.max(ry, 0.5);
                double d = dx * dx + dy * dy;
                // The outline is a ring in normalised distance, e.g. w=h=20 keeps d between 0.9
                // and 1.0.
                boolean in = fill ? d <= 1.0 : (d <= 1.0 && d >= (1.0 - 2.0 / Math.max(1, Math.min(w, h))));
                if (!in) continue;
                double ang = Math.toDegrees(Math.atan2(-dy, dx));
                if (ang < 0) ang += 360.0;
                double rel = sweep >= 0 ? ang - start : start - ang;
                // Folds rel into [0, 360). Example: start 350, pixel angle 10, sweep 30 gives
                // -340, which folds to 20, and 20 <= 30 so the pixel is drawn.
                rel = ((rel % 360.0) + 360.0) % 360.0;
                if (Math.abs(sweep) >= 360 || rel <= Math.abs(sweep)) buf[py * bw + px] = color;
            }
        }
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        if (w <= 0 || h <= 0) return;
        roundRect(x, y, w, h, aw, ah, true);
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        if (w < 0 || h < 0) return;
        // Widened by one pixel so that the outline spans w+1 by h+1, as drawRect does.
        roundRect(x, y, w + 1, h + 1, aw, ah, false);
    }

    private void roundRect(int x, int y, int w, int h, int aw, int ah, boolean fill) {
        if (capturing) return;
        // Corner radii are capped at half the box. Pixels outside the four corner zones get d = 0
        // and are always inside.
        double rx = Math.min(Math.abs(aw), w) / 2.0;
        double ry = Math.min(Math.abs(ah), h) / 2.0;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // inside if within corner ellipses for the four corner regions
                double dx = 0, dy = 0;
                // Example: aw=10 gives rx=5, and pixel 0 gives dx=(5-0.5)/5=0.9. With dy also 0.9,
                // d=1.62 and that corner pixel is cut. The 1e-9 floor handles a zero arc size.
                if (px + 0.5 < rx) dx = (rx - (px + 0.5)) / Math.max(rx, 1e-9);
                else if (px + 0.5 > w - rx) dx = ((px + 0.5) - (w - rx)) / Math.max(rx, 1e-9);
                if (py + 0.5 < ry) dy = (ry - (py + 0.5)) / Math.max(ry, 1e-9);
                else if (py + 0.5 > h - ry) dy = ((py + 0.5) - (h - ry)) / Math.max(ry, 1e-9);
                double d = dx * dx + dy * dy;
                boolean in = d <= 1.0;
                if (in && !fill) {
                    // outline: only pixels that are edge-ish
                    in = (px == 0 || py == 0 || px == w - 1 || py == h - 1) || d > 0.7;
                }
                // Goes through plot, so each pixel is clipped individually.
                if (in) plot(x + tx + px, y + ty + py);
            }
        }
    }

    public void drawString(String str, int x, int y, int anchor) {
        drawSubstring(str, 0, str.length(), x, y, anchor);
    }

    public void drawSubstring(String str, int offset, int length, int x, int y, int anchor) {
        // An out-of-range substring raises the string index exception that MIDP expects.
        if (offset < 0 || length < 0 || offset + length > str.length()) throw new StringIndexOutOfBoundsException();
        text(str.substring(offset, offset + length), x, y, anchor);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        text(String.valueOf(c), x, y, anchor);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
        if (offset < 0 || length < 0 || offset + length > data.length) throw new ArrayIndexOutOfBoundsException();
        text(new String(data, offset, length), x, y, anchor);
    }

    private void text(String s, int x, int y, int anchor) {
        int w = font.stringWidth(s);
        int ax = x + tx, ay = y + ty;
        // Example: a 40-pixel-wide string anchored HCENTER at x=100 starts at 80. Only BOTTOM and
        // BASELINE move y; other vertical bits leave y as the top.
        if ((anchor & HCENTER) != 0) ax -= w / 2;
        else if ((anchor & RIGHT) != 0) ax -= w;
        if ((anchor & BOTTOM) != 0) ay -= font.getHeight();
        else if ((anchor & BASELINE) != 0) ay -= font.getBaselinePosition();
        font.drawGlyphs(this, s, ax, ay);
    }

    // --- images & RGB ----------------------------------------------------

    static int[] srcCoord(int t, int dx, int dy, int w, int h) {
        switch (t) {
            case 0: return new int[]{dx, dy};
            case 1: return new int[]{dx, h - 1 - dy};
            case 2: return new int[]{w - 1 - dx, dy};
            case 3: return new int[]{w - 1 - dx, h - 1 - dy};
            case 4: return new int[]{dy, dx};
            case 5: return new int[]{dy, h - 1 - dx};
            case 6: return new int[]{w - 1 - dy, dx};
            case 7: return new int[]{w - 1 - dy, h - 1 - dx};
            default: throw new IllegalArgumentException("transform");
        }
    }

    /**
     * Draws the whole image with transform 0.
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) throw new NullPointerException();
        drawRegion(img, 0, 0, img.width, img.height, 0, x, y, anchor);
    }

    public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int xd, int yd, int anchor) {
        if (src == null) throw new NullPointerException();
        if (transform < 0 || transform > 7) throw new IllegalArgumentException("transform");
        if (w < 0 || h < 0 || xs < 0 || ys < 0 || xs + w > src.width || ys + h > src.height) {
            throw new IllegalArgumentException("region");
        }
        // An empty region is validated and then ignored.
        if (w == 0 || h == 0) return;
        // transforms 4..7 swap width and height
        boolean swap = transform >= 4;
        int tw = swap ? h : w, th = swap ? w : h;
        int ax = xd + tx, ay = yd + ty;
        // Unlike text, VCENTER is honoured here, and the anchor uses the size after
        // transformation.
        if ((anchor & HCENTER) != 0) ax -= tw / 2;
        else if ((anchor & RIGHT) != 0) ax -= tw;
        if ((anchor & VCENTER) != 0) ay -= th / 2;
        else if ((anchor & BOTTOM) != 0) ay -= th;
        if (capturing) {
            // Recorded with the resolved anchor position and unclipped.
            DrawCapture.region(src, xs, ys, w, h, transform, ax, ay, tw, th);
            return;
        }
        int[] sp = src.pixels;
        int sw = src.width;
        // source index of destination (0,0) and source steps per destination x / y
        int base, stepXs, stepYs;
        // Precomputes the source index for destination (0,0) and how far the source index moves
        // per destination step. Example: code 1 starts on source row ys+h-1 and moves up one row
        // per destination row, while code 4 walks down a source column per destination x.
        switch (transform) {
            case 0:  base = ys * sw + xs;                   stepXs = 1;   stepYs = sw; break;
            case 1:  base = (ys + h - 1) * sw + xs;         stepXs = 1;   stepYs = -sw; break;
            case 2:  base = ys * sw + xs + w - 1;           stepXs = -1;  stepYs = sw; break;
            case 3:  base = (ys + h - 1) * sw + xs + w - 1; stepXs = -1;  stepYs = -sw; break;
            case 4:  base = ys * sw + xs;                   stepXs = sw;  stepYs = 1; break;
            case 5:  base = (ys + h - 1) * sw + xs;         stepXs = -sw; stepYs = 1; break;
            case 6:  base = ys * sw + xs + w - 1;           stepXs = sw;  stepYs = -1; break;
            default: base = (ys + h - 1) * sw + xs + w - 1; stepXs = -sw; stepYs = -1; break;
        }
        // source shares the destination buffer: read from a copy
        if (sp == buf) { sp = sp.clone(); }
        // Clipping is converted to region-local ranges. Example: ay=-5 with y0=0 gives ya=5, so
        // the first five rows are skipped.
        int ya = Math.max(0, y0 - ay), yb = Math.min(th, y1 - ay);
        int xa = Math.max(0, x0 - ax), xb = Math.min(tw, x1 - ax);
        for (int dy = ya; dy < yb; dy++) {
            int di = (ay + dy) * bw + ax + xa;
            int si = base + xa * stepXs + dy * stepYs;
            for (int dx = xa; dx < xb; dx++, di++, si += stepXs) {
                int p = sp[si];
                int a = p >>> 24;
                // Opaque source pixels are copied, fully transparent ones are skipped, and the
                // rest are blended.
                if (a == 255) buf[di] = p;
                else if (a != 0) buf[di] = blend(p, buf[di], a);
            }
        }
    }

    /**
     * Over an opaque destination this is a rounded linear mix. Example: red at a=128 over black
     * gives r=(255*128+127)/255=128, so the result is 0xFF800000.
     */
    private static int blend(int s, int d, int a) {
        int da = d >>> 24;
        if (da == 255) {
            int ia = 255 - a;
            int r = ((s >> 16 & 0xFF) * a + (d >> 16 & 0xFF) * ia + 127) / 255;
            int g = ((s >> 8 & 0xFF) * a + (d >> 8 & 0xFF) * ia + 127) / 255;
            int b = ((s & 0xFF) * a + (d & 0xFF) * ia + 127) / 255;
            return 0xFF000000 | r << 16 | g << 8 | b;
        }
        // general source-over
        if (da == 0) return (a << 24) | (s & 0xFFFFFF);
        // Output alpha is kept scaled by 255 and used as the colour divisor. Example: a=128 and
        // da=128 give oa=48896, so the alpha is (48896+127)/255=192.
        int oa = a * 255 + da * (255 - a);
        int sw = a * 255, dw = da * (255 - a);
        int r = ((s >> 16 & 0xFF) * sw + (d >> 16 & 0xFF) * dw + oa / 2) / oa;
        int g = ((s >> 8 & 0xFF) * sw + (d >> 8 & 0xFF) * dw + oa / 2) / oa;
        int b = ((s & 0xFF) * sw + (d & 0xFF) * dw + oa / 2) / oa;
        return ((oa + 127) / 255) << 24 | r << 16 | g << 8 | b;
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        if (rgb == null) throw new NullPointerException();
        // Negative w or h also draw nothing, because the loops run zero times.
        if (w == 0 || h == 0 || capturing) return;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int ax = x + tx + i, ay = y + ty + j;
                if (ax < x0 || ax >= x1 || ay < y0 || ay >= y1) continue;
                // Source pixels are addressed as offset + row * scanlength + column, and each
                // destination pixel is clipped on its own.
                int p = rgb[offset + j * scanlength + i];
                if (!processAlpha) {
                    // Without processAlpha, every pixel is forced opaque.
                    buf[ay * bw + ax] = 0xFF000000 | p;
                } else {
                    int a = p >>> 24;
                    if (a == 255) buf[ay * bw + ax] = p;
                    else if (a != 0) buf[ay * bw + ax] = blend(p, buf[ay * bw + ax], a);
                }
            }
        }
    }

    public void copyArea(int xs, int ys, int w, int h, int xd, int yd, int anchor) {
        if (w <= 0 || h <= 0 || capturing) return;
        // The source is copied into tmp before any writes, so overlapping source and destination
        // areas copy correctly. Reads use buffer bounds, not the clip, and out-of-buffer pixels
        // become opaque white.
        int[] tmp = new int[w * h];
        int sx = xs + tx, sy = ys + ty;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int px = sx + i, py = sy + j;
                tmp[j * w + i] = (px >= 0 && px < bw && py >= 0 && py < bh) ? buf[py * bw + px] : 0xFFFFFFFF;
            }
        int ax = xd + tx, ay = yd + ty;
        if ((anchor & HCENTER) != 0) ax -= w / 2;
        else if ((anchor & RIGHT) != 0) ax -= w;
        if ((anchor & VCENTER) != 0) ay -= h / 2;
        else if ((anchor & BOTTOM) != 0) ay -= h;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) plot(ax + i, ay + j, tmp[j * w + i]);
    }

    /**
     * Writes an explicit colour with clipping but no capture check; copyArea returns before
     * reaching it while capturing.
     */
    private void plot(int ax, int ay, int c) {
        if (ax >= x0 && ax < x1 && ay >= y0 && ay < y1) buf[ay * bw + ax] = c;
    }
}
