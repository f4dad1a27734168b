/*
 * Starts a game, checks the size of the saved record, returns to the main menu and picks CONTINUE.
 * The reloaded deck and hand must then match the saved ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {

    /**
     * Suit and rank of every card whose state is 0, in card order, as a string that can be
     * compared.
     */
    private static String hand(AiController game) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            if (game.cellStates[i] == 0) {
                s.append(game.suits[i]).append(game.ranks[i]).append(' ');
            }
        }
        return s.toString();
    }

    @Test
    public void aSavedGameContinuesFromTheMainMenuWithTheSameHands() {
        Phone.startToMenu(false);
        AiController saved = Phone.startGame();
        // The record: suit, rank and place of the 36 cards, six ints of turn state, the 12 table
        // slots and the phase.
        assertEquals(36 * 3 * 4 + 6 * 4 + 12 * 4 + 4, RecordStorage.readBytes("PD.SAVEGAME").length);
        // 36 * 3 * 4 + 24 + 48 + 4 = 508 bytes, every value stored as a four-byte int.
        String hand = hand(saved);
        // Cloned so the later comparison does not depend on whether the reloaded game shares these
        // arrays.
        int[] suits = saved.suits.clone();
        int[] ranks = saved.ranks.clone();

        Phone.gameMenu(3);
        Phone.waitScreen("Dialog.runMainMenu");
        // Item 0, CONTINUE, is enabled because a save now exists.
        assertTrue(Dialog.itemEnabled[0]);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("SolitaireGame.playGame");

        AiController game = SolitaireGame.gameState;
        assertArrayEquals(suits, game.suits);
        assertArrayEquals(ranks, game.ranks);
        assertEquals(hand, hand(game));
        // Six slots, the same full hand a fresh deal gives seat 0 in GameMenuTest.
        assertEquals(6, SolitaireGame.slotCount);
    }
}
