import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/** Exit, and the record store kal_fp2 across starts: play count, user id and seed stay. */
public class PortalStartsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.proxy(Phone.nowhere());
        Phone.start();
    }

    private static List menu() throws Exception {
        return Phone.waitFor(List.class, "GamePortal");
    }

    /** Exit ends the MIDlet (MicroEmulator shows its launcher), then App starts again from it. */
    private static void exitAndStartAgain() throws Exception {
        Phone.select(menu(), "Exit");
        Phone.waitFor(List.class, "Launcher");
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** The code Pay Online shows (it is made from the seed). */
    private static String payOnlineCode() throws Exception {
        Phone.select(menu(), "Purchase Game");
        Phone.select(Phone.waitFor(List.class, "BUY GAME"), "Pay Online");
        Form form = Phone.waitFor(Form.class, "PAY ONLINE");
        Phone.command(form, "Cancel");
        Phone.select(Phone.waitFor(List.class, "BUY GAME"), "Back");
        return ((StringItem) form.get(1)).getText();
    }

    /** The user id in the Cool Stuff link. */
    private static String userId() throws Exception {
        Phone.select(menu(), "Cool Stuff [link]");
        String url = Phone.link();
        return url.substring(url.indexOf("&kuid="));
    }

    @Test
    public void theFirstThreeStartsShowTheAdsNoticeAndIdsStay() throws Exception {
        String code = payOnlineCode();
        String user = userId();
        for (int start = 1; start <= 3; start++) {
            Phone.select(menu(), "Play");
            Phone.command(Phone.waitFor(Form.class, "ADS"), "Cancel");
            exitAndStartAgain();
            assertEquals(code, payOnlineCode());
            assertEquals(user, userId());
        }
        // The fourth start goes to the ads at once; the portal's servers are down in this class.
        Phone.select(menu(), "Play");
        Phone.alert("Unable to load ads.");
        menu();
    }
}
