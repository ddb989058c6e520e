/*
 * Drives TickInterpolation with small entity tables. capture records a tick's table, key and
 * camera, begin(alpha, table) writes blended positions into the table for drawing, and end puts
 * back the tick's own values. The tests check when blending is allowed: only between two captures
 * of the same table object under the same key. Within that, a tracked row blends only while its
 * step stays within its kind's limit, and the camera blends for steps up to one screen width, with
 * 64 as the least.
 */
package gothic3.port;

import static gothic3.port.TickInterpolation.F_FREE_POS;
import static gothic3.port.TickInterpolation.F_INACTIVE;
import static gothic3.port.TickInterpolation.F_NPC;
import static gothic3.port.TickInterpolation.F_PLAYER;
import static gothic3.port.TickInterpolation.F_PROJECTILE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Interpolated frames: what may blend between two ticks. */
class TickInterpolationTest {

    /**
     * Tracked kinds: free-position NPCs and free-position projectiles.
     */
    private static final int NPC = F_FREE_POS | F_NPC, SHOT = F_FREE_POS | F_PROJECTILE;

    /** Sets row i to {flags, x, y, end x, end y}. */
    private static void set(int[][] t, int i, int... v) {
        // Rows are 8 ints long, and values go in from column 3. That puts flags at 3, x at 4, y at
        // 5 and a projectile's end point at 6 and 7.
        if (t[i] == null) t[i] = new int[8];
        System.arraycopy(v, 0, t[i], 3, v.length);
    }

    private static boolean blends() {
        // True only when row 0 and the camera both blend.
        return TickInterpolation.entityInterpolated(0) && TickInterpolation.cameraInterpolated();
    }

    @Test
    void aNewTableOrKeyStartsAnEpochThatNothingBlendsAcross() {
        int[][] t = new int[1][];
        set(t, 0, NPC, 0, 0);
        // As the camera checks below use them, the arguments after the key are camera x, camera y
        // and screen width.
        TickInterpolation.capture(t, 1, 0, 0, 320);
        set(t, 0, NPC, 100, 40);
        TickInterpolation.capture(t, 1, 10, 0, 320);
        assertTrue(blends());
        TickInterpolation.begin(0.5f, t);
        // Halfway between ticks: x 0→100 gives 50, y 0→40 gives 20, and camera x 0→10 gives 5.
        assertArrayEquals(new int[] {50, 20, 5}, new int[] {t[0][4], t[0][5], TickInterpolation.cameraX()});
        TickInterpolation.end();
        assertArrayEquals(new int[] {100, 40}, new int[] {t[0][4], t[0][5]}, "end puts the tick's own values back");

        // Same table, new key (another map): a small step does not blend, nor does the camera.
        set(t, 0, NPC, 110, 40);
        // Key 2 after key 1 starts a new epoch, so begin leaves x at 110 and the camera at 12.
        TickInterpolation.capture(t, 2, 12, 0, 320);
        assertFalse(TickInterpolation.entityInterpolated(0) || TickInterpolation.cameraInterpolated());
        TickInterpolation.begin(0.5f, t);
        assertArrayEquals(new int[] {110, 12}, new int[] {t[0][4], TickInterpolation.cameraX()});
        TickInterpolation.end();
        set(t, 0, NPC, 120, 40);
        TickInterpolation.capture(t, 2, 14, 0, 320);
        assertTrue(blends(), "the next tick of that epoch blends again");

        // A new table object with the same key and rows is a new epoch too.
        int[][] copy = {t[0].clone()};
        // Same key and contents but a new array, so a new epoch. matches now names the copy as the
        // table of the current epoch.
        TickInterpolation.capture(copy, 2, 14, 0, 320);
        assertFalse(TickInterpolation.entityInterpolated(0) || TickInterpolation.cameraInterpolated());
        assertTrue(TickInterpolation.matches(copy) && !TickInterpolation.matches(t));
    }

    @Test
    void jumpsBeyondTheLimitOfTheirKindShowTheCurrentPosition() {
        int[][] next = {
            {NPC, 4096, -4096}, {NPC, 0, 4097},                              // actor limit 4096
            {SHOT, -32768, 0, 0, 0}, {SHOT, 32769, 0, 0, 0}, {SHOT, 0, 0, 0, 32769}, // 32768, end point too
            {F_FREE_POS, 8192, 0}, {F_FREE_POS, 0, -8193},                   // anything else 8192
            {F_FREE_POS | F_PLAYER, 0, 0},                                   // NPC turns player: no blend
            {SHOT | F_INACTIVE, 1, 0}, {0, 1, 0},                            // not tracked
        };
        int[][] t = new int[next.length][];
        // Every row starts at 0,0 as its own kind, except row 7, which starts as an NPC so the
        // next capture sees it become the player.
        for (int i = 0; i < t.length; i++) set(t, i, i == 7 ? NPC : next[i][0], 0, 0);
        TickInterpolation.capture(t, 7, 0, 0, 320);
        for (int i = 0; i < t.length; i++) set(t, i, next[i]);
        TickInterpolation.capture(t, 7, 320, 0, 320);
        boolean[] blended = new boolean[t.length];
        for (int i = 0; i < t.length; i++) blended[i] = TickInterpolation.entityInterpolated(i);
        // Each row in turn: 4096 on both axes is at the actor limit and blends, while 4097 does
        // not. A shot at -32768 blends, but 32769, or 32769 in the end point, does not. Other free
        // rows blend at 8192 and not at -8193. Row 7 changed kind, and the last two are inactive
        // or lack F_FREE_POS.
        assertArrayEquals(new boolean[] {true, false, true, false, false, true, false, false, false, false}, blended);
        // Camera x 0→320 with width 320 is exactly one screen.
        assertTrue(TickInterpolation.cameraInterpolated(), "a camera step of one screen width blends");
        // 320→641 is 321, one more than the width.
        TickInterpolation.capture(t, 7, 641, 0, 320);
        assertFalse(TickInterpolation.cameraInterpolated(), "a longer one does not");
        TickInterpolation.capture(t, 7, 641, 64, 0);
        assertTrue(TickInterpolation.cameraInterpolated(), "a narrow screen still allows 64");
        // With width 0 the limit is 64: the step 0→64 blends, while 64→129 is 65 and does not.
        TickInterpolation.capture(t, 7, 641, 129, 0);
        assertFalse(TickInterpolation.cameraInterpolated());
    }
}
