/*
 * Checks the rules for ending a level, the level-select keys and lock, and the saved-game and
 * settings record stores. Methods of GameCanvas and GameLevel are called through reflection on
 * hand-set static fields, on a started phone whose canvas is never shown. The tests then compare
 * the static state each call leaves behind; several compare a record written and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules behind the end of a level, the level lock and the two record stores, on the
 * phone (record stores, images) but without the canvas on screen.
 */
public class GameRecordsTest {
    /**
     * The portal list showing means the MIDlet is up, so record stores and images can be used
     * without initDisplay.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitFor(List.class, "GamePortal");
    }

    /**
     * The four outcome flags are cleared first, so only entering state 20 can set them.
     */
    private static void endLevel(int mode, int level, int time) throws Exception {
        GameLevel.timerMode = mode;
        GameLevel.currentLevel = level;
        GameLevel.remainingTime = time;
        GameLevel.newBestTime = GameLevel.levelWon = GameLevel.levelNext = GameLevel.timeOut = false;
        Game.call(GameLevel.class, "onStateEnter", 20);
    }

    /** Time trial: no stored time, or a shorter one, is a best time (name entry follows). */
    @Test
    public void bestTimeUpdate() throws Exception {
        // Each case is {stored time, finish time, best?}. {0,50} is a best time with nothing
        // stored, and {60,50} beats 60. {50,50} ties and {40,50} is slower, so both only win.
        // Level 4 uses score slot 3.
        int[][] cases = {{0, 50, 1}, {60, 50, 1}, {50, 50, 0}, {40, 50, 0}};
        for (int[] c : cases) {
            GameCanvas.savedScores[3] = c[0];
            endLevel(0, 4, c[1]);
            assertEquals(c[2] == 1, GameLevel.newBestTime);
            assertEquals(c[2] == 0, GameLevel.levelWon);
        }
        // The last case, which is no best time, leaves screen 209 queued.
        assertEquals(209, GameCanvas.nextScreen);
    }

    /** Adventure: time left turns into time used, the level opens, the next follows; 30 wraps. */
    @Test
    public void adventureEnd() throws Exception {
        // Level 5 gets 100 s. With 40 s left, 100 − 40 = 60 s is recorded as used, the level is
        // marked passed and cleared, and level 6 follows.
        GameLevel.levelTimes[4] = 100;
        endLevel(1, 5, 40);
        assertEquals(60, GameLevel.remainingTime);
        assertTrue(GameLevel.levelNext && GameLevel.levelCleared[4] && GameLevel.levelPassed[4]);
        assertEquals(6, GameLevel.currentLevel);
        // Level 30 is won rather than offering a next level, and the level number wraps to 1.
        GameLevel.levelTimes[29] = 100;
        endLevel(1, 30, 10);
        assertTrue(GameLevel.levelWon && GameLevel.levelCleared[29]);
        assertEquals(1, GameLevel.currentLevel);
        // Zero time left is a time out: level 7 stays uncleared and current.
        endLevel(1, 7, 0);
        assertTrue(GameLevel.timeOut);
        assertFalse(GameLevel.levelCleared[6]);
        assertEquals(7, GameLevel.currentLevel);
    }

    /** Level select: LEFT/RIGHT wrap over 1..30; FIRE starts only an unlocked level, timed up. */
    @Test
    public void levelLock() throws Exception {
        // Arguments 2, 5 and 8 are MIDP's Canvas.LEFT, RIGHT and FIRE game actions. LEFT from 1
        // wraps to 30, and RIGHT from 30 to 1.
        GameLevel.currentLevel = 1;
        Game.call(GameCanvas.class, "handleSceneSelectKey", 2);
        assertEquals(30, GameLevel.currentLevel);
        Game.call(GameCanvas.class, "handleSceneSelectKey", 5);
        assertEquals(1, GameLevel.currentLevel);
        // Level 9 is locked. nextScreen and pendingState are reset so that any queued change would
        // show.
        GameLevel.currentLevel = 9;
        GameLevel.levelCleared[8] = false;
        GameCanvas.nextScreen = 0;
        GameLevel.pendingState = -1;
        Game.call(GameCanvas.class, "handleSceneSelectKey", 8);
        assertEquals(0, GameCanvas.nextScreen);
        // Unlocked, FIRE queues screen 212 and state 15, and resets timerMode to 0 even though it
        // was set to 1.
        GameLevel.levelCleared[8] = true;
        GameLevel.timerMode = 1;
        Game.call(GameCanvas.class, "handleSceneSelectKey", 8);
        assertEquals(212, GameCanvas.nextScreen);
        assertEquals(15, GameLevel.pendingState);
        assertEquals(0, GameLevel.timerMode);
    }

