import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {

    /** Opens menu item `steps` below NEW GAME, checks its list scrolls, and leaves it. */
    private static void openAndScroll(int steps) throws Exception {
        Phone.press(Phone.DOWN, steps);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.showScrollList");
        Phone.pause(200);
        int[] top = Phone.screenPixels();
        // The title stays centred: nothing is drawn past the scroll track at its height.
        for (int y = 18; y < 29; y++) {
            for (int x = 229; x < 240; x++) {
                assertEquals(top[0], top[y * 240 + x]);
            }
        }
        Phone.press(Phone.DOWN);
        Phone.pause(200);
        // One press down must change the picture, which proves the list scrolls.
        assertFalse(Arrays.equals(top, Phone.screenPixels()));
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runMainMenu");
    }

    @Test
    public void helpAndRulesScrollAndTheWebsiteItemShowsItsAddress() throws Exception {
        Phone.startToMenu(false);
        openAndScroll(4);
        openAndScroll(1);

        // MicroEmulator's headless host cannot open the address, so the message shows it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.showConnectError");
        assertEquals("http://localhost:8080/", Dialog.siteUrl);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runMainMenu");
    }
}
