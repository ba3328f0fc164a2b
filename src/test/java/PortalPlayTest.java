/*
 * Follows the Play item from the ads notice through the sponsors list into GameCanvas, and back
 * out through the ads shown on leaving. The tests share one MIDlet and run in name order: a_ and
 * b_ return to the menu, c_ leaves the game current, and d_ and e_ act on that running
 * App.instance. server keeps the local server's port so that b_ can point the proxy at a closed
 * port and then restore it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: the ads notice, the ads from the stand-in, the game, and the way back (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalPlayTest {
    private static int server;

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.portal();
        Phone.proxy(server);
        Phone.start();
    }

    private static List menu() throws Exception {
        return Phone.waitFor(List.class, "GamePortal");
    }

    /** Play on a fresh phone shows the ads notice first; OK there starts loading the ads. */
    private static void play() throws Exception {
        // Used while the phone still shows the ADS form on Play; OK there starts loading the ads.
        Phone.select(menu(), "Play");
        Phone.command(Phone.waitFor(Form.class, "ADS"), "OK");
    }

    /** Waits for the sponsors list and its Continue command after the 5 s countdown. */
    private static List sponsors() throws Exception {
        // getCurrent is read twice, so the title is checked only once a List is current; until
        // bounds the wait at 10 s.
        Phone.until("sponsors", () -> Phone.display().getCurrent() instanceof List
                && Phone.display().getCurrent().getTitle().startsWith("Sponsored by"));
        List list = (List) Phone.display().getCurrent();
        // Continue appears only after the countdown, so the list is returned only once the command
        // exists.
        Phone.until("Continue", () -> Phone.find(list, "Continue") != null);
        return list;
    }

    @Test
    public void a_cancelOnTheAdsNoticeGoesBack() throws Exception {
        Phone.select(menu(), "Play");
        Phone.command(Phone.waitFor(Form.class, "ADS"), "Cancel");
        menu();
    }

    @Test
    public void b_serverDownMeansNoAds() throws Exception {
        // Nothing listens on this port, so loading the ads fails; finally restores the proxy so
        // that c_ reaches the server even if this test fails.
        Phone.proxy(Phone.nowhere());
        try {
            play();
            Phone.alert("Unable to load ads.");
            menu();
        } finally {
            Phone.proxy(server);
        }
    }

    @Test
    public void c_sponsorsCountDownThenContinueOpensTheGame() throws Exception {
        play();
        List list = sponsors();
        assertArrayEquals(new String[] {"Sample ad: Puzzle Pack", "Sample ad: Card Games"},
                new String[] {list.getString(0), list.getString(1)});
        // Selecting an ad hands its link to the phone and keeps the list current, so Continue can
        // still be run on it.
        Phone.select(list, "Sample ad: Card Games");
        assertEquals("http://www.gameportal.example/wap/ad2.html", Phone.link());
        Phone.command(list, "Continue");
        Phone.waitFor(GameCanvas.class, null);
    }

    @Test
    public void d_leavingTheGameShowsTheAdsThenTheExitMenu() throws Exception {
        // Leaving the game this way brings the ADS form back before the menu, whose first item
        // must then be Exit.
        App.instance.requestExitQuietly(false);
        Phone.command(Phone.waitFor(Form.class, "ADS"), "OK");
        Phone.command(sponsors(), "Continue");
        assertEquals("Exit", menu().getString(0));
    }

    @Test
    public void e_destroyRequestIsRefusedWithTheAds() throws Exception {
        try {
            // destroyApp(false) must be refused with MIDletStateChangeException and show the ADS
            // form; Cancel there leads to the menu with Exit first.
            App.instance.destroyApp(false);
            fail("destroyApp(false) went through");
        } catch (MIDletStateChangeException refused) {
        }
        Phone.command(Phone.waitFor(Form.class, "ADS"), "Cancel");
        assertEquals("Exit", menu().getString(0));
    }
}
