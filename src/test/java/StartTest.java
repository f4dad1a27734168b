import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksForSoundStoresTheDefaultNameAndShowsTheMenu() {
        Phone.startToMenu(true);

        assertEquals(1, PD.cfg[0]);
        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        int[] name = Main.font.toIndices("PLAYER");
        for (int i = 0; i < 10; i++) {
            assertEquals(i < name.length ? name[i] : 0, stored[5 + i]);
        }
        // No saved game hides item 0; Bluetooth loads and SiteURL is set, so 2 and 7 show.
        assertArrayEquals(new boolean[] {false, true, true, true, true, true, true, true}, Dialog.itemEnabled);
        assertEquals(1, Dialog.selectedItem);
        for (int i = 1; i < 8; i++) {
            assertTrue(Dialog.itemY[i] > Dialog.menuTop && Dialog.itemY[i] < 320);
        }
        assertFalse(PD.noSettings);
    }
}
