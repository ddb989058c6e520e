package gothic3.desktop.render3d.props;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

/**
 * Builds prop meshes as quads of vertices {@code x,y,z,color,u,v,nx,ny,nz},
 * written straight into a float[]. The texture region is the w×h cell at
 * {@code xs}/{@code ys} in the source image.
 */
final class PropBuilder {
	private static final float WHITE = Color.WHITE.toFloatBits();
	/** Up-tilted normal of the front cards. */
	static final float CARD_NY = 0.5f, CARD_NZ = 0.866f;
	/** Quad limit; larger models are rejected. */
	static final int MAX_QUADS = 3500;

	private float[] v = new float[512 * 9];
	private int n;

	private final float T; // texels per world unit on the model
	private final Image im;

	private final int xs, ys, w, h;
	/** Cell transform: bit0 = vertical flip, bit1 = horizontal flip. */
	private final int tr;
	private final int sw, sh;
	private final int[] px;
	/** Exclude flame pixels from the solid mask. */
	boolean flame;
	private boolean[] flameMask;
	/** Solid pixels are only valid if they belong to the largest contiguous island. */
	boolean core;
	private boolean[] coreMask;
	/** Rows cut off the bottom of the cell. */
	private int cut;

	PropBuilder(Image im, int xs, int ys, int w, int h, int tr, float tileW) {
		this.im = im;
		this.xs = xs;
		this.ys = ys;
		this.w = w;
		this.h = h;
		this.tr = tr;
		this.T = tileW;
		sw = im.getWidth();
		sh = im.getHeight();
		// Pixels are read as ARGB at sy * sw + sx. The cell must lie inside the image, because
		// indexing is not checked against sw/sh.
		px = im.getPixelsInternal();
	}

	// --- UV (with cell flip) ----------------------------------------------

	/** Cell pixel x, kept off the edges, to texture U. */
	private float u(float p) {
		// Keeps samples 0.02 texels inside the cell so filtering does not pick up neighbouring
		// cells. For example, with w = 16, p = 16 becomes 15.98.
		p = Math.max(0.02f, Math.min(w - 0.02f, p));
		return ((tr & 2) != 0 ? (xs + w - p) : (xs + p)) / sw;
	}

	private float vv(float q) {
		q = Math.max(0.02f, Math.min(h - 0.02f, q));
		return ((tr & 1) != 0 ? (ys + h - q) : (ys + q)) / sh;
	}

	// --- Flame detection (bright, saturated red-orange pixels) ----------------

