/*
 * Checks the support classes inside the running host, which @BeforeClass starts once so Main.font
 * and record storage exist. It covers FontTable measuring, character mapping and wrapping,
 * SpriteTable lookups, RecordStorage's single record per store, PD's reset of short records, and
 * GameScreen's key bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts under the menus and the game, each checked inside the running host. */
public class PartsTest {

    @BeforeClass
    public static void startToTheMenu() {
        Phone.startToMenu(false);
    }

    /**
     * Raw character codes, the input form that the int[] overloads of toIndices and splitLines
     * take here.
     */
    private static int[] codes(String text) {
        int[] t = new int[text.length()];
        for (int i = 0; i < t.length; i++) {
            t[i] = text.charAt(i);
        }
        return t;
    }

    @Test
    public void fontTableMeasuresMapsUnknownCharactersToTheSpaceAndWrapsAtWords() {
        FontTable font = Main.font;
        int[] ab = font.toIndices("AB");
        assertEquals(font.widths[ab[0]] + font.widths[ab[1]], font.measureWidth(ab));
        // Index 999 lies outside the width table and adds nothing to the width.
        assertEquals(font.widths[ab[0]], font.measureWidth(new int[] {ab[0], 999}));
        // é has no glyph and maps to index 0, the space.
        assertArrayEquals(new int[] {ab[0], 0, ab[1]}, font.toIndices(codes("A\u00e9B")));

        // '~' forces a line break even though "ABAB" would fit in 228.
        assertEquals(2, font.splitLines(codes("AB~AB"), 228).length);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("WORD ");
        }
        int[][] lines = font.splitLines(codes(text.toString()), 100);
        int[] word = font.toIndices("WORD");
        int words = 0;
        for (int i = 0; i < lines.length; i++) {
            // Each line's width plus one unit per glyph stays under 100.
            assertTrue(font.measureWidth(lines[i]) + lines[i].length < 100);
            // Each line holds whole words, with spaces only between or after them.
            for (int j = 0; j < lines[i].length; j++) {
                // A non-zero glyph starts a word; its four glyphs are compared and then skipped.
                if (lines[i][j] != 0) {
                    assertArrayEquals(word, java.util.Arrays.copyOfRange(lines[i], j, j + 4));
                    j += 3;
                    words++;
                }
            }
        }
        assertTrue(lines.length > 1);
        assertEquals(20, words);
        // A word wider than the line is broken inside.
        lines = font.splitLines(codes("WWWWWWWWWWWWWWWWWWWWWWWW"), 100);
        assertTrue(lines.length > 1);
        int[] all = new int[0];
        for (int i = 0; i < lines.length; i++) {
            all = FontTable.concat(all, lines[i]);
        }
        assertArrayEquals(font.toIndices("WWWWWWWWWWWWWWWWWWWWWWWW"), all);
    }

    @Test
    public void spriteTableReadsTheTextTableAndStaysEmptyWithoutItsFile() {
        // Entry 11 holds "OK": raw codes without a font, glyph indices with one.
        assertArrayEquals(codes("OK"), new SpriteTable("game", null).getEntry(11));
        assertArrayEquals(Main.font.toIndices("OK"), new SpriteTable("game", Main.font).getEntry(11));
        // A missing file gives an empty table whose lookups return null.
        SpriteTable missing = new SpriteTable("missing", null);
        assertEquals(0, missing.count);
        assertNull(missing.getEntry(11));
    }

    @Test
    public void recordStorageKeepsOneRecordPerStore() throws Exception {
        RecordStorage.writeBytes("TEST", new byte[] {1, 2});
        // The second write replaces the first, so the store still holds one record.
        RecordStorage.writeBytes("TEST", new byte[] {3});
        assertArrayEquals(new byte[] {3}, RecordStorage.readBytes("TEST"));
        RecordStore store = RecordStore.openRecordStore("TEST", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        RecordStorage.deleteStore("TEST");
        assertTrue(!RecordStorage.hasRecords("TEST"));
    }

    @Test
    public void pdResetsAShortSettingsRecordAndAShortWinsRecord() throws Exception {
        // Five bytes is shorter than the 15-byte settings, and 12 bytes is shorter than the
        // 32-byte wins.
        RecordStorage.writeBytes("PD.CONFIG", new byte[] {1, 1, 1, 1, 4});
        ByteArrayOutputStream wins = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wins);
        for (int i = 0; i < 3; i++) {
            out.writeInt(7);
        }
        RecordStorage.writeStream("PD.WINS", wins);
        // The constructor reloads the static cfg and wins, resetting both: cfg[0] becomes 0,
        // cfg[4] becomes 2, noSettings is set and all wins are zero.
        new PD();
        assertEquals(15, PD.cfg.length);
        assertEquals(0, PD.cfg[0]);
        assertEquals(2, PD.cfg[4]);
        assertTrue(PD.noSettings);
        assertArrayEquals(new int[8], PD.wins);
    }

    @Test
    public void gameScreenSetsAKeyBitForEachKeyAndClearsThemAllOnRelease() {
        GameScreen screen = new GameScreen();
        // Pairs of key code and expected bit: each digit key gives the same bit as the negative
        // code beside it, and code 42 gives none.
        int[][] bits = {{-3, 4}, {'4', 4}, {-4, 0x20}, {'6', 0x20}, {-1, 2}, {'2', 2}, {-2, 0x40}, {'8', 0x40},
            {-5, 0x100}, {'5', 0x100}, {-6, 0x2000}, {-7, 0x4000}, {42, 0}};
        for (int[] key : bits) {
            screen.keyPressed(key[0]);
            assertEquals(key[1], screen.getKeyStates());
            screen.keyReleased(key[0]);
            assertEquals(0, screen.getKeyStates());
        }
        screen.keyPressed(-3);
        screen.keyPressed(-5);
        // Held keys combine: 4 | 0x100.
        assertEquals(0x104, screen.getKeyStates());
        screen.keyPressed(42);
        // Code 42 sets starKey even though it adds no bit.
        assertTrue(screen.starKey && !screen.leftKey);
    }
}
