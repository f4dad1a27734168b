/*
 * Fills every win and loss counter with its own value, opens the scores list from the main menu
 * and checks each row against the stored name and those counters.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void theRowsShowTheStoredNameAndEachWinAndLossCount() {
        Phone.startToMenu(false);
        // Counters run 10 to 17, so PD.wins[5] = 15 must show in row 14 behind the losses label.
        for (int i = 0; i < 8; i++) {
            PD.wins[i] = 10 + i;
        }
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.showScrollList");

        assertArrayEquals(Dialog.readStoredName(), Dialog.scoreLines[2]);
        assertArrayEquals(Dialog.readStoredName(), Dialog.scoreLines[12]);
        // Throw-in offline and online rows, then the transfer game's.
        int[] rows = {3, 4, 7, 8, 13, 14, 17, 18};
        for (int i = 0; i < 8; i++) {
            int[] label = i % 2 == 0 ? Dialog.winsLabel : Dialog.lossesLabel;
            assertArrayEquals(FontTable.concat(label, Main.font.toIndices(" " + (10 + i))), Dialog.scoreLines[rows[i]]);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runMainMenu");
    }
}
