package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import unnamed.BitmapCanvas;
import unnamed.GameEngine;
import unnamed.Renderer;

/**
 * The draw-command stream: the writers append commands, renderAll draws them with the level's
 * sprite bank (res/raw/rspritesidx: sprite 0 a red 8x8 square with its origin in the middle, 1 a
 * green disc, 2 a blue 4x8 bar with its origin top left, image 0 a yellow 16x16 square, font 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTest {
    private static final int BLACK = Color.BLACK, RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE,
            YELLOW = Color.YELLOW, WHITE = Color.WHITE;
    private Bitmap out;

    @Before
    public void setUp() {
        GameEngine.resources = RuntimeEnvironment.getApplication().getResources();
        Moorhuhn.instance = Robolectric.buildActivity(Moorhuhn.class).get();
        Moorhuhn.appContext = Moorhuhn.instance;
        Moorhuhn.running = true;
        GameEngine.errorMessage = "";
        CLevel.screenWidth = 64;
        CLevel.screenHeight = 48;
        CLevel.hasSprites = false;
        CLevel.tilesetName = "tileset";
        CLevel.tilesetPaletteName = null;
        CLevel.mapName = "tilemap";
        CLevel.levelResourceName = "sprites";
        CLevel.loadedNameHashes[2] = 0;                  // a fresh bank each time
        CLevel.allocateStream();
        CLevel.resetCursor();
        CLevel.loadLevel(0, 0);
        assertEquals("", GameEngine.errorMessage);
        assertSame(CLevel.levelRenderer, CLevel.defaultDrawer);
        CLevel.layerFilter = 0;
        CLevel.offsetX = 0;
        CLevel.offsetY = 0;
        CLevel.scrollX = 0;
        CLevel.scrollOffset = 0;
        CLevel.fontIndex = 0;
        CLevel.clipLeft = CLevel.clipTop = CLevel.clipRight = CLevel.clipBottom = 0;
        Renderer.scale = 0;
        CLevel.resetCursor();
        out = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        out.eraseColor(BLACK);
    }

    private void render() {
        CLevel.renderAll(new BitmapCanvas(out), false);
        CLevel.resetCursor();
    }

    private static void color(int c) {
        CLevel.colorR = (short) Color.red(c);
        CLevel.colorG = (short) Color.green(c);
        CLevel.colorB = (short) Color.blue(c);
    }

    private void assertPixels(int c, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals("pixel " + xy[i] + "," + xy[i + 1], Integer.toHexString(c),
                    Integer.toHexString(out.getPixel(xy[i], xy[i + 1])));
        }
    }

    private void fillBox(int layer, int x, int y, int c) {
        color(c);
        CLevel.encodeShapeOp(layer, 7, x, y, 2, 2);
    }

    @Test
    public void shapesRectsLinesAndEllipses() {
        color(RED);
        CLevel.encodeShapeOp(0, 7, 2, 2, 6, 4);          // filled box covers 2..7 x 2..5
        color(GREEN);
        CLevel.encodeShapeOp(0, 6, 10, 2, 6, 5);         // outline 10..15 x 2..6
        color(BLUE);
        CLevel.encodeShapeOp(0, 15, 20, 2, 5, 0x7FE);    // line to (25, 0): delta -2 in 11 bits
        color(WHITE);
        CLevel.encodeShapeOp(0, 25, 40, 10, 10, 10);     // filled ellipse around (40, 10)
        CLevel.encodeShapeOp(0, 26, 55, 10, 10, 10);     // ellipse outline around (55, 10)
        color(YELLOW);
        CLevel.writeRectCommand(0, 2, 20, 10, 0, 4);  // line 4 pixels thick to (12, 20)
        CLevel.writeSpriteCommand(0, 8, 20, 30, 10, 8, 0, 0);       // filled oval in 20..29 x 30..37
        CLevel.sendSpriteCommand(0, 9, 40, 30, 10, 8, 0, 0);       // filled and outlined, 40..50 x 30..38
        render();
        assertPixels(RED, 2, 2, 7, 5);
        assertPixels(BLACK, 8, 5, 7, 6, 1, 2, 2, 1);
        assertPixels(GREEN, 10, 2, 15, 2, 15, 6, 10, 6, 12, 6);
        assertPixels(BLACK, 12, 4, 16, 2, 10, 7);
        assertPixels(BLUE, 20, 2, 25, 0);
        assertPixels(BLACK, 26, 0, 19, 2);
        assertPixels(WHITE, 40, 10, 36, 10, 55, 5, 55, 15, 50, 10);
        assertPixels(BLACK, 34, 10, 55, 10);
        assertPixels(YELLOW, 3, 20, 7, 19, 7, 21, 24, 34, 45, 34);
        assertPixels(BLACK, 7, 23, 14, 20, 30, 34, 53, 34);
    }

    @Test
    public void spritesImagesTransformsTintAndAlpha() {
        CLevel.sendTileCommand(0, 0, 10, 10);             // red square, origin in its middle: 6..13
        CLevel.sendPositionCommand(0, 0, 20, 0);          // image 0 at 20..35 x 0..15
        CLevel.writeClockCommand(0, 0, 50, 8, 900, 500, 500, 8, 8);    // image 0 halved about its middle
        CLevel.encodeBitmapRegionOp(0, 0, 0, 20, 4, 0, 4, 16, 0, 1000, 1000, 0, 0);  // its 4x16 part at (0, 20)
        CLevel.encodeBlendSpriteOp(0, 2, 20, 40, 1800, 1000, 1000, 0, 0);  // blue bar turned about its origin
        CLevel.sendColorCommand(255, 0, 255, 0);          // tint: sprites come out green
        CLevel.sendTileCommand(0, 0, 30, 30);
        CLevel.sendColorCommand(0, 0, 0, 0);
        CLevel.writeAlpha(50, 50);                     // half alpha for what follows
        fillBox(0, 40, 30, WHITE);
        CLevel.setStatePair(100, 0, 0);                   // full alpha again
        fillBox(0, 44, 30, WHITE);
        render();
        assertPixels(RED, 6, 6, 13, 13);
        assertPixels(BLACK, 5, 10, 14, 10);
        assertPixels(YELLOW, 20, 0, 35, 15, 46, 4, 53, 11, 0, 20, 3, 35);
        assertPixels(BLACK, 36, 0, 45, 8, 54, 8, 4, 20);
        assertPixels(BLUE, 16, 32, 19, 39);
        assertPixels(BLACK, 20, 40, 15, 36);
        assertPixels(GREEN, 26, 26, 33, 33);
        assertEquals(0x7F, Color.red(out.getPixel(40, 30)), 1);
        assertPixels(WHITE, 44, 30);
    }

    @Test
    public void stateCommandsKeepTheStreamAligned() {
        CLevel.encodeShapeOp(0, 12, 20, 0, 3, 47);     // scissor 20..23 (right edge exclusive at 24)
        CLevel.sendPositionCommand(0, 0, 16, 0);   // image 0 only outside it
        CLevel.encodeShapeOp(0, 13, 1, 2, 3, 4);
        CLevel.writeRegionSave(1);                       // save region
        CLevel.encodeShapeOp(0, 16, 2, 3, 10, 10);     // intersect
        CLevel.encodeShapeOp(0, 10, 0, 0, 1, 1);
        CLevel.encodeShapeOp(0, 11, 0, 0, 1, 1);
        CLevel.encodeFontTableOp(0, 40, 90, 2, 3);         // font table 0
        CLevel.writeIndex(5);
        CLevel.writeLevelModeBits(6);
        CLevel.applySoundSetting(true);
        CLevel.writeDrawMode(0);
        fillBox(0, 0, 40, RED);
        CLevel.drawMode = 5;
        render();
        assertPixels(YELLOW, 16, 0, 19, 15, 24, 0, 31, 15);
        assertPixels(BLACK, 20, 0, 23, 15);
        assertEquals(2, CLevel.regionLeft);
        assertEquals(3, CLevel.regionTop);
        assertEquals(4, CLevel.regionRight);
        assertEquals(6, CLevel.regionBottom);
        assertEquals(1, CLevel.savedRegionLeft);
        assertEquals(40, CLevel.fontTables[0].startChar);
        assertEquals(90, CLevel.fontTables[0].charCount);
        assertEquals(2, CLevel.fontTables[0].marginX);
        assertEquals(3, CLevel.fontTables[0].charSpace);
        assertEquals(6, CLevel.levelModeBits);
        assertTrue(CLevel.flipped);
        assertEquals(0, CLevel.drawMode);
        assertPixels(RED, 0, 40, 1, 41);
        CLevel.writeRegionSave(0);                       // restore
        render();
        assertEquals(1, CLevel.regionLeft);
        assertEquals(4, CLevel.regionRight);
    }

    @Test
    public void textNumbersAndTiles() {
        CLevel.encodeTextOp(0, 5, 2, 8, 0, 0, 0, 42);       // the number 42 in font 0
        CLevel.encodeTextOp(0, 3, 2, 30, 0, 0, 0, 0);       // text entry 0, "Hello"
        CLevel.encodeShapeOp(0, 14, 40, 8, 8, 8);                 // the map's tiles under 40..47 x 8..15
        render();
        assertTrue(lit(0, 0, 30, 16));
        assertTrue(lit(0, 20, 40, 40));
        // the cell (5, 1) holds tile 3, yellow in the shipped tileset; nothing around it is drawn
        assertPixels(YELLOW, 40, 8, 47, 15);
        assertPixels(BLACK, 39, 8, 48, 15, 40, 16, 40, 7);

        // scrolled to map pixel (11, 5): the cell (1, 0), green, shows its last 5 by 3 pixels top left
        CLevel.scrollX = 11;
        CLevel.scrollOffset = 5;
        out.eraseColor(BLACK);
        CLevel.encodeShapeOp(0, 14, 0, 0, 64, 48);
        render();
        assertPixels(GREEN, 0, 0, 4, 2);
        assertPixels(YELLOW, 5, 3);
    }

    private boolean lit(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (out.getPixel(x, y) != BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void layerFilterAndOffsets() {
        CLevel.offsetX = 10;
        CLevel.offsetY = 20;
        CLevel.hasSprites = true;
        CLevel.scrollX = 3;
        CLevel.scrollOffset = 4;
        fillBox(0, 0, 0, RED);       // layer 0: shifted by the offsets to (10, 20)
        fillBox(1, 40, 30, GREEN);   // layer 1: moved by the scroll to (37, 26)
        CLevel.sendTileCommand(0, 1, 0, 0);   // sprites on layer 0 keep their coordinates
        CLevel.layerFilter = 1;      // only layer 0
        render();
        assertPixels(RED, 10, 20, 11, 21);
        assertPixels(GREEN, 3, 3);
        assertPixels(BLACK, 37, 26, 0, 0);
        out.eraseColor(BLACK);
        fillBox(0, 0, 0, RED);
        fillBox(1, 40, 30, GREEN);
        CLevel.layerFilter = 2;      // only the layers above 0
        render();
        assertPixels(GREEN, 37, 26, 38, 27);
        assertPixels(BLACK, 10, 20);
        CLevel.hasSprites = false;
    }

    @Test
    public void overlayDrawsIntoTheImageUntilMinusOne() {
        Bitmap image = CLevel.images[0];
        CLevel.writeTargetImage(0);
        fillBox(0, 4, 4, BLUE);            // into image 0, clipped to its 16x16
        CLevel.encodeShapeOp(0, 7, 14, 14, 20, 20);
        CLevel.writeTargetImage(-1);
        fillBox(0, 40, 40, RED);           // back on the screen
        CLevel.sendPositionCommand(0, 0, 20, 20);
        render();
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(image.getPixel(4, 4)));
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(image.getPixel(15, 15)));
        assertPixels(BLACK, 4, 4, 16, 16);
        assertPixels(RED, 40, 40);
        assertPixels(BLUE, 24, 24, 35, 35);
        assertPixels(YELLOW, 20, 20, 33, 24);
        assertEquals(64, CLevel.screenWidth);
    }

    @Test
    public void unknownSpritesAndImagesDrawNothing() {
        CLevel.sendTileCommand(0, 999, 10, 10);
        CLevel.encodeBlendSpriteOp(0, 999, 10, 10, 0, 1000, 1000, 0, 0);
        CLevel.sendPositionCommand(0, 999, 10, 10);
        CLevel.writeClockCommand(0, 999, 10, 10, 0, 1000, 1000, 0, 0);
        CLevel.encodeBitmapRegionOp(0, 999, 10, 10, 0, 0, 8, 8, 0, 1000, 1000, 0, 0);
        CLevel.encodeBitmapRegionOp(0, 1, 10, 10, 0, 0, 8, 8, 0, 1000, 1000, 0, 0);    // an empty slot
        CLevel.writeTargetImage(5);                // no image 5 to draw into: the screen stays the target
        fillBox(0, 30, 30, RED);
        CLevel.images = new Bitmap[] {CLevel.images[0], null};
        render();
        assertFalse(lit(0, 0, 30, 30));
        assertPixels(RED, 30, 30, 31, 31);
    }
}
