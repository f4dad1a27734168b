/*
 * Game canvas and main loop: the constructor loads the menu background and the gfont font and
 * starts a MidiPlayer, and run, on the thread PD starts, repeats menu then game until the menu
 * returns 8. Results 0 and 1 play a game set up from PD.cfg and result 2 a two-player game; after
 * exit releaseAll drops the resources and the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Image;

public final class Main extends GameScreen implements Runnable {

    public static Main instance;
    public static Image menuBack = null;
    public static FontTable font = null;
    public static boolean exitRequested = false;
    public static boolean active = true;
    public static boolean started = false;
    public static BtLink btLink = null;
    public static boolean busy = false;

    public static int onlineMode = 0;
    public static MidiPlayer midiPlayer = null;

    public Main() {
        instance = this;
        initCanvas();

        menuBack = loadImage("/menuback.png");
        font = new FontTable("gfont");

        midiPlayer = new MidiPlayer();
        midiPlayer.start();
    }

    private static void releaseAll() {
        menuBack = null;
        font.clear();
        font = null;
        midiPlayer.requestStop();
        midiPlayer = null;
    }

    public final void drawText(int text[], boolean left, int color) {
        // Text sits 2 pixels in from the left edge, or right-aligned ends 2 pixels from the right
        // of the 240-wide screen, 2 pixels above the bottom; color picks frame 0 or 1.
        int startX = left ? 2 : (240 - 2);

        if (!left) {
            startX -= font.measureWidth(text);
        }

        font.drawGlyphs(graphics, startX, 320 - font.frameHeight - 2, color % 2, text);
    }

    public final void run() {
        try {
            exitRequested = false;
            // Passed back into runMainMenu each round, starting at 1.
            int dialogResult = 1;
            started = false;

            do {
                btLink = null;
                busy = false;

                new Dialog();
                dialogResult = Dialog.runMainMenu(dialogResult);
                Dialog.unloadResources();
                System.gc();

                if (dialogResult == 0 || dialogResult == 1) {
                    new SolitaireGame();
                    // cfg[2] holds the game mode and cfg[4] the level.
                    int gameMode = PD.cfg[2];
                    int gameLevel = PD.cfg[4];
                    int timeLimit = -1;

                    // Mode 2 picks a random game type and level with a time limit
                    if (gameMode == 2) {
                        // Gives mode 0 or 1 and a level from 2 to 4.
                        gameMode = randomInt(2);
                        gameLevel = 2 + randomInt(3);
                        timeLimit = 100;
                    }
                    SolitaireGame.timeLimit = timeLimit;
                    SolitaireGame.playGame(dialogResult, gameMode, gameLevel);
                    SolitaireGame.unload();
                    System.gc();
                } else if (dialogResult == 2) {
                    new SolitaireGame();
                    // Result 2 plays the game type held in onlineMode with two players.
                    SolitaireGame.playGame(dialogResult, onlineMode, 2);
                    SolitaireGame.unload();
                    System.gc();
                } else if (dialogResult == 8) {
                    exitRequested = true;
                }
            } while (!exitRequested);

            releaseAll();
            PD.midlet.destroyApp(false);
        } catch (Throwable e) {
        }
    }
}
