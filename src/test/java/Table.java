import java.lang.reflect.Method;

/**
 * A table for AiController's rules without the host: the deck in order (card = suit * 9 +
 * rank), every card in the stock, the attacker and defender seated, and SolitaireGame's table
 * arrays laid out as a game lays them.
 */
final class Table {

    static AiController game(int players, int trump, int attacker, int defender) throws Exception {
        // Fresh arrays keep any state left by an earlier game off this table.
        PD.cfg = new byte[15];
        SolitaireGame.slotCards = new int[36];
        SolitaireGame.slotEnabled = new boolean[36];
        SolitaireGame.slotStates = new int[36];
        SolitaireGame.handSizes = new int[4];
        SolitaireGame.slotCount = 0;
        SolitaireGame.pendingAction = 0;
        Method init = SolitaireGame.class.getDeclaredMethod("initTable");
        init.setAccessible(true);
        init.invoke(null);
        // null stands for no host.
        AiController game = new AiController(null);
        SolitaireGame.gameState = game;
        game.playerCount = players;
        game.trumpSuit = trump;
        game.currentPlayer = attacker;
        game.nextPlayer = defender;
        for (int i = 0; i < 36; i++) {
            game.suits[i] = i / 9;
            game.ranks[i] = i % 9;
            // Cell state 4 puts the card in the stock.
            game.cellStates[i] = 4;
        }
        for (int i = 0; i < 12; i++) {
            // -1 marks each of the 12 pair slots as empty.
            game.pairSlots[i] = -1;
        }
        for (int i = 0; i < 4; i++) {
            game.places[i] = -1;
        }
        return game;
    }

    static int card(int suit, int rank) {
        // For example, suit 2 and rank 3 give card 21.
        return suit * 9 + rank;
    }

    /** Gives the cards to a seat; seat 0's cards also fill the hand row in order. */
    static void give(AiController game, int seat, int... cards) {
        for (int c : cards) {
            game.cellStates[c] = seat;
            if (seat == 0) {
                // slotCount moves past each card, so the hand row keeps the given order.
                SolitaireGame.slotCards[SolitaireGame.slotCount++] = c;
            }
        }
    }

    /** Empties the stock: its cards go to the discard pile (cell state 6). */
    static void emptyStock(AiController game) {
        for (int i = 0; i < 36; i++) {
            if (game.cellStates[i] == 4) {
                game.cellStates[i] = 6;
            }
        }
    }

    static Object call(AiController game, String name, Object... args) throws Exception {
        // This takes the first declared method with that name and argument count;
        // getDeclaredMethods returns them in no fixed order.
        for (Method m : AiController.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // invoke unboxes the arguments into primitive parameters and boxes the result.
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
