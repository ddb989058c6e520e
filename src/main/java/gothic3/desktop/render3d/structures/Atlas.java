/*
 * Packs pixel rectangles into one 2048-wide image. Callers add() each rectangle, then call pack()
 * once, which places them in shelves, sizes the height and builds the image. u() and v() turn
 * pixel offsets inside a rectangle into normalised texture coordinates, so they are valid only
 * after pack() has set x, y and height.
 */
package gothic3.desktop.render3d.structures;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

// Shelf packer + atlas image: tiles and drawn textures get atlas rects,
// UVs=(rect+px)/dim below. Bleeding prevention: 1-px clamped gutter.
final class Atlas {
    static final int WIDTH = 2048;
    static final class Rect {
        final int[] px;
        final int w, h;
        int x, y;
        Rect(int[] px, int w, int h) { this.px = px; this.w = w; this.h = h; }
    }
    final List<Rect> rects = new ArrayList<>();
    int height;          // power of two covering the shelf layout
    Image image;

    Rect add(int[] argb, int w, int h) {
        Rect r = new Rect(argb, w, h);
        rects.add(r);
        return r;
    }

    void pack() {
        List<Rect> order = new ArrayList<>(rects);
        // tallest rects first
        order.sort((a, b) -> b.h - a.h);
        // Starts one pixel in and advances by width plus 2, so each rectangle keeps a one-pixel
        // gutter on every side.
        int x = 1, y = 1, shelf = 0;
        for (Rect r : order) {
            // Starts a new shelf when the rectangle would cross the right edge; the next shelf
            // begins below the tallest rectangle on the current one.
            if (x + r.w + 1 > WIDTH) { x = 1; y += shelf + 2; shelf = 0; }
            r.x = x; r.y = y;
            x += r.w + 2;
            shelf = Math.max(shelf, r.h);
        }
        int hh = 1;
        while (hh < y + shelf + 1) hh <<= 1;
        height = hh;
        int[] out = new int[WIDTH * height];      // transparent fill
        for (Rect r : rects) {
            // Rows and columns -1 and h or w repeat the nearest edge pixel, so filtering at a
            // border samples the tile's own colour.
            for (int j = -1; j <= r.h; j++) {     // gutter: edge clamp
                int sj = Math.max(0, Math.min(r.h - 1, j));
                for (int i = -1; i <= r.w; i++) {
                    int si = Math.max(0, Math.min(r.w - 1, i));
                    out[(r.y + j) * WIDTH + r.x + i] = r.px[sj * r.w + si];
                }
            }
        }
        image = Image.createRGBImage(out, WIDTH, height, true);
    }

    float u(Rect r, float px) { return (r.x + px) / WIDTH; }
    float v(Rect r, float py) { return (r.y + py) / height; }
}
