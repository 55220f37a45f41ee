/**
 * Renders text from a glyph strip image, mapping character codes through a lookup table built at
 * construction to glyph indices whose advances and strip offsets come from the supplied width
 * array. The draw overloads all end in the indexed char-array draw, and drawAligned shifts x by
 * textWidth before delegating to it. wrap uses charWidth to split text into lines no wider than a
 * limit. letterSpacing, set by setLetterSpacing, is subtracted after every glyph in draw and wrap,
 * so a positive value tightens the text.
 */
public class BitmapFont {

    private byte[] advances;
    private short[] offsets;
    private byte lineHeight;
    private short baseIndex;
    private int letterSpacing;
    /**
     * Indexed by character code 0..254; holds the glyph index, or -1 for characters the font
     * lacks, which draw skips and charWidth treats as width 0.
     */
    private int[] charMap = new int[255];
    private boolean fixedWidth;

    public BitmapFont(short baseIndex, byte[] actualWidths, byte height, char[] charMap)
    {
        this.baseIndex = baseIndex;
        advances = actualWidths;
        lineHeight = height;
        offsets = new short[advances.length];
        // Offsets are running sums of the preceding widths, giving each glyph's x position in the
        // strip; widths {4,6,5} give offsets {0,4,10}.
        for (int i = 1; i < actualWidths.length; i++) {
            offsets[i] += offsets[i - 1] + actualWidths[i - 1];
        }
        // For each code, stores the position of its first occurrence in the supplied character
        // list; a list {'A','B'} maps code 65 to 0, 66 to 1 and every other code to -1.
        for (int i = 0; i < this.charMap.length; i++) {
            this.charMap[i] = -1;
            for (int j = 0; j < charMap.length; j++) {
                if (i == charMap[j]) {
                    this.charMap[i] = j;
                    break;
                }
            }
        }
    }

    public void draw(DrawSurface renderer, int x, int y, String value)
    {
        draw(renderer, x, y, value.toCharArray(), 0, value.length());
    }

    public void drawAligned(DrawSurface renderer, int x, int y, String value, byte alignmentProperty)
    {
        drawAligned(renderer, x, y, value.toCharArray(), 0, value.length(), alignmentProperty);
    }

    public void draw(DrawSurface renderer, int x, int y, char[] value)
    {
        draw(renderer, x, y, value, 0, value.length);
    }

    public void drawAligned(DrawSurface renderer, int x, int y, char[] value, byte alignmentProperty)
    {
        drawAligned(renderer, x, y, value, 0, value.length, alignmentProperty);
    }

    public void draw(DrawSurface renderer, int x, int y, char[] value, int index, int length)
    {
        renderer.resetClip();
        for (int i = index; i < index + length; i++) {
            // Characters at or above the table size, or unmapped, are skipped without advancing x.
            if (!(value[i] >= charMap.length || charMap[value[i]] == -1)) {
                if (fixedWidth) {
                    renderer.drawImage(baseIndex + charMap[value[i]], x, y);
                } else {
                    // Draws a window of the strip image that is one glyph wide and one line high,
                    // shifted left by the glyph's offset so that glyph lands at x.
                    renderer.drawImageRegion(baseIndex, x, y, advances[charMap[value[i]]],
                            lineHeight, -offsets[charMap[value[i]]], 0);
                }
                // The advance is the glyph width minus letterSpacing; with widths 5 and 6 and
                // spacing 1, the second glyph starts 4 pixels after the first.
                x += advances[charMap[value[i]]] - letterSpacing;
            }
        }
        renderer.resetClip();

    }

    public void drawAligned(DrawSurface renderer, int x, int y, char[] value, int index, int length, byte align)
    {
        // Align 1 centres the text on x and 2 right-aligns it at x; any other value keeps x as the
        // left edge. Centring a 40-pixel string at x 88 starts drawing at 68.
        switch (align) {
            case 1:
                x -= textWidth(value, index, length) / 2;
                break;
            case 2:
                x -= textWidth(value, index, length);
                break;
            default:
                break;
        }
        draw(renderer, x, y, value, index, length);
    }

    public int charWidth(char character)
    {
        return character >= charMap.length ? 0 : charMap[character] == -1
                ? 0 : advances[charMap[character]];
    }

    public int textWidth(char[] value)
    {
        return textWidth(value, 0, value.length);
    }

    public int textWidth(char[] value, int index, int length)
    {
        int ret = 0;
        for (int i = index; i < length + index; i++) {
            int w = charWidth(value[i]);
            if (w != -1) {
                ret += w;
            }
        }
        // Subtracts the spacing once per gap between glyphs, matching the x advance in draw:
        // widths 5, 6 and 7 with spacing 1 give 18 - 2 = 16.
        if (length > 0) {
            ret -= (length - 1) * letterSpacing;
        }
        return ret;
    }

    public int textWidth(String value)
    {
        return textWidth(value.toCharArray());
    }

    public int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Returns one string per line; the passed array is changed in place, each newline replaced by
     * a space that stays at the end of its line.
     */
    public String[] wrap(char[] value, int maxWidth)
    {
        int[] lineEnds = new int[value.length];
        int lineCount = 0;
        int i = 0; //start of the current line
        while (i < value.length) {            //wrap text
            int lastSpace = 0; //make sure last word fits, break line at word boundary
            int width = 0;
            int j;
            // Scans forward from the line start, accumulating width until a newline, the width
            // limit or the end of the text.
            for (j = i; j < value.length; j++) {
                if (value[j] == '\n') {
                    value[j] = ' ';
                    lineEnds[lineCount++] = j + 1;
                    i = j + 1;
                    break;
                }
                // Each character costs its width minus letterSpacing, which is one spacing more
                // per line than textWidth subtracts for the same characters.
                width += charWidth(value[j]) - letterSpacing;
                if (width > maxWidth) {
                    //text width exceeds one line, break this line
                    if (lastSpace > i) {
                        //break at last space
                        i = lastSpace + 1; //lastSpace points to char before word needing to start
                        lineEnds[lineCount++] = lastSpace + 1;
                    } else {
                        //word too long to fit on one line; break word, keeping at least one character
                        i = Math.max(j, i + 1);
                        lineEnds[lineCount++] = i;
                    }
                    break;
                } else {
                    if (value[j] == ' ') {
                        lastSpace = j;
                    }
                }
            }
            // Only a scan that reaches the end leaves the outer loop; a newline or an overflow
            // restarts it at the new line start.
            if (j == value.length) {
                //reached the end of the text
                break;
            }
        }
        // When the text did not end exactly on a break, the rest becomes the last line.
        if (i != value.length) {
            //if not terminated string after break, add end index
            lineEnds[lineCount++] = value.length;
        }
        String[] wrappedString = new String[lineCount];
        int prev = 0;
        for (i = 0; i < wrappedString.length; i++) {
            // Each line runs from the previous end to its own end, so a breaking space stays at
            // the tail of the line it ends.
            wrappedString[i] = new String(value, prev, lineEnds[i] - prev);
            prev = lineEnds[i];
        }
        return wrappedString;
    }

    public void setLetterSpacing(int spacing)
    {
        letterSpacing = spacing;
    }
}
