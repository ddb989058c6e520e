package gothic3.buildtools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unified-diff apply plus Myers diff in plain Java.
 *
 * <p>The patch format, without context lines:
 * <pre>
 * --- a/g3/&lt;file&gt;.java
 * +++ b/g3/&lt;file&gt;.java
 * @@ -&lt;old range&gt; +&lt;new range&gt; @@
 * -&lt;removed&gt;
 * +&lt;added&gt;
 * </pre>
 * Content is read as ISO-8859-1, byte for byte, so every byte except the
 * CR of a CRLF line end survives the round trip unchanged.
 *
 * <p>Every hunk header's "old" line numbers are checked while
 * applying: a patch is only ever applied to the exact decompile
 * output it was generated against.
 */
final class Patcher {

    private Patcher() {}

    /** Splits ISO-8859-1 text into lines, requiring a trailing newline. */
    static List<String> readLines(Path p) throws IOException {
        String s = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
        if (s.isEmpty()) return new ArrayList<>();
        // An empty file gives zero lines. Non-empty content must end in '\n', so the last line is
        // never partial.
        if (!s.endsWith("\n")) throw new IOException(p + ": does not end with a newline (unsupported)");
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int e = s.indexOf('\n', i);
            // Strip one CR if present (CRLF line ends).
            out.add(s.substring(i, e > i && s.charAt(e - 1) == '\r' ? e - 1 : e));
            i = e + 1;
        }
        return out;
    }

    /** Writes lines as LF, one trailing newline at the end, ISO-8859-1. */
    static void writeLines(Path p, List<String> lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        Files.createDirectories(p.getParent());
        Files.write(p, sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Applies a unified diff to {@code orig}. The removed lines are
     * verified against the original while applying; any mismatch is
     * an error (the patch does not belong to this original).
     */
    static List<String> apply(List<String> orig, List<String> patch, String name) throws IOException {
        List<String> out = new ArrayList<>();
        int pos = 0; // index into orig of the next unconsumed line
        int i = 0;   // index into patch
        while (i < patch.size()) {
            String h = patch.get(i);
            if (h.startsWith("--- ") || h.startsWith("+++ ")) {
                i++;
                continue;
            }
            if (!h.startsWith("@@ -")) {
                throw new IOException(name + ": bad patch line " + (i + 1) + ": " + h);
            }
            // "@@ -1,3 +1,4 @@"
            String[] t = h.split(" ");
            int[] old = range(t[1].substring(1));
            // A count of 0 means "insert after line N", so N itself is the 0-based index. "-5,0"
            // inserts before index 5, while "-5,2" starts at index 4.
            int start = old[1] == 0 ? old[0] : old[0] - 1;
            // Hunks must come in ascending order without overlap, and must fit inside orig.
            if (start < pos || start + old[1] > orig.size()) {
                throw new IOException(name + ": hunk out of range: " + h);
            }
            while (pos < start) out.add(orig.get(pos++));
            i++;
            int removed = 0;
            // The body runs until the next "@@ -". A removed line whose text starts with "-- "
            // appears as "--- ..." and is still read as a removal here.
            while (i < patch.size() && !patch.get(i).startsWith("@@ -")) {
                String l = patch.get(i);
                if (l.startsWith("-")) {
                    if (pos >= orig.size() || !orig.get(pos).equals(l.substring(1))) {
                        throw new IOException(name + ": removed line does not match at original line "
                                + (pos + 1) + " (hunk " + h + ")"
                                + "\n  patch:    " + l.substring(1)
                                + "\n  original: " + (pos < orig.size() ? orig.get(pos) : "<EOF>"));
                    }
                    pos++;
                    removed++;
                } else if (l.startsWith("+")) {
                    out.add(l.substring(1));
                } else {
                    throw new IOException(name + ": bad hunk body line: " + l);
                }
                i++;
            }
            // Only the removal count is checked against the header; added lines are not counted.
            if (removed != old[1]) {
                throw new IOException(name + ": hunk length mismatch: " + h);
            }
        }
        while (pos < orig.size()) out.add(orig.get(pos++));
        return out;
    }

    private static int[] range(String s) {
        int c = s.indexOf(',');
        // A bare start such as "-7" means one line.
        if (c < 0) return new int[]{Integer.parseInt(s), 1};
        return new int[]{Integer.parseInt(s.substring(0, c)), Integer.parseInt(s.substring(c + 1))};
    }

    /**
     * Builds a unified diff from {@code a} (pristine) to {@code b}
     * (edited), using Myers' O(ND) algorithm after a common
     * prefix/suffix trim. Empty diff means identical content.
     *
     * @param name the file name used in the patch header ("g3/a.java")
     */
    static List<String> diff(List<String> a, List<String> b, String name) {
        int pre = 0;
        while (pre < a.size() && pre < b.size() && a.get(pre).equals(b.get(pre))) pre++;
        int suf = 0;
        // The suffix is bounded by size - pre so prefix and suffix never overlap. For example,
        // a=[x,x] and b=[x] give pre=1 and suf=0.
        while (suf < a.size() - pre && suf < b.size() - pre
                && a.get(a.size() - 1 - suf).equals(b.get(b.size() - 1 - suf))) suf++;

        int n = a.size() - pre - suf;
        int m = b.size() - pre - suf;
        List<String> out = new ArrayList<>();
        if (n == 0 && m == 0) return out; // identical

        String[] x = a.subList(pre, pre + n).toArray(new String[0]);
        String[] y = b.subList(pre, pre + m).toArray(new String[0]);

        // Intern the lines so the D^2 loops compare ints.
        Map<String, Integer> ids = new HashMap<>();
        int[] xi = new int[n], yi = new int[m];
        // One map is shared by both arrays, so equal lines in a and b get the same id. Ids are 0,
        // 1, 2, ... in order of first appearance.
        for (int k = 0; k < n; k++) xi[k] = ids.computeIfAbsent(x[k], s -> ids.size());
        for (int k = 0; k < m; k++) yi[k] = ids.computeIfAbsent(y[k], s -> ids.size());

        // Myers diff: which lines of x are removed, which lines of y added.
        boolean[] delX = new boolean[n], insY = new boolean[m];
        myers(xi, yi, delX, insY);

        out.add("--- a/" + name);
        out.add("+++ b/" + name);
        int ix = 0, iy = 0;
        while (ix < n || iy < m) {
            // A line kept on both sides is common. Hunks carry no context lines.
            if (ix < n && !delX[ix] && iy < m && !insY[iy]) {
                ix++;
                iy++;
                continue;
            }
            int sx = ix, sy = iy;
            while (ix < n && delX[ix]) ix++;
            while (iy < m && insY[iy]) iy++;
            int ca = ix - sx, cb = iy - sy;
            int oldStart = pre + sx + 1, newStart = pre + sy + 1;
            out.add("@@ -" + (ca == 0 ? (oldStart - 1) + ",0" : ca == 1 ? "" + oldStart : oldStart + "," + ca)
                    + " +" + (cb == 0 ? (newStart - 1) + ",0" : cb == 1 ? "" + newStart : newStart + "," + cb)
                    + " @@");
            for (int k = sx; k < ix; k++) out.add("-" + x[k]);
            for (int k = sy; k < iy; k++) out.add("+" + y[k]);
        }
        return out;
    }

    /** Marks in delA all deleted lines of a and in insB all inserted lines of b. */
    private static void myers(int[] a, int[] b, boolean[] delA, boolean[] insB) {
        int n = a.length, m = b.length, max = n + m;
        int off = max + 1;
        // v[off + k] holds the furthest x on diagonal k. k ranges over -max-1..max+1, so the
        // neighbours k±1 are always in bounds.
        int[] v = new int[2 * max + 3];
        List<int[]> trace = new ArrayList<>();
        int dEnd = -1;
        outer:
        for (int d = 0; d <= max; d++) {
            // This snapshot of step d-1's results covers diagonals -d-1..d+1. The backtrack reads
            // it with diagonal 0 at index d+1.
            trace.add(Arrays.copyOfRange(v, off - d - 1, off + d + 2));
            for (int k = -d; k <= d; k += 2) {
                int x;
                // At the lower edge, or when diagonal k+1 got further, step down (insert from b);
                // otherwise step right (delete from a).
                if (k == -d || (k != d && v[off + k - 1] < v[off + k + 1])) {
                    x = v[off + k + 1];
                } else {
                    x = v[off + k - 1] + 1;
                }
                int y = x - k;
                while (x < n && y < m && a[x] == b[y]) { x++; y++; }
                v[off + k] = x;
                if (x >= n && y >= m) {
                    dEnd = d;
                    break outer;
                }
            }
        }
        // Walk the trace back from the end to decide the edit script.
        int x = n, y = m;
        // Step 0 is only a snake of matches, so the walk stops at d=1.
        for (int d = dEnd; d > 0; d--) {
            int[] vv = trace.get(d);
            int k = x - y;
            // Index of diagonal 0 in the snapshot taken for step d.
            int base = d + 1;
            int prevK = (k == -d || (k != d && vv[base + k - 1] < vv[base + k + 1])) ? k + 1 : k - 1;
            int prevX = vv[base + prevK];
            int prevY = prevX - prevK;
            while (x > prevX && y > prevY) { x--; y--; } // the snake: matches
            if (x == prevX) {
                insB[prevY] = true; // vertical move: line in b
                y = prevY;
            } else {
                delA[prevX] = true; // horizontal move: line in a
                x = prevX;
            }
        }
    }
}
