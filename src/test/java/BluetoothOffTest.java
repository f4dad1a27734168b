/*
 * Points the BlueCove emulator stack at a port where nothing listens, then tries to join a game
 * from the mode screen. It expects the "switch Bluetooth on" alert, and while the alert shows, no
 * thread may be inside BtLink beyond its constructor. The right soft key then returns to the main
 * menu with the link cleared and the busy flag down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class BluetoothOffTest {

    @Test
    public void withNoStackAnsweringTheAlertShowsNoThreadStartsAndBackGivesUp() throws Exception {
        int closed;
        // Binding port 0 then closing the socket yields a port with no RMI registry behind it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(closed));
        Phone.startToMenu(false);
        BtPeer.openModeScreen();
        // Row 2 of the mode screen is the join row, which BtPeer.link also reaches for the joining
        // side.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.waitForPeer");

        Phone.waitFor("the alert", () -> Display.getDisplay(PD.midlet).getCurrent() instanceof Alert);
        Displayable alert = Display.getDisplay(PD.midlet).getCurrent();
        assertEquals("Please switch Bluetooth on.", ((Alert) alert).getString());
        // Any BtLink frame on any thread must be its constructor, so no BtLink method keeps
        // running after the failure.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertTrue(!frame.getClassName().equals("BtLink") || frame.getMethodName().equals("<init>"));
            }
        }

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen("Dialog.runMainMenu");
        assertNull(Main.btLink);
        assertTrue(!Main.busy);
    }
}