	private boolean isFlame(int dx, int dy) {
		// Both masks are built on the first query and kept, so the core mask reflects the cut in
		// force at that moment.
		if (flameMask == null) {
			flameMask = new boolean[w * h];
			// Columns are scanned top-down (y inner), so a flame pixel only counts while it lies
			// above the column's first opaque non-flame pixel. Transparent pixels are skipped
			// without ending the column.
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					int c = argb(x, y);
					if ((c >>> 24) >= 128) {
						int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
						// A column's flame ends at its first opaque non-flame pixel.
						if (r < 190 || g < 100 || b >= 120 || r + g <= 330) break;
						flameMask[y * w + x] = true;
					}
				}
			}
		}
		return flameMask[dy * w + dx];
	}

	private boolean isCore(int dx, int dy) {
		if (coreMask == null) {
			int[] lab = new int[w * h];
			boolean[] dense = new boolean[w * h];
			for (int i = 0; i < w * h; i++) {
				int cx = i % w, cy = i / w;
				if (solid0(cx, cy)) {
					int k = (solid0(cx + 1, cy) ? 1 : 0) + (solid0(cx - 1, cy) ? 1 : 0)
						+ (solid0(cx, cy + 1) ? 1 : 0) + (solid0(cx, cy - 1) ? 1 : 0);
					// Dense means solid with at least 3 of 4 solid neighbours. Edge pixels count
					// out-of-cell neighbours as empty.
					dense[i] = k >= 3; // Smoke/flame puffs touch fewer dense neighbours.
				}
			}
			int best = 0, bestN = 0, id = 0;
			// Each pixel is labelled when pushed, so it is pushed at most once and w * h slots are
			// enough.
			int[] stack = new int[w * h];
			for (int i = 0; i < w * h; i++) {
				if (lab[i] != 0 || !dense[i]) continue;
				id++;
				int sp = 0, cnt = 0;
				stack[sp++] = i;
				lab[i] = id;
				while (sp > 0) {
					int c = stack[--sp];
					cnt++;
					int cx = c % w, cy = c / w;
					int[][] d = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
					for (int[] e : d) {
						int nx = cx + e[0], ny = cy + e[1];
						if (nx >= 0 && ny >= 0 && nx < w && ny < h && lab[ny * w + nx] == 0 && dense[ny * w + nx]) {
							lab[ny * w + nx] = id;
							stack[sp++] = ny * w + nx;
						}
					}
				}
				// The strict > keeps the first island in scan order when sizes tie.
				if (cnt > bestN) {
					bestN = cnt;
					best = id;
				}
			}
			coreMask = new boolean[w * h];
			// Unlabelled pixels also have label 0. When no dense pixel exists, best stays 0 and
			// the mask is all false, so with core set nothing is solid.
			for (int i = 0; i < w * h; i++) coreMask[i] = lab[i] == best && best != 0;
		}
		return coreMask[dy * w + dx];
	}

	private boolean solid(int dx, int dy) {
		// This bounds check must come first, because both masks are indexed without one.
		if (dx < 0 || dy < 0 || dx >= w || dy >= h) return false;
		if (flame && isFlame(dx, dy)) return false;
		if (core && !isCore(dx, dy)) return false;
		return solid0(dx, dy);
	}

	private boolean solid0(int dx, int dy) {
		// Rows at or below h - cut count as empty, so cut rows give no faces.
		if (dx < 0 || dy < 0 || dx >= w || dy >= h - cut) return false;
		// The flip mirrors inside the cell: dx = 0 maps to xs + w - 1. This matches u(), where
		// u(0.5) with bit1 set gives xs + w - 0.5, the centre of that same pixel.
		int sx = (tr & 2) != 0 ? xs + w - 1 - dx : xs + dx;
		int sy = (tr & 1) != 0 ? ys + h - 1 - dy : ys + dy;
		return (px[sy * sw + sx] >>> 24) >= 128;
	}

	/** Source image pixel for a cell coordinate (with flip). */
	private int argb(int dx, int dy) {
		int sx = (tr & 2) != 0 ? xs + w - 1 - dx : xs + dx;
		int sy = (tr & 1) != 0 ? ys + h - 1 - dy : ys + dy;
		return px[sy * sw + sx];
	}

	// --- Primitives -------------------------------------------------------------

	private void quad(float x0, float y0, float z0, float u0, float v0,
	                  float x1, float y1, float z1, float u1, float v1,
	                  float x2, float y2, float z2, float u2, float v2,
	                  float x3, float y3, float z3, float u3, float v3,
	                  float nx, float ny, float nz) {
		// Each quad is 4 vertices of 9 floats, so 36 floats. The buffer starts at 128 quads (512 *
		// 9 = 4608 = 128 * 36), so doubling always leaves room for the next quad.
		int o = n * 36;
		if (o + 36 > v.length) v = Arrays.copyOf(v, v.length * 2);
		put(o, x0, y0, z0, u0, v0, nx, ny, nz);
		put(o + 9, x1, y1, z1, u1, v1, nx, ny, nz);
		put(o + 18, x2, y2, z2, u2, v2, nx, ny, nz);
		put(o + 27, x3, y3, z3, u3, v3, nx, ny, nz);
		n++;
	}

	private void put(int o, float x, float y, float z, float tu, float tv, float nx, float ny, float nz) {
		v[o] = x;
		v[o + 1] = y;
		v[o + 2] = z;
		v[o + 3] = WHITE;
		v[o + 4] = tu;
		v[o + 5] = tv;
		v[o + 6] = nx;
		v[o + 7] = ny;
		v[o + 8] = nz;
	}

	private PropModel finish(int main, int type) {
		return new PropModel(Arrays.copyOf(v, n * 36), main, n, type);
	}

	/** Billboard: a single front quad. */
	PropModel card(float zf) {
		frontQuad(zf);
		return finish(n, PropRules.CARD);
	}

	/**
	 * Front quad in the vertical plane {@code z = zf}, texture top at y = 0,
	 * extending down to -h / T.
	 */
	private void frontQuad(float zf) {
		float in = 0.02f;
		// Y runs downward into negative values. For example, with w = 32, h = 48, T = 16 the card
		// is 2 units wide and spans y = 0 to -3.
		float x0 = 0, x1 = w / T, y0 = 0, y1 = -h / T;
		quad(x0, y0, zf, u(in), vv(in), x1, y0, zf, u(w - in), vv(in), x1, y1, zf, u(w - in), vv(h - in),
			x0, y1, zf, u(in), vv(h - in), 0, CARD_NY, CARD_NZ);
	}

	/** Cross: front quad plus a second card in the plane x = center. */
	PropModel cross(float zf) {
		frontQuad(zf);
		float in = 0.02f;
		// The side card is as deep as the front card is half-wide. Its centre sits 0.6 * hw behind
		// zf.
		float cx = w / (2 * T), hw = w / (2 * T);
		float y0 = 0, y1 = -h / T, zc = zf - hw * 0.6f;
		quad(cx, y0, zc + hw, u(in), vv(in), cx, y0, zc - hw, u(w - in), vv(in), cx, y1, zc - hw, u(w - in), vv(h - in),
			cx, y1, zc + hw, u(in), vv(h - in), 1f, 0.3f, 0);
		return finish(n, PropRules.CROSS);
	}

	/**
	 * Extruded cell: front quad at {@code zf}, back quad at {@code zf - depth},
	 * plus greedy strips for the top faces and the left/right faces of the solid mask.
	 * Returns null when the quad limit is exceeded.
	 */
	PropModel voxel(float depth, float zf) {
		float zb = zf - depth;
		frontQuad(zf);
		// top faces (up)
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w;) {
				// A top face is emitted only where the pixel above is empty. Runs along the row
				// merge into one strip.
				if (solid(dx, dy) && !solid(dx, dy - 1)) {
					int e = dx;
					while (e + 1 < w && solid(e + 1, dy) && !solid(e + 1, dy - 1)) e++;
					float y = -dy / T, vq = vv(dy + 0.5f);
					float ua = u(dx + 0.03f), ub = u(e + 1 - 0.03f);
					quad(dx / T, y, zf, ua, vq, (e + 1) / T, y, zf, ub, vq, (e + 1) / T, y, zb, ub, vq, dx / T, y, zb, ua, vq,
						0, 1, 0);
					dx = e + 1;
				} else dx++;
			}
			// The limit is checked once per row, so n may pass MAX_QUADS by one row's quads before
			// null is returned.
			if (n > MAX_QUADS) return null;
		}
		// left (-x) and right (+x)
		for (int dx = 0; dx < w; dx++) for (int side = 0; side < 2; side++) {
			// A neighbour column outside the cell counts as empty, so edge columns always get an
			// outer face.
			int nb = side == 0 ? dx - 1 : dx + 1;
			float x = (side == 0 ? dx : dx + 1) / T, uc = u(dx + 0.5f), nx = side == 0 ? -1f : 1f;
			for (int dy = 0; dy < h;) {
				if (solid(dx, dy) && !solid(nb, dy)) {
					int e = dy;
					while (e + 1 < h && solid(dx, e + 1) && !solid(nb, e + 1)) e++;
					float ya = -dy / T, yb = -(e + 1) / T, va = vv(dy + 0.03f), vb = vv(e + 1 - 0.03f);
					quad(x, ya, zf, uc, va, x, ya, zb, uc, va, x, yb, zb, uc, vb, x, yb, zf, uc, vb, nx, 0, 0);
					dy = e + 1;
				} else dy++;
			}
			if (n > MAX_QUADS) return null;
		}
		// back
		int main = n;
		float in = 0.02f;
		float x1 = w / T, y1 = -h / T;
		quad(0, 0, zb, u(in), vv(in), x1, 0, zb, u(w - in), vv(in), x1, y1, zb, u(w - in), vv(h - in),
			0, y1, zb, u(in), vv(h - in), 0, 0, -1);
		return finish(main, PropRules.VOXEL);
	}

	/** Lying object: top surface at {@code height}, front (+z) and side faces from the solid mask. */
	PropModel lie(float height) {
		return lie(height, 0, PropRules.LIE);
	}

	/** Lying object with up to {@code h - 4} bottom rows cut off. */
	PropModel table(float height, int cutRows) {
		// At least 4 rows stay. For example, h = 20 with cutRows = 30 gives 16, and a negative
		// value gives 0.
		return lie(height, Math.max(0, Math.min(cutRows, h - 4)), PropRules.TABLE);
	}

	private PropModel lie(float height, int cutRows, int btype) {
		cut = cutRows;
		float H = height, hd = h / T, zc = cut / T, in = 0.02f, x1 = w / T;
		quad(0, H, -hd, u(in), vv(in), x1, H, -hd, u(w - in), vv(in), x1, H, -zc, u(w - in), vv(h - cut - in), 0, H, -zc, u(in), vv(h - cut - in),
			0, 1, 0);
		for (int dy = 0; dy < h; dy++) {
			for (int dx = 0; dx < w;) {
				// Front faces here face +z, so the test looks at the row below (dy + 1).
				if (solid(dx, dy) && !solid(dx, dy + 1)) {
					int e = dx;
					while (e + 1 < w && solid(e + 1, dy) && !solid(e + 1, dy + 1)) e++;
					// Row dy maps to z = (dy + 1 - h) / T, so the bottom row's front edge sits at
					// z = 0.
					float zz = (dy + 1 - h) / T, vq = vv(dy + 0.5f);
					float ua = u(dx + 0.03f), ub = u(e + 1 - 0.03f);
					quad(dx / T, H, zz, ua, vq, (e + 1) / T, H, zz, ub, vq, (e + 1) / T, 0, zz, ub, vq, dx / T, 0, zz, ua, vq, 0, 0, 1);
					dx = e + 1;
				} else dx++;
			}
			if (n > MAX_QUADS) return null;
		}
		for (int dx = 0; dx < w; dx++) for (int side = 0; side < 2; side++) {
			int nb = side == 0 ? dx - 1 : dx + 1;
			float x = (side == 0 ? dx : dx + 1) / T, uc = u(dx + 0.5f), nx = side == 0 ? -1f : 1f;
			for (int dy = 0; dy < h;) {
				if (solid(dx, dy) && !solid(nb, dy)) {
					int e = dy;
					while (e + 1 < h && solid(dx, e + 1) && !solid(nb, e + 1)) e++;
					float za = (dy - h) / T, zb = (e + 1 - h) / T, va = vv(dy + 0.03f), vb = vv(e + 1 - 0.03f);
					quad(x, H, za, uc, va, x, H, zb, uc, vb, x, 0, zb, uc, vb, x, 0, za, uc, va, nx, 0, 0);
					dy = e + 1;
				} else dy++;
			}
			if (n > MAX_QUADS) return null;
		}
		return finish(n, btype);
	}

	/** Box (x0..x1, y0..y1, z0..z1) without bottom and north face: one UV point for the top, one for the sides. */
	private void box(float x0, float x1, float y0, float y1, float z0, float z1,
	                 float uT, float vT, float uS, float vS) {
		// top (+y)
		quad(x0, y1, z0, uT, vT, x1, y1, z0, uT, vT, x1, y1, z1, uT, vT, x0, y1, z1, uT, vT, 0, 1, 0);
		quad(x0, y1, z1, uS, vS, x1, y1, z1, uS, vS, x1, y0, z1, uS, vS, x0, y0, z1, uS, vS, 0, 0, 1);  // south
		quad(x0, y1, z0, uS, vS, x0, y1, z1, uS, vS, x0, y0, z1, uS, vS, x0, y0, z0, uS, vS, -1, 0, 0); // west
		quad(x1, y1, z0, uS, vS, x1, y1, z1, uS, vS, x1, y0, z1, uS, vS, x1, y0, z0, uS, vS, 1, 0, 0);  // east
	}

	/**
	 * Fence: bright blobs at least three pixels wide become posts (boxes reaching
	 * down to their base), joined by two rails. Returns null when no post is found.
	 */
	PropModel fenceNS() {
		boolean[] seen = new boolean[w * h];
		List<int[]> posts = new ArrayList<>(); // {x0, x1, y0, base, y1}
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			if (seen[y * w + x] || !bright(x, y)) continue;
			int x0 = x, x1 = x, y0 = y, y1 = y;
			ArrayDeque<int[]> st = new ArrayDeque<>();
			st.push(new int[] {x, y});
			seen[y * w + x] = true;
			while (!st.isEmpty()) {
				int[] c = st.pop();
				x0 = Math.min(x0, c[0]);
				x1 = Math.max(x1, c[0]);
				y0 = Math.min(y0, c[1]);
				y1 = Math.max(y1, c[1]);
				int[][] nb = {{c[0] + 1, c[1]}, {c[0] - 1, c[1]}, {c[0], c[1] + 1}, {c[0], c[1] - 1}};
				for (int[] q : nb) if (q[0] >= 0 && q[1] >= 0 && q[0] < w && q[1] < h
					&& !seen[q[1] * w + q[0]] && bright(q[0], q[1])) {
					seen[q[1] * w + q[0]] = true;
					st.push(q);
				}
			}
			// The check x1 - x0 >= 2 means at least three pixels wide.
			if (x1 - x0 >= 2) { // only blobs at least three pixels wide
				int cx = (x0 + x1) / 2, base = y1;
				while (base + 1 < h && solid0(cx, base + 1) && !bright(cx, base + 1) && base - y1 < 20) base++;
				posts.add(new int[] {x0, x1, y0, base, y1});
			}
		}
		if (posts.isEmpty()) return null;
		// Posts by top row; the rails span from the first to the last post.
		posts.sort((a, b) -> Integer.compare(a[2], b[2]));
		float zFirst = 0, zLast = 0, xl = 1e9f, xr = -1e9f, hMax = 0, uWood = 0, vWood = 0;
		for (int i = 0; i < posts.size(); i++) {
			int[] p = posts.get(i);
			float px0 = p[0] / T, px1 = (p[1] + 1) / T;
			// Post depth equals its pixel width, so the footprint is square. For example, x0 = 4,
			// x1 = 6, base = 19, h = 20, T = 16 gives zS = 0, zN = -3/16.
			float zS = (p[3] + 1 - h) / T, zN = zS - (p[1] - p[0] + 1) / T, ph = (p[3] + 1 - p[2]) / T;
			int cx = (p[0] + p[1]) / 2;
			int my = (p[4] + p[3]) / 2; // Side texture sampled between the bright part and the base.
			box(px0, px1, 0, ph, zN, zS, u(cx + 0.5f), vv(p[2] + 0.5f), u(cx + 0.5f), vv(my + 0.5f));
			if (i == 0) zFirst = zN;
			zLast = zS;
			xl = Math.min(xl, px0);
			xr = Math.max(xr, px1);
			hMax = Math.max(hMax, ph);
			// The rails take their texture from the last post processed.
			uWood = u(cx + 0.5f);
			vWood = vv(my + 0.5f);
		}
		// rt is in world units, so rails are 0.14 units thick around the middle of all posts.
		float cxm = (xl + xr) * 0.5f, rt = 0.07f;
		for (int k = 0; k < 2; k++) {
			// Rails sit at 22% and 60% of the tallest post, each 20% of it tall.
			float y0 = hMax * (k == 0 ? 0.22f : 0.6f), y1r = y0 + hMax * 0.2f;
			box(cxm - rt, cxm + rt, y0, y1r, zFirst, zLast, uWood, vWood, uWood, vWood);
		}
		return finish(n, PropRules.FENCE_NS);
	}

	/** Bright, desaturated pixels = light wood (not leaves/grass). */
	private boolean bright(int dx, int dy) {
		if (!solid0(dx, dy)) return false;
		int c = argb(dx, dy), r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
		int mn = Math.min(r, Math.min(g, b)), mx = Math.max(r, Math.max(g, b));
		// Needs min channel >= 140 and channel spread < 45.
		return mn >= 140 && mx - mn < 45;
	}

	/**
	 * Lathe: measures the left/right extent of the solid mask per row and turns that
	 * profile around a vertical axis through the widest row's center (x from sin,
	 * z = zc + r*cos). Rows above the cap row are used as the texture of the top cap.
	 */
	PropModel lathe(int sides, float zc) {
		int[] l = new int[h], r = new int[h];
		int top = -1, bot = -1;
		for (int dy = 0; dy < h; dy++) {
			l[dy] = -1;
			for (int dx = 0; dx < w; dx++) if (solid(dx, dy)) {
				if (l[dy] < 0) l[dy] = dx;
				r[dy] = dx;
			}
			if (l[dy] >= 0) {
				if (top < 0) top = dy;
				bot = dy;
			}
		}
		// Returns null when the cell has no solid pixel.
		if (top < 0) return null;
		float rg = 0;
		for (int dy = top; dy <= top + (bot - top) / 2; dy++) { // upper half
			if (l[dy] >= 0) rg = Math.max(rg, (r[dy] - l[dy] + 1) * 0.5f);
		}
		// Cap depth is 0.55 * the widest upper-half radius, capped at 2/5 of the height and at
		// least 1. For example, rg = 10 and a height of 40 give 6.
		int bEll = Math.max(1, Math.min(Math.round(rg * 0.55f), (bot - top + 1) * 2 / 5));
		// cap row below the top ellipse; axis from the widest row
		int capRow = Math.min(bot, top + bEll);
		while (capRow < bot && l[capRow] < 0) capRow++;
		int wide = capRow;
		// The strict > keeps the first widest row on ties.
		for (int dy = capRow; dy <= bot; dy++) if (l[dy] >= 0 && r[dy] - l[dy] > r[wide] - l[wide]) wide = dy;
		float cxp = (l[wide] + r[wide] + 1) * 0.5f, axis = cxp / T;
		for (int dy = capRow; dy <= bot; dy++) {
			if (l[dy] < 0) continue;
			float rad = (r[dy] - l[dy] + 1) * 0.5f, cxr = (l[dy] + r[dy] + 1) * 0.5f;
			float yA = -dy / T, yB = -(dy + 1) / T;
			float vA = vv(dy + 0.03f), vB = vv(dy + 1 - 0.03f);
			float radW = rad / T;
			for (int k = 0; k < sides; k++) {
				// Starting at -PI/2 puts k = 0 at the left edge (x = axis - radW, z = zc, u = l).
				// The front half (z > zc) maps l..r, and the back half repeats it mirrored.
				double t0 = -Math.PI / 2 + 2 * Math.PI * k / sides, t1 = -Math.PI / 2 + 2 * Math.PI * (k + 1) / sides;
				float x0 = axis + radW * (float) Math.sin(t0), x1 = axis + radW * (float) Math.sin(t1);
				float z0 = zc + radW * (float) Math.cos(t0), z1 = zc + radW * (float) Math.cos(t1);
				float ua = cxr + rad * (float) Math.sin(t0), ub = cxr + rad * (float) Math.sin(t1);
				double tm = (t0 + t1) * 0.5;
				// Since sin^2 + cos^2 = 1, nl is about 1. The 0.15 y tilt makes the normal
				// slightly longer than unit length.
				float nxm = (float) Math.sin(tm), nzm = (float) Math.cos(tm), nl = (float) Math.sqrt(nxm * nxm + nzm * nzm);
				quad(x0, yA, z0, u(ua), vA, x1, yA, z1, u(ub), vA, x1, yB, z1, u(ub), vB, x0, yB, z0, u(ua), vB,
					nxm / nl, 0.15f, nzm / nl);
			}
			if (n > MAX_QUADS) return null;
		}
		// Top cap at the cap row, textured from the ellipse above it
		float rtPx = (r[capRow] - l[capRow] + 1) * 0.5f, rt = rtPx / T, ytop = -capRow / T;
		float cxc = (l[capRow] + r[capRow] + 1) * 0.5f, b = capRow - top;
		// b stays at least 1, so the cap texture never collapses to one row.
		if (b < 1) b = 1;
		float vMid = capRow;
		// Each quad covers two sectors of the fan. With odd sides the last quad runs past 2*PI and
		// overlaps the first sector.
		for (int k = 0; k < sides; k += 2) {
			double[] t = {2 * Math.PI * k / sides, 2 * Math.PI * (k + 1) / sides, 2 * Math.PI * (k + 2) / sides};
			float[] cx = new float[4], cz = new float[4];
			cx[0] = 0; cz[0] = 0;
			for (int j = 0; j < 3; j++) { // fan around the center
				cx[j + 1] = (float) Math.sin(t[j]);
				cz[j + 1] = (float) Math.cos(t[j]);
			}
			// cos = -1 (back) samples row top. cos = 1 samples b rows below capRow, clamped to the
			// cell by vv.
			quad(axis, ytop, zc, u(cxc), vv(vMid), axis + rt * cx[1], ytop, zc + rt * cz[1],
				u(cxc + rtPx * cx[1]), vv(vMid + b * cz[1]),
				axis + rt * cx[2], ytop, zc + rt * cz[2], u(cxc + rtPx * cx[2]), vv(vMid + b * cz[2]),
				axis + rt * cx[3], ytop, zc + rt * cz[3], u(cxc + rtPx * cx[3]), vv(vMid + b * cz[3]),
				0f, 1f, 0f);
		}
		return finish(n, PropRules.LATHE);
	}
}
