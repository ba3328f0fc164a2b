import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on a time trial of level 1: each test starts in play with tiles to spare. */
public class GamePlayTest {
    @BeforeClass
    public static void menu() throws Exception {
        Game.startToMenu();
    }

    @Before
    public void play() throws Exception {
        if (GameCanvas.currentScreen == 101 && GameLevel.remainingTiles >= 8) {
            if (!GameLevel.forward) {
                Game.key(Game.SOFT1);
                Game.settle();
            }
            if (GameLevel.selectedIdx != -1) {
                Game.pick(GameLevel.selectedIdx);
            }
            return;
        }
        if (GameCanvas.currentScreen == 101) {
            Game.key(Game.SOFT2);
            Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        }
        Game.timeTrial();
    }

    @After
    public void noneCaught() {
        assertEquals("exceptions the game caught", "", Game.errors());
    }

    private static int face(int t) throws Exception {
        return (Integer) Game.call(GameLevel.class, "tileType", t);
    }

    /** Arrows and 4/6, 2/8 move the cursor one column or row and back. */
    @Test
    public void cursorMoves() throws Exception {
        int x = GameLevel.cursorPos[0], y = GameLevel.cursorPos[1];
        Game.key(Game.RIGHT);
        int x1 = GameLevel.cursorPos[0];
        assertNotEquals(x, x1);
        Game.key('4');
        assertEquals(x, GameLevel.cursorPos[0]);
        Game.key('6');
        assertEquals(x1, GameLevel.cursorPos[0]);
        Game.key(Game.LEFT);
        Game.key(Game.DOWN);
        int y1 = GameLevel.cursorPos[1];
        assertNotEquals(y, y1);
        Game.key('2');
        assertEquals(y, GameLevel.cursorPos[1]);
        Game.key('8');
        assertEquals(y1, GameLevel.cursorPos[1]);
        Game.key(Game.UP);
        assertArrayEquals(new int[] {x, y}, new int[] {GameLevel.cursorPos[0], GameLevel.cursorPos[1]});
    }

    /** FIRE selects a free tile; FIRE on its match removes both. */
    @Test
    public void matchRemovesPair() throws Exception {
        int[] p = Game.freePair();
        int left = GameLevel.remainingTiles, face = face(p[1]);
        Game.pick(p[0]);
        assertEquals(p[0], GameLevel.selectedIdx);
        Game.goTo(p[1]);
        Game.key('5');
        Game.settle();
        assertEquals(left - 2, GameLevel.remainingTiles);
        assertEquals("the pair sound", 1, Game.get(GameCanvas.class, "currentPlayer"));
        assertEquals(-1, face(p[0]));
        assertEquals(-1, face(p[1]));
        assertArrayEquals(new int[] {p[1], face, p[0]}, java.util.Arrays.copyOf(
                GameLevel.moveHistory[GameLevel.moveCount - 1], 3));
    }

    /** Two free tiles of the side in view that do not match, or null. */
    private static int[] mismatch() throws Exception {
        for (int i = 0; i < GameLevel.tileCount; i++) {
            for (int j = 0; j < GameLevel.tileCount; j++) {
                if (Game.free(i) && Game.free(j) && !Game.match(face(i), face(j))) {
                    return new int[] {i, j};
                }
            }
        }
        return null;
    }

    /** A tile that does not match shows the hint; FIRE on it again selects it instead. */
    @Test
    public void mismatchShowsHint() throws Exception {
        int[] m = mismatch();
        for (int i = 0; m == null && i < 10; i++) {
            if (i % 2 == 1) { // neither side of this deal has one: a new deal
                Game.key(Game.SOFT2);
                Game.until("main menu", () -> GameCanvas.currentScreen == 120);
                Game.timeTrial();
            } else {
                Game.key(Game.SOFT1);
                Game.settle();
            }
            m = mismatch();
        }
        Game.pick(m[0]);
        Game.pick(m[1]);
        Game.frame();
        assertTrue(GameLevel.showHint);
        assertEquals(m[0], GameLevel.selectedIdx);
        Game.pick(m[1]);
        assertEquals(m[1], GameLevel.selectedIdx);
        Game.pick(m[1]);
        assertEquals("FIRE on the selection drops it", -1, GameLevel.selectedIdx);
    }

    /** 1 puts the last pair back. */
    @Test
    public void undo() throws Exception {
        int[] p = Game.freePair();
        int f0 = face(p[0]), f1 = face(p[1]);
        Game.removePair(p);
        int moves = GameLevel.moveCount;
        Game.key('1');
        Game.settle();
        assertEquals(moves - 1, GameLevel.moveCount);
        assertArrayEquals(new int[] {f0, f1}, new int[] {face(p[0]), face(p[1])});
    }

    /** 3 marks an available pair, then the clock takes the 30 s cost (up in a time trial). */
    @Test
    public void hintCostsThirtySeconds() throws Exception {
        int[] p = GameLevel.pairTable[GameLevel.pairIndex];
        int t = GameLevel.remainingTime;
        Game.key('3');
        Game.until("the hint", () -> GameLevel.state == 23 && GameLevel.delayPhase == 1);
        assertArrayEquals(Game.cell(p[0]), GameLevel.pairCellA);
        assertArrayEquals(Game.cell(p[2]), GameLevel.pairCellB);
        assertTrue(Game.match(face(p[0]), face(p[2])));
        Game.settle();
        int cost = GameLevel.remainingTime - t;
        assertTrue("cost " + cost, cost >= 30 && cost <= 33);
    }

    /** 3 with no pair to show (and none shown before) leaves play as it is. */
    @Test
    public void hintWithoutPair() throws Exception {
        int pairs = GameLevel.pairCount;
        GameLevel.pairCount = 0;
        GameLevel.pairCellA = null;
        GameLevel.pairCellB = null;
        Game.key('3');
        Game.settle();
        GameLevel.pairCount = pairs;
        assertFalse(GameLevel.delayPending);
    }

    /** Left soft turns the pile over, and again back. */
    @Test
    public void leftSoftFlips() throws Exception {
        assertTrue(GameLevel.forward);
        Game.key(Game.SOFT1);
        Game.until("the turn", () -> GameLevel.state == 3);
        Game.settle();
        assertFalse(GameLevel.forward);
        Game.key(Game.SOFT1);
        Game.settle();
        assertTrue(GameLevel.forward);
    }

    /** Right soft leaves for the main menu; Continue (preselected) resumes the same game. */
    @Test
    public void backToMenuAndContinue() throws Exception {
        Game.removePair(Game.freePair());
        byte[] cells = GameLevel.cellTypes.clone();
        int moves = GameLevel.moveCount;
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        assertEquals("Continue", 0, GameCanvas.currentMenu[4]);
        Game.key(Game.FIRE);
        Game.toPlay();
        assertArrayEquals(cells, GameLevel.cellTypes);
        assertEquals(moves, GameLevel.moveCount);
    }
}
