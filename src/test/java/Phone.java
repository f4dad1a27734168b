import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Starts PD the way the host does (MicroEmulator, headless, settings kept in memory), presses
 * keys on its canvas as the phone sends them, and tells which screen the game thread is on.
 */
final class Phone {

    /**
     * The negative key codes the phone sends for its navigation, centre and soft keys, passed
     * straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The loops that wait for keys, one a screen. */
    private static final String[] SCREENS = {"Dialog.selectFromList", "Dialog.runMainMenu", "Dialog.runPlayerSelect",
        "Dialog.runModeSelect", "Dialog.runSettings", "Dialog.runNameEntry", "Dialog.showScrollList",
        "Dialog.showConnectError", "Dialog.animateMenu", "Dialog.showSplash", "Dialog.waitForPeer",
        "SolitaireGame.playGame", "SolitaireGame.runMenu", "SolitaireGame.showMessageScreen"};

    interface Condition {
        boolean holds();
    }

    /** Starts PD with its descriptor (SiteURL and the rest), or without it. */
    static void start(boolean descriptor) {
        String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "PD", "--propertiesjad",
            "target/classes/META-INF/MANIFEST.MF"};
        // The first five arguments end at "PD", so without the descriptor both --propertiesjad and
        // its manifest path are dropped.
        Headless.main(descriptor ? args : Arrays.copyOf(args, 5));
    }

    /** Starts the program and answers the first-start sound question with the given choice. */
    static void startToMenu(boolean sound) {
        startToMenu(sound, true);
    }

    static void startToMenu(boolean sound, boolean descriptor) {
        start(descriptor);
        answer(sound);
        waitScreen("Dialog.runMainMenu");
    }

    /** Answers the question on screen: choice 0 (no) or choice 1 (yes). */
    static void answer(boolean yes) {
        // Waiting for the screen first keeps the keys from landing on whatever screen comes before
        // it.
        waitScreen("Dialog.selectFromList");
        if (yes) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Plays the local seat as a player reads the screen: the centre key plays the card the game
     * selects, the right soft key takes, passes or ends the attack while its label shows, and
     * goes on from the pickup screen. Returns once the game shows its result.
     */
    static void playToEnd() {
        final AiController game = SolitaireGame.gameState;
        // Each pass takes at least 100 ms, so 6000 passes allow ten minutes or more; waitFor below
        // then fails with the screen named if no result came.
        for (int i = 0; i < 6000 && !(game.finished[0] && game.phase >= 7); i++) {
            // The pickup screen is checked first, because it shows while the table flags may still
            // point at a move.
            if (screen().equals("SolitaireGame.showMessageScreen")) {
                press(RIGHT_SOFT);
            } else if (SolitaireGame.busy || SolitaireGame.pendingAction == 0) {
                pause(100);
            } else if (SolitaireGame.selectedSlot != -1) {
                press(FIRE);
            } else if (SolitaireGame.pendingMove != 0 && SolitaireGame.waitTicks <= 0) {
                press(RIGHT_SOFT);
            } else {
                pause(100);
            }
        }
        waitFor("the result", () -> game.finished[0] && game.phase >= 7);
    }

    /**
     * From the main menu standing on NEW GAME: the player screen's left soft key starts the game
     * set there. Returns once it is dealt and saved.
     */
    static AiController startGame() {
        press(FIRE);
        waitScreen("Dialog.runPlayerSelect");
        press(LEFT_SOFT);
        return dealt();
    }

    static AiController dealt() {
        waitScreen("SolitaireGame.playGame");
        // A deal counts only once the save record exists as well, so tests can rely on it being
        // stored.
        waitFor("the deal", () -> SolitaireGame.gameState.phase >= 2 && RecordStorage.hasRecords("PD.SAVEGAME"));
        return SolitaireGame.gameState;
    }

    /** Opens the in-game menu and picks the item that many rows below Continue. */
    static void gameMenu(int rows) {
        press(LEFT_SOFT);
        waitScreen("SolitaireGame.runMenu");
        // Rows are counted down from Continue, where the menu opens.
        press(DOWN, rows);
        press(FIRE);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    static void press(int code) {
        // Each press holds for 150 ms and then rests for 150 ms, so the game thread has time to
        // see the key down and then up before the next one.
        PD.main.keyPressed(code);
        pause(150);
        PD.main.keyReleased(code);
        pause(150);
    }

    /** What the canvas holds now, 240 pixels a row. */
    static int[] screenPixels() throws Exception {
        // Reflection reaches the canvas's back buffer; its size matches the 240x320 device from
        // start().
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image image = (Image) buffer.get(PD.main);
        int[] rgb = new int[240 * 320];
        // With a scan length of 240, pixel (x, y) is at index y * 240 + x, so (10, 2) is at index
        // 490.
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Condition c) {
        // This allows about 60 seconds (1200 checks 50 ms apart), plus the time the checks take.
        for (int i = 0; i < 1200; i++) {
            if (c.holds()) {
                return;
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what + ", at " + screen());
    }

    static void waitScreen(final String name) {
        waitFor(name, () -> name.equals(screen()));
    }

    /**
     * The innermost key loop on the game thread, marked "(starting)" until the loop runs, or
     * "ended" once that thread has finished.
     */
    static String screen() {
        // The game thread is whichever thread has Main.run on its stack.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("Main") && stack[i].getMethodName().equals("run")) {
                    // Frames before i are Main.run's callees, innermost first, so the first listed
                    // screen found is the innermost one.
                    for (int j = 0; j < i; j++) {
                        String m = stack[j].getClassName() + "." + stack[j].getMethodName();
                        for (int k = 0; k < SCREENS.length; k++) {
                            if (SCREENS[k].equals(m)) {
                                // Before its loop a screen waits for keys to be let go, loads its
                                // tune or starts the deal; keys pressed then are not its own. The
                                // website message's loop is a wait for any key.
                                String callee = j == 0 ? "" : stack[j - 1].getClassName() + "." + stack[j - 1].getMethodName();
                                // && binds tighter than ||, so the connect-error exception applies
                                // only to GameScreen.waitForKey.
                                boolean settling = callee.startsWith("MidiPlayer.") || callee.equals("AiController.start")
                                    || callee.equals("GameScreen.waitForKey") && !m.equals("Dialog.showConnectError");
                                return settling ? m + " (starting)" : m;
                            }
                        }
                    }
                    // Main.run is running but is inside none of the listed screens.
                    return "Main.run";
                }
            }
        }
        // No thread runs Main.run any more.
        return "ended";
    }
}
