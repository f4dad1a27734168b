/*
 * Runs a full online game between two copies over the BlueCove emulator. It starts an emulator
 * server on a free port and launches BtPeer in a second JVM as the creating side, named HOST, then
 * links this JVM as GUEST. The child's output is read through peerLine to compare the swapped
 * deck, variant and seat-1 names. Both sides then play to the end, and the stored win counts must
 * mirror each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class BluetoothTest {

    /**
     * Reads the child's merged output until a line starts with tag and returns the rest of it;
     * other lines are skipped, and end of stream fails the test.
     */
    private static String peerLine(BufferedReader out, String tag) throws Exception {
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith(tag)) {
                return line.substring(tag.length());
            }
        }
        throw new AssertionError("the other copy ended before " + tag);
    }

    @Test
    public void twoCopiesLinkSwapNamesAndDeckAndPlayAGameToItsResult() throws Exception {
        int port;
        // A free port for the emulator server; the same three settings then go to this JVM and to
        // the child.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", String.valueOf(port)});
        String[] stack = {"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + port};
        for (String p : stack) {
            // Strips the leading "-D" and splits at "=" to set the property here.
            String[] kv = p.substring(2).split("=");
            System.setProperty(kv[0], kv[1]);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child runs the same java binary and classpath; stderr is merged so one reader drains
        // both streams and the child cannot block on a full pipe.
        Process server = new ProcessBuilder(java, "-Djava.awt.headless=true", stack[0], stack[1], stack[2], "-cp",
            System.getProperty("java.class.path"), "BtPeer", "serve", "HOST").redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            Phone.startToMenu(false);
            BtPeer.setName("GUEST");
            BtPeer.link(false);

            String serverDeal = peerLine(out, "DEAL ");
            // The deck and variant must match on both sides; only the seat-1 name differs, so the
            // comparison stops at " seat1 ".
            String deckAndVariant = serverDeal.substring(0, serverDeal.indexOf(" seat1 "));
            // The creating side chooses the transfer game, variant 1.
            assertTrue(deckAndVariant.endsWith("variant 1"));
            assertEquals(deckAndVariant, BtPeer.deal().substring(0, deckAndVariant.length()));
            // Each seat 1 shows the other's stored name: its ten bytes, zeros included.
            assertEquals(Arrays.toString(Arrays.copyOf(Main.font.toIndices("HOST"), 10)),
                Arrays.toString(SolitaireGame.seatNames[1]));
            assertTrue(serverDeal.endsWith(" seat1 " + Arrays.toString(Arrays.copyOf(Main.font.toIndices("GUEST"), 10))));

            Phone.playToEnd();
            // Phases 7 and 8 are the won and lost results of seat 0.
            int won = SolitaireGame.gameState.phase == 7 ? 1 : 0;
            int lost = SolitaireGame.gameState.phase == 8 ? 1 : 0;
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitScreen("Dialog.selectFromList");
            // Online transfer games count in PD.wins[6] and [7]; one seat's win is the other's loss.
            assertEquals(Arrays.toString(new int[] {0, 0, 0, 0, 0, 0, won, lost}), Arrays.toString(PD.wins));
            assertEquals(Arrays.toString(new int[] {0, 0, 0, 0, 0, 0, lost, won}),
                peerLine(out, "WINS "));
        } finally {
            // Destroyed in finally so the child JVM does not outlive a failed assertion.
            server.destroy();
        }
    }
}
