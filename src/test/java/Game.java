import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;

/**
 * Runs GameCanvas on the headless phone behind the platform check. start() shows the canvas as
 * App.initDisplay does; its loader thread stops at checkPlatform as on a user's phone, and this
 * helper then runs the steps loadAll runs after that check. It replaces the loader's endless
 * repaint loop: frame() asks the display for one repaint, so each frame is one paint() (one
 * updateFrame) on MicroEmulator's event thread, where key events run too. sync() waits until
 * the event thread has handled all that was queued, so state read afterwards is settled.
 */
final class Game {
    /** loadState right after initLoading's paint: 3 once the logo (image 0) was drawn. */
    static int logo;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static final StringBuffer err = new StringBuffer();

    /**
     * The exceptions the game caught and printed (paint() and the update catch and print them)
     * since the last call; the start's own (sound lines, the platform check) are dropped.
     */
    static String errors() {
        StringBuilder found = new StringBuilder();
        String first = null;
        for (String line : (err + "\n!").split("\n")) {
            if (line.startsWith("\tat ") || line.startsWith("Caused by") || line.startsWith("\t...")) {
                continue;
            }
            if (first != null) {
                found.append(first).append('\n');
            }
            first = line.matches("(\\S+\\.)+\\w*(Exception|Error)\\b.*") ? line : null;
        }
        err.setLength(0);
        return found.toString();
    }

