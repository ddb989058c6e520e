/*
 * Launches the built game's MIDlet in this JVM through MIDletLauncher with the 3D view on. It
 * checks that the bridge the game registers lives in the game's class loader, then presses FIRE on
 * the title menu until the game state is 6. It then waits for a published frame that carries a
 * Scene3D and compares that scene's map, draw passes and focus with what the bridge reports.
 */
package gothic3.port;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;
import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;
import gothic3.platform.scene3d.Scene3D;

import java.util.BitSet;

import javax.microedition.lcdui.DisplayHost;
import javax.microedition.midlet.MIDletLauncher;

import org.junit.jupiter.api.Test;

/** The game built by GameBuild from the stand-in and the patch set, run through the port layer. */
class PatchedGameTest {

    @Test
    void builtGameRegistersItsBridgeAndCapturesTheWorldFor3D() throws Exception {
        // Set before the launch, so the game is loaded from the built jar and plays no audio.
        System.setProperty("g3.game.classpath", ProgramRun.builtGame().toString());
        System.setProperty("g3.audio.off", "true");
        Platform.setScreenSize(320, 240);
        RenderConfig.setView3d(true);
        MIDletLauncher.launch("g3.Gothic3Midlet");
        GameBridge b = GameHooks.bridge();
        // The launch leaves the game's loader as this thread's context loader, and the bridge
        // class itself comes from that loader.
        assertSame(Thread.currentThread().getContextClassLoader(), b.gameClassLoader());
        assertSame(b.gameClassLoader(), b.getClass().getClassLoader());

        // Without the startup questions (no launcher here) the title menu shows; FIRE starts a new game.
        long deadline = System.currentTimeMillis() + 30_000;
        // State 1 is the title menu, where FIRE (-5) is held for 300 ms and released each round.
        // The 30-second deadline is shared with the scene wait below.
        while (b.gameState() != 6 && System.currentTimeMillis() < deadline) {
            if (b.gameState() == 1) DisplayHost.postKey(-5, true);
            Thread.sleep(300);
            DisplayHost.postKey(-5, false);
        }
        assertEquals(6, b.gameState());
        Scene3D[] scene = new Scene3D[1];
        int[] px = new int[320 * 240];
        long serial = Platform.frames().serial();
        while (scene[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            // serial only moves forward, so each call copies just a frame later than the last one
            // seen. scene[0] is filled once a frame carries a scene.
            serial = Math.max(serial, Platform.frames().copyIfNewer(serial, px, scene));
        }
        assertNotNull(scene[0], "no frame carried a 3D scene");
        Scene3D s = scene[0];
        int[][] grid = b.tileGrid();
        int[] cells = new int[grid.length * grid[0].length];
        // Flattens the grid row by row, with grid[0].length as the row width, to match the scene's
        // map cells.
        for (int y = 0; y < grid.length; y++) System.arraycopy(grid[y], 0, cells, y * grid[0].length, grid[0].length);
        assertEquals(b.mapWidth(), s.map.w);
        assertArrayEquals(cells, s.map.cells);
        BitSet passes = new BitSet();
        // Records are STRIDE ints long, and the pass is the first int shifted right by 8.
        for (int i = 0; i < s.count; i++) passes.set(s.d[i * Scene3D.STRIDE] >> 8);
        assertTrue(passes.get(Scene3D.PASS_FLAT) && passes.get(Scene3D.PASS_UPRIGHT), "passes " + passes);
        // The focus (the centre of the 3D view's fade for what stands in front of the player) is where
        // the player's sprite stands: the anchor of one of its upright regions.
        boolean onSprite = false;
        for (int i = 0; i < s.count; i++) {
            int o = i * Scene3D.STRIDE;
            // In an upright record, ints 8 and 9 are compared with focusX and focusY as the
            // sprite's anchor.
            onSprite |= s.d[o] >> 8 == Scene3D.PASS_UPRIGHT && s.d[o + 8] == s.focusX && s.d[o + 9] == s.focusY;
        }
        assertTrue(s.hasFocus && onSprite, "focus " + s.focusX + "," + s.focusY);
    }
}
