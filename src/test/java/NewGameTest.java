import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    private static AiController dealt() {
        Phone.waitScreen("SolitaireGame.playGame");
        Phone.waitFor("the deal", () -> SolitaireGame.gameState.phase >= 2);
        return SolitaireGame.gameState;
    }

    @Test
    public void playerSelectStartsTheChosenGameAndTheRandomTypePicksItsOwn() {
        Phone.startToMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runPlayerSelect");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, PD.cfg[2]);
        Phone.press(Phone.LEFT_SOFT);
        AiController game = dealt();
        assertTrue(game.variant == 0 || game.variant == 1);
        assertTrue(game.playerCount >= 2 && game.playerCount <= 4);
        assertEquals(100, SolitaireGame.timeLimit);

        // Back to the main menu: the deal was saved, so the menu stands on CONTINUE, and a new
        // game asks before it drops the save.
        Phone.waitFor("the save", () -> RecordStorage.hasRecords("PD.SAVEGAME"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen("SolitaireGame.runMenu");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runMainMenu");
        assertEquals(0, Dialog.selectedItem);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.selectFromList");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runPlayerSelect");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        game = dealt();
        assertEquals(1, game.variant);
        assertEquals(4, game.playerCount);
        assertEquals(-1, SolitaireGame.timeLimit);
        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        assertEquals(1, stored[2]);
        assertEquals(4, stored[4]);
    }
}
