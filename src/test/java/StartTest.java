/*
 * Checks a first start with sound chosen: the sound setting, the default name in the stored
 * settings, which main-menu items show, and that each shown item sits below the menu top and is
 * drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /**
     * Items 1 to 7 each count as drawn when any pixel in their box, indexed 240 to a row, differs
     * from the pixel at the left edge of that row; exceptions are rethrown unchecked so this fits
     * Phone.Condition.
     */
    private static boolean itemsDrawn() {
        try {
            int[] screen = Phone.screenPixels();
            for (int i = 1; i < 8; i++) {
                boolean drawn = false;
                for (int y = Dialog.itemY[i]; y < Dialog.itemY[i] + Dialog.menuFont.frameHeight; y++) {
                    for (int x = Dialog.itemX[i]; x < Dialog.itemX[i] + Dialog.itemWidth[i]; x++) {
                        drawn |= screen[y * 240 + x] != screen[y * 240];
                    }
                }
                if (!drawn) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void firstStartAsksForSoundStoresTheDefaultNameAndShowsTheMenu() {
        Phone.startToMenu(true);

        assertEquals(1, PD.cfg[0]);
        byte[] stored = RecordStorage.readBytes("PD.CONFIG");
        int[] name = Main.font.toIndices("PLAYER");
        // The name fills bytes 5 to 14: "PLAYER" gives six font indices, so bytes 11 to 14 must be
        // 0.
        for (int i = 0; i < 10; i++) {
            assertEquals(i < name.length ? name[i] : 0, stored[5 + i]);
        }
        // No saved game hides item 0; Bluetooth loads and SiteURL is set, so 2 and 7 show.
        assertArrayEquals(new boolean[] {false, true, true, true, true, true, true, true}, Dialog.itemEnabled);
        assertEquals(1, Dialog.selectedItem);
        for (int i = 1; i < 8; i++) {
            assertTrue(Dialog.itemY[i] > Dialog.menuTop && Dialog.itemY[i] < 320);
        }
        Phone.waitFor("each item drawn on its row", StartTest::itemsDrawn);
        assertFalse(PD.noSettings);
    }
}
