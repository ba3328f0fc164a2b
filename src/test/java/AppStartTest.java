/*
 * Starts the headless phone, waits for the list titled GamePortal and checks that its entries,
 * read in order, are exactly the nine portal items from Play to Exit.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class AppStartTest {
    @Test
    public void startShowsThePortalMenu() throws Exception {
        Phone.start();
        List menu = Phone.waitFor(List.class, "GamePortal");
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] {"Play", "Purchase Game", "Rate It [link]", "Tell-A-Friend",
                "More Free Games", "Premium Games", "Cool Stuff [link]", "Latest Version? [link]",
                "Exit"}, items);
    }
}
