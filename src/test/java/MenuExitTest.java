/*
 * From the main menu, a declined exit leaves the menu and writes no wins record. A confirmed exit
 * ends the MIDlet in state 0 and stores the settings and wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MenuExitTest {

    @Test
    public void exitDeclinedKeepsTheMenuAndConfirmedEndsTheProgramSavingSettingsAndWins() {
        // Started without its descriptor there is no SiteURL, so the website item is hidden.
        Phone.startToMenu(true, false);
        // Item 7 is the website item.
        assertFalse(Dialog.itemEnabled[7]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.answer(false);
        Phone.waitScreen("Dialog.runMainMenu");
        assertFalse(RecordStorage.hasRecords("PD.WINS"));
        // wins[3] is the fourth int; stored high byte first, its value 5 lands in byte 15 of the
        // record.
        PD.wins[3] = 5;

        Phone.press(Phone.RIGHT_SOFT);
        Phone.answer(true);
        Phone.waitScreen("ended");

        assertEquals(0, PD.midletState);
        assertEquals(1, RecordStorage.readBytes("PD.CONFIG")[0]);
        byte[] wins = RecordStorage.readBytes("PD.WINS");
        assertEquals(32, wins.length);
        assertEquals(5, wins[15]);
    }
}
