/*
 * Drives the game through its first start and then through its settings and text screens, checking
 * screen codes, the settings record and menu contents after each key. The tests share one running
 * game and must run in name order: a_ starts it and ends on the main menu, b_ begins from that
 * menu and ends inside a time-trial level, and c_ leaves that level with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, then the settings, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {
    /**
     * Runs after each test, so an exception the game caught and logged fails the test in which it
     * happened, even if every assertion there passed.
     */
    @After
    public void noneCaught() {
        assertEquals("exceptions the game caught", "", Game.errors());
    }

    /** Logo, sound prompt (left soft: sound on, stored), main menu without Continue. */
    @Test
    public void a_logoThenSoundPromptThenMainMenu() throws Exception {
        Game.start();
        assertEquals("logo drawn", 3, Game.logo);
        Game.until("the sound prompt", () -> Game.loadState() == 7);
        assertEquals(100, GameCanvas.currentScreen);
        // Before the prompt is answered no settings record exists, so the later non-null read
        // shows that answering it stored one.
        assertNull(Game.call(GameCanvas.class, "readRecord", "MJ3D_ST_2033096"));
        Game.key(Game.SOFT1);
        Game.until("the main menu", () -> GameCanvas.currentScreen == 120);
        DataInputStream st = (DataInputStream) Game.call(GameCanvas.class, "readRecord",
                "MJ3D_ST_2033096");
        // The record's first boolean must agree with soundOn; both must be true after the left
        // soft key.
        assertTrue(GameCanvas.soundOn && st.readBoolean());
        assertEquals("no game to continue, no site", 0x21, GameCanvas.disabledMask);
        // currentMenu[4] is an offset from index 6, so this reads the id of the item at that
        // offset.
        assertEquals("New game", 3, GameCanvas.currentMenu[6 + GameCanvas.currentMenu[4]]);
    }

    /** Sound and vibration off, kept in MJ3D_ST_2033096 on leaving; a removed pair is silent. */
    @Test
    public void b_settings() throws Exception {
        // Relies on a_ having left the game on the main menu; item 2 opens settings, screen 122.
        Game.choose(2);
        Game.until("settings", () -> GameCanvas.currentScreen == 122);
        // One choose per item must leave sound off, and likewise vibration with item 2.
        Game.choose(1);
        assertFalse(GameCanvas.soundOn);
        Game.choose(2);
        assertFalse(GameCanvas.vibrationOn);
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        DataInputStream st = (DataInputStream) Game.call(GameCanvas.class, "readRecord",
                "MJ3D_ST_2033096");
        // Both of the record's first two booleans must be false; the || fails if either is still
        // true.
        assertFalse(st.readBoolean() || st.readBoolean());
        Game.timeTrial();
        Game.removePair(Game.freePair());
        // currentPlayer stays -1 when no sound has been started.
        assertEquals("no sound played", -1, Game.get(GameCanvas.class, "currentPlayer"));
    }

    /** Help shows its text as lines that DOWN scrolls; About its own; right soft goes back. */
    @Test
    public void c_textScreens() throws Exception {
        // b_ ended inside a level; the right soft key returns to the main menu.
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(4);
        Game.until("help", () -> GameCanvas.currentScreen == 123);
        assertEquals(17, GameCanvas.currentMenu[6]);
        // Help must hold more lines than fit on screen, or DOWN would have nothing to scroll.
        assertTrue(GameCanvas.itemCount > GameCanvas.visibleCount);
        // DOWN is pressed inside the condition, so it repeats on every poll until scrollIndex
        // reaches 1.
        Game.until("a line down", () -> {
            Game.key(Game.DOWN);
            return GameCanvas.scrollIndex == 1;
        });
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
        Game.choose(3);
        Game.until("about", () -> GameCanvas.currentScreen == 124);
        assertEquals(19, GameCanvas.currentMenu[6]);
        assertTrue(GameCanvas.itemCount > 0);
        Game.key(Game.SOFT2);
        Game.until("main menu", () -> GameCanvas.currentScreen == 120);
    }
}
