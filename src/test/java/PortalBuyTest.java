/*
 * Walks the Purchase Game branch of the portal menu on the emulated phone and checks each item's
 * link, payment code, alert text and activation failure. start points the JVM's HTTP proxy at a
 * local server before the MIDlet starts, so connections the MIDlet opens go there. Every test
 * opens BUY GAME through buy and ends with backToMenu, leaving GamePortal current so the next test
 * finds it whatever order JUnit picks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Purchase Game: its links, the payment code, the help alerts and activation (always refused). */
public class PortalBuyTest {
    @BeforeClass
    public static void start() throws Exception {
        // The proxy is set before Phone.start so that it already applies to the MIDlet's first
        // connection.
        Phone.proxy(Phone.portal());
        Phone.start();
    }

    /** Opens the BUY GAME list from the main menu. */
    private static List buy() throws Exception {
        Phone.select(Phone.waitFor(List.class, "GamePortal"), "Purchase Game");
        return Phone.waitFor(List.class, "BUY GAME");
    }

    private static void backToMenu() throws Exception {
        Phone.select(Phone.waitFor(List.class, "BUY GAME"), "Back");
        Phone.waitFor(List.class, "GamePortal");
    }

    @Test
    public void payOnPhoneOpensTheStoreLink() throws Exception {
        Phone.select(buy(), "Pay On Phone [link]");
        // The URL comes from the MIDlet's platformRequest via Phone.link; the \d+ parts are only
        // matched by shape because their digits are not fixed here.
        String url = Phone.link();
        assertTrue(url, url.matches("http://www\\.gamestore\\.example/wap/buy\\.html"
                + "\\?referrer_inst_id=29037&kuid=\\d+-\\d+&code=01\\d+"));
        backToMenu();
    }

    @Test
    public void payOnlineShowsTheCodeThenActivate() throws Exception {
        Phone.select(buy(), "Pay Online");
        Form form = Phone.waitFor(Form.class, "PAY ONLINE");
        // Form item 1 holds the code, which must end in a newline.
        String code = ((StringItem) form.get(1)).getText();
        assertTrue(code, code.matches("29037-01\\d+\n"));
        // OK leads to ACTIVATE, whose Back returns to BUY GAME.
        Phone.command(form, "OK");
        Phone.select(Phone.waitFor(List.class, "ACTIVATE"), "Back");
        backToMenu();
    }

    @Test
    public void whyPayAndPaymentHelpShowTheirAlerts() throws Exception {
        Phone.select(buy(), "Why Pay?");
        // Phone.alert compares the text exactly, so any change of wording breaks this test.
        Phone.alert("If you buy this game, you will no longer see or download ads. It's easy - "
                + "your existing game will be 'activated' - no downloads required!");
        Phone.select(Phone.waitFor(List.class, "BUY GAME"), "Payment Help");
        Phone.alert("Payment or activation problems? Contact us at support@gameportal.example.");
        backToMenu();
    }

    @Test
    public void autoActivateIsRefusedByTheLicenceServer() throws Exception {
        Phone.select(buy(), "Activate (after payment)");
        Phone.select(Phone.waitFor(List.class, "ACTIVATE"), "Auto-Activate [network]");
        // Activation has to fail here; this is the refusal alert, after which ACTIVATE is current
        // again.
        Phone.alert("Unable to complete activation. Network failure, or no payment received.");
        Phone.select(Phone.waitFor(List.class, "ACTIVATE"), "Back");
        backToMenu();
    }

    @Test
    public void aWrongKeyIsRejected() throws Exception {
        Phone.select(buy(), "Activate (after payment)");
        Phone.select(Phone.waitFor(List.class, "ACTIVATE"), "Enter Key Manually");
        TextBox box = Phone.waitFor(TextBox.class, "KEY CODE");
        // A one-character key is refused, and after the alert the same TextBox returns with its
        // text kept, so box can still take Cancel.
        box.setString("1");
        Phone.command(box, "OK");
        Phone.alert("Invalid key.");
        assertEquals("1", Phone.waitFor(TextBox.class, "KEY CODE").getString());
        Phone.command(box, "Cancel");
        backToMenu();
    }
}
