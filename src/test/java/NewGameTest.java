/*
 * Starts games from player select. With the first row at 2, the game picks its own variant and
 * player count. The second game, started after a saved deal, confirms dropping the save and then
 * uses fixed choices that are written back to the stored config.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void playerSelectStartsTheChosenGameAndTheRandomTypePicksItsOwn() {
        Phone.startToMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runPlayerSelect");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        // Two presses on the first row leave cfg[2] at 2, the type that picks its own variant (0
        // or 1) and player count (2 to 4).
        assertEquals(2, PD.cfg[2]);
        Phone.press(Phone.LEFT_SOFT);
        AiController game = Phone.dealt();
        assertTrue(game.variant == 0 || game.variant == 1);
        assertTrue(game.playerCount >= 2 && game.playerCount <= 4);
        assertEquals(100, SolitaireGame.timeLimit);

        // Back to the main menu: the deal was saved, so the menu stands on CONTINUE, and a new
        // game asks before it drops the save.
        Phone.gameMenu(3);
        Phone.waitScreen("Dialog.runMainMenu");
        // Selected item 0 is CONTINUE.
        assertEquals(0, Dialog.selectedItem);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.answer(true);
        Phone.waitScreen("Dialog.runPlayerSelect");
        Phone.press(Phone.DOWN);
        // Two more presses move cfg[2] from 2 to 1, and two on the next row move the player count
        // to 4.
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.LEFT_SOFT);
        game = Phone.dealt();
        assertEquals(1, game.variant);
        assertEquals(4, game.playerCount);
        assertEquals(-1, SolitaireGame.timeLimit);
        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        assertEquals(1, stored[2]);
        assertEquals(4, stored[4]);
    }
}
