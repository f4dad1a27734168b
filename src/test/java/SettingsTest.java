/*
 * Changes three rows of the settings screen by key presses and checks that both the in-memory
 * settings and the stored PD.CONFIG record hold the new values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundHandOrderAndSpeedChangeTheSettingsAndAreStored() {
        Phone.startToMenu(false);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runSettings");
        Phone.press(Phone.FIRE);
        assertEquals(1, PD.cfg[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // After two presses on the third row, both the settings and the record must hold 2 at
        // index 3.
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen("Dialog.runMainMenu");

        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        assertEquals(1, stored[0]);
        assertEquals(1, stored[1]);
        assertEquals(2, stored[3]);
        assertEquals(2, PD.cfg[3]);
    }
}
