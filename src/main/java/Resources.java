import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * The 13 px wide, 12 px tall glyphs of the characters above 1071, which the sprite fonts do
 * not hold.
 */
public final class Resources {

    /** Character codes, ascending. */
    private char[] codes;
    /** Twelve rows per glyph, top first; bit 15 is the leftmost of the 13 columns. */
    private short[] rows;

    /**
     * Reads "/FL12": a big-endian unsigned 16-bit glyph count, then for each glyph, in
     * ascending code order, its character code and its 12 rows, all big-endian 16-bit.
     */
    public void load(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        int n = in.readUnsignedShort();
        codes = new char[n];
        rows = new short[n * 12];
        for (int i = 0; i < n; i++) {
            codes[i] = in.readChar();
            for (int r = 0; r < 12; r++) {
                rows[i * 12 + r] = in.readShort();
            }
        }
    }

    /** Draws the glyph of c with its top left at (x, y) in the current colour; an unknown c draws nothing. */
    public void drawChar(Graphics g, char c, int x, int y) {
        int lo = 0;
        int hi = codes.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (codes[mid] < c) {
                lo = mid + 1;
            } else if (codes[mid] > c) {
                hi = mid - 1;
            } else {
                for (int r = 0; r < 12; r++) {
                    int bits = rows[mid * 12 + r];
                    for (int col = 0; col < 13; col++) {
                        if ((bits << col & 0x8000) != 0) {
                            int start = col;
                            while (col < 12 && (bits << (col + 1) & 0x8000) != 0) {
                                col++;
                            }
                            g.fillRect(x + start, y + r, col - start + 1, 1);
                        }
                    }
                }
                return;
            }
        }
    }
}