    static void start() throws Exception {
        final PrintStream out = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                err.append((char) b);
            }
        }, true));
        Phone.start();
        Phone.waitFor(List.class, "GamePortal");
        ((App) MIDletBridge.getCurrentMIDlet()).initDisplay();
        for (int i = 0; i < 200 && (GameCanvas.threadCommand != 0 || loaderAlive()); i++) {
            Thread.sleep(25);
        }
        if (loaderAlive()) {
            throw new AssertionError("the loader thread did not stop at the platform check");
        }
        load();
        errors();
    }

    /** Starts and answers the sound prompt with the left soft key: the main menu is up. */
    static void startToMenu() throws Exception {
        start();
        until("sound prompt", () -> loadState() == 7);
        key(SOFT1);
        until("main menu", () -> GameCanvas.currentScreen == 120);
    }

    /** loadAll's steps after checkPlatform, in its order (the config block is read, not checked). */
    static void load() throws Exception {
        DataInputStream d = (DataInputStream) call(GameCanvas.class, "openResource", "/d");
        GameCanvas.configData = (byte[]) call(GameCanvas.class, "readSizedBytes", d);
        call(GameCanvas.class, "initLoading");
        logo = loadState();
        call(GameCanvas.class, "loadFont", d, 0);
        call(GameCanvas.class, "updateTimers");
        call(GameCanvas.class, "loadText", d);
        call(GameCanvas.class, "updateTimers");
        call(GameCanvas.class, "loadSettings");
        call(GameCanvas.class, "updateTimers");
        call(GameCanvas.class, "loadFrames", d);
        call(GameCanvas.class, "updateTimers");
        call(GameCanvas.class, "readMenuLayout", d);
        d.close();
        call(GameCanvas.class, "updateTimers");
        call(GameCanvas.class, "computeLayout");
        GameCanvas.hasSaveRecord = call(GameCanvas.class, "readRecord", "MJ3D_SV_2033096") != null;
        call(GameCanvas.class, "waitForTimeout");
        if (!GameCanvas.soundOn) {
            GameCanvas.nextScreen = 120;
        }
    }

    private static boolean loaderAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the event thread has run everything queued before this call. */
    static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        App.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    static void frame() throws Exception {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        sync();
    }

    interface Cond {
        boolean holds() throws Exception;
    }

    /** Paints frames until the condition holds, for at most 60 s. */
    static void until(String what, Cond c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + "; screen " + GameCanvas.currentScreen
                        + ", state " + GameLevel.state);
            }
            frame();
            Thread.sleep(2);
        }
    }

    static void key(int code) throws Exception {
        Phone.display().keyPressed(code);
        Phone.display().keyReleased(code);
        sync();
    }

    /** Steps a list (DOWN) or a carousel (RIGHT) to item, then FIRE. */
    static void choose(int item) throws Exception {
        int step = GameCanvas.currentScreen <= 121 ? RIGHT : DOWN;
        for (int i = 0; i < 10 && GameCanvas.currentMenu[4] != item; i++) {
            key(step);
        }
        key(FIRE);
    }

    /** Waits for play (state 1), ending the level's intro with the left soft key. */
    static void toPlay() throws Exception {
        until("the intro or play", () -> GameCanvas.currentScreen == 101
                && GameLevel.pendingState == -1 && (GameLevel.state == 19 || GameLevel.state == 1));
        if (GameLevel.state == 19) {
            key(SOFT1);
        }
        until("play", () -> GameLevel.state == 1);
    }

    /** Main menu -> New game -> item (0 continue adventure, 1 adventure, 2 level select). */
    static void newGame(int item) throws Exception {
        choose(1);
        until("new-game menu", () -> GameCanvas.currentScreen == 121);
        choose(item);
    }

    /** From the main menu: level select, FIRE on level 1, the time trial's play. */
    static void timeTrial() throws Exception {
        newGame(2);
        until("level select", () -> GameCanvas.currentScreen == 125);
        key(FIRE);
        toPlay();
    }

    static int[] cell(int fish) {
        int i = GameLevel.tileIndices[fish];
        int z = i / GameLevel.strideZ;
        int y = (i - z * GameLevel.strideZ) / GameLevel.strideY;
        return new int[] {i - z * GameLevel.strideZ - y * GameLevel.strideY, y, z};
    }

    static boolean free(int fish) throws Exception {
        return (Integer) call(GameLevel.class, "tileType", fish) >= 0
                && (Boolean) call(GameLevel.class, "isTileFree", fish, GameLevel.forward);
    }

    /** Moves the cursor with the arrow keys onto the tile. */
    static void goTo(int fish) throws Exception {
        int[] c = cell(fish);
        for (int round = 0; round < 6 && GameLevel.cursorIdx != fish; round++) {
            for (int i = 0; i < 2 * GameLevel.dimY && GameLevel.cursorPos[1] != c[1]; i++) {
                key(DOWN);
            }
            for (int i = 0; i < 2 * GameLevel.dimX && GameLevel.cursorPos[0] != c[0]; i++) {
                key(RIGHT);
            }
        }
        if (GameLevel.cursorIdx != fish) {
            throw new AssertionError("cursor did not reach tile " + fish);
        }
    }

    /** Goes to the tile and presses FIRE, then paints until play takes keys again. */
    static void pick(int fish) throws Exception {
        goTo(fish);
        key(FIRE);
        settle();
    }

    /** Paints until no game state is queued and play takes keys again (or the game has left). */
    static void settle() throws Exception {
        until("play", () -> GameCanvas.currentScreen != 101
                || GameLevel.state == 1 && GameLevel.pendingState == -1);
    }

    /** A pair that can be taken in the view, the deal's order first; else the pile turns. */
    static int[] freePair() throws Exception {
        for (int turn = 0; turn < 2; turn++) {
            int m = GameLevel.moveCount;
            if (GameLevel.solutionPairs != null && m < GameLevel.solutionPairs.length) {
                int[] p = GameLevel.solutionPairs[m];
                if (p[0] != p[1] && free(p[0]) && free(p[1])) {
                    return p;
                }
            }
            for (int i = 0; i < GameLevel.pairCount; i++) {
                int[] p = GameLevel.pairTable[i];
                if (free(p[0]) && free(p[2])) {
                    return new int[] {p[0], p[2]};
                }
            }
            key(SOFT1);
            settle();
        }
        throw new AssertionError("no free pair");
    }

    static boolean match(int a, int b) {
        return a == b || a >= 31 && a <= 34 && b >= 31 && b <= 34
                || a >= 36 && a <= 39 && b >= 36 && b <= 39;
    }

    static void removePair(int[] p) throws Exception {
        int left = GameLevel.remainingTiles;
        pick(p[0]);
        pick(p[1]);
        until("the pair removed", () -> GameLevel.remainingTiles == left - 2
                || GameCanvas.currentScreen != 101);
    }

    /** Removes pairs until the level ends (the game leaves screen 101). */
    static void clearLevel() throws Exception {
        while (GameCanvas.currentScreen == 101 && GameLevel.remainingTiles > 0) {
            removePair(freePair());
        }
        until("the end-of-level dialog", () -> GameCanvas.currentScreen == 128);
    }

    static int loadState() throws Exception {
        return (Integer) get(GameCanvas.class, "loadState");
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
