import java.util.Arrays;

/**
 * The other phone of the Bluetooth test, run in its own JVM: it starts PD, stores the name
 * given, creates or joins a game from the mode screen, prints what AiController.start swapped,
 * plays to the end and prints its wins.
 */
public final class BtPeer {

    /**
     * args[0] is "serve" or not, args[1] the stored name.
     */
    public static void main(String[] args) {
        Phone.startToMenu(false);
        setName(args[1]);
        link(args[0].equals("serve"));
        // The parent reads this line by its "DEAL " prefix.
        System.out.println("DEAL " + deal());
        Phone.playToEnd();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.answer(false);
        Phone.waitScreen("Dialog.runMainMenu");
        // Printed before exit; the parent's peerLine fails if the stream ends before WINS.
        System.out.println("WINS " + Arrays.toString(PD.wins));
        System.exit(0);
    }

    /**
     * The name fills PD.cfg[5..14] with at most ten glyph indices, padded with zeros; longer names
     * are cut at ten.
     */
    static void setName(String name) {
        int[] glyphs = Main.font.toIndices(name);
        for (int i = 0; i < 10; i++) {
            PD.cfg[5 + i] = (byte) (i < glyphs.length ? glyphs[i] : 0);
        }
    }

    /**
     * Main menu item 2 opens the mode screen: row 1 switches the game type, rows 2 and 3 join
     * and create. The creating side picks the transfer game.
     */
    static void link(boolean serve) {
        openModeScreen();
        Phone.press(Phone.DOWN);
        // Row 1 switches the game type, so the creator switches it and then steps on to row 3.
        if (serve) {
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("SolitaireGame.playGame");
        // Phase 2 or more means the deal is done.
        Phone.waitFor("the deal", () -> SolitaireGame.gameState.phase >= 2);
    }

    static void openModeScreen() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runModeSelect");
    }

    /** The deck, the variant and the name shown for seat 1, as one line. */
    static String deal() {
        AiController game = SolitaireGame.gameState;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            // Suit then rank for each card, so two decks match only if every card does.
            s.append(game.suits[i]).append(game.ranks[i]).append(' ');
        }
        return s + "variant " + game.variant + " seat1 " + Arrays.toString(SolitaireGame.seatNames[1]);
    }
}
