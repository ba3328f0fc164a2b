/*
 * Checks the URLs the portal menu's link items hand to the phone, and the Tell-A-Friend SMS and
 * email flows. No proxy is set: platformRequest only passes the URL to MicroEmulator, which
 * reports it as a message that Phone.link picks up, and each SMS sent is added to Connection.SENT.
 * Every test starts and ends on the GamePortal list, so the tests can run in any order against the
 * one MIDlet started in start.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The menu's links (platformRequest as MicroEmulator handles it) and Tell-A-Friend. */
public class PortalLinksTest {
    /**
     * The user id part of a link, matched by shape only, since its digits are not fixed by these
     * tests.
     */
    private static final String KUID = "&kuid=\\d+-\\d+";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static List menu() throws Exception {
        return Phone.waitFor(List.class, "GamePortal");
    }

    /** Selects the item, checks the URL handed to the phone, and that the menu stays. */
    private static void link(List list, String item, String regex) throws Exception {
        Phone.select(list, item);
        String url = Phone.link();
        // The null check covers Phone.link timing out after 5 s; assertSame then proves that
        // following a link leaves the same list current.
        assertTrue(url, url != null && url.matches(regex));
        assertSame(list, Phone.display().getCurrent());
    }

    @Test
    public void rateItCoolStuffAndLatestVersion() throws Exception {
        // Rate It's link carries no user id, unlike the other links.
        link(menu(), "Rate It [link]", "http://www\\.gameportal\\.example/wap/review_edit\\.html"
                + "\\?product_id=3882&instance_id=29037");
        link(menu(), "Cool Stuff [link]", "http://www\\.gameportal\\.example/wap/other\\.html"
                + "\\?referrer_inst_id=29037" + KUID);
        link(menu(), "Latest Version? [link]", "http://www\\.gameportal\\.example/wapdir/Application/"
                + "3882/\\?src=check_latest&referrer_inst_id=29037" + KUID);
    }

    @Test
    public void moreFreeGamesLinkToThePortal() throws Exception {
        // Submenus need their own Back; menu() then waits until GamePortal is current again.
        Phone.select(menu(), "More Free Games");
        link(Phone.waitFor(List.class, "FREE GAMES"), "Featured Games [link]",
                "http://www\\.gameportal\\.example/wapdir/Applications/Games/\\?sort=Featured"
                        + "&referrer_inst_id=29037" + KUID);
        Phone.select(Phone.waitFor(List.class, "FREE GAMES"), "Back");
        menu();
    }

    @Test
    public void premiumGamesLinkToTheStore() throws Exception {
        Phone.select(menu(), "Premium Games");
        link(Phone.waitFor(List.class, "PREMIUM GAMES"), "Search [link]",
                "http://www\\.gamestore\\.example/wap/index\\.html\\?gnor=&referrer_inst_id=29037" + KUID);
        Phone.select(Phone.waitFor(List.class, "PREMIUM GAMES"), "Back");
        menu();
    }

    @Test
    public void tellAFriendBySms() throws Exception {
        Phone.select(menu(), "Tell-A-Friend");
        Phone.select(Phone.waitFor(List.class, "TELL A FRIEND"), "Send SMS");
        TextBox number = Phone.waitFor(TextBox.class, "PHONE #");
        // Entered without a plus; the sent address must show it with a leading +.
        number.setString("5550100");
        Phone.command(number, "OK");
        Phone.alert("SMS sent!");
        menu();
        // Reads the last entry, so messages sent earlier in the same JVM make no difference.
        String sent = Connection.SENT.get(Connection.SENT.size() - 1);
        assertTrue(sent, sent.matches("sms://\\+5550100 http://www\\.gameportal\\.example/wapdir/"
                + "Application/3882/\\?src=sms_friend&referrer_inst_id=29037" + KUID));
    }

    @Test
    public void tellAFriendByEmailNeedsATo() throws Exception {
        Phone.select(menu(), "Tell-A-Friend");
        Phone.select(Phone.waitFor(List.class, "TELL A FRIEND"), "Send Email");
        Form form = Phone.waitFor(Form.class, "SEND EMAIL:");
        ((TextField) form.get(1)).setString("me@example.com");
        Phone.command(form, "OK");
        assertSame(form, Phone.display().getCurrent());
        ((TextField) form.get(0)).setString("friend@example.com");
        Phone.command(form, "OK");
        String url = Phone.link();
        assertTrue(url, url.matches("http://www\\.gameportal\\.example/wap/email\\.html"
                + "\\?to=friend@example\\.com&from=me@example\\.com&referrer_inst_id=29037" + KUID));
        // The alert is dismissed only after the URL is checked; the menu must then be current
        // again.
        Phone.alert("Sending email!");
        menu();
    }
}
