// Part of the stand-in for the original game, which can't be had here.
// Writes every resource of the stand-in game (run: java -Djava.awt.headless=true MakeResources.java <res dir>):
// /a (image table), /d (maps), tile sheets t<n>.png and t<n>_<v>.png, sprites.png, icon.png, fx.amr, tune.mid.
// All data is fixed; the only random bytes (the effect's noise) come from a seeded Random.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;

public class MakeResources {

    static File dir;

    // outdoor ground (tileset 1): grass/snow, flowers/stones, path, water/ice, sand/gravel, edge, plaza, planks
    static final int GRASS = 0, FLOWERS = 1, PATH = 2, WATER = 3, SAND = 4;
    // outdoor objects (tileset 2)
    static final int TRUNK = 0, CROWN = 1, WALL_LO = 2, WALL_HI = 3, WINDOW = 4, ROOF = 5, RIDGE = 6, POST = 7,
            DOOR_SHUT = 8, LAMP = 10, BUSH = 11, CROSS = 12, ROCK = 13, SNOW_CROWN = 14, FENCE = 15;
    // the roof row's front from the eave to the ridge: snow over a wooden gable that rises across them
    static final int[] GABLE = {ROOF, 16, 17, 18};
    // indoor floor (tileset 5) and indoor walls/furniture (tileset 6)
    static final int PLANKS = 0, STONE = 1, RUG = 2, MAT = 3;
    static final int IN_WALL_LO = 0, IN_WALL_HI = 1, IN_WINDOW = 2, TORCH = 3, TABLE = 4, WALL_TOP = 5, CUP_LO = 6, CUP_HI = 7;
    static final int MIRROR = 2 << 8;

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "res");
        dir.mkdirs();
        imageTable();
        sheets();
        maps();
        effect();
        tune();
    }

    static void write(String name, byte[] b) throws IOException {
        Files.write(new File(dir, name).toPath(), b);
    }

    // ---- /a: 7 tilesets of 11 shorts: file number, -, -, -, kind (5 themed), cols, rows, - ----

    static void imageTable() throws IOException {
        int[][] ts = {{0, 1, 1, 1}, {1, 5, 4, 2}, {2, 1, 4, 5}, {0, 1, 1, 1}, {0, 1, 1, 1}, {5, 1, 4, 1}, {6, 1, 4, 2}};
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(ts.length * 11);
        for (int[] t : ts) {
            short[] rec = new short[11];
            rec[0] = (short) t[0];
            rec[4] = (short) t[1];
            rec[5] = (short) t[2];
            rec[6] = (short) t[3];
            for (short s : rec) out.writeShort(s);
        }
        write("a", bo.toByteArray());
    }

    // ---- pictures ----

    static BufferedImage img;
    static Graphics2D g;

    static void begin(int w, int h) {
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
    }

    static void end(String name) throws IOException {
        g.dispose();
        ImageIO.write(img, "png", new File(dir, name));
    }

    static void rect(int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb, true));
        g.fillRect(x, y, w, h);
    }

    static void oval(int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb, true));
        g.fillOval(x, y, w, h);
    }

    // a few scattered pixels of one colour inside a 16x16 tile
    static void dots(int rgb, int tx, int ty, int n, int seed) {
        for (int i = 0; i < n; i++) rect(rgb, tx + (seed + i * 7) % 16, ty + (seed * 3 + i * 11) % 16, 1, 1);
    }

    static void wall(int x, int y, int face, int line, boolean top) {
        rect(line, x, y, 16, 16);
        rect(face, x + 1, top ? y + 2 : y, 14, top ? 14 : 15);
        for (int r = top ? 6 : 4; r < 16; r += 5) rect(line, x + 1, y + r, 14, 1);
    }

    // Gable piece k of the left half at (x, y): wood below a line that rises 17 of 64 pixels across
    // the four pieces (the ridge stands over their right end), snow above it; the top row stays snow.
    static void gable(int x, int y, int k) {
        rect(0xFFEEF2F6, x, y, 16, 16);
        for (int c = 0; c < 16; c++) {
            int top = Math.max(1, 16 - Math.round((k * 16 + c + 0.5f) * 16.6f / 64));
            for (int r = top; r < 16; r++) rect(r == top ? 0xFF5A3A1A : r % 4 == 3 ? 0xFF6A4220 : 0xFF8A5A30, x + c, y + r, 1, 1);
        }
    }

    static void sheets() throws IOException {
        begin(16, 16);
        rect(0xFF808080, 0, 0, 16, 16);
        rect(0xFF606060, 4, 4, 8, 8);
        end("t0.png");

        for (int v = 0; v < 2; v++) {
            boolean snow = v == 1;
            int base = snow ? 0xFFE8EEF4 : 0xFF4A8A3A, speck = snow ? 0xFFC8D4E0 : 0xFF3A7030;
            int path = snow ? 0xFFC0C4CC : 0xFF9A7A4A;
            begin(64, 32);
            rect(base, 0, 0, 16, 16);
            dots(speck, 0, 0, 12, 1);
            rect(base, 16, 0, 16, 16);
            dots(snow ? 0xFF808890 : 0xFFE04040, 16, 0, 6, 2);
            dots(snow ? 0xFF9098A0 : 0xFFF0E040, 16, 0, 6, 5);
            rect(path, 32, 0, 16, 16);
            dots(snow ? 0xFFA8ACB4 : 0xFF7A5A30, 32, 0, 14, 3);
            rect(snow ? 0xFFA8D8F0 : 0xFF3060C0, 48, 0, 16, 16);
            rect(snow ? 0xFFF0F8FF : 0xFF5080E0, 50, 4, 7, 1);
            rect(snow ? 0xFFF0F8FF : 0xFF5080E0, 55, 10, 7, 1);
            rect(snow ? 0xFF9098A0 : 0xFFD8C890, 0, 16, 16, 16);
            dots(snow ? 0xFF707880 : 0xFFB8A870, 0, 16, 10, 4);
            rect(base, 16, 16, 16, 8);
            rect(path, 16, 24, 16, 8);
            rect(snow ? 0xFFB8C8D8 : 0xFFA0A0A0, 32, 16, 16, 16);
            rect(snow ? 0xFF98A8B8 : 0xFF707070, 32, 23, 16, 1);
            rect(snow ? 0xFF98A8B8 : 0xFF707070, 39, 16, 1, 16);
            rect(snow ? 0xFFD8D0C8 : 0xFF8A6038, 48, 16, 16, 16);
            for (int i = 3; i < 16; i += 4) rect(snow ? 0xFFB0A090 : 0xFF5A4020, 48, 16 + i, 16, 1);
            end(snow ? "t1_1.png" : "t1.png");
        }

        begin(64, 80);
        int stone = 0xFF8C8276, mortar = 0xFF544C44;       // warm grey: not taken for snow in 3D
        rect(0xFF6A4A2A, 6, 0, 4, 16);                     // 0 trunk
        rect(0xFF4A3018, 5, 13, 6, 3);
        rect(0xFF1E4A1A, 2, 0, 12, 3);
        oval(0xFF1E4A1A, 16, 1, 16, 15);                   // 1 crown
        rect(0xFF1E4A1A, 18, 9, 12, 7);
        oval(0xFF2E7A28, 17, 2, 14, 12);
        oval(0xFF4A9A40, 20, 4, 5, 4);
        wall(32, 0, stone, mortar, false);                 // 2 wall lower
        wall(48, 0, stone, mortar, true);                  // 3 wall upper
        wall(0, 16, stone, mortar, true);                  // 4 window
        rect(0xFF303848, 3, 20, 10, 10);
        rect(0xFFA8D0F8, 4, 21, 8, 8);
        rect(0xFF303848, 7, 21, 1, 8);
        for (int k = 0; k < GABLE.length; k++) {           // 5, 16-18 roof front (left half)
            gable(GABLE[k] % 4 * 16, GABLE[k] / 4 * 16, k);
        }
        rect(0xFFEEF2F6, 32, 16, 16, 16);                  // 6 roof ridge: solid snow
        dots(0xFFD0D8E4, 32, 16, 10, 7);
        rect(0xFF303030, 55, 16, 2, 16);                   // 7 lamp post
        rect(0xFF303030, 53, 29, 6, 3);
        wall(0, 32, stone, mortar, false);                 // 8 door shut
        rect(0xFF7A4A20, 3, 33, 10, 15);
        rect(0xFFE0C040, 10, 40, 2, 2);
        wall(16, 32, stone, mortar, false);                // 9 door open
        rect(0xFF100C08, 19, 33, 10, 15);
        rect(0xFF303030, 39, 40, 2, 8);                    // 10 lamp top
        rect(0xFF303030, 36, 33, 8, 8);
        rect(0xFFFFE060, 37, 34, 6, 6);
        oval(0xFF2A6A24, 49, 38, 14, 10);                  // 11 bush
        oval(0xFF4A9A40, 52, 40, 4, 3);
        rect(0xFF7A5A30, 7, 49, 2, 15);                    // 12 cross
        rect(0xFF7A5A30, 3, 52, 10, 2);
        oval(0xFF707070, 18, 54, 12, 9);                   // 13 rock
        oval(0xFF909090, 20, 55, 6, 4);
        oval(0xFF1E4A1A, 32, 49, 16, 15);                  // 14 snowy crown
        rect(0xFF1E4A1A, 34, 57, 12, 7);
        oval(0xFF2E7A28, 33, 50, 14, 12);
        oval(0xFFF0F4F8, 34, 49, 12, 7);
        rect(0xFF7A5A30, 49, 52, 2, 12);                   // 15 fence
        rect(0xFF7A5A30, 61, 52, 2, 12);
        rect(0xFF8A6A40, 48, 55, 16, 2);
        rect(0xFF8A6A40, 48, 60, 16, 2);
        end("t2.png");

        begin(64, 16);
        rect(0xFF9A7040, 0, 0, 16, 16);                    // 0 planks
        for (int i = 3; i < 16; i += 4) rect(0xFF6A4A28, 0, i, 16, 1);
        rect(0xFF9A9A90, 16, 0, 16, 16);                   // 1 stone tiles
        rect(0xFF6A6A64, 16, 7, 16, 1);
        rect(0xFF6A6A64, 23, 0, 1, 16);
        rect(0xFF8A2020, 32, 0, 16, 16);                   // 2 rug
        rect(0xFFC0A040, 34, 2, 12, 12);
        rect(0xFF8A2020, 36, 4, 8, 8);
        rect(0xFF5A3A1A, 48, 0, 16, 16);                   // 3 door mat
        dots(0xFF7A5A30, 48, 0, 10, 6);
        end("t5.png");

        begin(64, 32);
        wall(0, 0, 0xFF9C8C70, 0xFF605040, false);         // 0 wall lower
        rect(0xFF7A5A38, 1, 9, 14, 7);
        wall(16, 0, 0xFF9C8C70, 0xFF605040, true);         // 1 wall upper
        wall(32, 0, 0xFF9C8C70, 0xFF605040, true);         // 2 window
        rect(0xFF303848, 35, 4, 10, 10);
        rect(0xFFA8D0F8, 36, 5, 8, 8);
        wall(48, 0, 0xFF9C8C70, 0xFF605040, true);         // 3 torch
        rect(0xFF6A4A2A, 55, 8, 2, 7);
        oval(0xFFFF9020, 53, 2, 6, 7);
        oval(0xFFFFE060, 54, 4, 4, 4);
        rect(0xFF8A6038, 0, 18, 16, 8);                    // 4 table
        rect(0xFF5A3A18, 1, 26, 2, 6);
        rect(0xFF5A3A18, 13, 26, 2, 6);
        rect(0xFF101010, 16, 16, 16, 16);                  // 5 wall top
        rect(0xFF202020, 16, 16, 16, 1);
        rect(0xFF6A4A28, 33, 16, 14, 16);                  // 6 cupboard lower
        rect(0xFF4A3018, 39, 18, 1, 14);
        rect(0xFFD0B060, 37, 23, 1, 2);
        rect(0xFFD0B060, 41, 23, 1, 2);
        rect(0xFF6A4A28, 49, 18, 14, 14);                  // 7 cupboard upper
        rect(0xFF4A3018, 48, 17, 16, 2);
        rect(0xFF4A3018, 50, 24, 12, 1);
        end("t6.png");

        // sprites: 16x24 frames, columns player / NPC A / NPC B / marker, rows front / back / side;
        // below them a 16x8 shadow blob
        begin(64, 80);
        oval(0x60000000, 1, 73, 14, 6);
        int[] tunic = {0xFFC03030, 0xFF3050C0, 0xFF40A040};
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                int x = c * 16, y = r * 24;
                rect(0xFF302820, x + 5, y + 19, 2, 5);
                rect(0xFF302820, x + 9, y + 19, 2, 5);
                rect(tunic[c], x + (r == 2 ? 5 : 3), y + 9, r == 2 ? 7 : 10, 11);
                oval(0xFFF0C8A0, x + 4, y + 1, 8, 9);
                if (r == 1) oval(0xFF5A3A1A, x + 4, y + 1, 8, 7);
                if (r == 0) {
                    rect(0xFF000000, x + 6, y + 5, 1, 1);
                    rect(0xFF000000, x + 9, y + 5, 1, 1);
                }
                if (r == 2) rect(0xFF000000, x + 10, y + 5, 1, 1);
            }
        }
        for (int r = 0; r < 3; r++) {
            rect(0xFF000000, 54, r * 24 + 1, 5, 16);
            rect(0xFFFFE040, 55, r * 24 + 2, 3, 9);
            rect(0xFFFFE040, 55, r * 24 + 13, 3, 3);
        }
        end("sprites.png");

        begin(32, 32);
        rect(0xFF4A8A3A, 0, 0, 32, 32);
        rect(0xFF1C1410, 6, 6, 20, 8);
        rect(0xFF8A8A8A, 8, 14, 16, 12);
        rect(0xFF7A4A20, 14, 18, 5, 8);
        end("icon.png");
    }

    // ---- /d: maps ----

    // A map under construction: layer-0 and layer-1 words per cell (see the cell word in STANDIN.md).
    static final class Map {
        final int w, h, ts0, ts1;
        final int[] l0, l1;

        Map(int w, int h, int ts0, int ts1) {
            this.w = w;
            this.h = h;
            this.ts0 = ts0;
            this.ts1 = ts1;
            l0 = new int[w * h];
            l1 = new int[w * h];
            for (int i = 0; i < w * h; i++) {
                l0[i] = 7 << 12 | 0x8000;
                l1[i] = 0xFFFF;
            }
        }

        // tile (with its transform in bits 8-10) of layer 0
        void ground(int x, int y, int tile) {
            l0[y * w + x] = l0[y * w + x] & 0xF000 | tile;
        }

        void block(int x, int y) {
            l0[y * w + x] &= ~0x8000;
        }

        // A chain of layer-1 tiles standing on (x, y), bottom first, one row each.
        void stand(int x, int y, int... tiles) {
            if ((l0[y * w + x] >> 12 & 7) != 7) throw new IllegalStateException("base twice at " + x + "," + y);
            l0[y * w + x] &= ~0x7000;
            for (int i = 0; i < tiles.length; i++) {
                int c = (y - i) * w + x;
                if (l1[c] != 0xFFFF) throw new IllegalStateException("layer 1 twice at " + x + "," + (y - i));
                l1[c] = tiles[i] | (i + 1 < tiles.length ? i + 1 : 7) << 12;
                block(x, y - i);
            }
        }

        void tree(int x, int y, int crown) {
            stand(x, y, TRUNK, crown);
        }

        byte[] blob() throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(2);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(ts0);
            out.writeByte(0);
            for (int c : l0) le16(out, c);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(ts1);
            out.writeByte(1);
            for (int i = 0; i < l1.length; ) {
                int n = 0;
                if (l1[i] == 0xFFFF) {
                    while (i + n < l1.length && l1[i + n] == 0xFFFF && n < 128) n++;
                    out.writeByte(-n);
                } else {
                    while (i + n < l1.length && l1[i + n] != 0xFFFF && n < 127) n++;
                    out.writeByte(n);
                    for (int k = 0; k < n; k++) le16(out, l1[i + k]);
                }
                i += n;
            }
            return bo.toByteArray();
        }
    }

    static void le16(DataOutputStream out, int v) throws IOException {
        out.writeByte(v & 0xFF);
        out.writeByte(v >> 8 & 0xFF);
    }

    // Outdoor ground with a scattered second tile and mirrored/flipped copies for variety.
    static Map outdoor(int w, int h, int spotTile) {
        Map m = new Map(w, h, 1, 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) m.ground(x, y, ((x * 7 + y * 13) % 17 == 0 ? spotTile : GRASS) | ((x ^ y) & 3) << 8);
        }
        return m;
    }

    // Trees round the edge (trunks on odd rows at the sides), the outermost ring blocked; gap at (gx, gy).
    static void border(Map m, int crown, int gx, int gy) {
        for (int x = 0; x < m.w; x++) {
            for (int y = 0; y < m.h; y++) {
                boolean edge = x == 0 || y == 0 || x == m.w - 1 || y == m.h - 1;
                boolean trunk = (y == 1 || y == m.h - 1) && (x % 2 == 0 || x == m.w - 1) || (x == 0 || x == m.w - 1) && y % 2 == 1;
                if (x == gx && (y == gy || y == gy - 1 || y == gy + 1)) continue;
                if (trunk) m.tree(x, y, crown);
                if (edge) m.block(x, y);
            }
        }
        m.block(gx, gy == 1 ? 0 : gy + 1);
    }

    // An ellipse of water/ice with a sand/gravel shore.
    static void pond(Map m, int cx, int cy, int rx, int ry) {
        for (int y = 0; y < m.h; y++) {
            for (int x = 0; x < m.w; x++) {
                double d = (double) (x - cx) * (x - cx) / (rx * rx) + (double) (y - cy) * (y - cy) / (ry * ry);
                if (d <= 1) {
                    m.ground(x, y, WATER | ((x + y) & 3) << 8);
                    m.block(x, y);
                } else if (d <= 2.25) {
                    m.ground(x, y, SAND);
                }
            }
        }
    }

    static void maps() throws IOException {
        Map nowhere = new Map(4, 4, 1, 2);

        Map village = outdoor(40, 30, FLOWERS);
        pond(village, 31, 22, 4, 3);
        for (int y = 8; y <= 16; y++) village.ground(9, y, PATH);
        for (int x = 9; x <= 30; x++) village.ground(x, 16, PATH);
        for (int y = 0; y <= 16; y++) village.ground(30, y, PATH);
        village.ground(9, 17, 5 | 3 << 8);
        border(village, CROWN, 30, 1);
        for (int x = 6; x <= 13; x++) {
            int mirror = x >= 10 ? MIRROR : 0;
            int upper = x == 7 || x == 12 ? WINDOW | mirror : WALL_HI;
            village.stand(x, 7, x == 9 ? DOOR_SHUT : WALL_LO, upper, GABLE[x < 10 ? x - 6 : 13 - x] | mirror, RIDGE);
        }
        for (int x = 23; x <= 28; x++) {
            int front = GABLE[x < 26 ? x - 23 : 28 - x] | (x >= 26 ? MIRROR : 0);
            village.stand(x, 13, WALL_LO, x == 25 ? WINDOW : WALL_HI, front, RIDGE);
        }
        for (int x = 3; x <= 10; x++) village.stand(x, 20, WALL_LO, WALL_HI);
        for (int x = 32; x <= 38; x++) village.stand(x, 9, FENCE);
        int[][] crosses = {{33, 5}, {35, 5}, {37, 5}, {34, 7}, {36, 7}};
        for (int[] c : crosses) village.stand(c[0], c[1], CROSS);
        int[][] lamps = {{11, 13}, {27, 15}, {32, 14}};
        for (int[] c : lamps) village.stand(c[0], c[1], POST, LAMP);
        int[][] bushes = {{4, 11}, {15, 9}, {20, 25}, {36, 12}, {17, 21}, {25, 6}};
        for (int[] c : bushes) village.stand(c[0], c[1], BUSH);
        village.stand(21, 13, ROCK);
        village.stand(6, 26, ROCK);
        int[][] trees = {{16, 4}, {19, 6}, {22, 4}, {3, 16}, {14, 24}, {17, 27}, {23, 23}, {26, 27}, {36, 19}, {37, 25}, {20, 11}, {5, 5}};
        for (int[] c : trees) village.tree(c[0], c[1], CROWN);

        Map cottage = new Map(20, 14, 5, 6);
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 20; x++) {
                boolean rug = x >= 7 && x <= 12 && y >= 5 && y <= 8;
                boolean stone = x >= 8 && x <= 12 && y >= 11;
                cottage.ground(x, y, rug ? RUG : stone ? STONE : PLANKS | (y & 1) * MIRROR);
            }
        }
        cottage.ground(10, 13, MAT);
        for (int x = 0; x < 20; x++) {
            int upper = x == 5 || x == 14 ? IN_WINDOW : x == 2 || x == 9 || x == 17 ? TORCH : IN_WALL_HI;
            cottage.stand(x, 1, IN_WALL_LO, upper);
        }
        for (int y = 2; y < 14; y++) {
            cottage.stand(0, y, WALL_TOP);
            cottage.stand(19, y, WALL_TOP);
        }
        for (int x = 1; x < 19; x++) if (x != 10) cottage.stand(x, 13, WALL_TOP);
        cottage.stand(4, 5, TABLE);
        cottage.stand(5, 5, TABLE | MIRROR);
        cottage.stand(14, 9, TABLE);
        cottage.stand(3, 3, CUP_LO, CUP_HI);
        cottage.stand(16, 3, CUP_LO, CUP_HI);

        Map snowfield = outdoor(24, 18, FLOWERS);
        pond(snowfield, 8, 7, 3, 2);
        for (int y = 10; y < 18; y++) snowfield.ground(12, y, PATH);
        border(snowfield, SNOW_CROWN, 12, 16);
        for (int x = 15; x <= 19; x++) snowfield.stand(x, 5, WALL_LO, x == 17 ? WINDOW : WALL_HI);
        snowfield.stand(14, 12, POST, LAMP);
        snowfield.stand(7, 12, ROCK);
        snowfield.stand(20, 9, CROSS);
        int[][] snowTrees = {{5, 14}, {19, 12}, {17, 15}, {3, 4}};
        for (int[] c : snowTrees) snowfield.tree(c[0], c[1], SNOW_CROWN);

        Map[] maps = {nowhere, village, cottage, snowfield};
        // per map: theme, NPC count, doors {x, y, target map, target x, target y, lock bit}
        int[][][] doors = {{}, {{9, 7, 2, 10, 12, 0}, {30, 1, 3, 12, 15, -1}}, {{10, 13, 1, 9, 8, -1}}, {{12, 16, 1, 30, 2, -1}}};
        int[] themes = {0, 0, 0, 1}, npcs = {0, 3, 2, 2};
        String[] names = {"Nowhere", "Village", "Cottage", "Snowfield"};

        ByteArrayOutputStream info = new ByteArrayOutputStream(), nameBlock = new ByteArrayOutputStream();
        DataOutputStream io = new DataOutputStream(info), no = new DataOutputStream(nameBlock);
        for (int i = 0; i < maps.length; i++) {
            io.writeByte(themes[i]);
            io.writeByte(npcs[i]);
            io.writeByte(doors[i].length);
            for (int[] d : doors[i]) for (int v : d) io.writeByte(v);
            no.writeUTF(names[i]);
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        byte[][] blocks = {info.toByteArray(), nameBlock.toByteArray()};
        for (int i = 0; i < 9; i++) {
            byte[] b = i < blocks.length ? blocks[i] : new byte[0];
            out.writeShort(b.length);
            out.write(b);
        }
        out.writeShort(0);
        out.writeShort(maps.length);
        for (Map m : maps) {
            byte[] b = m.blob();
            out.writeShort(b.length);
            out.write(b);
        }
        write("d", bo.toByteArray());
    }

    // ---- sound ----

    // AMR-NB: magic, then 50 frames of 12.2 kbit/s (header 0x3C and 31 bytes of seeded noise), one second.
    static void effect() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write("#!AMR\n".getBytes("US-ASCII"));
        Random r = new Random(1234);
        byte[] frame = new byte[31];
        for (int i = 0; i < 50; i++) {
            r.nextBytes(frame);
            bo.write(0x3C);
            bo.write(frame);
        }
        write("fx.amr", bo.toByteArray());
    }

    // Standard MIDI file, format 0, 96 ticks per quarter, a short looped melody.
    static void tune() throws IOException {
        int[] notes = {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 64, 67, 71, 76,
                       74, 72, 71, 69, 67, 65, 64, 62, 60, 64, 67, 64, 65, 62, 60, 0, 60};
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        tr.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});   // 120 bpm
        tr.write(new byte[] {0, (byte) 0xC0, 73});                                // flute
        int rest = 0;
        for (int n : notes) {
            if (n == 0) {
                rest += 48;
                continue;
            }
            tr.write(new byte[] {(byte) rest, (byte) 0x90, (byte) n, 90});
            tr.write(new byte[] {48, (byte) 0x80, (byte) n, 64});
            rest = 0;
        }
        tr.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(tr.size());
        tr.writeTo(out);
        write("tune.mid", bo.toByteArray());
    }
}
