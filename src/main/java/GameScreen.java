/*
 * Canvas base class that keeps its own key state instead of GameCanvas polling and reports a fixed
 * 240 by 320 size. keyPressed sets flags for four special codes and ORs GameCanvas direction and
 * fire bits into keyStates for game-key codes and digit keys, while keyReleased clears everything
 * at once, so the state means "held since the last release" rather than per key. waitForKey,
 * delay, loadImage and randomInt are helpers for the game loop.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

    public boolean paused = false;
    public int pauseCount = 0;
    public Graphics graphics;
    public boolean leftKey, rightKey, fireKey, starKey, leftHeld, rightHeld;
    /**
     * Returned by getKeyStates; bits build up across presses until any key is released. Bits 8192
     * and 16384 mirror leftHeld and rightHeld.
     */
    public int keyStates = 0;
    public Random random = new Random(System.currentTimeMillis());

    public GameScreen() {
        // False keeps keyPressed and keyReleased events delivered to this canvas.
        super(false);
    }

    public final void initCanvas() {
        setFullScreenMode(true);
        try {
            Thread.sleep(500);
        } catch (Throwable e) {
        }
        graphics = getGraphics();
        repaint();
        graphics.setClip(0, 0, getWidth(), getHeight());
        repaint();

        pauseCount = 0;
    }

    public int getKeyStates() {
        return keyStates;
    }

    public void keyPressed(int code) {
        // Each flag is set only by its own code, so pressing any other key clears it even if that
        // key is still down.
        if (code == -6) {
            leftKey = true;
        } else {
            leftKey = false;
        }

        if (code == -7) {
            rightKey = true;
        } else {
            rightKey = false;
        }

        if (code == -8) {
            fireKey = true;
        } else {
            fireKey = false;
        }

        starKey = (code == 42);

        leftHeld = leftKey;
        rightHeld = rightKey;

        try {
            if (code == -3) {
                keyStates |= LEFT_PRESSED;
            }
            if (code == -4) {
                keyStates |= RIGHT_PRESSED;
            }
            if (code == -1) {
                keyStates |= UP_PRESSED;
            }
            if (code == -2) {
                keyStates |= DOWN_PRESSED;
            }
            if (code == -5) {
                keyStates |= FIRE_PRESSED;
            }
        } catch (Exception e) {
        }

        if (code == '4') {
            keyStates |= LEFT_PRESSED;
        }
        if (code == '6') {
            keyStates |= RIGHT_PRESSED;
        }
        if (code == '2') {
            keyStates |= UP_PRESSED;
        }
        if (code == '8') {
            keyStates |= DOWN_PRESSED;
        }
        if (code == '5') {
            keyStates |= FIRE_PRESSED;
        }

        if (leftHeld) {
            keyStates |= 8192;
        }
        if (rightHeld) {
            keyStates |= 16384;
        }
    }

    /**
     * Any release clears every flag and bit, even while other keys are held.
     */
    public void keyReleased(int code) {
        leftKey = false;
        rightKey = false;
        fireKey = false;
        starKey = false;
        leftHeld = false;
        rightHeld = false;
        keyStates = 0;
    }

    /**
     * Fixed size used for layout whatever the real screen is.
     */
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    public void showNotify() {
        paused = false;
        pauseCount--;
    }

    public void hideNotify() {
        paused = true;
        // Goes up on each hide and down on each show; initCanvas resets it to 0.
        pauseCount++;
    }

    /**
     * With forPress true this waits until some key is down. With false it waits until every key is
     * released.
     */
    public final void waitForKey(boolean forPress) {
        boolean ok;
        int states = 0;

        do {
            states = getKeyStates();

            // starKey and fireKey add no bit to keyStates, so the flags are checked as well.
            if (leftKey || rightKey || fireKey || starKey) {
                states = 1;
            }

            try {
                Thread.sleep(10);
            } catch (Throwable e) {
            }

            ok = (forPress && states != 0) || (!forPress && (states == 0));
        } while (!ok);
    }

    public static void delay() {
        try {
            Thread.sleep(10);
        } catch (Throwable e) {
        }
    }

    public static Image loadImage(String name) {
        Image img = null;

        try {
            img = Image.createImage(name);
        } catch (Throwable t) {
            // A failed load yields a 1 by 1 image, so callers get an image rather than an
            // exception.
            img = Image.createImage(1, 1);
        }

        System.gc();
        return img;
    }

    public final int randomInt(int mod) {
        // Result lies in 0 to |mod| minus 1: nextInt -7 with mod 3 gives -1, returned as 1; mod 0
        // gives 0.
        int value = (mod != 0) ? (random.nextInt() % mod) : 0;
        return (value >= 0) ? value : -value;
    }
}
