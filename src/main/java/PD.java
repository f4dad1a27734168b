/*
 * MIDlet entry point: the constructor checks for the Bluetooth API, loads saved settings and win
 * counts, and builds the Main canvas and its thread, which startApp starts on the first launch
 * only. destroyApp writes settings and wins back to storage and ends the MIDlet. Other classes
 * read the static fields, such as cfg in Main and midlet in BtLink.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PD extends MIDlet {

    public static PD midlet;
    public static byte[] cfg;
    public static int wins[];
    public static boolean bluetooth = false;
    public static Main main = null;
    public static int midletState = 0;
    public static Display display;
    private static Thread gameThread;
    public static boolean canvasHidden = false;
    public static boolean noSettings = true;

    public PD() {
        try {
            // Only checks that the Bluetooth API classes exist; BtLink finds out later whether the
            // local device can be used.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetooth = true;
        } catch (Throwable e) {
            bluetooth = false;
        }

        noSettings = false;
        cfg = null;

        if (RecordStorage.hasRecords("PD.CONFIG")) {
            // Settings found
            cfg = RecordStorage.readBytes("PD.CONFIG");

            // Stored settings shorter than 15 bytes are replaced by defaults.
            if (cfg != null && cfg.length < 0x0F) {
                cfg = null;
            }
        }

        if (cfg == null) {
            // No settings found
            cfg = new byte[0x0F];

            for (int i = 0; i < 4; i++) {
                cfg[i] = 0x00;
            }

            // Default level 2; every other settings byte is 0.
            cfg[0x04] = 2;

            for (int i = 0; i < 10; i++) {
                cfg[0x05 + i] = 0;
            }

            noSettings = true;
        }

        wins = new int[8];
        DataInputStream d = new DataInputStream(RecordStorage.readStream("PD.WINS"));

        try {
            for (int i = 0; i < 8; i++) {
                wins[i] = d.readInt();
            }
        } catch (Exception e) {
            // Any read failure resets all eight counts to 0.
            for (int i = 0; i < 8; i++) {
                wins[i] = 0;
            }
        }

        System.gc();
        midlet = this;
        display = Display.getDisplay(this);
        main = new Main();
        gameThread = new Thread(main);
    }

    public void startApp() {
        display.setCurrent(main);

        // State 0 means the thread hasn't started yet, so resuming from pause doesn't start it
        // again.
        if (midletState == 0) {
            gameThread.start();
        }

        midletState = 1;
        canvasHidden = false;
    }

    public void pauseApp() {
        midletState = 2;
        canvasHidden = true;
    }

    public void destroyApp(boolean unconditional) {
        gameThread = null;
        main = null;
        display = null;
        midletState = 0;

        // Written before notifyDestroyed; cfg is cleared only after the write.
        RecordStorage.writeBytes("PD.CONFIG", cfg);

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(o);

        try {
            for (int i = 0; i < 8; i++) {
                dataOut.writeInt(wins[i]);
            }
        } catch (Exception e) {
        }
        RecordStorage.writeStream("PD.WINS", o);

        notifyDestroyed();
        cfg = null;
    }
}
