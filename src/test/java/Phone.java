import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the MIDlet App as the host does (MicroEmulator's headless device in this JVM) and
 * drives the screens it shows. Surefire gives each test class a JVM of its own.
 */
final class Phone {
    private static final String LINK = "MIDlet requests that the device handle the following URL: ";
    private static final BlockingQueue<String> links = new LinkedBlockingQueue<String>();

    static {
        Message.addListener((level, title, text, thrown) -> {
            if (text != null && text.startsWith(LINK)) {
                links.add(text.substring(LINK.length()));
            }
        });
    }

    static void start() {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "App"});
            }
        }).start();
    }

    /** Points the JVM's http proxy, and so the portal's host names, at this loopback port. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the portal's stand-in server on a free loopback port and returns the port. */
    static int portal() throws IOException {
        return PortalStandIn.start(0).getAddress().getPort();
    }

    /** A free loopback port where nothing listens: the portal's servers are down. */
    static int nowhere() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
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
        Command c = find(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label);
        }
        display().commandAction(c, d);
    }

    /** The screen's command with that label, or null. */
    static Command find(Displayable d, String label) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 10 s for the condition. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain for " + what);
        }
    }

    /** Highlights the item with that text and selects it, as the phone's select key does. */
    static void select(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + list.getTitle());
    }

    /** Waits for the alert that shows this text and dismisses it. */
    static void alert(String text) throws Exception {
        Alert a = waitFor(Alert.class, null);
        assertEquals(text, a.getString());
        display().commandAction(Alert.DISMISS_COMMAND, a);
    }

    /** The next URL the MIDlet hands to the phone (platformRequest), waiting up to 5 s. */
    static String link() throws InterruptedException {
        return links.poll(5, TimeUnit.SECONDS);
    }
}
