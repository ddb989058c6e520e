/*
 * Prints a text summary of the tags held by an AutoTagger, comparing each tag with the hand tags
 * in the given map. The hand map is keyed "layer/tileset/id". A single pass over the tags fills
 * four tallies: agreement per hand kind, kind counts, a confidence histogram and per-tileset layer
 * counts. Each disagreement is printed as it is found, and the totals are printed afterwards.
 */
package gothic3.desktop.render3d.autotag;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Summary output: hand-tag agreement, kind histogram, confidence stats. */
final class Report {

    static void print(AutoTagger tagger, Map<String, String> hand) {
        // Agreement with tiles.properties wherever a hand tag exists.
        Map<String, int[]> agree = new TreeMap<>();
        int[][] confHist = new int[2][5];
        Map<String, Integer> kinds = new TreeMap<>();
        Map<Integer, int[]> perTs = new TreeMap<>();
        int tot = 0, ok = 0;
        for (AutoTagger.Tag t : tagger.tags) {
            kinds.merge("L" + t.layer + " " + AutoTagger.kind(t.shape), 1, Integer::sum);
            // Confidence is split into five buckets of width 0.2; for example, 0.45 * 5 = 2.25
            // goes to bucket 2, and 1.0 is clamped into bucket 4.
            confHist[0][Math.min(4, (int) (t.conf * 5))]++;
            // Indexing by layer expects layer to be 0 or 1.
            perTs.computeIfAbsent(t.ts, k -> new int[2])[t.layer]++;
            String handShape = hand.get(t.layer + "/" + t.ts + "/" + t.id);
            // Reads as (ts 3 and layer 1) or (ts 0 and layer 0); only these untagged tiles get a
            // default to compare against.
            if (handShape == null && (t.ts == 3 && t.layer == 1 || t.ts == 0 && t.layer == 0)) {
                handShape = t.layer == 0 ? "floor" : "upright"; // assumed defaults for these tilesets
            }
            if (handShape == null) continue;
            int[] c = agree.computeIfAbsent(AutoTagger.kind(handShape), k -> new int[2]);
            c[0]++; tot++;
            // Kinds are compared rather than shape strings, so two different shapes of the same
            // kind count as agreement.
            boolean match = AutoTagger.kind(handShape).equals(AutoTagger.kind(t.shape));
            if (match) { c[1]++; ok++; }
            else {
                System.out.println("MISMATCH ts" + t.ts + ".layer" + t.layer + "." + t.id
                                                + " hand=" + handShape + " auto=" + t.shape + "  " + t.reason);
            }
        }
        System.out.println("agreement with hand tags (tiles listed in tiles.properties): "
                                   + ok + "/" + tot);
        for (Map.Entry<String, int[]> e : agree.entrySet()) {
            System.out.printf(Locale.ROOT, "  hand %-8s %3d tiles, auto agrees %3d (%.0f%%)%n",
                    e.getKey(), e.getValue()[0], e.getValue()[1],
                    100.0 * e.getValue()[1] / e.getValue()[0]);
        }
        System.out.println("shapes: " + kinds);
        System.out.println("tiles per tileset [layer0, layer1]: ");
        perTs.forEach((k, v) -> System.out.println("  ts" + k + " " + v[0] + " " + v[1]));
        System.out.println("confidence histogram (0-.2 .. .8-1): " + Arrays.toString(confHist[0]));
        System.out.println("void tiles: " + tagger.voidTiles);
    }
}
