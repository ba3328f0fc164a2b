import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved game (MJ3D_SV_2033096) and Exit, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSaveTest {
    @After
    public void noneCaught() {
        assertEquals("exceptions the game caught", "", Game.errors());
    }

    @BeforeClass
    public static void menu() throws Exception {
        Game.startToMenu();
    }

    private static Object record() throws Exception {
        return Game.call(GameCanvas.class, "readRecord", "MJ3D_SV_2033096");
    }

    /**
     * Two pairs and a turn, then Exit saves (right soft there stays). New game drops the game
     * in memory; at the next start Continue loads the record and replays the moves.
     */
    @Test
    public void a_continueLoadsSavedGameAndReplaysMoves() throws Exception {
        Game.timeTrial();
        Game.removePair(Game.freePair());
        Game.removePair(Game.freePair());
        Game.key(Game.SOFT1);
        Game.settle();
        byte[] cells = GameLevel.cellTypes.clone();
        int moves = GameLevel.moveCount, time = GameLevel.remainingTime;
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(6);
        Game.until("the exit question", () -> GameCanvas.currentScreen == 130);
        assertNotNull(record());
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.newGame(3);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        assertFalse(GameCanvas.hasSaveGame);
        GameCanvas.hasSaveRecord = record() != null; // what loadAll finds at the next start
        Game.choose(2);
        Game.until("settings", () -> GameCanvas.currentScreen == 122);
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(0);
        Game.toPlay();
        assertArrayEquals(cells, GameLevel.cellTypes);
        assertEquals(moves, GameLevel.moveCount);
        assertFalse(GameLevel.forward);
        assertEquals(0, GameLevel.timerMode);
        assertTrue(GameLevel.remainingTime - time <= 2);
    }

    /** Exit saves game and settings, asks, and on FIRE hands back to the portal. */
    @Test
    public void b_exitSavesAsksAndHandsBack() throws Exception {
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(6);
        Game.until("the exit question", () -> GameCanvas.currentScreen == 130);
        assertNotNull(record());
        assertNotNull(Game.call(GameCanvas.class, "readRecord", "MJ3D_ST_2033096"));
        Game.key(Game.FIRE);
        Game.until("the portal", () -> !(Phone.display().getCurrent() instanceof GameCanvas));
    }
}
