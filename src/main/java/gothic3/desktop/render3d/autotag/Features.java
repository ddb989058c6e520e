package gothic3.desktop.render3d.autotag;

// ----- image features (pixels of the tiles) ---------------------------------

final class Features
{
    float coverage; // share of opaque pixels
    float cornerHole; // largest border-connected transparent region, share of the tile
    float ragged; // opaque/transparent transitions per pixel
    float smooth; // mean abs luma diff of opaque-opaque neighbors
    float snow; // share of bright, grey opaque pixels (min >= 140, max-min <= 45)
    float dark; // share of dark opaque pixels (luma < 30)
    float luma;
    float sat; // mean (max-min) over opaque pixels
    float holes; // share of transparent pixels NOT connected to the image border

    /** pixels: ARGB, one tile, packed (tw*th). */
    static Features of(int[] px, int tw, int th)
    {
        Features f = new Features();
        // coverage, cornerHole, ragged and holes divide by the pixel count n; snow, dark, luma and
        // sat by the opaque count; smooth by the count of neighbour pairs dn.
        int n = tw * th;
        int opaque = 0, snow = 0, dark = 0, transitions = 0;
        double luma = 0, sat = 0, diff = 0;
        int dn = 0;
        boolean[] op = new boolean[n];
        for (int i = 0; i < n; i++)
        {
            int p = px[i];
            // Alpha 128..255 counts as opaque; lower alpha counts as transparent.
            boolean o = (p >>> 24) >= 128; // alpha >= 128 counts as opaque
            op[i] = o;
            if (o)
            {
                opaque++;
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                // Rec. 601 luma weights; lum() repeats the same formula.
                float l = .299f * r + .587f * g + .114f * b;
                luma += l;
                int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
                sat += mx - mn;
                if (mn >= 140 && mx - mn <= 45) snow++;
                if (l < 30) dark++;
            }
        }
        for (int y = 0; y < th; y++)
        {
            for (int x = 0; x < tw; x++)
            {
                int i = y * tw + x;
                // ragged: opaque/transparent transitions to the right and below
                if (op[i] != (x + 1 < tw ? op[i + 1] : op[i]))
                    transitions++;
                if (op[i] != (y + 1 < th ? op[i + tw] : op[i])) transitions++;
                // smoothness between opaque 4-neighborhood neighbors:
                if (op[i])
                {
                    if (x + 1 < tw && op[i + 1])
                    {
                        diff += Math.abs(lum(px[i]) - lum(px[i + 1]));
                        dn++;
                    }
                    if (y + 1 < th && op[i + tw])
                    {
                        diff += Math.abs(lum(px[i]) - lum(px[i + tw]));
                        dn++;
                    }
                }
            }
        }
        // flood-fill the transparent regions connected to the image border
        boolean[] seen = new boolean[n];
        int border = 0, best = 0;
        // A stack of size n is enough because a pixel is marked seen when pushed, so each pixel is
        // pushed at most once.
        int[] stack = new int[n];
        for (int s = 0; s < n; s++)
        {
            int x0 = s % tw, y0 = s / tw;
            // A fill starts only from an unseen transparent border pixel, so each border-connected
            // region is counted exactly once.
            if (op[s] || seen[s] || !(x0 == 0 || y0 == 0 || x0 == tw - 1 || y0 == th - 1)) continue;
            int sp = 0, cnt = 0;
            stack[sp++] = s;
            seen[s] = true;
            while (sp > 0)
            {
                int c = stack[--sp];
                cnt++;
                int cx = c % tw, cy = c / tw;
                if (cx > 0 && !op[c - 1] && !seen[c - 1])
                {
                    seen[c - 1] = true;
                    stack[sp++] = c - 1;
                }
                if (cx < tw - 1 && !op[c + 1] && !seen[c + 1])
                {
                    seen[c + 1] = true;
                    stack[sp++] = c + 1;
                }
                if (cy > 0 && !op[c - tw] && !seen[c - tw])
                {
                    seen[c - tw] = true;
                    stack[sp++] = c - tw;
                }
                if (cy < th - 1 && !op[c + tw] && !seen[c + tw])
                {
                    seen[c + tw] = true;
                    stack[sp++] = c + tw;
                }
            }
            // border sums every border-connected region, while best keeps only the largest one for
            // cornerHole.
            border += cnt;
            best = Math.max(best, cnt);
        }
        for (int i = 0; i < n; i++)
        {
            if (!op[i])
            {
                transitions += 0;
            }
        }
        int transparent = n - opaque;
        f.coverage = opaque / (float) n;
        f.cornerHole = best / (float) n;
        f.ragged = transitions / (float) n;
        // An empty or fully transparent tile yields 0 here instead of dividing by zero.
        f.smooth = dn == 0 ? 0 : (float) (diff / dn);
        f.snow = opaque == 0 ? 0 : snow / (float) opaque;
        f.dark = opaque == 0 ? 0 : dark / (float) opaque;
        f.luma = opaque == 0 ? 0 : (float) (luma / opaque);
        f.sat = opaque == 0 ? 0 : (float) (sat / opaque);
        // Only the enclosed transparent pixels remain. Example: a 4x4 tile whose single
        // transparent pixel at (1,1) is surrounded by opaque ones gives holes = 1/16.
        f.holes = (transparent - border) / (float) n;
        return f;
    }

    private static float lum(int p)
    {
        return .299f * (p >> 16 & 255) + .587f * (p >> 8 & 255) + .114f * (p & 255);
    }
}
