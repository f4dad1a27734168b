/*
 * Opens name entry from player select, clears the default name and shows that an empty name cannot
 * be accepted. It then types a short name on the key grid, with one deletion, and checks both the
 * value read back and the ten zero-padded bytes at offset 5 of the stored config.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NameEntryTest {

    @Test
    public void lettersAreAddedAndDeletedAnEmptyNameStaysAndTheNameIsStored() {
        Phone.startToMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runPlayerSelect");
        Phone.press(Phone.FIRE);
        Phone.waitScreen("Dialog.runNameEntry");
        // The right soft key deletes one letter per press, six for the name PLAYER.
        Phone.press(Phone.RIGHT_SOFT, "PLAYER".length());
        // With the name empty, the left soft key leaves the screen on name entry.
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(300);
        assertEquals("Dialog.runNameEntry", Phone.screen());

        // The key grid starts on A; right steps to B, down a row of six to H.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // H is typed twice and the right soft key removes the second, leaving "BH".
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen("Dialog.runPlayerSelect");

        int[] name = Main.font.toIndices("BH");
        assertArrayEquals(name, Dialog.readStoredName());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen("Dialog.runMainMenu");
        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        // The name sits in config bytes 5 to 14, one glyph index per byte and zero-padded to ten,
        // the same layout BtPeer.setName writes.
        assertEquals(Arrays.toString(new byte[] {(byte) name[0], (byte) name[1], 0, 0, 0, 0, 0, 0, 0, 0}),
            Arrays.toString(Arrays.copyOfRange(stored, 5, 15)));
    }
}