    /** MJ3D_SV_2033096 holds level, clock, side, bounds, backdrop, first deal and the moves. */
    @Test
    public void savedGameRecord() throws Exception {
        // Every field the saved-game record holds gets a distinct value here.
        GameLevel.currentLevel = 7;
        GameLevel.remainingTime = 123;
        GameLevel.timerMode = 1;
        GameLevel.forward = false;
        GameLevel.navMinX = 1;
        GameLevel.navMaxX = 5;
        GameLevel.navMinY = 0;
        GameLevel.navMaxY = 3;
        GameCanvas.gamePhase = 10;
        GameLevel.cellTypesBackup = new byte[] {-1, 4, 4, -1, 9};
        GameLevel.moveHistory = new int[][] {{1, 4, 2, 4, 0, 6, 0, 3}, {0, 9, 4, 9, 1, 5, 0, 3}, {}};
        GameLevel.moveCount = 2;
        // The record is deleted first, so a null read proves that saveGameState writes nothing
        // without a game to save.
        GameCanvas.hasSaveGame = false;
        Game.call(GameCanvas.class, "deleteRecord", "MJ3D_SV_2033096");
        Game.call(GameCanvas.class, "saveGameState");
        assertNull("no game, no save", Game.call(GameCanvas.class, "readRecord", "MJ3D_SV_2033096"));
        GameCanvas.hasSaveGame = true;
        Game.call(GameCanvas.class, "saveGameState");
        // Zeroing gamePhase shows that the restored 10 came from the record.
        GameCanvas.gamePhase = 0;
        Game.call(GameCanvas.class, "loadGameState");
        // Loading fills the saved* fields and sets restoreState, leaving the live fields as they
        // were.
        assertTrue(GameLevel.restoreState);
        assertArrayEquals(new int[] {7, 123, 1, 1, 5, 0, 3, 10, 2}, new int[] {
                GameLevel.savedLevel, GameLevel.savedTime, GameLevel.savedTimerMode,
                GameLevel.savedNavMinX, GameLevel.savedNavMaxX, GameLevel.savedNavMinY,
                GameLevel.savedNavMaxY, GameCanvas.gamePhase, GameLevel.savedMoveCount});
        assertFalse(GameLevel.savedForward);
        assertArrayEquals(GameLevel.cellTypesBackup, GameLevel.savedLevelData);
        // Only the first moveCount (2) moves come back; the empty third entry is not stored.
        assertArrayEquals(new int[][] {GameLevel.moveHistory[0], GameLevel.moveHistory[1]},
                GameLevel.savedMoves);
    }

    /** MJ3D_ST_2033096 gives back sound, vibration, names, times, the typed name, open levels. */
    @Test
    public void settingsRecord() throws Exception {
        // Each field is set away from its reset value, saved, reset, then loaded, so every
        // assertion below shows a value read from the record.
        GameCanvas.soundOn = false;
        GameCanvas.vibrationOn = true;
        GameCanvas.savedScores[2] = 77;
        GameCanvas.savedNames[2][0] = 'Q';
        GameCanvas.savedLengths[2] = 1;
        GameCanvas.inputBuffer[0] = 'Z';
        GameCanvas.inputLength = 1;
        GameLevel.levelCleared[2] = true;
        Game.call(GameCanvas.class, "saveSettings");
        GameCanvas.soundOn = true;
        GameCanvas.vibrationOn = false;
        GameCanvas.savedScores[2] = 0;
        GameCanvas.savedNames[2][0] = 0;
        GameCanvas.savedLengths[2] = 0;
        GameCanvas.inputBuffer[0] = 0;
        GameCanvas.inputLength = 0;
        GameLevel.levelCleared[2] = false;
        Game.call(GameCanvas.class, "loadSettings");
        assertFalse(GameCanvas.soundOn);
        assertTrue(GameCanvas.vibrationOn);
        assertEquals(77, GameCanvas.savedScores[2]);
        assertEquals('Q', GameCanvas.savedNames[2][0]);
        assertEquals(1, GameCanvas.savedLengths[2]);
        assertEquals(1, GameCanvas.inputLength);
        assertEquals('Z', GameCanvas.inputBuffer[0]);
        // Loading a cleared level also marks it as passed.
        assertTrue(GameLevel.levelCleared[2] && GameLevel.levelPassed[2]);
    }
}
