/*
 * Turns images into plain ARGB int arrays. ImageIO decodes encoded bytes, whether they come from a
 * classpath resource, a stream or an array. Other factories make a blank white mutable image, copy
 * another image, cut and transform a region, or wrap caller pixels. Mutable images hand out a
 * Graphics built on the same pixel array, so drawing changes the image in place. getRGB copies
 * rows out, and getPixelsInternal exposes the live array to callers such as the frame publisher.
 */
package javax.microedition.lcdui;

import gothic3.platform.Platform;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

// Image backed by an ARGB pixel array; mutable images are drawn into via getGraphics().
public class Image {

    final int width, height;
    /**
     * Row-major: pixel (x, y) sits at index y * width + x.
     */
    final int[] pixels; // 0xAARRGGBB
    final boolean mutable;

    Image(int w, int h, int[] px, boolean mutable) {
        this.width = w; this.height = h; this.pixels = px; this.mutable = mutable;
    }

    public static Image createImage(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        int[] px = new int[width * height];
        // Starts opaque white; 0xFFFFFFFF is alpha 255 with full red, green and blue.
        Arrays.fill(px, 0xFFFFFFFF);
        return new Image(width, height, px, true);
    }

    // Classpath lookup, not java.io.File: J2ME resources resolve from the jar.
    public static Image createImage(String name) throws IOException {
        // Drops one leading slash, so "/img/a.png" is looked up as "img/a.png".
        String n = name.startsWith("/") ? name.substring(1) : name;
        try (InputStream in = Platform.resourceLoader().getResourceAsStream(n)) {
            if (in == null) throw new IOException("Resource not found: " + name);
            return createImage(in);
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and decodes the buffered bytes. The stream is not
     * closed here, so the caller keeps ownership; the name overload closes its own.
     */
    public static Image createImage(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        byte[] b = bo.toByteArray();
        return createImage(b, 0, b.length);
    }

    public static Image createImage(byte[] data, int off, int len) {
        if (data == null) throw new NullPointerException();
        if (off < 0 || len < 0 || off + len > data.length) throw new ArrayIndexOutOfBoundsException();
        try {
            // Decode failures surface as IllegalArgumentException, both when ImageIO finds no
            // reader (null result) and when it throws IOException, so this overload throws no
            // checked exception.
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data, off, len));
            if (bi == null) throw new IllegalArgumentException("Unsupported image format");
            return fromBuffered(bi);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public static Image createImage(Image src) {
        // Copies the pixels into an immutable image, so drawing later into a mutable source leaves
        // the copy unchanged.
        return new Image(src.width, src.height, src.pixels.clone(), false);
    }

    public static Image createImage(Image src, int x, int y, int w, int h, int transform) {
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > src.width || y + h > src.height) {
            throw new IllegalArgumentException();
        }
        boolean swap = transform >= 0x4; // transforms 4..7 rotate by 90 degrees, swapping width and height
        int tw = swap ? h : w, th = swap ? w : h;
        int[] out = new int[tw * th];
        for (int dy = 0; dy < th; dy++) {
            for (int dx = 0; dx < tw; dx++) {
                // Graphics.srcCoord maps each destination pixel (dx, dy) to an offset inside the w
                // x h region, which is then shifted by (x, y) into the source array. Example: a
                // 3x2 region with transform 5 yields a 2x3 image.
                int[] s = Graphics.srcCoord(transform, dx, dy, w, h);
                out[dy * tw + dx] = src.pixels[(y + s[1]) * src.width + x + s[0]];
            }
        }
        return new Image(tw, th, out, false);
    }

    public static Image createRGBImage(int[] rgb, int w, int h, boolean processAlpha) {
        if (w <= 0 || h <= 0) throw new IllegalArgumentException();
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Without processAlpha every pixel is forced opaque, so 0x00123456 becomes 0xFF123456;
            // rgb must hold at least w * h entries.
            px[i] = processAlpha ? rgb[i] : rgb[i] | 0xFF000000;
        }
        return new Image(w, h, px, false);
    }

    // Grayscale images (with optional alpha band) are expanded to ARGB by hand.
    static Image fromBuffered(BufferedImage bi) {
        int w = bi.getWidth(), h = bi.getHeight();
        int[] px = new int[w * h];
        if (bi.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
            Raster r = bi.getRaster();
            int bands = r.getNumBands(), bits = bi.getColorModel().getComponentSize(0);
            // Scales samples to 0..255 by their bit depth. For 16-bit gray, max is 65535, so a
            // sample of 32768 becomes 32768 * 255 / 65535 = 127; for 8-bit gray, samples pass
            // through unchanged.
            int max = (1 << bits) - 1;
            int[] p = new int[bands];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    r.getPixel(x, y, p);
                    int g = p[0] * 255 / max;
                    // A second band is read as alpha at the same scale; a single band gives opaque
                    // pixels.
                    int a = bands > 1 ? p[1] * 255 / max : 255;
                    px[y * w + x] = (a << 24) | (g << 16) | (g << 8) | g;
                }
            }
        } else {
            // Every other color space is converted to default ARGB by BufferedImage.getRGB.
            bi.getRGB(0, 0, w, h, px, 0, w);
        }
        return new Image(w, h, px, false);
    }

    public Graphics getGraphics() {
        if (!mutable) throw new IllegalStateException("Image is immutable");
        // Each call builds a new Graphics over the shared pixel array, so all of them draw into
        // this image.
        return new Graphics(pixels, width, height);
    }

    public boolean isMutable() {
        return mutable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int w, int h) {
        if (rgbData == null) throw new NullPointerException();
        // The region must lie inside the image. Row j of the region is written to rgbData starting
        // at offset + j * scanlength.
        if (w < 0 || h < 0 || x < 0 || y < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException();
        }
        // An empty region copies nothing, but only after the bounds check has passed.
        if (w == 0 || h == 0) return;
        for (int j = 0; j < h; j++) {
            System.arraycopy(pixels, (y + j) * width + x, rgbData, offset + j * scanlength, w);
        }
    }

    // Returns the backing pixel array directly, without copying.
    public int[] getPixelsInternal() {
        return pixels;
    }
}
