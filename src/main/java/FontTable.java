/*
 * Loads a bitmap font from a .tab table and a .png image and measures, draws and wraps text with
 * it. Glyphs sit side by side in the image, each at an x offset equal to the sum of the widths
 * before it, and the image stacks rows equal-height bands that callers pick by frame. Character
 * codes are mapped to glyph indices by toIndices, and those index arrays feed measureWidth,
 * drawGlyphs and concat; splitLines takes raw codes and returns lines of indices. The mapping and
 * drawing methods return null, 0 or nothing when loading failed.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontTable {

    public Image image;
    public int frameHeight, rows, spacing = 0, minWidth, glyphCount;
    /**
     * Per glyph, indexed alike: x position in the image, pixel width and the character code it
     * stands for.
     */
    public int[] offsets, widths, codes;
    public boolean loaded = false;

    public static final int dirDeltas[] = {-1, 0, 1, 0};

    public FontTable(String name) {
        DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/" + name + ".tab"));

        try {
            // Table layout: row count, glyph count, one code byte per glyph, then one width byte
            // per glyph.
            rows = s.readUnsignedByte();
            glyphCount = s.readUnsignedByte();

            codes = new int[glyphCount];

            for (int i = 0; i < codes.length; i++) {
                codes[i] = s.readUnsignedByte();
            }

            offsets = new int[glyphCount];
            widths = new int[glyphCount];

            int pos = 0;
            // Ends as the narrowest glyph width, or stays 100 with no glyphs; splitLines sizes its
            // line buffer from it.
            minWidth = 100;
            for (int i = 0; i < glyphCount; i++) {
                // Offsets accumulate the widths, so widths 3, 5, 4 give offsets 0, 3, 8.
                offsets[i] = pos;
                widths[i] = s.readUnsignedByte();

                if (widths[i] < minWidth) {
                    minWidth = widths[i];
                }
                pos += widths[i];
            }

            image = Image.createImage("/" + name + ".png");
            frameHeight = image.getHeight() / rows;
            loaded = true;
        } catch (Exception e) {
            // A missing resource or short table leaves the font unloaded with its arrays cleared.
            clear();
            loaded = false;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    public final void clear() {
        image = null;
        offsets = null;
        widths = null;
        codes = null;
    }

    public final int[] toIndices(int[] charCodes) {
        if (!loaded) {
            return null;
        }

        int[] t = new int[charCodes.length];

        for (int i = 0; i < t.length; i++) {
            // Codes not in the table map to index 0.
            t[i] = 0;

            for (int j = 0; j < glyphCount; j++) {
                if (charCodes[i] == codes[j]) {
                    t[i] = j;
                    break;
                }
            }
        }

        return t;
    }

    public final int[] toIndices(String text) {
        if (!loaded) {
            return null;
        }
        int[] t = new int[text.length()];

        for (int i = 0; i < t.length; i++) {
            t[i] = 0;

            for (int j = 0; j < glyphCount; j++) {
                if (text.charAt(i) == codes[j]) {
                    t[i] = j;
                    break;
                }
            }
        }
        return t;
    }

    /**
     * A null first array gives null, and a null second array returns the first unchanged.
     */
    public static int[] concat(int[] a, int[] b) {
        if (a == null) {
            return null;
        } else if (b == null) {
            return a;
        }

        int[] t = new int[a.length + b.length];
        int pos = 0;
        for (int i = 0; i < a.length; i++) {
            t[pos++] = a[i];
        }
        for (int i = 0; i < b.length; i++) {
            t[pos++] = b[i];
        }
        return t;
    }

    public final int measureWidth(int[] indices) {
        if (!loaded) {
            return 0;
        }

        int size = 0;
        int t = indices.length;
        for (int i = 0; i < t; i++) {
            if (indices[i] > -1 && indices[i] < glyphCount) {
                size += widths[indices[i]] + spacing;
            }
        }
        // Spacing follows every glyph and the last one is taken off: widths 3 and 5 with spacing 1
        // give 9. Out-of-range indices add nothing.
        return (size > 0) ? (size - spacing) : size;
    }

    public final void drawGlyph(Graphics g, int x, int y, int frame, int lIndex) {
        if (!loaded) {
            return;
        }

        int lOffset = frame * frameHeight;
        // Clips to one glyph cell and draws the whole image shifted so that glyph's column and the
        // chosen frame row land at (x, y); the clip stays set afterwards.
        g.setClip(x, y, widths[lIndex], frameHeight);
        g.drawImage(image, x - offsets[lIndex], (y - lOffset), 0);
    }

    public final void drawGlyphs(Graphics g, int x, int y, int frame, int lIndices[]) {
        if (!loaded || lIndices == null) {
            return;
        }

        int textLen = lIndices.length;
        int lPosition = x;
        int lOffset = frame * frameHeight;

        for (int i = 0; i < textLen; i++) {
            // Unlike measureWidth, indices are not range-checked here.
            g.setClip(lPosition, y, widths[lIndices[i]], frameHeight);
            g.drawImage(image, lPosition - offsets[lIndices[i]], (y - lOffset), 0);
            lPosition += widths[lIndices[i]] + spacing;
        }
    }

    /**
     * Wraps raw character codes into lines of glyph indices, counting each glyph as its width plus
     * 1 and keeping each line's total below maxWidth. A '~' forces a line end, and any code
     * mapping to index 0 counts as a break between words.
     */
    public final int[][] splitLines(int[] text, int maxWidth) {
        Vector lineList = new Vector();

        int textLen = text.length;
        // Each stored glyph costs more than minWidth, so a line holds at most maxWidth / minWidth
        // of them and this buffer can't overflow.
        int[] word = new int[1 + maxWidth / minWidth];
        int size = 0;
        int length = 0;
        int wordLen = 0;
        int wordPos = 0;
        // Counts word breaks seen on the current line, not finished lines.
        int lines = 0;
        boolean isFirst = true;

        for (int i = 0; i < textLen; i++) {
            boolean lineEnd = false;
            int val = text[i];
            int lIndex = 0;

            if (val == '~') {
                lineEnd = true;
            } else {
                for (int c = 0; c < glyphCount; c++) {
                    if (val == codes[c]) {
                        lIndex = c;
                        break;
                    }
                }

                if (lIndex == 0) {
                    isFirst = true;
                    wordLen = 0;
                    lines++;
                } else {
                    if (isFirst) {
                        isFirst = false;
                        wordPos = i;
                    }
                    wordLen++;
                }

                val = widths[lIndex] + 1;
                if (length + val < maxWidth) {
                    word[size] = lIndex;
                    size++;
                    length += val;
                } else {
                    // A break glyph that doesn't fit is dropped rather than carried to the next
                    // line.
                    lineEnd = true;

                    // wordLen already includes the glyph that didn't fit, so after a break the
                    // loop drops the word's stored glyphs plus the break before it, and i returns
                    // to the word's start for the next line. With maxWidth 20 and every glyph
                    // costing 5, in "ab cd" the c reaches 20 at total 15, so the line is "ab" and
                    // the next starts at c. A word with no break before it on the line is cut,
                    // retrying only the glyph that didn't fit.
                    if (wordLen > 0) {
                        i--;
                        if (lines > 0) {

                            i = wordPos - 1;

                            do {
                                size--;
                                length -= widths[word[size]] + 1;
                            } while (--wordLen > 0);
                        }
                    }
                }
            }

            if (lineEnd) {
                val = size;
                int[] temp = new int[val];
                for (int c = 0; c < val; c++) {
                    temp[c] = word[c];
                }
                lineList.addElement(temp);

                size = 0;
                length = 0;
                isFirst = true;
                wordLen = 0;
                lines = 0;
            }
        }

        // Flushes the last unfinished line.
        if (size > 0) {
            int[] temp = new int[size];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = word[i];
            }
            lineList.addElement(temp);
        }

        int[][] linesArray = new int[lineList.size()][];
        for (int i = 0; i < linesArray.length; i++) {
            linesArray[i] = (int[]) lineList.elementAt(i);
        }

        lineList.removeAllElements();

        System.gc();
        return linesArray;
    }
}
