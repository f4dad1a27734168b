/*
 * Drives the in-game menu. Item 0 returns to play, item 2 switches sound on and relabels itself,
 * and item 1 restarts with a fresh deal after confirmation. A confirmed item 4 ends the program
 * and stores settings and wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class GameMenuTest {

    @Test
    public void continueSoundRestartAndAConfirmedExitThatSavesTheSettings() {
        Phone.startToMenu(false);
        // The old deck's suits, kept to show that the restart deals anew.
        int[] deck = Phone.startGame().suits.clone();

        Phone.gameMenu(0);
        Phone.waitScreen("SolitaireGame.playGame");

        Phone.gameMenu(2);
        assertEquals(1, PD.cfg[0]);
        // The menu keeps the same entry object but now shows the second sound label, and it stays
        // open, so UP reaches item 1.
        assertSame(SolitaireGame.soundItems[1], SolitaireGame.menuItems[2]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.answer(true);
        Phone.waitScreen("SolitaireGame.playGame");
        Phone.waitFor("the new deal", () -> SolitaireGame.gameState.phase >= 2);
        assertFalse(Arrays.equals(deck, SolitaireGame.gameState.suits));
        // Cards still flying to seat 0 in the deal animation count toward its six.
        assertEquals(6, SolitaireGame.handSizes[0] + SolitaireGame.countFlyingTo(0));

        Phone.gameMenu(4);
        Phone.answer(true);
        Phone.waitScreen("ended");
        assertEquals(1, RecordStorage.readBytes("PD.CONFIG")[0]);
        // Eight win counts of four bytes each.
        assertEquals(32, RecordStorage.readBytes("PD.WINS").length);
    }
}
