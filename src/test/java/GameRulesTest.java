import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * GameLevel's rules on a small pile, without the phone: a row of three tiles (A, B, C at x 0,
 * 2, 4, row 1, layer 0), D on top of B and E on the upper layer at x 6. Faces are set per case.
 */
public class GameRulesTest {
    static final int A = 0, B = 1, C = 2, D = 3, E = 4;

    @Before
    public void pile() {
        GameLevel.dimX = 7;
        GameLevel.dimY = 3;
        GameLevel.dimZ = 2;
        GameLevel.strideY = 7;
        GameLevel.strideZ = 21;
        GameLevel.cellTypes = new byte[42];
        java.util.Arrays.fill(GameLevel.cellTypes, (byte) -1);
        GameLevel.tileCount = 5;
        GameLevel.tileIndices = new short[] {7, 9, 11, 30, 34};
        for (int t = 0; t < 5; t++) {
            GameLevel.cellTypes[GameLevel.tileIndices[t]] = (byte) (t + 1);
        }
        GameLevel.moveHistory = new int[5][8];
        GameLevel.moveCount = 0;
    }

    static boolean free(int t, boolean fromTop) throws Exception {
        return (Boolean) Game.call(GameLevel.class, "isTileFree", t, fromTop);
    }

    static int face(int t) throws Exception {
        return (Integer) Game.call(GameLevel.class, "tileType", t);
    }

    /** Free: one side open in its row and nothing over it on the side in view. */
    @Test
    public void freeTiles() throws Exception {
        boolean[] top = new boolean[5], back = new boolean[5];
        for (int t = 0; t < 5; t++) {
            top[t] = free(t, true);
            back[t] = free(t, false);
        }
        assertArrayEquals(new boolean[] {true, false, true, true, true}, top);
        assertArrayEquals(new boolean[] {true, false, true, false, true}, back);
        GameLevel.cellTypes[GameLevel.tileIndices[A]] = -1;
        assertTrue("A gone, B's left side is open", free(B, false));
        assertFalse("D still lies on B", free(B, true));
    }

    /** Same face, or both in 31..34, or both in 36..39; a match queues the removal (12). */
    @Test
    public void whatMatches() throws Exception {
        int[][] cases = {{5, 5, 1}, {31, 34, 1}, {32, 33, 1}, {36, 39, 1}, {35, 35, 1},
                {5, 6, 0}, {31, 36, 0}, {34, 35, 0}, {35, 36, 0}};
        for (int[] c : cases) {
            GameLevel.cellTypes[GameLevel.tileIndices[A]] = (byte) c[0];
            GameLevel.cellTypes[GameLevel.tileIndices[C]] = (byte) c[1];
            GameLevel.state = 1;
            GameLevel.previousState = 0;
            GameLevel.pendingState = -1;
            GameLevel.selectedIdx = A;
            GameLevel.cursorIdx = C;
            GameLevel.lastCursorIdx = -1;
            Game.call(GameLevel.class, "onTileSelect");
            assertEquals(c[0] + "/" + c[1], c[2] == 1, GameLevel.pendingState == 12);
            assertEquals(c[2] == 0, GameLevel.selectionPending);
        }
        assertEquals("A-C; B is not free", 1, pairs(5, 5, 31, 7));
        assertEquals("A-C, A-D, C-D", 3, pairs(31, 34, 33, 9));
        assertEquals("every two of four free tiles", 6, pairs(31, 32, 33, 34));
    }

    /** Faces of A, C, D, E (B, not free, is 31); returns findAvailablePairs' count. */
    private static int pairs(int a, int c, int d, int e) throws Exception {
        GameLevel.cellTypes[GameLevel.tileIndices[E]] = (byte) e;
        GameLevel.cellTypes[GameLevel.tileIndices[A]] = (byte) a;
        GameLevel.cellTypes[GameLevel.tileIndices[B]] = (byte) 31;
        GameLevel.cellTypes[GameLevel.tileIndices[C]] = (byte) c;
        GameLevel.cellTypes[GameLevel.tileIndices[D]] = (byte) d;
        return (Integer) Game.call(GameLevel.class, "findAvailablePairs");
    }

    /** Removal records faces and navigation bounds; undo puts both back. */
    @Test
    public void undoRestoresLastPair() throws Exception {
        GameLevel.navMinX = 0;
        GameLevel.navMaxX = 6;
        GameLevel.navMinY = 0;
        GameLevel.navMaxY = 2;
        GameLevel.cursorIdx = A;
        GameLevel.selectedIdx = C;
        Game.call(GameLevel.class, "removeTiles");
        assertEquals(1, GameLevel.moveCount);
        assertEquals(-1, face(A));
        assertEquals(-1, face(C));
        GameLevel.navMinX = 2;
        GameLevel.navMaxX = 2;
        Game.call(GameLevel.class, "returnTiles");
        assertEquals(0, GameLevel.moveCount);
        assertEquals(1, face(A));
        assertEquals(3, face(C));
        assertArrayEquals(new int[] {0, 6, 0, 2}, new int[] {GameLevel.navMinX,
                GameLevel.navMaxX, GameLevel.navMinY, GameLevel.navMaxY});
        Game.call(GameLevel.class, "returnTiles");
        assertEquals("nothing more to undo", 0, GameLevel.moveCount);
    }

    /** The automatic replay takes the deal's pairs in order; past the last one the level ends. */
    @Test
    public void replayEndsAfterLastPair() throws Exception {
        GameLevel.solutionPairs = new int[][] {{A, C}};
        GameLevel.solutionCount = 1;
        GameLevel.autoSolvePending = true;
        Game.call(GameLevel.class, "onStateEnter", 28);
        assertEquals(12, GameLevel.pendingState);
        assertArrayEquals(new int[] {A, C}, new int[] {GameLevel.cursorIdx, GameLevel.selectedIdx});
        GameLevel.moveCount = 1;
        Game.call(GameLevel.class, "onStateEnter", 28);
        assertEquals(20, GameLevel.pendingState);
        assertFalse(GameLevel.autoSolvePending);
    }

    /**
     * Adventure (mode 1) counts down and ends the level at 0; time trial (mode 0) counts up;
     * the hint's cost is 30 s either way.
     */
    @Test
    public void clocksAndHintCost() throws Exception {
        int[][] cases = {
                // mode, time, second passed, hint, expected, timed out
                {1, 100, 1, 0, 99, 0}, {0, 100, 1, 0, 101, 0},
                {1, 100, 0, 1, 70, 0}, {0, 100, 0, 1, 130, 0},
                {1, 1, 1, 0, 0, 1}, {1, 20, 0, 1, -10, 1}, {0, 0, 0, 0, 0, 0}};
        for (int[] c : cases) {
            GameLevel.timerMode = c[0];
            GameLevel.remainingTime = c[1];
            GameLevel.tickPending = false;
            GameLevel.lastTickMillis = System.currentTimeMillis() - (c[2] == 1 ? 1000 : 0);
            GameLevel.timeBonusPending = c[3] == 1;
            GameLevel.pendingState = -1;
            Game.call(GameLevel.class, "updateTimer");
            assertEquals(c[4], GameLevel.remainingTime);
            assertEquals(c[5] == 1, GameLevel.pendingState == 20);
        }
        GameLevel.remainingTime = 3725;
        Game.call(GameLevel.class, "updateTimer");
        assertArrayEquals(new int[] {1, 2, 5},
                new int[] {GameLevel.hours, GameLevel.minutes, GameLevel.seconds});
    }
}
