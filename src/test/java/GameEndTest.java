/*
 * Drives one game session through the end of a level and the menus that follow. The tests rely on
 * JUnit's name order, so each one starts where the previous one stopped. In turn they cover a time
 * trial's first finish storing a best time and a name, a slower finish keeping it, the adventure
 * moving on and being continued, level select wrapping and locking, the clock running out, and
 * best times being cleared. Every step goes through Game's key presses and frame loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** End of level, the adventure, the level lock and clearing best times, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {
    /**
     * Game.errors() also empties its buffer, so each test is judged only on exceptions printed
     * since the previous check.
     */
    @After
    public void noneCaught() {
        assertEquals("exceptions the game caught", "", Game.errors());
    }

    /**
     * Started once for the whole class, with the sound prompt already answered, so the first test
     * begins on the main menu (screen 120).
     */
    @BeforeClass
    public static void menu() throws Exception {
        Game.startToMenu();
    }

    /**
     * An entry's bytes run from its offset to the next entry's offset, so id + 1 must be a valid
     * index of textOffsets.
     */
    private static byte[] text(int id) {
        return Arrays.copyOfRange(GameCanvas.textData, GameCanvas.textOffsets[id],
                GameCanvas.textOffsets[id + 1]);
    }

    /** A first finish is a best time: FIRE, the name grid, right soft stores name and time. */
    @Test
    public void a_bestTimeAsksForNameAndStoresIt() throws Exception {
        // From the main menu this takes level select and level 1, timed upward; no best time is
        // stored for it yet.
        Game.timeTrial();
        Game.clearLevel();
        assertTrue(GameLevel.newBestTime);
        int time = GameLevel.remainingTime;
        Game.key(Game.FIRE);
        Game.until("name entry", () -> GameCanvas.currentScreen == 102);
        // The expected name {abc[0], abc[2]} traces these keys: type the first letter, move right
        // and type the second, take it back with left soft, move right again and type the third,
        // then store with right soft.
        Game.key(Game.FIRE);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT1);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.key(Game.SOFT2);
        Game.until("level select", () -> GameCanvas.currentScreen == 125);
        byte[] abc = text(21);
        byte[] name = {abc[0], abc[2]};
        // Slot 0 of the scores, names and lengths belongs to level 1.
        assertEquals(time, GameCanvas.savedScores[0]);
        assertArrayEquals(name, Arrays.copyOf(GameCanvas.savedNames[0], GameCanvas.savedLengths[0]));
        // In the settings record, the name length (2) follows two bytes. After 29 more bytes comes
        // a 30-byte name field starting with the typed name, then the time as an int.
        DataInputStream st = (DataInputStream) Game.call(GameCanvas.class, "readRecord",
                "MJ3D_ST_2033096");
        st.skipBytes(2);
        assertEquals(2, st.readByte());
        st.skipBytes(29);
        byte[] stored = new byte[30];
        st.readFully(stored);
        assertArrayEquals(name, Arrays.copyOf(stored, 2));
        assertEquals(time, st.readInt());
    }

    /** A slower finish (two hints cost 60 s) is no best time: the plain dialog, scores kept. */
    @Test
    public void b_slowerFinishKeepsBestTime() throws Exception {
        int best = GameCanvas.savedScores[0];
        // FIRE on level select, still showing level 1, replays it as a time trial.
        Game.key(Game.FIRE);
        Game.toPlay();
        // Key 3 asks for a hint, and each hint adds 30 s to the upward clock, so this finish
        // cannot beat the stored time.
        Game.key('3');
        Game.settle();
        Game.key('3');
        Game.settle();
        Game.clearLevel();
        // A won level without a new best time gives the plain dialog, whose right soft key returns
        // to level select.
        assertTrue(GameLevel.levelWon);
        assertFalse(GameLevel.newBestTime);
        Game.key(Game.SOFT2);
        Game.until("level select", () -> GameCanvas.currentScreen == 125);
        assertEquals(best, GameCanvas.savedScores[0]);
    }

    /** New adventure: level 1 counts down; a finish offers the next level (right soft). */
    @Test
    public void c_adventureGoesOnToNextLevel() throws Exception {
        // Right soft on level select goes back to the new-game menu, where item 1 is the
        // adventure.
        Game.key(Game.SOFT2);
        Game.until("new-game menu", () -> GameCanvas.currentScreen == 121);
        Game.choose(1);
        Game.toPlay();
        assertEquals(1, GameLevel.currentLevel);
        int t = GameLevel.remainingTime;
        // The adventure starts level 1 at no more than its level time, and the wait below shows
        // the clock counting down.
        assertTrue(t <= GameLevel.levelTimes[0]);
        Game.until("a second less", () -> GameLevel.remainingTime < t);
        Game.clearLevel();
        // The level number already points at level 2 before the player takes the offer.
        assertTrue(GameLevel.levelNext);
        assertEquals(2, GameLevel.currentLevel);
        Game.key(Game.SOFT2);
        Game.toPlay();
        assertEquals(2, GameLevel.currentLevel);
        // timerMode 1 is the adventure's countdown; a time trial uses 0.
        assertEquals(1, GameLevel.timerMode);
    }

    /** Level 2 passed: New game's first item continues at level 3, the first not reached. */
    @Test
    public void d_continueAdventureAtFirstLevelNotReached() throws Exception {
        Game.clearLevel();
        // Index 1 is level 2: both the passed and cleared flags are set.
        assertTrue(GameLevel.levelPassed[1] && GameLevel.levelCleared[1]);
        // Right soft takes the next level (3), then right soft again during play leaves for the
        // main menu.
        Game.key(Game.SOFT2);
        Game.toPlay();
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(1);
        Game.until("new-game menu", () -> GameCanvas.currentScreen == 121);
        // A zero mask leaves every new-game item enabled, including continue.
        assertEquals("continue enabled", 0, GameCanvas.disabledMask);
        // Continue goes to level 3, the first level not yet passed.
        Game.choose(0);
        Game.toPlay();
        assertEquals(3, GameLevel.currentLevel);
    }

    /**
     * Level select: LEFT slides to the previous pyramid (30 before 1); level 3 is locked (FIRE
     * does nothing); level 2, opened by the adventure, plays as a time trial.
     */
    @Test
    public void e_levelSelectAndLock() throws Exception {
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.newGame(2);
        Game.until("level select", () -> GameCanvas.currentScreen == 125);
        // RIGHT wraps over 1..30, so this loop ends on level 1 from any start.
        while (GameLevel.currentLevel != 1) {
            Game.key(Game.RIGHT);
        }
        // Painting a frame first makes sceneImage belong to level 1.
        Game.frame();
        Image shown = GameCanvas.sceneImage;
        // LEFT from level 1 wraps to 30. The old image becomes the previous one, a new one is
        // shown, and the slide begins.
        Game.key(Game.LEFT);
        Game.frame();
        assertEquals(30, GameLevel.currentLevel);
        assertTrue(GameCanvas.sceneSliding);
        assertSame(shown, GameCanvas.previousSceneImage);
        assertNotSame(shown, GameCanvas.sceneImage);
        // Three steps right go 30 → 1 → 2 → 3.
        for (int i = 0; i < 3; i++) {
            Game.key(Game.RIGHT);
        }
        Game.frame();
        // Level 3 (index 2) was never cleared, so FIRE keeps the game on level select.
        assertFalse(GameLevel.levelCleared[2]);
        Game.key(Game.FIRE);
        Game.frame();
        assertEquals(125, GameCanvas.currentScreen);
        // One step left is level 2, cleared in the adventure, so FIRE starts it as a time trial
        // with timerMode 0.
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.toPlay();
        assertEquals(2, GameLevel.currentLevel);
        assertEquals(0, GameLevel.timerMode);
    }

    /** Adventure: hints eat the clock until it runs out; the dialog goes back to the menu. */
    @Test
    public void f_timeOut() throws Exception {
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.newGame(1);
        Game.toPlay();
        // Each hint costs clock time, so repeating them ends play once the countdown runs out.
        while (GameCanvas.currentScreen == 101) {
            Game.key('3');
            Game.settle();
        }
        Game.until("the dialog", () -> GameCanvas.currentScreen == 128);
        assertTrue(GameLevel.timeOut);
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
    }

    /** Settings: clearing best times asks first; right soft keeps them, FIRE clears them. */
    @Test
    public void g_clearBestTimes() throws Exception {
        // Main menu item 2 opens settings (screen 122). Settings item 0 clears best times after a
        // question on screen 128.
        Game.choose(2);
        Game.until("settings", () -> GameCanvas.currentScreen == 122);
        Game.choose(0);
        Game.until("the question", () -> GameCanvas.currentScreen == 128);
        // Right soft declines, so the best time stored by the first test is still there.
        Game.key(Game.SOFT2);
        Game.until("settings", () -> GameCanvas.currentScreen == 122);
        assertTrue(GameCanvas.savedScores[0] > 0);
        Game.choose(0);
        Game.until("the question", () -> GameCanvas.currentScreen == 128);
        // FIRE confirms: the score drops to 0 and the name becomes text 18.
        Game.key(Game.FIRE);
        Game.until("settings", () -> GameCanvas.currentScreen == 122);
        assertEquals(0, GameCanvas.savedScores[0]);
        assertArrayEquals(text(18), Arrays.copyOf(GameCanvas.savedNames[0], GameCanvas.savedLengths[0]));
    }
}
