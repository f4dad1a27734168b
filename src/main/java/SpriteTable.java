/*
 * Loads numbered entries from a .srs resource: a 16-bit count, then for each entry a 16-bit id, a
 * 16-bit length and that many bytes. When a font is given each entry becomes glyph indices through
 * its toIndices, ready for drawing; getEntry looks an entry up by id.
 */
import java.io.DataInputStream;

public final class SpriteTable {

    public int count = 0;
    public int[] ids = null;
    public int[][] data = null;

    public SpriteTable(String name, FontTable font) {
        DataInputStream s = null;
        try {
            // A font that failed to load leaves the table empty with count 0.
            if (font == null || font.loaded) {
                s = new DataInputStream(
                        getClass().getResourceAsStream("/" + name + ".srs"));

                count = s.readUnsignedShort();
                ids = new int[count];
                data = new int[count][];

                for (int i = 0; i < count; i++) {
                    ids[i] = s.readUnsignedShort();
                    int[] t = new int[s.readUnsignedShort()];

                    for (int j = 0; j < t.length; j++) {
                        t[j] = s.readUnsignedByte();
                    }

                    if (font != null) {
                        data[i] = font.toIndices(t);
                    } else {
                        data[i] = t;
                    }
                }
            }
        } catch (Exception e) {
            // A read failure drops everything read so far.
            clear();
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    public final void clear() {
        ids = null;
        data = null;
        count = 0;
    }

    public final int[] getEntry(int id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return data[i];
            }
        }
        // Null when the id is absent; with duplicate ids the first one wins.
        return null;
    }
}
