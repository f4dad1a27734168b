/*
 * Plays a whole offline game against the computer by key presses, then checks the counted result,
 * that the saved game is gone, and that answering yes to the question that follows deals a fresh
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aGameAgainstTheComputerIsPlayedToItsCountedResultAndPlayAgainDealsAnother() {
        Phone.startToMenu(false);
        PD.cfg[3] = 2;
        AiController game = Phone.startGame();

        Phone.playToEnd();
        // playToEnd returns only once phase is 7 or above; the assertion below counts 7 as a win
        // and 8 as a loss.
        int phase = game.phase;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen("Dialog.selectFromList");
        // Offline throw-in games count wins in PD.wins[0] and losses in PD.wins[1].
        assertEquals(Arrays.toString(new int[] {phase == 7 ? 1 : 0, phase == 8 ? 1 : 0, 0, 0, 0, 0, 0, 0}),
            Arrays.toString(PD.wins));
        assertFalse(RecordStorage.hasRecords("PD.SAVEGAME"));

        // Choice 1 deals again; a new AiController and a stock above zero show it is another deal.
        Phone.answer(true);
        Phone.waitScreen("SolitaireGame.playGame");
        Phone.waitFor("the next deal", () -> SolitaireGame.gameState.phase >= 2);
        assertNotSame(game, SolitaireGame.gameState);
        assertTrue(SolitaireGame.stackSize > 0);
    }
}
