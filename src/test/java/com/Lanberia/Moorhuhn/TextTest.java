package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.BitmapCanvas;
import unnamed.GameEngine;
import unnamed.MenuTable;
import unnamed.Renderer;
import unnamed.Sprite;

/** Text and code pages, on the shipped text.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTest {
    private Sprite font;

    @Before
    public void setUp() {
        Moorhuhn.instance = Robolectric.buildActivity(Moorhuhn.class).get();
        Moorhuhn.appContext = Moorhuhn.instance;
        GameEngine.resources = Moorhuhn.instance.getResources();
        CLevel.levelReady = false;
        CLevel.levelLoaded = false;
        CLevel.inTransition = false;
        CLevel.resetTextState();
        MenuTable.reset();
        // the placeholder sprite bank holds one font table
        new Renderer("sprites", false);
        font = CLevel.fontTables[0];
        // an empty path falls back to text.txt
        assertTrue(CLevel.loadText(""));
        assertEquals("text.txt", CLevel.textHolder);
    }

    private int width(String s) {
        CLevel.charShift = 0;
        return font.stringWidth(s.toCharArray(), 0, -1);
    }

    @Test
    public void loadsMeasuresAndEditsEntries() {
        assertEquals("Hello", CLevel.getString(0));
        assertEquals("Score: ^", CLevel.getString(1));
        // code page bytes come back as their letters
        assertEquals("Zażółć gęślą jaźń", CLevel.getString(4));
        int hello = CLevel.getAdvance(0);
        assertEquals(width("Hello") - font.getSpacing(0), hello);
        assertTrue(hello > 0 && CLevel.getAdvance(4) > hello);
        assertEquals(2 * font.getHeight(), CLevel.getAdvanceY(2));
        // "quick " is cut out and the entry is measured again
        int before = CLevel.getAdvance(3);
        CLevel.deleteChars(3, 4, 10);
        assertEquals("The brown $(ANIMAL) jumps over the lazy dog", CLevel.getString(3));
        assertTrue(CLevel.getAdvance(3) < before);
        // deleting nothing at an entry's end leaves the next entry whole
        CLevel.deleteChars(0, 5, 5);
        assertEquals("Hello", CLevel.getString(0));
        assertEquals("Score: ^", CLevel.getString(1));
        // a letter typed after an entry fits where the entry has room, and not past a full one
        CLevel.setEntryChar(3, 43, '!');
        assertEquals("The brown $(ANIMAL) jumps over the lazy dog!", CLevel.getString(3));
        CLevel.setEntryChar(0, 5, '!');
        assertEquals("Hello", CLevel.getString(0));
        assertEquals("Score: ^", CLevel.getString(1));
        // a slot past the text is reported, not thrown
        GameEngine.errorMessage = "";
        CLevel.setTextSlot(40, "x");
        assertTrue(GameEngine.errorMessage, GameEngine.errorMessage.startsWith("String number is invalid"));
        // a minus sign widens a number
        assertEquals(2 * font.charWidth('0') - font.getSpacing(0) + font.charWidth('-'),
                CLevel.measureNumber(-42, 0) & 0xffff);
    }

    @Test
    public void wrapsAtWidthAndLineBreaks() {
        CLevel.putOverride("ANIMAL", "fox");
        int max = width("The quick brown fox");
        // one line per slot, counting up from slot -30
        int lines = CLevel.wrapTextLines(0, -30, 3, max);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            String line = CLevel.getString(-30 + i);
            assertTrue(line, width(line) <= max);
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertTrue(lines > 1);
        assertEquals("The quick brown fox jumps over the lazy dog", joined.toString());
        // flag 2 breaks at '|', without it '|' is a space
        assertEquals(2, CLevel.wrapTextLines(2, -10, 2, 1000));
        assertEquals("First line", CLevel.getString(-10));
        assertEquals("Second line", CLevel.getString(-9));
        assertEquals(1, CLevel.wrapTextLines(0, -10, 2, 1000));
        assertEquals("First line Second line", CLevel.getString(-10));
        // fitsWidth cuts before the overflowing letter; markers' arguments take no width
        CLevel.setTextSlot(-20, "\u00a44\u00aa0Hello");
        assertEquals(1, CLevel.fitsWidth(-20, width("Hell")));
        assertEquals("\u00a44\u00aa0Hell", CLevel.getString(-20));
    }

    /** Left and right ink columns and the top and bottom ink rows, of pixels that are not black. */
    private static int[] ink(Bitmap bmp) {
        int[] box = {bmp.getWidth(), -1, bmp.getHeight(), -1};
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                if ((bmp.getPixel(x, y) & 0xffffff) != 0) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.max(box[1], x);
                    box[2] = Math.min(box[2], y);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    private static Bitmap blank() {
        Bitmap bmp = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        return bmp;
    }

    @Test
    public void drawsFormattedTextWhereAligned() {
        int text = width("Score: 250");
        // right-aligned on x 200, top on y 20
        Bitmap bmp = blank();
        CLevel.drawFormattedText(new BitmapCanvas(bmp), 0, 200, 20, 2, 0, 1, 250);
        int[] box = ink(bmp);
        assertTrue(box[1] <= 201 && box[1] >= 200 - 4);
        assertTrue(box[0] <= 200 - width("Score: 25"));
        assertTrue(box[2] >= 20 && box[3] < 20 + font.getHeight());
        // left-aligned on x 10 and centred on y 40
        bmp = blank();
        CLevel.drawFormattedText(new BitmapCanvas(bmp), 0, 10, 40, 0, 1, 1, 250);
        box = ink(bmp);
        assertTrue(box[0] >= 10 && box[0] <= 14);
        assertTrue(box[1] >= 10 + width("Score: 25") && box[1] < 10 + text);
        assertTrue(box[2] >= 40 - font.getHeight() / 2 - 1 && box[3] <= 40 + font.getHeight() / 2);
    }

    @Test
    public void drawsPaddedNumber() {
        int cell = font.charWidth('0');
        Bitmap bmp = blank();
        CLevel.drawNumber(new BitmapCanvas(bmp), 0, 10, 10, 0, 0, 42, 5, 1);
        int[] zeros = ink(bmp);
        bmp = blank();
        CLevel.drawNumber(new BitmapCanvas(bmp), 0, 10, 10, 0, 0, 42, 5, 0);
        int[] spaces = ink(bmp);
        // "00042" and "   42" end alike; the zeros start in the first cell
        assertEquals(zeros[1], spaces[1]);
        assertTrue(zeros[0] < 10 + cell && zeros[1] > 10 + 4 * cell && zeros[1] <= 10 + 5 * cell);
        assertTrue(spaces[0] >= 10 + 3 * cell);
        // "-042" starts with the sign, as "-1" does
        Bitmap negative = blank();
        CLevel.drawNumber(new BitmapCanvas(negative), 0, 10, 10, 0, 0, -42, 4, 1);
        Bitmap sign = blank();
        CLevel.drawNumber(new BitmapCanvas(sign), 0, 10, 10, 0, 0, -1, 2, 1);
        for (int x = 0; x < font.charWidth('-'); x++) {
            for (int y = 0; y < 80; y++) {
                assertEquals(sign.getPixel(10 + x, y), negative.getPixel(10 + x, y));
            }
        }
    }

    @Test
    public void codePagesRoundTrip() {
        String codes = CLevel.convertCyrillic("Żółć Řeč Да");
        assertEquals("\u00ae\u00f3\u0091\u0083 \u0098e\u0085 \u00c4\u00e0", codes);
        // Polish and Czech letters come back; Cyrillic codes keep their byte
        assertEquals("Żółć Řeč \u00c4\u00e0", CLevel.toAscii(codes));
        for (char ch : "ĄąĆćČčĘęĚěŁłŃńŇňŘřŚśŠšŮůŹźŻżŽž".toCharArray()) {
            char code = CLevel.convertCyrillic(String.valueOf(ch)).charAt(0);
            assertEquals(code, CLevel.toFontChar(ch));
            assertEquals(ch, CLevel.mapExtendedChar(code));
        }
        for (char code = 127; code < 256; code++) {
            char ch = CLevel.mapExtendedChar(code);
            assertEquals(ch, CLevel.mapExtendedChar(CLevel.toFontChar(ch)));
        }
    }
}
