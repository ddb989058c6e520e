package gothic3.desktop.render3d.structures;

import gothic3.desktop.render3d.TileTable;
import gothic3.platform.scene3d.MapSnapshot;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

/**
 * Structure grouping: upright map cells are joined into connected groups and
 * drawn as single objects instead of per-cell blocks. Groups with upright
 * cells become structures (a front facade, flat tops or a gabled roof, side
 * and back walls); groups made only of top cells become thin wall-top strips.
 * Gabled roofs beside a flat snow-topped block merge into one compound roof.
 *
 * Everything here runs once per map load, then draws as plain quads with a
 * shared texture atlas.
 */
public final class Structures
{
	private Structures() {}

	/** One textured quad, four corners (TL,TR,BR,BL) with UVs into the atlas. */
	public static final class Face
	{
		/**
		 * Corner positions as x,y,z triples in TL,TR,BR,BL order; y is height and z is the map
		 * row.
		 */
		public final float[] p = new float[12];
		public final float[] uv = new float[8];
		public float nx;
		public float ny;
		public float nz;
		/**
		 * Filled by face() before packing; converted into uv only after atlas.pack(), so a face
		 * added after that keeps zero UVs.
		 */
		final float[] lp = new float[8];   //UVs in texels, local to rect
		Atlas.Rect rect;                   //atlas cell; u(),v() map lp into it once the atlas is packed
	}

	public static final class Result
	{
		public final List<Face> faces = new ArrayList<>();
		public final List<Pick> picks = new ArrayList<>();
		public Image atlas;
		/** cells (y*w+x) drawn by this pass */
		public boolean[] covered;
		public int structures;
		public int strips;
		public String summary = "";
	}

	/** Pick quad of one map cell. */
	public static final class Pick
	{
		public final float[] p = new float[12];
		public int x, y, tile, transform, level;
	}

	public static Result build(MapSnapshot m, TileTable table, Settings cfg)
	{
		return new Builder(m, table, cfg).run();
	}

	private static final class Cell
	{
		int x, y, id, transform, tag, base, idx;
		int level;
		TileInfo ti;
		boolean top;
		/** union-find */
		int parent;
	}

	private static final class Builder
	{
		final MapSnapshot m;
		final TileTable table;
		final Settings cfg;
		final int w, h;
		/**
		 * Cache indexed by id & 0xff, so every byte id has exactly one TileInfo.
		 */
		final TileInfo[] infos = new TileInfo[256];
		final Atlas atlas = new Atlas();
		final Result res = new Result();
		final Map<Integer, Atlas.Rect> tileRects = new HashMap<>();
		final Map<Integer, Atlas.Rect> colorRects = new HashMap<>();
		final boolean debug = System.getProperty("g3.render3d.structdebug") != null;
		final StringBuilder log = new StringBuilder();

		/**
		 * Rebuilt in run() for each build; null marks a cell that is not a structure candidate.
		 */
		Cell[] at;       //dense [y*w+x], null unless a structure candidate
		Cell[] cs;

		Builder(MapSnapshot m, TileTable table, Settings cfg)
		{
			this.m = m;
			this.table = table;
			this.cfg = cfg;
			w = m.w;
			h = m.h;
			res.covered = new boolean[w * h];
		}

		TileInfo info(int id)
		{
			if (infos[id & 0xff] == null) infos[id & 0xff] = new TileInfo(m, id);
			return infos[id & 0xff];
		}

		/**
		 * Find with path halving: each visited node is re-pointed at its grandparent while walking
		 * to the root.
		 */
		int find(int i) { while (cs[i].parent != i) { cs[i].parent = cs[cs[i].parent].parent; i = cs[i].parent; } return i; }

		/**
		 * The root of a becomes the root of the merged set; later cut keys depend on which root
		 * wins.
		 */
		void union(int a, int b) { a = find(a); b = find(b); if (a != b) cs[b].parent = a; }

		/**
		 * Unions adjacent candidate cells. When cuts are given, a horizontal
		 * edge is skipped if it is listed there, keyed by the first-pass root
		 * of its left cell and its x.
		 */
		void unionAll(Map<Cell, Integer> index, Set<Long> cuts, int[] root1)
		{
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					final Cell c = at[y * w + x];
					if (c == null) continue;
					// Cell does not override equals, so this map looks cells up by identity.
					final int ci = index.get(c);
					//vertical: matching base, two top cells with the same tag, or two untagged upright cells
					if (y + 1 < h)
					{
						final Cell d = at[(y + 1) * w + x];
						// Vertical unions ignore cuts; only horizontal edges are ever split.
						if (d != null && (c.base == d.base
								|| (c.top && d.top && c.tag == d.tag)
								|| (c.tag == 0 && d.tag == 0 && !c.top && !d.top)))
							union(ci, index.get(d));
					}
					//horizontal: same base, same column status for top cells — never across a cut
					if (x + 1 < w)
					{
						final Cell e = at[y * w + x + 1];
						if (e != null && c.base == e.base && (!c.top || !e.top || column(c) == column(e))
								&& (cuts == null || !cuts.contains(root1[ci] * 4096L + x)))
							union(ci, index.get(e));
					}
				}
		}

		boolean column(Cell c)
		{
			// A top cell counts as a column when a top cell with the same tag lies directly above
			// or below it.
			final Cell a = c.y > 0 ? at[(c.y - 1) * w + c.x] : null;
			final Cell b = c.y + 1 < h ? at[(c.y + 1) * w + c.x] : null;
			return c.top && ((a != null && a.top && a.tag == c.tag) || (b != null && b.top && b.tag == c.tag));
		}

		/** Fraction of the tile's left or right pixel column that is transparent. */
		float edgeTransparent(Cell c, boolean right)
		{
			// Reads the tile after its transform, so "left" and "right" mean the edges as drawn.
			final int[] t = new int[c.ti.tw * c.ti.th];
			c.ti.copyTo(t, c.ti.tw, 0, 0, c.transform);
			int n = 0;
			final int col = right ? c.ti.tw - 1 : 0;
			for (int y = 0; y < c.ti.th; y++)
				if (!TileInfo.opaque(t[y * c.ti.tw + col])) n++;
			return (float) n / c.ti.th;
		}

		/**
		 * Records a cut between horizontally adjacent cells of kind 1 or 4 whose
		 * shared edge is at least 30% transparent on both sides. Components with
		 * fewer than 8 cells are never cut.
		 */
		void findCuts(int root, List<Cell> comp, Set<Long> cuts)
		{
			// Small components are never split, however transparent their seams.
			if (comp.size() < 8) return;
			final Map<Integer, Cell> byIdx = new HashMap<>();
			for (Cell c : comp) byIdx.put(c.idx, c);
			for (Cell c : comp)
			{
				if (c.ti.kind != TileInfo.TOP_SNOW && c.ti.kind != TileInfo.MIXED) continue;
				// idx + 1 of the last cell in a row is the first cell of the next row; the x check
				// below rejects that pair.
				final Cell d = byIdx.get(c.idx + 1);
				if (d == null || c.x + 1 >= w) continue;
				if (d.ti.kind != TileInfo.TOP_SNOW && d.ti.kind != TileInfo.MIXED) continue;
				// Both sides must be at least 30% transparent; cuts.add returning false means the
				// seam was already logged.
				if (edgeTransparent(c, true) >= 0.30f && edgeTransparent(d, false) >= 0.30f
						&& cuts.add(root * 4096L + c.x) && debug)
					log.append("cut between x=").append(c.x).append(" and ").append(c.x + 1).append(" at y=").append(c.y).append('\n');
			}
		}

		Result run()
		{
			// Without a second sheet nothing is built and every cell stays uncovered.
			if (m.sheet1 == null) return res;

			// tag[i] is the offset that reached cell i while walking up a chain; -1 means no chain
			// reached it.
			final int[] tag = new int[w * h];
			Arrays.fill(tag, -1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					int o = (m.cells[y * w + x] >> 12) & 7;
					int g = 0;
					// An offset of 7 ends the chain; at most 8 steps are taken, and a step above
					// row 0 stops it.
					while (o != 7 && g < 8 && y - o >= 0)
					{
						tag[(y - o) * w + x] = o;
						// The next offset comes from bits 28..30 of the cell just reached, so each
						// chain is followed upward one hop at a time.
						o = (m.cells[(y - o) * w + x] >> 28) & 7;
						g++;
					}
				}

			at = new Cell[w * h];
			final List<Cell> list = new ArrayList<>();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					final int i = y * w + x;
					final int cell = m.cells[i];
					final int tg = tag[i];
					// The byte cast makes ids 128..255 negative, and the check below skips them.
					final int id = (byte) ((cell >> 16) & 0xff);
					if (tg < 0 || id < 0) continue;
					final TileInfo ti = info(id);
					if (ti.kind == TileInfo.EMPTY) continue;
					final TileTable.Shape s = table.get(m.mapId, 1, m.tileset1, id, tg, x, y);
					if (s.kind != TileTable.Kind.UPRIGHT && s.kind != TileTable.Kind.SLOPE && s.kind != TileTable.Kind.BLOCK) continue;
					final Cell c = new Cell();
					c.x = x; c.y = y; c.id = id;
					c.transform = (cell >> 24) & 7;
					c.tag = tg;
					// base is the row the cell is anchored to: its own row plus its tag offset.
					c.base = y + tg;
					c.idx = i;
					c.ti = ti;
					// Kinds 1 and 2 are top cells; all other non-zero kinds count as upright.
					c.top = ti.kind == TileInfo.TOP_SNOW || ti.kind == TileInfo.TOP_BLACK;
					c.parent = list.size();
					at[i] = c;
					list.add(c);
				}
			cs = list.toArray(new Cell[0]);
			for (int i = 0; i < cs.length; i++) cs[i].parent = i;

			// One map for both union passes, so indices stay stable between them.
			final Map<Cell, Integer> index = new HashMap<>();
			for (int i = 0; i < cs.length; i++) index.put(cs[i], i);
			unionAll(index, null, null);

			Map<Integer, List<Cell>> comps = new HashMap<>();
			for (int i = 0; i < cs.length; i++)
				comps.computeIfAbsent(find(i), k -> new ArrayList<>()).add(cs[i]);

			final Set<Long> cuts = new HashSet<>();
			for (Map.Entry<Integer, List<Cell>> e : comps.entrySet())
				findCuts(e.getKey(), e.getValue(), cuts);
			// Cuts are always found, but they only change the grouping when cfg.split is set.
			if (!cuts.isEmpty() && cfg.split)
			{
				//re-run the unions with cuts respected; a cut is keyed by the
				//first-pass root of its left cell
				final int[] root1 = new int[cs.length];
				for (int i = 0; i < cs.length; i++) root1[i] = find(i);
				for (int i = 0; i < cs.length; i++) cs[i].parent = i;
				unionAll(index, cuts, root1);
				comps = new HashMap<>();
				for (int i = 0; i < cs.length; i++)
					comps.computeIfAbsent(find(i), k -> new ArrayList<>()).add(cs[i]);
			}

