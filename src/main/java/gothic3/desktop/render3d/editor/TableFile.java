package gothic3.desktop.render3d.editor;

import gothic3.desktop.render3d.TileTable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Line-preserving writer for the override file.
 * Applies per-cell / per-tile shape changes to specific rules by re-reading the current file,
 * splitting the one rule that matches (minimal diff) and adding new override rules, under a marker
 * comment when the section has none yet.
 */
final class TableFile {
    private TableFile() {}

    /** Apply one change to {@code lines} in memory. null removes the override. */
    static void apply(List<String> lines, TileTable.Spec sp, TileTable.Shape v) {
        boolean done = false;
        for (int i = 0; i < lines.size(); i++) {
            TileTable.Rule r = TileTable.Rule.parse(lines.get(i));
            if (r == null || r.spec.type != sp.type || !r.spec.sameScope(sp)) continue;
            if (sp.type == TileTable.Spec.Type.CELL) {
                if (r.spec.cx == sp.cx && r.spec.cy == sp.cy) {
                    // i-- makes the loop re-check the line that moved into slot i after the
                    // removal.
                    if (v == null) lines.remove(i--); else { r.shape = v; lines.set(i, r.format()); }
                    done = true;
                }
            } else {
                int t = sp.lo;
                if (t < r.spec.lo || t > r.spec.hi) continue;
                if (r.spec.lo == r.spec.hi) {
                    if (v == null) lines.remove(i--); else { r.shape = v; lines.set(i, r.format()); }
                    done = true;
                } else if (v != null && v.equals(r.shape)) {   // already this shape -> no-op
                    done = true;
                } else {                                       // split the range around the edited tile
                    // For example, range 10..20 with shape A and tile 15 set to B gives "10..14 A"
                    // and "16..20 A". A new "15 B" rule is then inserted below.
                    List<String> parts = new ArrayList<>();
                    int lo = r.spec.lo, hi = r.spec.hi;
                    // The trailing text stays only on the lower piece, so it is not copied to the
                    // upper one.
                    if (t > lo) { r.spec.hi = t - 1; parts.add(r.format()); r.trailing = ""; }
                    if (t < hi) { r.spec.lo = t + 1; r.spec.hi = hi; parts.add(r.format()); }
                    // parts is never empty because lo != hi. Advancing i skips the new pieces so
                    // they are not split again.
                    lines.remove(i); lines.addAll(i, parts); i += parts.size() - 1;
                    // A non-null v leaves done false, so a single-tile rule for t is added after
                    // this loop.
                    if (v == null) done = true;                // edited tile left out of the range
                }
            }
        }
        if (done) { merge(lines, sp, v); return; }
        if (v == null) return;
        // No existing override matched: insert after the last rule of the same section,
        // or append a new marked block at end of file.
        TileTable.Rule nr = new TileTable.Rule(); nr.spec = sp; nr.shape = v;
        int last = -1;
        for (int i = 0; i < lines.size(); i++) {
            TileTable.Rule r = TileTable.Rule.parse(lines.get(i));
            // DEFAULT rules never count as an anchor. The new rule lands after the last override
            // of the same section.
            if (r != null && r.spec.type != TileTable.Spec.Type.DEFAULT && r.spec.sameSection(sp)) last = i;
        }
        if (last >= 0) lines.add(last + 1, nr.format());
        else {
            while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) lines.remove(lines.size() - 1);
            if (!lines.isEmpty()) lines.add("");
            lines.add(sp.mapId >= 0 ? "# --- map " + sp.mapId + " overrides (tile editor)"
                    : "# --- tileset " + sp.tileset + " (tile editor)");
            lines.add(nr.format());
        }
        merge(lines, sp, v);
    }

    /** Coalesce tile rules with the same shape that touch the edited tile back into one range. */
    private static void merge(List<String> lines, TileTable.Spec sp, TileTable.Shape v) {
        if (v == null || sp.type != TileTable.Spec.Type.TILE) return;
        int first = -1, lo = sp.lo, hi = sp.hi; List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            TileTable.Rule r = TileTable.Rule.parse(lines.get(i));
            if (r == null || r.spec.type != TileTable.Spec.Type.TILE || !r.spec.sameScope(sp)) continue;
            if (!v.equals(r.shape)) continue;
            // A rule touches the tile if it contains sp.lo, ends at sp.lo-1 or starts at sp.lo+1.
            // For example, 14 B, 15 B and 16..20 B become 14..20 B.
            if (r.spec.hi < sp.lo - 1 || r.spec.lo > sp.lo + 1) continue; // must touch the edited tile
            hits.add(i); lo = Math.min(lo, r.spec.lo); hi = Math.max(hi, r.spec.hi);
        }
        if (hits.size() < 2) return;
        first = hits.get(0);
        TileTable.Rule r = TileTable.Rule.parse(lines.get(first)); r.spec.lo = lo; r.spec.hi = hi; lines.set(first, r.format());
        // Removing from the back keeps the earlier indices valid. The int cast selects
        // remove(int), not remove(Object).
        for (int k = hits.size() - 1; k >= 1; k--) lines.remove((int) hits.get(k));
    }

    /** Apply all changes then write atomically (temp + rename). Existing file comments are preserved. */
    static void save(File f, List<TileTable.Spec> specs, List<TileTable.Shape> values) throws IOException {
        List<String> lines = TileTable.readLines(f);
        // specs and values are paired by index. Each change sees the lines left by the previous
        // one.
        for (int i = 0; i < specs.size(); i++) apply(lines, specs.get(i), values.get(i));
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        // The temp file sits next to the target so the move stays within one directory.
        File tmp = new File(dir, f.getName() + ".tmp");
        // Lines are joined with "\n" whatever the input used, and the file always ends with one
        // newline.
        Files.write(tmp.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
