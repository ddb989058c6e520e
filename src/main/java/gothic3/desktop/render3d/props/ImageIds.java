package gothic3.desktop.render3d.props;

import gothic3.port.GameHooks;

import java.util.IdentityHashMap;

import javax.microedition.lcdui.Image;

/**
 * Resolves an {@link Image} to a stable id ({@code "i<index>"} / {@code "i<index>.<sub>"} for the
 * bridge's images, {@code "s<group>.<sheet>"} for its sheet images) via an {@link IdentityHashMap}
 * built lazily by scanning those arrays.
 */
public final class ImageIds {

    private final IdentityHashMap<Image, String> ids = new IdentityHashMap<Image, String>();
    /**
     * Starts far below zero so the first unknown lookup scans at once.
     */
    private long lastScan = -1000L;
    private long frame;

    /** The Image's registered id, rescanning (throttled) when it is unknown; null if still unknown. */
    public String idOf(Image im) {
        String v = ids.get(im);
        if (v != null) return v;
        // Rescan at most once per 20+ frames.
        if (frame - lastScan > 20) {
            lastScan = frame;
            scan();
            v = ids.get(im);
        }
        return v;
    }

    /** Advances the rescan-throttle clock; call once per frame. */
    public void frame() { frame++; }

    private void scan() {
        try {
            Image[][] grid = GameHooks.bridge().images();
            if (grid != null) for (int i = 0; i < grid.length; i++) if (grid[i] != null)
                for (int j = 0; j < grid[i].length; j++) if (grid[i][j] != null)
                    ids.putIfAbsent(grid[i][j], j == 0 ? "i" + i : "i" + i + "." + j);
            Image[][][] sheets = GameHooks.bridge().sheetImages();
            if (sheets != null) for (int g = 0; g < sheets.length; g++) if (sheets[g] != null)
                for (int s = 0; s < sheets[g].length; s++) if (sheets[g][s] != null)
                    for (int z = 0; z < sheets[g][s].length; z++) if (sheets[g][s][z] != null)
                        ids.putIfAbsent(sheets[g][s][z], "s" + g + "." + s);
        } catch (RuntimeException e) {
            // Bridge unavailable: keep the ids registered so far.
        }
    }
}
