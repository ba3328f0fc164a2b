import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet App as the host does (MicroEmulator's headless device in this JVM) and
 * drives the screens it shows. Surefire gives each test class a JVM of its own.
 */
final class Phone {
    static void start() {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "App"});
            }
        }).start();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits up to 10 s for a current screen of the type whose title (if given) matches. */
    static <T extends Displayable> T waitFor(Class<T> type, String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            try {
                Displayable d = display().getCurrent();
                if (type.isInstance(d) && (title == null || title.equals(d.getTitle()))) {
                    return type.cast(d);
                }
            } catch (NullPointerException notStartedYet) {
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + title + ", current: "
                + display().getCurrent());
    }

    /** Runs the screen's command with that label through the screen's listener. */
    static void command(Displayable d, String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }
}
