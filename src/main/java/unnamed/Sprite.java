/*
 * A font table (CLevel.fontTables): character widths, line height, baseline and the drawing of
 * character runs. Glyphs come from the sprite bank when it gives glyph images (image i draws font
 * code startChar + i, CLevel.toFontChar gives a character's code); otherwise they are drawn with
 * the machine's typeface through android Paint.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import java.util.HashMap;

import com.Lanberia.Moorhuhn.CLevel;

public class Sprite {
    /** First font code of the glyph images, and how many there are (opcode 21). */
    public int startChar = 32;
    public int charCount = 224;
    /** Blank columns on each side of a glyph image, left out of its advance. */
    public int marginX;
    /** Pixels between characters; the character shift (CLevel.charShift) is added to it. */
    public int charSpace = 1;
    /** Moves the text up from its aligned position. */
    public int yOffset;

    private final Bitmap[] glyphs;
    private final Paint paint;
    private final int height;
    private final int baseline;
    private final HashMap<Character, Bitmap> drawn = new HashMap<>();

    /** A font of the machine's typeface, size pixels high, in colour (ARGB). */
    public Sprite(int size, int color) {
        glyphs = null;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        baseline = (int) Math.ceil(-metrics.ascent);
        height = Math.max(1, baseline + (int) Math.ceil(metrics.descent));
    }

    /** A font from the sprite bank's glyph images for codes startChar on, baseline from the top. */
    public Sprite(Bitmap[] glyphs, int startChar, int baseline) {
        this.glyphs = glyphs;
        this.paint = null;
        this.startChar = startChar;
        this.charCount = glyphs.length;
        this.baseline = baseline;
        int h = 0;
        for (Bitmap glyph : glyphs) {
            if (glyph != null) {
                h = Math.max(h, glyph.getHeight());
            }
        }
        this.height = h;
    }

    public int getHeight() {
        return height;
    }

    /** Distance from the top of a line to its baseline. */
    public int getBaseline() {
        return baseline;
    }

    /** Space after each character at the given character shift. */
    public int getSpacing(int shift) {
        return charSpace + shift;
    }

    public int charWidth(char ch) {
        return charWidth((int) ch);
    }

    /** Advance of a character with the current character shift; 0 for a character with no glyph. */
    public int charWidth(int ch) {
        Bitmap glyph = glyph((char) ch);
        if (glyph == null) {
            return 0;
        }
        return glyph.getWidth() - 2 * marginX + getSpacing(CLevel.charShift);
    }

    /** Width of length characters from offset; a negative length runs to the end of the array. */
    public int stringWidth(char[] chars, int offset, int length) {
        int end = length < 0 ? chars.length : offset + length;
        int width = 0;
        for (int i = offset; i < end; i++) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    /**
     * Draws length characters from offset with the line's vertical middle at y, starting at x, and
     * returns the x after the last one. With fixed set every character takes the width of '0' and
     * is centred in it.
     */
    public int drawChars(Font g, char[] chars, int offset, int length, int x, int y, boolean fixed) {
        int top = y - (height >> 1);
        int cell = fixed ? charWidth('0') : 0;
        for (int i = offset; i < offset + length; i++) {
            char ch = chars[i];
            int advance = charWidth(ch);
            Bitmap glyph = glyph(ch);
            if (glyph != null) {
                int left = x - marginX + (fixed ? (cell - advance) >> 1 : 0);
                g.drawBitmap(glyph, left, top, 0, true);
            }
            x += fixed ? cell : advance;
        }
        return x;
    }

    /**
     * Glyph of a character. Text holds the characters that loadText widened through
     * CLevel.mapExtendedChar, and sendNamedCommand leaves font codes 127 to 255 in it; those codes
     * are widened here the same way, so both draw the same letter.
     */
    private Bitmap glyph(char ch) {
        char shown = ch < 256 ? CLevel.mapExtendedChar(ch) : ch;
        if (glyphs != null) {
            int index = CLevel.toFontChar(shown) - startChar;
            return index >= 0 && index < charCount && index < glyphs.length ? glyphs[index] : null;
        }
        if (shown < ' ') {
            return null;
        }
        Bitmap glyph = drawn.get(shown);
        if (glyph == null) {
            String text = String.valueOf(shown);
            int width = Math.max(1, Math.round(paint.measureText(text)));
            glyph = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(glyph).drawText(text, 0, baseline, paint);
            drawn.put(shown, glyph);
        }
        return glyph;
    }

    /** Drops the glyph images drawn for the fonts in CLevel.fontTables. */
    public static void clearAll() {
        if (CLevel.fontTables != null) {
            for (Sprite font : CLevel.fontTables) {
                if (font != null) {
                    font.drawn.clear();
                }
            }
        }
    }
}