			final List<Cell> stripCells = new ArrayList<>();
			for (List<Cell> comp : comps.values())
			{
				//a component made only of top cells becomes a strip
				boolean allTop = true;
				for (Cell c : comp) if (!c.top) { allTop = false; break; }
				// Top-only components skip the size check here; strips() drops isolated cells on
				// its own.
				if (allTop) { stripCells.addAll(comp); continue; }

				// A lone upright cell is left uncovered.
				if (comp.size() < 2) continue;
				try
				{
					structure(comp);
				}
				catch (RuntimeException e)
				{
					//one broken group must not take down the whole render
					System.err.println("[render3d] structure failed: " + e);
				}
			}
			strips(stripCells);
			// Roofs are drawn last so that every flat block registered by structure() can be
			// matched against every gabled roof.
			finishRoofs();

			// Packing must follow every atlas.add, since the UVs below read final rect positions.
			atlas.pack();
			for (Face f : res.faces)
				for (int i = 0; i < 4; i++)
				{
					f.uv[i * 2] = atlas.u(f.rect, f.lp[i * 2]);
					f.uv[i * 2 + 1] = atlas.v(f.rect, f.lp[i * 2 + 1]);
				}
			res.atlas = atlas.image;
			res.summary = res.structures + " structures, " + res.strips + " strips, "
					+ res.faces.size() + " faces, atlas 2048x" + atlas.height;
			if (debug) System.err.print(log);
			// The property names a directory; the dump is written as atlas_map<mapId>.png inside
			// it.
			final String sd = System.getProperty("g3.render3d.structdump");
			if (sd != null && res.atlas != null)
			{
				try
				{
					final BufferedImage bi = new BufferedImage(Atlas.WIDTH, atlas.height, BufferedImage.TYPE_INT_ARGB);
					// The atlas pixel array is read with a stride of 2048, the same fixed width.
					bi.setRGB(0, 0, Atlas.WIDTH, atlas.height, res.atlas.getPixelsInternal(), 0, Atlas.WIDTH);
					ImageIO.write(bi, "png", new File(sd, "atlas_map" + m.mapId + ".png"));
				}
				catch (Exception e)
				{
					System.err.println("[render3d] atlas dump failed: " + e);
				}
			}
			return res;
		}

		void face(float[] q, Atlas.Rect r, float[] lp, float nx, float ny, float nz)
		{
			final Face f = new Face();
			System.arraycopy(q, 0, f.p, 0, 12);
			System.arraycopy(lp, 0, f.lp, 0, 8);
			f.rect = r;
			f.nx = nx; f.ny = ny; f.nz = nz;
			res.faces.add(f);
		}

		/** UV rectangle q is mapped with, by corner: (u,v) for TL, TR, BR, BL. */
		void faceUv(float[] q, Atlas.Rect r, float u0, float v0, float u1, float v1,
				float nx, float ny, float nz)
		{
			face(q, r, new float[] { u0, v0, u1, v0, u1, v1, u0, v1 }, nx, ny, nz);
		}

		/**
		 * faceUv with the normal derived from the quad's first and last edges,
		 * flipped to point up (or toward +z for vertical quads); degenerate
		 * quads face up.
		 */
		void faceAuto(float[] q, Atlas.Rect r, float u0, float v0, float u1, float v1)
		{
			// a is the TL→TR edge and b is the TL→BL edge; their cross product gives the unflipped
			// normal.
			final float ax = q[3] - q[0], ay = q[4] - q[1], az = q[5] - q[2];
			final float bx = q[9] - q[0], by = q[10] - q[1], bz = q[11] - q[2];
			float nx = ay * bz - az * by;
			float ny = az * bx - ax * bz;
			float nz = ax * by - ay * bx;
			final float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (l < 1e-6f) { nx = 0; ny = 1; nz = 0; }
			else { nx /= l; ny /= l; nz /= l; }
			// Normals with a near-zero y component are flipped toward +z, so vertical quads face
			// the front.
			if (ny < 0 || (Math.abs(ny) < 1e-3f && nz < 0)) { nx = -nx; ny = -ny; nz = -nz; }
			faceUv(q, r, u0, v0, u1, v1, nx, ny, nz);
		}

		Atlas.Rect tileRect(TileInfo ti, int t)
		{
			// The key packs the tile id with its 3-bit transform, so each orientation gets its own
			// atlas cell.
			final int key = (ti.id << 3) | (t & 7);
			Atlas.Rect r = tileRects.get(key);
			if (r == null)
			{
				final int[] px = new int[ti.tw * ti.th];
				ti.copyTo(px, ti.tw, 0, 0, t);
				r = atlas.add(px, ti.tw, ti.th);
				tileRects.put(key, r);
			}
			return r;
		}

		Atlas.Rect colorRect(int argb)
		{
			// Alpha is forced opaque, so colours that differ only in alpha share one rect.
			argb |= 0xff000000;
			Atlas.Rect r = colorRects.get(argb);
			if (r == null)
			{
				// A 2x2 rect; callers map it with UVs 0..2.
				r = atlas.add(new int[] { argb, argb, argb, argb }, 2, 2);
				colorRects.put(argb, r);
			}
			return r;
		}

		/**
		 * Each channel is clamped at 255. Example: 0xff808080 scaled by 0.8 gives 0xff666666
		 * (128*0.8 = 102.4, truncated to 102).
		 */
		static int scale(int argb, float f)
		{
			final int r = Math.min(255, (int) (((argb >> 16) & 0xff) * f));
			final int g = Math.min(255, (int) (((argb >> 8) & 0xff) * f));
			final int b = Math.min(255, (int) ((argb & 0xff) * f));
			return 0xff000000 | (r << 16) | (g << 8) | b;
		}

		/**
		 * f = 0 returns a, f = 1 returns b; the result is always opaque.
		 */
		static int mix(int a, int b, float f)
		{
			final int r = (int) (((a >> 16) & 0xff) * (1 - f) + ((b >> 16) & 0xff) * f);
			final int g = (int) (((a >> 8) & 0xff) * (1 - f) + ((b >> 8) & 0xff) * f);
			final int bl = (int) ((a & 0xff) * (1 - f) + (b & 0xff) * f);
			return 0xff000000 | (r << 16) | (g << 8) | bl;
		}

		/**
		 * Luma with Rec. 601 weights, range 0..255.
		 */
		static float luma(int c) { return 0.299f * ((c >> 16) & 0xff) + 0.587f * ((c >> 8) & 0xff) + 0.114f * (c & 0xff); }

		/**
		 * Light tone of a tile: the average colour of its opaque pixels whose
		 * luma is at least the median luma. Grey for fully transparent tiles.
		 */
		int lightTone(TileInfo ti)
		{
			final int[] l = new int[256];
			int n = 0;
			// The luma histogram covers opaque pixels only; the index is capped at 255.
			for (int p : ti.px) if (TileInfo.opaque(p)) { l[Math.min(255, (int) luma(p))]++; n++; }
			if (n == 0) return 0xff808080;
			int med = 0, acc = 0;
			while (med < 255 && acc + l[med] < n / 2) acc += l[med++];
			long r = 0, g = 0, b = 0, k = 0;
			for (int p : ti.px)
				if (TileInfo.opaque(p) && luma(p) >= med)
				{
					r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; k++;
				}
			if (k == 0) return avgColor(ti);
			return 0xff000000 | ((int) (r / k) << 16) | ((int) (g / k) << 8) | (int) (b / k);
		}

		/** Brightens colours with luma below 88, by at most 2.4x. */
		static int lift(int c)
		{
			final float lu = luma(c);
			// Example: luma 44 is doubled (88/44); luma 10 uses the floor of 24, so 88/24 = 3.67,
			// capped at 2.4.
			final float f = lu < 88 ? Math.min(2.4f, 88f / Math.max(24f, lu)) : 1f;
			return scale(c, f);
		}

		int avgColor(TileInfo ti)
		{
			long r = 0, g = 0, b = 0, n = 0;
			for (int p : ti.px)
				if (TileInfo.opaque(p))
				{
					r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
				}
			if (n == 0) return 0xff808080;
			return 0xff000000 | ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
		}

		void strips(List<Cell> cells)
		{
			if (cells.isEmpty()) return;
			// Keyed by map index, so neighbour lookups are direct.
			final Map<Integer, Cell> set = new HashMap<>();
			for (Cell c : cells) set.put(c.idx, c);
			final Map<Integer, Boolean> seen = new HashMap<>();
			for (Cell start : cells)
			{
				if (seen.containsKey(start.idx)) continue;
				final List<Cell> region = new ArrayList<>();
				final List<Cell> stack = new ArrayList<>();
				stack.add(start);
				seen.put(start.idx, true);
				// Iterative 4-neighbour flood fill; cells are marked seen when pushed, so none
				// enters a region twice.
				while (!stack.isEmpty())
				{
					final Cell c = stack.remove(stack.size() - 1);
					region.add(c);
					final int[][] nb = { { c.x - 1, c.y }, { c.x + 1, c.y }, { c.x, c.y - 1 }, { c.x, c.y + 1 } };
					for (int[] n : nb)
					{
						if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h) continue;
						final int ni = n[1] * w + n[0];
						final Cell d = set.get(ni);
						if (d != null && !seen.containsKey(ni))
						{
							seen.put(ni, true);
							stack.add(d);
						}
					}
				}
				//single isolated wall cells stay flat
				if (region.size() < 2) continue;
				strip(region);
			}
		}

		/**
		 * Strip over a wall on uniformWall tilesets: every cell becomes a flat
		 * slab at uniformWall height over the nearest wall column (up to 3
		 * cells to the side), with a lip on its front. Draws nothing and
		 * returns false if any cell has no such wall.
		 */
		boolean lintel(List<Cell> region)
		{
			if (cfg.uniformWall <= 0
					|| !(cfg.uniformWallTilesets.contains(m.tileset0) || cfg.uniformWallTilesets.contains(m.tileset1)))
				return false;
			final int[] wallX = new int[region.size()];
			final int[] wallB = new int[region.size()];
			for (int i = 0; i < region.size(); i++)
			{
				final Cell c = region.get(i);
				wallX[i] = -1;
				// A cell on the last row has no row below it to hold a wall.
				if (c.y + 1 >= h) return false;
				// Search order is distance 1 left, then right, then distance 2 and 3; the first
				// wall found wins.
				for (int d = 1; d <= 3 && wallX[i] < 0; d++)
					for (int sgn = -1; sgn <= 1 && wallX[i] < 0; sgn += 2)
					{
						final int nx = c.x + sgn * d;
						if (nx < 0 || nx >= w) continue;
						final Cell f = at[(c.y + 1) * w + nx];
						// Only an upright kind-3 cell directly below and to the side counts as a
						// wall.
						if (f == null || f.top || f.ti.kind != TileInfo.FACE) continue;
						//walk down to the bottom of the wall column
						int by = c.y + 1;
						while (by + 1 < h && at[(by + 1) * w + nx] != null && !at[(by + 1) * w + nx].top) by++;
						wallX[i] = nx;
						wallB[i] = by;
					}
				// Every wall lookup finishes before any face is emitted, so a false return leaves
				// nothing drawn.
				if (wallX[i] < 0) return false;
			}
			for (int i = 0; i < region.size(); i++)
			{
				final Cell c = region.get(i);
				final Cell f = at[(c.y + 1) * w + wallX[i]];
				res.covered[c.idx] = true;
				final Atlas.Rect r = colorRect(lift(lightTone(f.ti)));
				final float x = c.x;
				// The slab spans the one row ending at the wall column's bottom edge, not the
				// strip cell's own row.
				final float zb = wallB[i] + 1f;
				final float hh = cfg.uniformWall;
				float[] q = { x, hh, zb - 1, x + 1, hh, zb - 1, x + 1, hh, zb, x, hh, zb };
				faceUv(q, r, 0, 0, 2, 2, 0, 1, 0);
				final Pick pk = new Pick();
				System.arraycopy(q, 0, pk.p, 0, 12);
				pk.x = c.x; pk.y = c.y; pk.tile = c.id; pk.transform = c.transform; pk.level = 0;
				res.picks.add(pk);
				final Atlas.Rect lip = colorRect(scale(lift(lightTone(f.ti)), 0.8f));
				// The lip hangs 0.3 below the slab on its +z edge and is 20% darker.
				q = new float[] { x, hh, zb, x + 1, hh, zb, x + 1, hh - 0.3f, zb, x, hh - 0.3f, zb };
				faceUv(q, lip, 0, 0, 2, 2, 0, 0, 1);
			}
			res.strips++;
			return true;
		}

		/** A region of top cells: tile-textured tops at stripHeight with plain sides on open edges. */
		void strip(List<Cell> region)
		{
			// Lintel regions are counted in lintel(); the counter below is only for plain strips.
			if (lintel(region)) return;
			res.strips++;
			final Map<Integer, Cell> set = new HashMap<>();
			for (Cell c : region) set.put(c.idx, c);
			final float hh = cfg.stripHeight;
			for (Cell c : region)
			{
				res.covered[c.idx] = true;
				final Atlas.Rect r = tileRect(c.ti, c.transform);
				final float x = c.x, z = c.y;
				float[] q = { x, hh, z, x + 1, hh, z, x + 1, hh, z + 1, x, hh, z + 1 };
				faceUv(q, r, 0, 0, c.ti.tw, c.ti.th, 0, 1, 0);
				final Pick pk = new Pick();
				System.arraycopy(q, 0, pk.p, 0, 12);
				pk.x = c.x; pk.y = c.y; pk.tile = c.id; pk.transform = c.transform; pk.level = 0;
				res.picks.add(pk);
				final Atlas.Rect side = colorRect(scale(avgColor(c.ti), 0.8f));
				// Side faces appear only on edges with no region cell beside them; there is never
				// a face on the -z edge.
				if (c.x == 0 || !set.containsKey(c.idx - 1))
				{
					q = new float[] { x, hh, z, x, hh, z + 1, x, 0, z + 1, x, 0, z };
					faceUv(q, side, 0, 0, 2, 2, -1, 0, 0);
				}
				if (c.x == w - 1 || !set.containsKey(c.idx + 1))
				{
					q = new float[] { x + 1, hh, z + 1, x + 1, hh, z, x + 1, 0, z, x + 1, 0, z + 1 };
					faceUv(q, side, 0, 0, 2, 2, 1, 0, 0);
				}
				// idx + w past the last map row finds no cell, so bottom-row cells always get a
				// front face.
				if (!set.containsKey(c.idx + w))
				{
					q = new float[] { x, hh, z + 1, x + 1, hh, z + 1, x + 1, 0, z + 1, x, 0, z + 1 };
					faceUv(q, side, 0, 0, 2, 2, 0, 0, 1);
				}
			}
			if (debug)
				log.append("strip ").append(region.size()).append(" cells at ").append(region.get(0).x).append(',')
						.append(region.get(0).y).append('\n');
		}

		/**
		 * One structure from a component: a front facade over the wall rows
		 * (hw) and gable rows (ng), then either a gabled roof job or flat tops
		 * over the rows behind, plus side walls, back wall and picks.
		 */
		void structure(List<Cell> comp)
		{
			//front row: the largest base among the upright cells
			int Bs = Integer.MIN_VALUE;
			// comp always has an upright cell here, because top-only groups went to strips.
			for (Cell c : comp) if (!c.top) Bs = Math.max(Bs, c.base);
			final List<Cell> cells = new ArrayList<>();
			int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, maxLevel = 0;
			for (Cell c : comp)
			{
				c.level = Bs - c.y;
				// Cells below the front row or more than 24 rows above it are dropped; they stay
				// uncovered and get no pick.
				if (c.level < 0 || c.level > 24) continue;
				cells.add(c);
				x0 = Math.min(x0, c.x);
				x1 = Math.max(x1, c.x);
				maxLevel = Math.max(maxLevel, c.level);
			}
			if (cells.size() < 2) return;

			//a wall on the south map edge whose second row holds only top cells loses that row
			if (cfg.southWall > 0 && maxLevel == 1 && Bs == h - 1
					&& (cfg.uniformWallTilesets.contains(m.tileset0) || cfg.uniformWallTilesets.contains(m.tileset1)))
			{
				boolean capOnly = true;
				for (Cell c : cells) if (c.level == 1 && !c.top) capOnly = false;
				if (capOnly)
				{
					for (Cell c : cells) if (c.level == 1) res.covered[c.idx] = true;
					cells.removeIf(c -> c.level == 1);
					maxLevel = 0;
				}
			}

			final int nx = x1 - x0 + 1;
			final int L = maxLevel + 1;
			final Cell[][] g = new Cell[L][nx];
			// g[level][column]; holes are null.
			for (Cell c : cells) g[c.level][c.x - x0] = c;
			//per-level counts: all cells, walls (kind 3), mixed (kind 4), others
			final int[] count = new int[L], walls = new int[L], mixed = new int[L], topCount = new int[L];
			for (Cell c : cells)
			{
				count[c.level]++;
				if (c.ti.kind == TileInfo.FACE) walls[c.level]++;
				else if (c.ti.kind == TileInfo.MIXED) mixed[c.level]++;
				else topCount[c.level]++;
			}
			//hw: wall rows from the front; ng: mixed (gable) rows above them
			int hw = 0;
			while (hw < L && count[hw] > 0 && mixed[hw] == 0 && walls[hw] * 2 >= count[hw]) hw++;
			int ng = 0;
			while (hw + ng < L && mixed[hw + ng] > 0) ng++;
			// Neither wall nor gable rows: every row is treated as wall.
			if (hw == 0 && ng == 0) hw = L;
			final int Hf = hw + ng;
			final int nT = L - Hf;
			final boolean gabled = ng > 0;
			final boolean indoor = cfg.indoorTilesets.contains(m.tileset0) || cfg.indoorTilesets.contains(m.tileset1);
			final float zf = Bs + 1f;

			//vertical scale of the wall rows
			float sc = 1f;
			if (!gabled && nT > 0 && cfg.capWall > 0 && hw > cfg.capWall)
			{
				int black = 0, tot = 0;
				for (Cell c : cells)
					if (c.level >= hw) { tot++; if (c.ti.kind == TileInfo.TOP_BLACK) black++; }
				// Applies when at least 60% of the cells above the wall rows are kind 2.
				if (tot > 0 && black * 10 >= tot * 6) sc = cfg.capWall / hw;
			}
			else if (!gabled && nT > 0 && hw > cfg.capWall && cfg.capWall > 0)
				sc = 1f;
			// Checked after the capWall rule, so on uniformWall tilesets this scale wins.
			if (!gabled && hw >= 2 && cfg.uniformWall > 0
					&& (cfg.uniformWallTilesets.contains(m.tileset0) || cfg.uniformWallTilesets.contains(m.tileset1)))
				sc = cfg.uniformWall / hw;
			// A single wall row on the last map row, with nothing above it.
			final boolean south = !gabled && hw == 1 && L == 1 && nT == 0 && cfg.southWall > 0 && Bs == h - 1
					&& (cfg.uniformWallTilesets.contains(m.tileset0) || cfg.uniformWallTilesets.contains(m.tileset1));
			if (south)
			{
				sc = cfg.southWall;
				for (Cell c : cells) if (c.id == 8) c.ti = info(1);
			}

			//front facade texture: wall and gable rows
			final int FW = nx * 16;
			int FH = Hf * 16;
			int[] fpx = new int[FW * FH];
			for (Cell c : cells)
			{
				if (c.level >= Hf) continue;
				final int ox = (c.x - x0) * 16;
				final int oy = (Hf - 1 - c.level) * 16;
				TileInfo src = c.ti;
				int st = c.transform;
				//top cells within the wall rows show a neighbouring wall tile
				if (c.level < hw && c.top)
				{
					final int xi = c.x - x0;
					// Prefers a kind-3 wall on the left, then one on the right; with neither, the
					// top cell's own tile is used.
					final Cell nb = xi > 0 && g[c.level][xi - 1] != null && g[c.level][xi - 1].ti.kind == TileInfo.FACE ? g[c.level][xi - 1]
							: xi + 1 < nx && g[c.level][xi + 1] != null && g[c.level][xi + 1].ti.kind == TileInfo.FACE ? g[c.level][xi + 1] : null;
					if (nb != null) { src = nb.ti; st = nb.transform; }
				}
				src.copyTo(fpx, FW, ox, oy, st);
				//gable rows keep only their warm pixels
				if (c.level >= hw)
					for (int y = 0; y < 16; y++)
						for (int x = 0; x < 16; x++)
						{
							final int pp = fpx[(oy + y) * FW + ox + x];
							if (TileInfo.opaque(pp) && !TileInfo.isWarm(pp))
								fpx[(oy + y) * FW + ox + x] = 0;
						}
			}
			//holes over candidate cells of other groups take the neighbouring wall tile
			for (int l = 0; l < Hf; l++)
				for (int xi = 0; xi < nx; xi++)
				{
					if (g[l][xi] != null) continue;
					final int gx = x0 + xi;
					final int gy = Bs - l;
					if (gy < 0 || gy >= h || at[gy * w + gx] == null) continue;
					// Prefers the left neighbour; falls back to the right even if it is null, and
					// copies only kind-3 tiles.
					final Cell src = xi > 0 && g[l][xi - 1] != null ? g[l][xi - 1]
							: xi + 1 < nx ? g[l][xi + 1] : null;
					if (src != null && src.ti.kind == TileInfo.FACE)
						src.ti.copyTo(fpx, FW, xi * 16, (Hf - 1 - l) * 16, src.transform);
				}
			//door openings between two wall columns get a lintel from the neighbouring wall tile
			if (cfg.doorLintel > 0 && !south && !gabled && hw >= 2 && cfg.uniformWall > 0
					&& (cfg.uniformWallTilesets.contains(m.tileset0) || cfg.uniformWallTilesets.contains(m.tileset1)))
				for (int xi = 1; xi + 1 < nx; xi++)
				{
					boolean gap = true;
					for (int l = 0; l < hw && gap; l++)
					{
						final int gy = Bs - l;
						// A gap needs every wall row in this column to be empty in this group and
						// to hold no candidate of another group.
						if (g[l][xi] != null || gy < 0 || gy >= h || at[gy * w + x0 + xi] != null) gap = false;
					}
					final Cell nb = g[hw - 1][xi - 1] != null && g[hw - 1][xi - 1].ti.kind == TileInfo.FACE ? g[hw - 1][xi - 1]
							: g[hw - 1][xi + 1];
					if (gap && nb != null && nb.ti.kind == TileInfo.FACE && g[hw - 1][xi - 1] != null && g[hw - 1][xi + 1] != null)
					{
						final int[] tile = new int[256];
						nb.ti.copyTo(tile, 16, 0, 0, nb.transform);
						final int ox = xi * 16;
						final int oy = (Hf - 1 - (hw - 1)) * 16;
						// Leaves about 2 world units of opening under the lintel. Example: hw = 2,
						// sc = 1.5 gives round(16*1.0/1.5)+1 = 12 texel rows.
						final int rows = Math.round(16f * (hw * sc - 2f) / sc) + 1;
						for (int y = 0; y < Math.min(16, rows); y++)
							for (int x = 0; x < 16; x++)
								fpx[(oy + y) * FW + ox + x] = tile[y * 16 + x];
					}
				}
			//south-edge walls: a column of up to three fixed tiles per cell
			if (south)
			{
				// Clamped to 1..3 rows.
				final int R = Math.max(1, Math.min(3, cfg.southWallRows));
				final int[] cp = new int[FW * 48];
				for (int xi = 0; xi < nx; xi++)
				{
					final Cell c = g[0][xi];
					if (c == null) continue;
					final int id = c.id;
					int[] col = id == 14 ? new int[] { 14, 15, 16 }
							: id == 4 ? new int[] { 4, 5, 3 } : id == 6 ? new int[] { 6, 7, 3 } : new int[] { 1, 2, 3 };
					// With fewer than three rows, id 14 uses the default column.
					if (R < 3 && id == 14) col = new int[] { 1, 2, 3 };
					final int tt = id == 14 ? c.transform : 0;
					for (int r = 0; r < 3; r++)
					{
						// The cell's own tile sits on top only when all three rows are kept.
						final TileInfo ti = r == 0 && R == 3 ? c.ti : info(col[r]);
						ti.copyTo(cp, FW, xi * 16, r * 16, r == 0 && R == 3 ? c.transform : tt);
					}
				}
				// Example: R = 2 keeps texel rows 16..47.
				fpx = R == 3 ? cp : Arrays.copyOfRange(cp, FW * (3 - R) * 16, FW * 48);
				FH = R * 16;
			}
			final Atlas.Rect frontRect = atlas.add(fpx, FW, FH);

			//x extents of the tops (xl, xr) and of the front (fl, fr) per column
			final float[] xl = new float[nx], xr = new float[nx], fl = new float[nx], fr = new float[nx];
			for (int xi = 0; xi < nx; xi++)
			{
				xl[xi] = fl[xi] = x0 + xi;
				xr[xi] = fr[xi] = x0 + xi + 1;
			}
			// Front facade height in world units after vertical scaling.
			final float Hh = Hf * sc;
			float D = 1f;
			final float[] dc = new float[nx];
			float apex = 0, ridgeH = 0;
			final float xm = x0 + nx / 2f;
			RoofJob job = null;
			if (gabled)
			{
				//the first facade row with an opaque pixel gives the gable apex
				int firstRow = FH;
				scan:
				for (int y = 0; y < FH; y++)
					for (int x = 0; x < FW; x++)
						if (TileInfo.opaque(fpx[y * FW + x])) { firstRow = y; break scan; }
				// Height of the highest opaque facade pixel, in tile units from the bottom.
				// Example: FH = 48, firstRow = 10 gives 38/16 = 2.375.
				apex = (FH - firstRow) / 16f;
				float topY = apex;
				for (Cell c : cells)
				{
					if (c.level < Hf) continue;
					int fo = 16;
					// The inner break only ends the x loop; fo != 16 then stops the row loop.
					for (int y = 0; y < 16 && fo == 16; y++)
						for (int x = 0; x < 16; x++)
							if (TileInfo.opaque(c.ti.px[y * 16 + x])) { fo = y; break; }
					if (fo < 16) topY = Math.max(topY, c.level + (16 - fo) / 16f);
				}
				// Depth grows with how far the rows behind reach above the apex, but is never
				// below 1.
				D = Math.max(1f, (topY - apex) * cfg.roofDepth);
				Arrays.fill(dc, D);
				// The ridge always stands at least 0.7 above the wall rows. Example: hw = 2, apex
				// = 2.375 gives Hg = 0.7, ridgeH = 2.7.
				final float Hg = Math.max(0.6f, apex - hw) + 0.1f;
				ridgeH = hw + Hg;
				job = new RoofJob(cells, x0, nx, zf, hw, ridgeH, xm, D);
				// Drawn later in finishRoofs(), where the roof may merge with a flat block.
				jobs.add(job);
			}
			else
			{
				//column depth: its top rows, or the configured wall depth
				for (int xi = 0; xi < nx; xi++)
				{
					int mx = -1;
					for (int l = hw; l < L; l++) if (g[l][xi] != null) mx = l;
					// A column with top rows is as deep as its highest top row; others use the
					// configured depth, the indoor one on indoor tilesets.
					dc[xi] = mx >= hw ? mx - hw + 1
							: indoor && cfg.indoorWallDepth > 0 ? cfg.indoorWallDepth : cfg.wallDepth;
					D = Math.max(D, dc[xi]);
				}
				if (cfg.thinCaps && nT > 0) thinCaps(g, nx, x0, hw, L, dc, xl, xr, fl, fr);

				//top texture
				final int TW = nx * 16;
				final int TH = Math.max(1, nT) * 16;
				final int[] tpx = new int[TW * TH];
				if (nT > 0)
				{
					for (Cell c : cells)
						if (c.level >= hw) c.ti.copyTo(tpx, TW, (c.x - x0) * 16, (L - 1 - c.level) * 16, c.transform);
					//transparent pixels within each column's rows take the average top colour
					long r = 0, gg = 0, bb = 0, n = 0;
					for (int pp : tpx)
						if (TileInfo.opaque(pp))
						{
							r += (pp >> 16) & 0xff; gg += (pp >> 8) & 0xff; bb += pp & 0xff; n++;
						}
					if (n > 0)
					{
						final int fill = 0xff000000 | ((int) (r / n) << 16) | ((int) (gg / n) << 8) | (int) (bb / n);
						for (int xi = 0; xi < nx; xi++)
						{
							int mx = -1;
							for (int l = hw; l < L; l++) if (g[l][xi] != null) mx = l;
							for (int l = hw; l <= mx; l++)
							{
								final int oy = (L - 1 - l) * 16;
								for (int y = 0; y < 16; y++)
									for (int x = 0; x < 16; x++)
									{
										final int idx = (oy + y) * TW + xi * 16 + x;
										if (!TileInfo.opaque(tpx[idx])) tpx[idx] = fill;
									}
							}
						}
					}
					//brightest light tone among the highest wall cell of each column
					int anyCap = 0;
					float bestLuma = -1;
					for (int xi = 0; xi < nx; xi++)
						for (int l = hw - 1; l >= 0; l--)
						{
							if (g[l][xi] == null) continue;
							final int tc = lightTone(g[l][xi].ti);
							final float lu = luma(tc);
							if (lu > bestLuma) { bestLuma = lu; anyCap = tc; }
							break;
						}
					//kind-2 tops take the tone of the wall below, grained with its tile
					for (int xi = 0; xi < nx; xi++)
					{
						int capCol = 0;
						int[] grain = null;
						for (int l = hw - 1; l >= 0 && capCol == 0; l--)
							if (g[l][xi] != null)
							{
								capCol = lightTone(g[l][xi].ti);
								grain = new int[256];
								g[l][xi].ti.copyTo(grain, 16, 0, 0, g[l][xi].transform);
							}
						// Wall tones with luma under 22 fall back to the shared colour, with no
						// grain.
						if (capCol == 0 || luma(capCol) < 22) { capCol = anyCap; grain = null; }
						if (capCol == 0) continue;
						final float lf = grain == null ? 1f
								: Math.max(1f, Math.min(2.4f, luma(lift(capCol)) / Math.max(24f, luma(capCol)))) * 0.92f;
						capCol = lift(capCol);
						for (int l = hw; l < L; l++)
						{
							final Cell c = g[l][xi];
							if (c == null || c.ti.kind != TileInfo.TOP_BLACK) continue;
							final int oy = (L - 1 - l) * 16;
							for (int y = 0; y < 16; y++)
								for (int x = 0; x < 16; x++)
								{
									final int idx = (oy + y) * TW + xi * 16 + x;
									if (TileInfo.opaque(tpx[idx]))
										tpx[idx] = grain != null && TileInfo.opaque(grain[y * 16 + x])
												? mix(capCol, scale(grain[y * 16 + x], lf), 0.3f) : capCol;
								}
						}
					}
				}
				else
				{
					//no top rows: one colour from the highest wall row
					int topCol = 0xff303030;
					// The search stops at the highest wall row that has a tile with a non-zero
					// topColor.
					for (int l = hw - 1; l >= 0 && topCol == 0xff303030; l--)
						for (int xi = 0; xi < nx; xi++)
							if (g[l][xi] != null && g[l][xi].ti.topColor != 0) { topCol = g[l][xi].ti.topColor; break; }
					final int lt = lift(topCol);
					Arrays.fill(tpx, lt);
					if (indoor)
						for (int xi = 0; xi < nx; xi++)
						{
							final Cell c = g[hw - 1][xi];
							if (c == null) continue;
							final int[] gr = new int[256];
							final TileInfo cti = south && c.id == 14 ? info(1) : c.ti;
							cti.copyTo(gr, 16, 0, 0, south && c.id == 14 ? 0 : c.transform);
							// Lifts the wall tile's grain toward the flat top colour, at most
							// 2.4x, then shrinks it by 0.92.
							final float lf = Math.max(1f,
									Math.min(2.4f, luma(lt) / Math.max(24f, luma(lightTone(cti))))) * 0.92f;
							for (int y = 0; y < 16; y++)
								for (int x = 0; x < 16; x++)
									if (TileInfo.opaque(gr[y * 16 + x]))
										tpx[y * TW + xi * 16 + x] = scale(gr[y * 16 + x], lf);
						}
				}
				final Atlas.Rect topRect = atlas.add(tpx, TW, TH);
				// Tops sit at the scaled wall height.
				final float yt = hw * sc;

				//thin tops reach back to a wall beside them
				final float[] ext = new float[nx];
				final boolean[] plugL = new boolean[nx], plugR = new boolean[nx];
				final float[] zF = new float[nx];
				if (cfg.thinCaps && nT > 0)
					for (int xi = 0; xi < nx; xi++)
					{
						// Thin means thinCaps narrowed this column's top in x.
						final boolean thin = xl[xi] > x0 + xi + 0.001f || xr[xi] < x0 + xi + 1 - 0.001f;
						if (!thin || dc[xi] < 1f) continue;
						final float zn = zf - dc[xi];
						// Only depths that end on a whole map row are extended.
						if (Math.abs(zn - Math.round(zn)) > 0.001f) continue;
						final int y0 = Math.round(zn) - 1;
						int best = -1;
						for (int side = 0; side < 2; side++)
						{
							final int gx = x0 + xi + (side == 0 ? -1 : 1);
							if (gx < 0 || gx >= w) continue;
							// Looks at up to three rows behind the top in each neighbour column;
							// only the first candidate found counts.
							for (int yN = y0; yN >= 0 && yN >= y0 - 2; yN--)
							{
								final Cell nc = at[yN * w + gx];
								if (nc == null) continue;
								if (!nc.top && nc.ti.kind == TileInfo.FACE && (best < 0 || yN > best)) best = yN;
								break;
							}
						}
						if (best < 0) continue;
						for (int side = 0; side < 2; side++)
						{
							final int gx = x0 + xi + (side == 0 ? -1 : 1);
							if (gx < 0 || gx >= w) continue;
							final Cell nc = at[best * w + gx];
							if (nc != null && !nc.top && nc.ti.kind == TileInfo.FACE)
							{
								if (side == 0) plugL[xi] = true;
								else plugR[xi] = true;
							}
						}
						zF[xi] = best + 1;
						// Reaches back to the wall's front plus an overlap. Example: zn = 10, best
						// = 8 gives zF = 9 and ext = 1 + 0.3, when maxThickness is at least 0.3.
						if (plugL[xi] || plugR[xi]) ext[xi] = zn - zF[xi] + Math.min(cfg.maxThickness, 0.3f);
					}

				for (int xi = 0; xi < nx; xi++)
				{
					boolean any = false;
					for (int l = 0; l < hw + (nT > 0 ? nT : 0); l++) if (g[l][xi] != null) any = true;
					if (!any) continue;
					final float zN0 = zf - dc[xi];
					// The extended depth feeds the side and back walls below; d keeps the original
					// depth for the main top.
					dc[xi] += ext[xi];
					final float d = dc[xi] - ext[xi];
					// Texture v is measured up from the bottom of the top rows, 16 texels per unit
					// of depth.
					final float vBot = nT > 0 ? (L - hw) * 16 : TH;
					final float vTop = nT > 0 ? vBot - d * 16 : 0;
					float[] q = { xl[xi], yt, zf - d, xr[xi], yt, zf - d, xr[xi], yt, zf, xl[xi], yt, zf };
					faceUv(q, topRect, (xl[xi] - x0) * 16, vTop, (xr[xi] - x0) * 16, vBot, 0, 1, 0);
					if (ext[xi] > 0)
					{
						q = new float[] { xl[xi], yt, zN0 - ext[xi], xr[xi], yt, zN0 - ext[xi], xr[xi], yt, zN0, xl[xi], yt, zN0 };
						faceUv(q, topRect, (xl[xi] - x0) * 16, vTop, (xr[xi] - x0) * 16, vTop + ext[xi] * 16, 0, 1, 0);
						final float zP = zF[xi];
						// Always equals min(maxThickness, 0.3): the overlap past the wall front.
						final float th = ext[xi] - (zN0 - zP);
						final int yN = Math.round(zP) - 1;
						for (int side = 0; side < 2; side++)
						{
							if (!(side == 0 ? plugL[xi] : plugR[xi])) continue;
							final float e = side == 0 ? x0 + xi : x0 + xi + 1;
							final float t = side == 0 ? xl[xi] : xr[xi];
							if (Math.abs(e - t) < 0.001f) continue;
							final float a = Math.min(e, t), b = Math.max(e, t);
							final float gp = (b - a) * 16;
							final int gx = x0 + xi + (side == 0 ? -1 : 1);
							q = new float[] { a, yt, zP - th, b, yt, zP - th, b, yt, zP, a, yt, zP };
							faceUv(q, topRect, (a - x0) * 16, vTop, (b - x0) * 16, vTop + th * 16, 0, 1, 0);
							//the neighbour's wall tiles, cropped to the gap
							for (int l = 0; ; l++)
							{
								final Cell cc = yN - l >= 0 ? at[(yN - l) * w + gx] : null;
								if (cc == null || cc.top || cc.ti.kind != TileInfo.FACE) break;
								final Atlas.Rect tr = tileRect(cc.ti, cc.transform);
								q = new float[] { a, (l + 1) * sc, zP, b, (l + 1) * sc, zP, b, l * sc, zP, a, l * sc, zP };
								// The left gap shows the right gp texels of the tile, the right
								// gap its left gp texels.
								if (side == 0) faceUv(q, tr, 16 - gp, 0, 16, 16, 0, 0, 1);
								else faceUv(q, tr, 0, 0, gp, 16, 0, 0, 1);
							}
						}
					}
					//gaps between a thin top and its neighbour column
					for (int side = 0; side < 2; side++)
					{
						final int nb = xi + (side == 0 ? -1 : 1);
						if (nb < 0 || nb >= nx || g[0][nb] == null) continue;
						final float e = side == 0 ? x0 + xi : x0 + xi + 1;
						final float t = side == 0 ? xl[xi] : xr[xi];
						if (Math.abs(e - t) < 0.001f) continue;
						final float a = Math.min(e, t), b = Math.max(e, t);
						// The gap top is only as deep as the shallower of the two columns.
						final float dN = Math.min(d, dc[nb]);
						q = new float[] { a, yt, zf - dN, b, yt, zf - dN, b, yt, zf, a, yt, zf };
						faceUv(q, topRect, (a - x0) * 16, vBot - dN * 16, (b - x0) * 16, vBot, 0, 1, 0);
						final Atlas.Rect gr = colorRect(g[0][xi] != null ? scale(avgColor(g[0][xi].ti), 0.75f) : 0xff303030);
						q = new float[] { b, yt, zf - dN, a, yt, zf - dN, a, 0, zf - dN, b, 0, zf - dN };
						// Dark backing wall for the gap, facing -z.
						faceUv(q, gr, 0, 0, 2, 2, 0, 0, -1);
					}
				}
			}

			//a uniform, mostly snow-topped block may merge with gabled roofs beside it
			if (!gabled && nT > 0 && sc == 1f && cfg.mergeRoofs)
			{
				boolean uniform = true;
				int snow = 0, tops = 0;
				for (int xi = 0; xi < nx; xi++)
					if (g[0][xi] == null || Math.abs(dc[xi] - D) > 0.001f || xl[xi] > x0 + xi + 0.001f
							|| xr[xi] < x0 + xi + 1 - 0.001f)
						uniform = false;
				for (Cell c : cells)
					if (c.level >= hw) { tops++; if (c.ti.kind == TileInfo.TOP_SNOW) snow++; }
				// At least 70% of the top cells must be kind 1.
				if (uniform && tops > 0 && snow * 10 >= tops * 7 && D >= 1f)
					backs.add(new Back(x0, nx, zf, hw, D));
			}

			//front facade
			for (int xi = 0; xi < nx; xi++)
			{
				boolean any = false;
				for (int l = 0; l < Hf; l++) if (g[l][xi] != null) any = true;
				if (!any) continue;
				final float[] q = { fl[xi], Hh, zf, fr[xi], Hh, zf, fr[xi], 0, zf, fl[xi], 0, zf };
				faceUv(q, frontRect, (fl[xi] - x0) * 16, 0, (fr[xi] - x0) * 16, FH, 0, 0, 1);
			}

			//side walls where a column is deeper than its neighbour
			for (int l = 0; l < hw; l++)
				for (int xi = 0; xi < nx; xi++)
				{
					final Cell c = g[l][xi];
					if (c == null) continue;
					final float y0 = l * sc, y1 = (l + 1) * sc;
					for (int side = 0; side < 2; side++)
					{
						final int nb = xi + (side == 0 ? -1 : 1);
						// The neighbour's depth hides that much of this column's side.
						final float covered = nb >= 0 && nb < nx && g[l][nb] != null ? dc[nb] : 0;
						if (covered >= dc[xi] - 0.001f) continue;
						// Example: dc = 3 beside a column of depth 1 draws from zf-3 to zf-1, 32
						// texels of u.
						final float zA = zf - dc[xi], zB = zf - covered;
						final float xa = side == 0 ? xl[xi] : xr[xi];
						final float uEnd = (dc[xi] - covered) * 16;
						if (south)
						{
							// South walls reuse the facade texture, running from the column's
							// edge.
							final float u0 = side == 0 ? xi * 16 : (xi + 1) * 16;
							final float[] q = side == 0 ? new float[] { xa, y1, zA, xa, y1, zB, xa, y0, zB, xa, y0, zA }
									: new float[] { xa, y1, zB, xa, y1, zA, xa, y0, zA, xa, y0, zB };
							faceUv(q, frontRect, u0, 0, side == 0 ? u0 + uEnd : u0 - uEnd, FH, side == 0 ? -1 : 1, 0, 0);
						}
						else
						{
							final Atlas.Rect sr = sideRect(c, Math.max(1, Math.round(dc[xi] * 16)));
							final float[] q = side == 0 ? new float[] { xa, y1, zA, xa, y1, zB, xa, y0, zB, xa, y0, zA }
									: new float[] { xa, y1, zB, xa, y1, zA, xa, y0, zA, xa, y0, zB };
							faceUv(q, sr, 0, 0, uEnd, 16, side == 0 ? -1 : 1, 0, 0);
						}
					}
				}

			//back wall, coloured from the facade's wall rows
			long r = 0, gg = 0, bb = 0, n = 0;
			// Averages only the bottom hw tile rows, i.e. the wall rows without gable rows.
			for (int y = FH - hw * 16; y < FH; y++)
				for (int x = 0; x < FW; x++)
				{
					final int pp = fpx[y * FW + x];
					if (TileInfo.opaque(pp))
					{
						r += (pp >> 16) & 0xff; gg += (pp >> 8) & 0xff; bb += pp & 0xff; n++;
					}
				}
			final int avg = n == 0 ? 0xff404040 : 0xff000000 | ((int) (r / n) << 16) | ((int) (gg / n) << 8) | (int) (bb / n);
			final Atlas.Rect br = colorRect(scale(avg, 0.75f));
			for (int xi = 0; xi < nx; xi++)
				if (g[0][xi] != null)
				{
					final float zn = zf - dc[xi];
					// Sits at each column's own depth, including any thin-top extension.
					final float[] q = { xr[xi], hw * sc, zn, xl[xi], hw * sc, zn, xl[xi], 0, zn, xr[xi], 0, zn };
					faceUv(q, br, 0, 0, 2, 2, 0, 0, -1);
				}
			// finishRoofs() needs this colour for back walls and gables, so it is set before the
			// job is drawn.
			if (gabled) job.br = br;
			res.structures++;

			for (Cell c : cells)
			{
				res.covered[c.idx] = true;
				final Pick pk = new Pick();
				pk.x = c.x; pk.y = c.y; pk.tile = c.id; pk.transform = c.transform; pk.level = c.level;
				final float xa = c.x;
				final float[] pp;
				if (c.level < Hf)
				{
					final float y0 = c.level * sc, y1 = (c.level + 1) * sc;
					pp = new float[] { xa, y1, zf, xa + 1, y1, zf, xa + 1, y0, zf, xa, y0, zf };
				}
				else
				{
					final int j = c.level - Hf;
					// Gabled top rows split the depth evenly; flat tops use one unit per row.
					final float rowD = gabled ? D / Math.max(1, L - Hf) : 1f;
					final float zS = zf - j * rowD, zN = zf - (j + 1) * rowD;
					float yl, yr;
					if (gabled)
					{
						yl = roofH(xa, hw, ridgeH, xm, x0, x0 + nx);
						yr = roofH(xa + 1, hw, ridgeH, xm, x0, x0 + nx);
					}
					else yl = yr = hw * sc;
					pp = new float[] { xa, yl, zN, xa + 1, yr, zN, xa + 1, yr, zS, xa, yl, zS };
				}
				System.arraycopy(pp, 0, pk.p, 0, 12);
				res.picks.add(pk);
			}
			if (debug)
				log.append(String.format("structure map%d ts%d,%d x%d..%d Bs=%d levels=%d hw=%d gable=%d top=%d depth=%.2f sc=%.2f cells=%d%n",
						m.mapId, m.tileset0, m.tileset1, x0, x1, Bs, L, hw, ng, nT, D, sc, cells.size()));
		}

		/**
		 * Narrows columns whose top rows are all kind-2 cells to the opaque part
		 * of their tiles: a single top row reduces the column's depth, more rows
		 * reduce its width around the opaque pixels.
		 */
		void thinCaps(Cell[][] g, int nx, int x0, int hw, int L, float[] dc, float[] xl, float[] xr, float[] fl, float[] fr)
		{
			for (int xi = 0; xi < nx; xi++)
			{
				int mx = -1;
				for (int l = hw; l < L; l++) if (g[l][xi] != null) mx = l;
				if (mx < hw) continue;
				int minX = 16, maxX = -1, minY = 16;
				final int rows = mx - hw + 1;
				boolean black = true;
				for (int l = hw; l <= mx; l++)
				{
					final Cell c = g[l][xi];
					if (c == null) continue;
					if (c.ti.kind != TileInfo.TOP_BLACK) { black = false; break; }
					final int[] t = new int[c.ti.tw * c.ti.th];
					c.ti.copyTo(t, c.ti.tw, 0, 0, c.transform);
					for (int y = 0; y < c.ti.th; y++)
						for (int x = 0; x < c.ti.tw; x++)
						{
							if (!TileInfo.opaque(t[y * c.ti.tw + x])) continue;
							// With one top row its width is measured; with more, only the rows
							// behind the first one are.
							if (l > hw || rows == 1) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
							if (l == hw) minY = Math.min(minY, y);
						}
				}
				if (debug)
					log.append(String.format("  thin? col x=%d rows=%d black=%b minX=%d maxX=%d minY=%d%n",
							x0 + xi, rows, black, minX, maxX, minY));
				if (!black) continue;
				final float min = cfg.minThickness;
				if (rows == 1)
				{
					if (minY < 16)
					{
						// Example: minY = 6 gives 10/16 = 0.625, under 0.75, so the depth is
						// clamped to that between minThickness and maxThickness.
						final float t = (16 - minY) / 16f;
						if (t < 0.75f) dc[xi] = Math.max(min, Math.min(t, cfg.maxThickness));
					}
					continue;
				}
				if (maxX >= minX && (maxX + 1 - minX) / 16f < 0.75f)
				{
					final float t = Math.max(min, Math.min(cfg.maxThickness, (maxX + 1 - minX) / 16f));
					// Centre of the opaque span in cell units. Example: minX = 5, maxX = 10 gives
					// mid = 0.5 and width 0.375.
					final float mid = (minX + maxX + 1) / 32f;
					final float a = Math.max(0, mid - t / 2);
					final float b = Math.min(1, mid + t / 2);
					xl[xi] = x0 + xi + a;
					xr[xi] = x0 + xi + b;
					// The facade stays full width on a side where a front-row neighbour exists.
					fl[xi] = xi > 0 && g[0][xi - 1] != null ? x0 + xi : xl[xi];
					fr[xi] = xi + 1 < nx && g[0][xi + 1] != null ? x0 + xi + 1 : xr[xi];
				}
			}
		}

		final Map<Long, Atlas.Rect> sideRects = new HashMap<>();

		/** Side-wall texture W texels wide from the cell's tile, mirrored and repeated; cached. */
		Atlas.Rect sideRect(Cell c, int W)
		{
			// id, transform and width share one long; W occupies the low 32 bits.
			final long key = ((long) c.ti.id << 40) | ((long) (c.transform & 7) << 32) | W;
			Atlas.Rect r = sideRects.get(key);
			if (r != null) return r;
			final int tw = c.ti.tw, th = c.ti.th;
			final int[] t = new int[tw * th];
			c.ti.copyTo(t, tw, 0, 0, c.transform);
			//mirrored source columns; transparent pixels take the tile's average colour
			final int avg = avgColor(c.ti);
			final int[] px = new int[W * th];
			for (int y = 0; y < th; y++)
				for (int x = 0; x < W; x++)
				{
					// Reads columns from the right edge inward and repeats every tw texels.
					final int p = t[y * tw + (tw - 1 - (x % tw))];
					px[y * W + x] = TileInfo.opaque(p) ? (p | 0xff000000) : avg;
				}
			r = atlas.add(px, W, th);
			sideRects.put(key, r);
			return r;
		}

		/** A gabled roof waiting to be drawn, alone or merged into a compound. */
		final class RoofJob
		{
			final List<Cell> cells;
			final int x0, nx;
			final float zf;
			final float hw;
			final float ridgeH;
			final float xm;
			final float D;
			Atlas.Rect br; //back wall colour, also used for the back gable
			boolean merged;
			RoofJob(List<Cell> cells, int x0, int nx, float zf, float hw, float ridgeH, float xm, float D)
			{
				this.cells = cells; this.x0 = x0; this.nx = nx; this.zf = zf;
				this.hw = hw; this.ridgeH = ridgeH; this.xm = xm; this.D = D;
			}
			float zn() { return zf - D; }
		}

		/** A flat-topped block that gabled roofs beside it may merge with. */
		final class Back
		{
			final int x0, nx;
			final float zf, hw, D;
			Back(int x0, int nx, float zf, float hw, float D)
			{
				this.x0 = x0; this.nx = nx; this.zf = zf; this.hw = hw; this.D = D;
			}
		}

		final List<RoofJob> jobs = new ArrayList<>();
		/** flat blocks registered by structure() */
		final List<Back> backs = new ArrayList<>();

		/**
		 * Merges each back block with the gabled roofs ending right beside it
		 * into a compound roof; the other roofs are drawn on their own with a
		 * back gable triangle.
		 */
		void finishRoofs()
		{
			for (Back b : backs)
			{
				RoofJob l = null, r = null;
				for (RoofJob j : jobs)
				{
					// The roof's rear must lie between the block's front and one unit in front of
					// it, at the same wall height.
					if (j.merged || j.zn() < b.zf - 0.01f || j.zn() > b.zf + 1.01f || Math.abs(j.hw - b.hw) > 0.01f) continue;
					// A roof counts as left only if it ends exactly at the block's left edge; the
					// first match wins.
					if (j.x0 + j.nx == b.x0 && l == null) { l = j; continue; }
					if (j.x0 == b.x0 + b.nx && r == null) r = j;
				}
				if (l == null && r == null) continue;
				if (l != null) l.merged = true;
				if (r != null) r.merged = true;
				// Faces appended after this point belong to the compound and are removed if it
				// fails.
				final int before = res.faces.size();
				try
				{
					compound(l, r, b);
				}
				catch (RuntimeException e)
				{
					//drop the half-built compound; the roofs are drawn alone instead
					System.err.println("[render3d] roof compound failed: " + e);
					while (res.faces.size() > before) res.faces.remove(res.faces.size() - 1);
					if (l != null) l.merged = false;
					if (r != null) r.merged = false;
				}
			}
			for (RoofJob j : jobs)
			{
				if (j.merged) continue;
				roof(j.cells, j.x0, j.nx, j.zf, j.hw, j.ridgeH, j.xm, j.D);
				if (j.br != null)
				{
					final float zn = j.zn();
					// TL and TR coincide at the ridge, so the quad draws as a triangle.
					faceUv(new float[] { j.xm, j.ridgeH, zn, j.xm, j.ridgeH, zn, j.x0 + j.nx, j.hw, zn, j.x0, j.hw, zn },
							j.br, 0, 0, 2, 2, 0, 0, -1);
				}
			}
		}

		/** Roof plane: height coefX*x + coefZ*z + offset over a plan polygon, with its texture mapping. */
		final class RPlane
		{
			float coefX, coefZ, offset;
			//texture axes from (ox, oz): u = (dx*ax + dz*az)*su, v = |dx*bx + dz*bz|*sv
			float ox, oz, ax, az, bx, bz;
			float su, sv;
			float[][] poly;   //plan polygon of the plane (x,z)
			int tw, th;       //texture size in texels
			/**
			 * Height of the plane at plan point (x, z).
			 */
			float h(float x, float z) { return coefX * x + coefZ * z + offset; }
		}

		final class Prism
		{
			final float minX, maxX, minZ, maxZ;   //plan bounds
			final RPlane p1, p2;
			Prism(float minX, float maxX, float minZ, float maxZ, RPlane p1, RPlane p2)
			{
				this.minX = minX; this.maxX = maxX; this.minZ = minZ; this.maxZ = maxZ; this.p1 = p1; this.p2 = p2;
			}
		}

		/**
		 * A roof plane over x0..x1, z0..z1 rising from y0 to y1 along x
		 * (ridgeAlongX false) or along z (ridgeAlongX true); fromLow puts y0 at the lower
		 * coordinate. slant = world-unit length along the surface.
		 */
		RPlane plane(float x0, float x1, float z0, float z1, float y0, float y1,
				boolean ridgeAlongX, boolean fromLow, float slant)
		{
			final RPlane p = new RPlane();
			p.poly = new float[][] { { x0, z0 }, { x1, z0 }, { x1, z1 }, { x0, z1 } };
			if (!ridgeAlongX)
			{
				//height varies along x
				final float k = (y1 - y0) / (x1 - x0) * (fromLow ? 1 : -1);
				// Rises k per unit of x from the low end, or falls from it when fromLow is false.
				p.coefX = k;
				p.offset = fromLow ? y0 - k * x0 : y0 - k * x1;
				//u: x increasing when fromLow (u = x - x0); x decreasing otherwise (u = x1 - x)
				p.ox = fromLow ? x0 : x1;
				p.az = 0;
				p.ax = fromLow ? 1 : -1;
				//v runs along -z from z1
				p.oz = z1;
				p.bx = 0;
				p.bz = -1;
				// Scales u so that the horizontal run maps to slant*16 texels. Example: run 1.5,
				// slant 2 gives about 21.3 texels per unit.
				p.su = slant * 16f / Math.max(1e-4f, x1 - x0);
			}
			else
			{
				//height varies along z
				final float k = (y1 - y0) / (z1 - z0) * (fromLow ? 1 : -1);
				p.coefZ = k;
				p.offset = fromLow ? y0 - k * z0 : y0 - k * z1;
				p.oz = fromLow ? z0 : z1;                    //u = z - z0 when fromLow, z1 - z otherwise
				p.ox = x0;                                   //v runs along +x from x0
				p.az = fromLow ? 1 : -1;
				p.ax = 0;
				p.bx = 1;
				p.bz = 0;
				p.su = slant * 16f / Math.max(1e-4f, z1 - z0);
			}
			p.sv = 16f;
			return p;
		}

		/**
		 * Shoelace area, independent of winding.
		 */
		static float area(float[][] pl)
		{
			float a = 0;
			for (int i = 0; i < pl.length; i++)
			{
				final float[] p = pl[i], q = pl[(i + 1) % pl.length];
				a += p[0] * q[1] - q[0] * p[1];
			}
			return Math.abs(a) / 2;
		}

		/** Sutherland-Hodgman against ga*x + gb*z + gc >= 0 */
		static float[][] clip(float[][] pl, float ga, float gb, float gc)
		{
			final List<float[]> out = new ArrayList<>();
			for (int i = 0; i < pl.length; i++)
			{
				final float[] p = pl[i], q = pl[(i + 1) % pl.length];
				final float dp = ga * p[0] + gb * p[1] + gc, dq = ga * q[0] + gb * q[1] + gc;
				// Points with value exactly 0 are kept, so a polygon touching the line survives.
				if (dp >= 0) out.add(p);
				if ((dp >= 0) != (dq >= 0))
				{
					final float t = dp / (dp - dq);
					out.add(new float[] { p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t });
				}
			}
			return out.toArray(new float[0][]);
		}

		void subtract(List<float[][]> pieces, float[][] gs)
		{
			final List<float[][]> kept = new ArrayList<>();
			for (float[][] pl : pieces)
			{
				float[][] cur = pl;
				for (float[] g : gs)
				{
					if (cur.length < 3) break;
					// The part outside each half-plane is kept, and the rest goes on to the next
					// plane; what lies inside all of them is dropped.
					final float[][] outside = clip(cur, -g[0], -g[1], -g[2]);
					// Slivers under 1e-4 area are dropped.
					if (outside.length >= 3 && area(outside) > 1e-4f) kept.add(outside);
					cur = clip(cur, g[0], g[1], g[2]);
				}
			}
			pieces.clear();
			pieces.addAll(kept);
		}

		void compound(RoofJob l, RoofJob r, Back b)
		{
			final RoofJob ref = l != null ? l : r;
			final float o = 0.06f, oz = 0.05f;
			final float ft = 0.13f;
			final float ridgeH = Math.max(l != null ? l.ridgeH : 0, r != null ? r.ridgeH : 0);
			final float hw = ref.hw;
			// z decreases toward the back: zb is the block's rear, zN its rear eave with overhang.
			final float zm = b.zf, zb = zm - b.D, zN = zb - o;

			//most common fully covered snow tile of both roofs
			TileInfo snowTile = null;
			final Map<Integer, Integer> count = new HashMap<>();
			for (RoofJob j : new RoofJob[] { l, r })
				if (j != null) for (Cell c : j.cells)
					if (c.ti.kind == TileInfo.TOP_SNOW && c.ti.cov >= 0.97f) count.merge(c.id, 1, Integer::sum);
			int best = -1, bc = 0;
			for (Map.Entry<Integer, Integer> e : count.entrySet()) if (e.getValue() > bc) { bc = e.getValue(); best = e.getKey(); }
			if (best >= 0) snowTile = info(best);

			//eave rim colours, from the left roof if there is one
			int[] rimL = l != null ? rimProfile(l.cells, true, l.x0) : null;
			final int[] rimR = r != null ? rimProfile(r.cells, false, r.x0 + r.nx - 1) : null;
			final int[] rim = rimL != null ? rimL : rimR;

			//prisms: the back block's roof ridged along x, one per gabled roof ridged along z
			final List<Prism> prisms = new ArrayList<>();
			final float halfB = b.D / 2;
			final float riseB = ridgeH - hw;
			// The eave drops by the slope over the overhang, so eaveB lies on the same plane as
			// the ridge.
			final float oyB = o * riseB / halfB;
			final float eaveB = hw - oyB;
			final float zr = (zb + zm) / 2, zSb = zm + o;
			// A left or right roof pulls the back roof's end to its own ridge line.
			final float bx0 = l != null ? l.xm : b.x0 - o, bx1 = r != null ? r.xm : b.x0 + b.nx + o;
			// Length along the slope from the eave to the ridge, including the overhang.
			final float slantB = (float) Math.sqrt((halfB + o) * (halfB + o) + (ridgeH - eaveB) * (ridgeH - eaveB));
			// North half rises from zN to the ridge at zr; the south half falls from zr to zSb.
			final RPlane bn = plane(bx0, bx1, zN, zr, eaveB, ridgeH, true, true, slantB);
			final RPlane bs = plane(bx0, bx1, zr, zSb, eaveB, ridgeH, true, false, slantB);
			// tw runs along the slope from the eave, th along the ridge.
			bn.tw = bs.tw = Math.max(16, (int) Math.ceil(slantB * 16));
			bn.th = bs.th = Math.max(16, (int) Math.ceil((bx1 - bx0) * 16));
			prisms.add(new Prism(bx0, bx1, zN, zSb, bn, bs));
			for (RoofJob w : new RoofJob[] { l, r })
			{
				if (w == null) continue;
				final float half = w.nx / 2f;
				final float rise = w.ridgeH - w.hw;
				final float oy = o * rise / half;
				final float yE = w.hw - oy;
				final float xw = w.x0 - o, xe = w.x0 + w.nx + o, zS = w.zf + oz;
				// Uses the compound ridge, so a lower roof is stretched up to the higher ridge.
				final float slant = (float) Math.sqrt((half + o) * (half + o) + (ridgeH - yE) * (ridgeH - yE));
				final RPlane pw = plane(xw, w.xm, zN, zS, yE, ridgeH, false, true, slant);
				final RPlane pe = plane(w.xm, xe, zN, zS, yE, ridgeH, false, false, slant);
				pw.tw = pe.tw = Math.max(16, (int) Math.ceil(slant * 16));
				pw.th = pe.th = Math.max(16, (int) Math.ceil((zS - zN) * 16));
				prisms.add(new Prism(xw, xe, zN, zS, pw, pe));
			}

			//textures
			final Map<RPlane, Atlas.Rect> tex = new HashMap<>();
			for (Prism pr : prisms)
				for (RPlane p : new RPlane[] { pr.p1, pr.p2 })
				{
					final int[] px = new int[p.tw * p.th];
					for (int y = 0; y < p.th; y++)
						for (int x = 0; x < p.tw; x++)
							px[y * p.tw + x] = (snowTile != null
									? snowTile.px[(y & 15) * 16 + (x & 15)] : 0xffe0e4ec);
					if (rim != null)
						for (int y = 0; y < p.th; y++)           //first 16 texels from the eave: the rim
							for (int x = 0; x < 16 && x < p.tw; x++)
								px[y * p.tw + x] = rim[x];
					tex.put(p, atlas.add(px, p.tw, p.th));
				}

			//emit each plane without the parts lying under another prism's roof
			for (Prism pi : prisms)
				for (RPlane p : new RPlane[] { pi.p1, pi.p2 } )
				{
					final List<float[][]> pieces = new ArrayList<>();
					pieces.add(p.poly);
					for (Prism pj : prisms)
					{
						if (pj == pi) continue;
						final float e = 0.001f;
						// In order: inside pj's plan bounds, and both of pj's planes at least e
						// above p; that region is pj's roof lying over p.
						final float[][] gs = {
								{ 1, 0, -pj.minX }, { -1, 0, pj.maxX },
								{ 0, 1, -pj.minZ }, { 0, -1, pj.maxZ },
								{ pj.p1.coefX - p.coefX, pj.p1.coefZ - p.coefZ, pj.p1.offset - p.offset - e },
								{ pj.p2.coefX - p.coefX, pj.p2.coefZ - p.coefZ, pj.p2.offset - p.offset - e } };
						subtract(pieces, gs);
					}
					final Atlas.Rect rr = tex.get(p);
					//upward normal of p
					final float nxn = -p.coefX, nzn = -p.coefZ, nl = (float) Math.sqrt(nxn * nxn + 1 + nzn * nzn);
					for (float[][] pl : pieces)
						for (int i = 1; i + 1 < pl.length; i++)
						{
							final float[][] tri = { pl[0], pl[i], pl[i + 1] };
							final float[] q = new float[12];
							final float[] lp = new float[8];   //u along the surface, v across it
							for (int k = 0; k < 4; k++)
							{
								// The fourth corner repeats the third, making a degenerate quad.
								final float[] v = tri[Math.min(k, 2)];
								q[k * 3] = v[0];
								q[k * 3 + 1] = p.h(v[0], v[1]);
								q[k * 3 + 2] = v[1];
								final float dx = v[0] - p.ox, dz = v[1] - p.oz;
								// UVs are clamped to the texture so that clipped points past the
								// edges stay inside the plane's atlas cell.
								lp[k * 2] = Math.max(0, Math.min(p.tw, (dx * p.ax + dz * p.az) * p.su));
								lp[k * 2 + 1] = Math.max(0, Math.min(p.th, Math.abs(dx * p.bx + dz * p.bz) * p.sv));
							}
							face(q, rr, lp, nxn / nl, 1 / nl, nzn / nl);
						}
				}

			//fascia strips along the eaves and the front gable edges
			final Atlas.Rect fr = colorRect(rim != null ? scale(rim[0], 0.82f) : 0xffa8b0c0);
			for (RoofJob w : new RoofJob[] { l, r })
			{
				if (w == null) continue;
				final float half = w.nx / 2f;
				final float rise = w.ridgeH - w.hw;
				final float oy = o * rise / half;
				final float yE = w.hw - oy;
				final float xw = w.x0 - o, xe = w.x0 + w.nx + o, zS = w.zf + oz;
				final boolean left = (w == l);
				// The inner eave strip only covers the span from the roof's front to the back
				// roof's front.
				final float xOuter = left ? xw : xe, xInner = left ? xe : xw;
				float[] qf = left
						? new float[] { xOuter, yE, zN, xOuter, yE, zS, xOuter, yE - ft, zS, xOuter, yE - ft, zN }
						: new float[] { xOuter, yE, zS, xOuter, yE, zN, xOuter, yE - ft, zN, xOuter, yE - ft, zS };
				faceUv(qf, fr, 0,0,2,2, left ? -1 : 1,0,0);
				qf = left
						? new float[] { xInner, yE, zS, xInner, yE, zSb, xInner, yE - ft, zSb, xInner, yE - ft, zS }
						: new float[] { xInner, yE, zSb, xInner, yE, zS, xInner, yE - ft, zS, xInner, yE - ft, zSb };
				faceUv(qf, fr, 0,0,2,2, left ? 1 : -1,0,0);
				for (int side = 0; side < 2; side++)
				{
					final float xs = side == 0 ? xw : xe;
					final float[] qg = { xs, yE, zS, w.xm, ridgeH, zS, w.xm, ridgeH - ft, zS, xs, yE - ft, zS };
					faceUv(qg, fr, 0,0,2,2, 0,0,1);
				}
			}

			//front fascia of the back roof between the gabled roofs
			{
				final float xa = l != null ? l.x0 + l.nx + o : b.x0 - o;
				final float xb = r != null ? r.x0 - o : b.x0 + b.nx + o;
				if (xb > xa)
				{
					final float[] qf = { xa, eaveB, zSb, xb, eaveB, zSb, xb, eaveB - ft, zSb, xa, eaveB - ft, zSb };
					faceUv(qf, fr, 0,0,2,2, 0,0,1);
				}
			}

			//side walls, back walls and back gables
			Atlas.Rect brc = null;
			for (RoofJob w : new RoofJob[] { l, r })
			{
				if (w == null) continue;
				if (brc == null) brc = w.br;
				//outer side walls from the back block's rear to the roof's rear
				final boolean left = w == l;
				final int cx = left ? w.x0 : w.x0 + w.nx - 1;
				final float xa = left ? (float) w.x0 : w.x0 + w.nx;
				for (Cell c : w.cells)
				{
					// Wall rows of the roof's outer column only.
					if (c.x != cx || c.level >= w.hw) continue;
					final float y0 = c.level, y1 = c.level + 1;
					{
						final float zw = w.zn();
						final Atlas.Rect sr = sideRect(c, Math.max(1, Math.round(b.D * 16)));
						final float uEnd = b.D * 16;
						{
							final Atlas.Rect sr2 = sideRect(c, Math.max(1, Math.round((zw - zb) * 16)));
							final float u2 = (zw - zb) * 16;
							// Outer side wall behind this roof, from the block's rear to the
							// roof's rear.
							float[] q = left
									? new float[] { xa, y1, zb, xa, y1, zw, xa, y0, zw, xa, y0, zb }
									: new float[] { xa, y1, zw, xa, y1, zb, xa, y0, zb, xa, y0, zw };
							faceUv(q, sr2, 0,0,u2,16, left ? -1:1,0,0);
						//inner side wall between the back block's front and this roof's rear
						if (zw > zm + 1e-3f)
						{
							final float xi = left ? w.x0 + w.nx : (float) w.x0;
							final float[] qi = left
									? new float[] { xi, y1, zw, xi, y1, zm, xi, y0, zm, xi, y0, zw }
									: new float[] { xi, y1, zm, xi, y1, zw, xi, y0, zw, xi, y0, zm };
							// u is scaled so the inner wall takes the matching share of the outer
							// wall's texture.
							faceUv(qi, sr2, 0,0,u2*(zw - zm)/(zw - zb),16, left ? 1 : -1,0,0);
						}
						}
					}
				}
				//back wall and back gable triangle
				final float xe = w.x0 + w.nx;
				faceUv(new float[] { xe, hw, zb, w.x0, hw, zb, w.x0, 0, zb, xe, 0, zb }, w.br, 0,0,2,2, 0,0,-1);
				faceUv(new float[] { w.xm, ridgeH, zb, w.xm, ridgeH, zb, xe, hw, zb, w.x0, hw, zb }, w.br, 0,0,2,2, 0,0,-1);
			}
			//gable ends of the back roof where no gabled roof joins it
			for (int side = 0; side < 2; side++)
				if ((side == 0) ? (l == null) : (r == null))
				{
					final float xg = side == 0 ? (float) b.x0 : b.x0 + b.nx;
					// Triangle from the ridge down to both eaves; the first two corners coincide.
					final float[] q = { xg, ridgeH, zr, xg, ridgeH, zr, xg, hw, zm, xg, hw, zb };
					faceUv(q, brc, 0,0,2,2, side == 0 ? -1 : 1,0,0);
				}
			if (debug)
				log.append(String.format("roof compound: back x%d..%d zb=%.1f zm=%.1f ridge=%.2f left=%b right=%b%n",
						b.x0, b.x0 + b.nx - 1, zb, zm, ridgeH, l != null, r != null));
		}

		static float roofH(float x, float hw, float ridge, float xm, int x0, int x1)
		{
			//linear rise from the eaves to the ridge at xm
			float half = Math.max(0.5f, (x1 - x0) / 2f);
			// Linear in distance from xm; beyond half it stays at eave height. Example: x0 = 0, x1
			// = 4, xm = 2, hw = 2, ridge = 2.7 gives 2.35 at x = 1.
			float f = 1 - Math.abs(x - xm) / half;
			return hw + (ridge - hw) * Math.max(0, f);
		}

		/**
		 * Gabled roof drawn on its own: two slopes from the eaves to the ridge
		 * at xm, each with its own snow texture and rim, plus fascia strips
		 * along the eaves and the front gable edges.
		 */
		void roof(List<Cell> cells, int x0, int nx, float zf, float hw, float ridgeH, float xm, float D)
		{
			//one snow tile for the whole roof: the most common fully covered one
			TileInfo snowTile = null;
			final Map<Integer, Integer> count = new HashMap<>();
			for (Cell c : cells)
				if (c.ti.kind == TileInfo.TOP_SNOW && c.ti.cov >= 0.97f) count.merge(c.id, 1, Integer::sum);
			int best = -1, bc = 0;
			for (Map.Entry<Integer, Integer> e : count.entrySet()) if (e.getValue() > bc) { bc = e.getValue(); best = e.getKey(); }
			if (best >= 0) snowTile = info(best);

			final float half = nx / 2f, rise = ridgeH - hw;
			final float o = 0.06f;        //overhang
			//the eave drops along the slope by the overhang
			final float oy = o * rise / half;
			// Example: nx = 4, rise 0.7 gives oy = 0.021, slant about 2.18 and SW = 35.
			final float slant = (float) Math.sqrt((half + o) * (half + o) + (rise + oy) * (rise + oy));
			final int SW = Math.max(16, (int) Math.ceil(slant * 16));
			final int SH = Math.max(16, (int) Math.ceil(D * 16));
			//the roof reaches slightly past the front
			final float oz = 0.05f;
			final float zn = zf - D;
			final float ft = 0.13f, yE = hw - oy;
			final float xe = x0 + nx;
			// zn is taken first, so only the front moves out by oz; the rear stays at zf - D.
			zf += oz;
			for (int side = 0; side < 2; side++)
			{
				final boolean left = (side == 0);
				final int[] rim = rimProfile(cells, left, left ? x0 : x0 + nx - 1);
				{
					final int[] px = new int[SW * SH];
					for (int y = 0; y < SH; y++)
						for (int x = 0; x < SW; x++)
							px[y * SW + x] = (snowTile != null
									? snowTile.px[(y & 15) * 16 + (x & 15)] : 0xffe0e4ec);
					// The first 16 texels in u, at the eave, hold the rim colours.
					if (rim != null)   //eave rim
						for (int y = 0; y < SH; y++)
							for (int x = 0; x < 16 && x < SW; x++)
								px[y * SW + x] = rim[x];
					final Atlas.Rect rr = atlas.add(px, SW, SH);
					float[] qs = left
							? new float[] { x0 - o, yE, zf, xm, ridgeH, zf, xm, ridgeH, zn, x0 - o, yE, zn }
							: new float[] { xe + o, yE, zf, xm, ridgeH, zf, xm, ridgeH, zn, xe + o, yE, zn };
					//normal from the quad itself, since the two slopes wind oppositely
					faceAuto(qs, rr, 0,0,SW,SH);
					// The fascia is 18% darker than the outermost rim texel.
					final int fc = rim != null ? scale(rim[0], 0.82f) : 0xffa8b0c0;
					final Atlas.Rect fr = colorRect(fc);
					if (left)
					{
						final float xa = x0 - o;
						final float[] qf = { xa, yE, zn, xa, yE, zf, xa, yE - ft, zf, xa, yE - ft, zn };
						faceUv(qf, fr, 0,0,2,2, -1,0,0);
					}
					else
					{
						final float xa = xe + o;
						final float[] qf = { xa, yE, zf, xa, yE, zn, xa, yE - ft, zn, xa, yE - ft, zf };
						faceUv(qf, fr, 0,0,2,2, 1,0,0);
					}
					final float xs = left ? x0 - o : xe + o;
					final float[] qg = { xs, yE, zf, xm, ridgeH, zf, xm, ridgeH - ft, zf, xs, yE - ft, zf };
					faceUv(qg, fr, 0,0,2,2, 0,0,1);
				}
			}
		}

		/**
		 * Rim colours for a roof eave: per texel column (16), the average opaque
		 * colour of the most common kind-1 tile in column xEdge whose roof-side
		 * edge is fully opaque, read inward from that side. Null when there is
		 * no such tile.
		 */
		int[] rimProfile(List<Cell> cells, boolean left, int xEdge)
		{
			final Map<Integer, Integer> count = new HashMap<>();
			final Map<Integer, Cell> sample = new HashMap<>();
			for (Cell c : cells)
			{
				if (c.x != xEdge || c.ti.kind != TileInfo.TOP_SNOW) continue;
				//skip tiles with any transparency on the edge facing away from the roof side
				if (edgeTransparent(c, !left) > 0) continue;
				final int key = (c.ti.id << 3) | c.transform;
				count.merge(key, 1, Integer::sum);
				sample.put(key, c);
			}
			int best = -1, bc = 0;
			// Ties go to whichever key the map yields first.
			for (Map.Entry<Integer, Integer> e : count.entrySet()) if (e.getValue() > bc) { bc = e.getValue(); best = e.getKey(); }
			if (best < 0) return null;
			final Cell c = sample.get(best);
			final int[] t = new int[c.ti.tw * c.ti.th];
			c.ti.copyTo(t, c.ti.tw, 0, 0, c.transform);
			final int[] out = new int[16];
			for (int u = 0; u < 16; u++)
			{
				//the left rim reads from the tile's left edge, the right rim from its right edge
				final int col = left ? u : c.ti.tw - 1 - u;
				long r = 0, g = 0, b = 0, n = 0;
				for (int y = 0; y < c.ti.th; y++)
				{
					final int p = t[y * c.ti.tw + col];
					if (TileInfo.opaque(p)) { r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++; }
				}
				// A column with no opaque pixel gets the default snow colour.
				out[u] = n == 0 ? 0xffe0e4ec : 0xff000000
						| ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
			}
			return out;
		}
	}
}
