/*
 * Unit tests of AiController's rules, run without the UI: Table.game builds a table, Table.give
 * deals cards to seats, and Table.call reaches private methods by name. Each test sets hands, and
 * sometimes table cards and SolitaireGame.pendingAction. It then calls the controller and checks
 * the static outputs in SolitaireGame (slotEnabled, slotStates, selectedSlot, dealtCard) or the
 * game's own turn fields. Those SolitaireGame fields are static, so each test sets what it relies
 * on before calling refreshOptions.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AiControllerTest {

    /**
     * The trump suit passed to Table.game; every card built as card(TRUMP, r) below is a trump.
     */
    private static final int TRUMP = 3;

    /**
     * Card ids index every per-card array here, such as cellStates and SolitaireGame.slotEnabled.
     */
    private static int card(int suit, int rank) {
        return Table.card(suit, rank);
    }

    /** Puts an attack card on the table at pair slot 0. */
    private static void attack(AiController game, int card) {
        // State 5 marks a card as lying on the table; other tests use it the same way for later
        // table slots.
        game.cellStates[card] = 5;
        game.pairSlots[0] = card;
    }

    @Test
    public void coveringTakesAHigherCardOfTheSuitOrATrumpAndPrefersTheCheapest() throws Exception {
        // The third and fourth arguments become currentPlayer and nextPlayer (the endRound test
        // shows this), so seat 1 attacks and seat 0 defends.
        AiController game = Table.game(2, TRUMP, 1, 0);
        attack(game, card(0, 4));
        // Against rank 4 of suit 0, the rank-2 card is too low and card(1, 4) is the wrong suit;
        // ranks 6 and 5 of the suit and the trump all beat it, which gives three moves.
        Table.give(game, 0, card(0, 2), card(0, 6), card(0, 5), card(1, 4), card(TRUMP, 0));
        SolitaireGame.pendingAction = 2;
        game.refreshOptions();
        assertFalse(SolitaireGame.slotEnabled[card(0, 2)]);
        assertFalse(SolitaireGame.slotEnabled[card(1, 4)]);
        assertTrue(SolitaireGame.slotEnabled[card(0, 6)] && SolitaireGame.slotEnabled[card(TRUMP, 0)]);
        // selectedSlot is a hand position: slot 2 holds card(0, 5), the lowest card that beats,
        // chosen over rank 6 and the trump.
        assertEquals(2, SolitaireGame.selectedSlot);
        assertEquals(3, game.moveCount);
        assertEquals(2, SolitaireGame.pendingMove);

        // A trump is covered only by a higher trump.
        game = Table.game(2, TRUMP, 1, 0);
        attack(game, card(TRUMP, 2));
        // Trump 1 is lower and the plain eight cannot beat a trump, so only trump 3, at hand
        // position 2, counts.
        Table.give(game, 0, card(TRUMP, 1), card(0, 8), card(TRUMP, 3));
        SolitaireGame.pendingAction = 2;
        game.refreshOptions();
        assertEquals(1, game.moveCount);
        assertEquals(2, SolitaireGame.selectedSlot);
    }

    @Test
    public void transfersNeedTheLeadingRankAndANextDefenderWhoCanHoldTheCards() throws Exception {
        AiController game = Table.game(2, TRUMP, 1, 0);
        // Variant 1 with allowTransfer lets a defender pass the attack on with a card of its rank.
        game.variant = 1;
        game.allowTransfer = true;
        attack(game, card(0, 4));
        // Seat 1 is the next defender and holds two cards, enough for the two attacks that a
        // transfer would create.
        Table.give(game, 1, card(2, 0), card(2, 1));
        Table.give(game, 0, card(1, 4), card(TRUMP, 4), card(0, 5));
        SolitaireGame.pendingAction = 2;
        game.refreshOptions();
        // 1: may only pass the attack on; 3: may pass it on or beat it.
        assertEquals(1, SolitaireGame.slotStates[card(1, 4)]);
        assertEquals(3, SolitaireGame.slotStates[card(TRUMP, 4)]);
        // card(0, 5) beats the attack but is not of rank 4, so it gets no transfer state;
        // moveCount 3 counts it with the two rank-4 cards.
        assertEquals(0, SolitaireGame.slotStates[card(0, 5)]);
        assertEquals(3, game.moveCount);

        // Giving card(2, 1) state 6 leaves seat 1 only one card in hand, too few for two attacks,
        // so the rank-4 plain card loses its only option.
        game.cellStates[card(2, 1)] = 6;
        game.refreshOptions();
        assertEquals(0, SolitaireGame.slotStates[card(1, 4)]);
        assertFalse(SolitaireGame.slotEnabled[card(1, 4)]);

        // A computer defender passes a plain card of the rank on to the next seat.
        game = Table.game(3, TRUMP, 0, 1);
        game.variant = 1;
        game.allowTransfer = true;
        attack(game, card(0, 4));
        Table.give(game, 1, card(1, 4), card(2, 8));
        Table.give(game, 2, card(2, 0), card(2, 1));
        // card(2, 8) cannot beat card(0, 4) and is not a trump, so passing card(1, 4) on is the
        // only play.
        assertEquals(Boolean.TRUE, Table.call(game, "tryDefend", 1));
        // dealtCard is indexed by the table slot a card moves to: 0 for a lead, 1 for the cover of
        // the first attack, 2 for a further attack.
        assertEquals(card(1, 4), SolitaireGame.dealtCard[2]);
        assertEquals(1, game.currentPlayer);
        assertEquals(2, game.nextPlayer);
    }

    @Test
    public void refillsGoToTheAttackerFirstThenClockwiseAndTheDefenderLast() throws Exception {
        // Seat 2 attacks and seat 3 defends; the hands hold 6, 3, 2 and 4 cards.
        AiController game = Table.game(4, TRUMP, 2, 3);
        Table.give(game, 0, 0, 1, 2, 3, 4, 5);
        Table.give(game, 1, 9, 10, 11);
        Table.give(game, 2, 18, 19);
        Table.give(game, 3, 27, 28, 29, 30);
        Table.call(game, "buildRefillQueue");
        // Attacker 2 comes first, then clockwise 3 (the defender, moved to the end) and 0 (already
        // full at six, so skipped), then 1, then the defender, with -1 closing the queue.
        assertArrayEquals(new int[] {2, 1, 3, -1}, game.refillQueue);
    }

    @Test
    public void theDefenderAttacksAfterADefenceAndLosesTheTurnAfterATake() throws Exception {
        // endRound gets true when took is 0, meaning the defence held, and false when the defender
        // took the cards.
        for (int took = 0; took < 2; took++) {
            AiController game = Table.game(3, TRUMP, 0, 1);
            Table.give(game, 0, 0, 1, 2);
            Table.give(game, 1, 9, 10, 11);
            Table.give(game, 2, 18, 19, 20);
            Table.call(game, "endRound", took == 0);
            // Phase 1 means play goes on, as the last case of the game-end test also shows.
            assertEquals(1, game.phase);
            assertEquals(took == 0 ? 1 : 2, game.currentPlayer);
            assertEquals(took == 0 ? 2 : 0, game.nextPlayer);
        }

        // With the stock empty, a seat without cards is out and the turn passes it by.
        AiController game = Table.game(3, TRUMP, 0, 1);
        // With no stock there are no refills, so seat 2 stays at zero cards and is out.
        Table.emptyStock(game);
        Table.give(game, 0, 0);
        Table.give(game, 1, 9, 10);
        Table.call(game, "endRound", false);
        // After a take, the turn would pass to seat 2, but seat 2 is out, so seat 0 attacks again
        // and seat 1 defends.
        assertEquals(0, game.currentPlayer);
        assertEquals(1, game.nextPlayer);
        assertTrue(game.finished[2]);
        assertEquals(2, game.places[0]);
    }

    /**
     * Builds a game with hands[seat] cards per seat (ids seat * 9 + i), marks the seats in before
     * as already out, in that finishing order, and ends a defended round with the stock empty.
     */
    private static AiController finish(int players, int[] hands, int[] before) throws Exception {
        AiController game = Table.game(players, TRUMP, 0, 1);
        Table.emptyStock(game);
        for (int seat = 0; seat < players; seat++) {
            for (int i = 0; i < hands[seat]; i++) {
                Table.give(game, seat, seat * 9 + i);
            }
        }
        for (int i = 0; i < before.length; i++) {
            game.finished[before[i]] = true;
            game.places[i] = before[i];
        }
        Table.call(game, "endRound", true);
        return game;
    }

    @Test
    public void theGameEndsWonLostDrawnOrWithThePlayerInTheMiddle() throws Exception {
        // Seat 0 is out and seat 1 still holds cards: phase 7 (won), with seat 0 placed first and
        // seat 1 last.
        AiController game = finish(2, new int[] {0, 2}, new int[0]);
        assertEquals(7, game.phase);
        assertArrayEquals(new int[] {0, 1, -1, -1}, game.places);
        // The reverse gives phase 8 (lost), and both seats empty at once give phase 9 (drawn).
        assertEquals(8, finish(2, new int[] {2, 0}, new int[0]).phase);
        assertEquals(9, finish(2, new int[] {0, 0}, new int[0]).phase);
        // Seat 1 went out earlier, seat 0 goes out now and seat 2 still holds cards: phase 10
        // places seat 0 in the middle.
        game = finish(3, new int[] {0, 0, 3}, new int[] {1});
        assertEquals(10, game.phase);
        assertArrayEquals(new int[] {1, 0, 2, -1}, game.places);
        // While two seats still hold cards, play goes on.
        assertEquals(1, finish(3, new int[] {0, 2, 3}, new int[0]).phase);
    }

    @Test
    public void theComputerLeadsLowThrowsInPlainCardsAndCoversWithTheLowestThatBeats() throws Exception {
        AiController game = Table.game(2, TRUMP, 1, 0);
        Table.give(game, 0, 0, 1, 2, 5, 6, 7);
        Table.give(game, 1, card(TRUMP, 0), card(1, 3), card(0, 3), card(2, 5));
        // Seat 1 leads: it picks the plain rank-3 card card(0, 3) and not the trump of rank 0.
        assertEquals(Boolean.TRUE, Table.call(game, "tryLead", 1));
        assertEquals(card(0, 3), SolitaireGame.dealtCard[0]);

        game = Table.game(2, TRUMP, 1, 0);
        Table.give(game, 0, 18, 19, 20, 21, 22, 23);
        attack(game, card(0, 4));
        game.pairSlots[1] = card(0, 6);
        game.cellStates[card(0, 6)] = 5;
        Table.give(game, 1, card(TRUMP, 4), card(1, 4), card(2, 7));
        // Rank 4 is on the table, so either rank-4 card may be thrown in; the computer gives the
        // plain card(1, 4), keeps the trump, and does not use card(2, 7), whose rank is not on the
        // table.
        assertEquals(Boolean.TRUE, Table.call(game, "tryAddAttack", 1));
        assertEquals(card(1, 4), SolitaireGame.dealtCard[2]);

        game = Table.game(2, TRUMP, 0, 1);
        attack(game, card(0, 4));
        Table.give(game, 1, card(0, 8), card(TRUMP, 0), card(0, 5));
        // Both card(0, 8) and the trump beat the attack; card(0, 5) is the lowest card that beats
        // it.
        assertEquals(Boolean.TRUE, Table.call(game, "tryDefend", 1));
        assertEquals(card(0, 5), SolitaireGame.dealtCard[1]);

        // Two attacks: the first ordering spends the trump on the first, the rank order keeps it
        // for the second, so the computer beats both.
        game = Table.game(2, TRUMP, 0, 1);
        attack(game, card(0, 1));
        // pairSlots[2] holds the second attack, with slot 1 left for the cover of the first.
        game.pairSlots[2] = card(1, 5);
        game.cellStates[card(1, 5)] = 5;
        Table.give(game, 1, card(TRUMP, 1), card(0, 2));
        assertEquals(Boolean.TRUE, Table.call(game, "tryDefend", 1));
        assertEquals(card(0, 2), SolitaireGame.dealtCard[1]);

        // Nothing beats a trump ace here: the computer gives up and will take the cards.
        game = Table.game(2, TRUMP, 0, 1);
        game.playerKinds[1] = 1;
        attack(game, card(TRUMP, 8));
        Table.give(game, 1, card(0, 8), card(TRUMP, 0));
        // Rank 8 is the top rank, so no trump is higher; tryDefend returns false, sets waiting and
        // places no card.
        assertEquals(Boolean.FALSE, Table.call(game, "tryDefend", 1));
        assertTrue(game.waiting);
        assertEquals(-1, SolitaireGame.dealtCard[1]);
    }

    @Test
    public void incomingMovesAndDealsAreCheckedBeforeUse() throws Exception {
        AiController game = Table.game(2, TRUMP, 0, 1);
        // The checks accept a second byte of at most 11 and a third byte of at most 35; a negative
        // byte or a two-byte message is rejected.
        assertEquals(Boolean.TRUE, Table.call(game, "isValidMove", new byte[] {1, 11, 35}));
        assertEquals(Boolean.FALSE, Table.call(game, "isValidMove", new byte[] {1, 12, 0}));
        assertEquals(Boolean.FALSE, Table.call(game, "isValidMove", new byte[] {1, 0, 36}));
        assertEquals(Boolean.FALSE, Table.call(game, "isValidMove", new byte[] {1, -1, 0}));
        assertEquals(Boolean.FALSE, Table.call(game, "isValidMove", new byte[] {1, 0}));

        // A full deck of 36 cards, each appearing once: suit i / 9 in 0..3 and rank i % 9 in 0..8,
        // followed by one final byte.
        byte[] deal = new byte[73];
        for (int i = 0; i < 36; i++) {
            deal[i] = (byte) (i / 9);
            deal[36 + i] = (byte) (i % 9);
        }
        deal[72] = 1;
        assertEquals(Boolean.TRUE, Table.call(game, "isValidDeal", deal));
        // The final byte is accepted as 1 but rejected as 2.
        deal[72] = 2;
        assertEquals(Boolean.FALSE, Table.call(game, "isValidDeal", deal));
        deal[72] = 0;
        // Suit 4 is outside 0..3.
        deal[5] = 4;
        assertEquals(Boolean.FALSE, Table.call(game, "isValidDeal", deal));
        deal[5] = 0;
        // Rank 9 is outside 0..8.
        deal[36 + 5] = 9;
        assertEquals(Boolean.FALSE, Table.call(game, "isValidDeal", deal));
    }
}
