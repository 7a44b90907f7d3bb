package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import unnamed.BitmapCanvas;
import unnamed.GameEngine;
import unnamed.SoundBank;

/** Level loading and the tile map and camera, through loadLevel, updateScroll, updateFrame and renderLevel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {
    /** The shipped map layer res/raw/rtilemapbin: the tile of each cell, 8 by 6 cells of 8 pixels. */
    private static final String[] MAP = {"01231032", "12300321", "23013210", "30122103", "02130213", "31201302"};
    /** Colours of tiles 0..3 in res/raw/rtilesetpng, and with the PLTE of res/raw/rtilesetpalpng. */
    private static final int[] SHEET = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
    private static final int[] PALETTE = {0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF, 0xFFFF0000};

    @Before
    public void setUp() {
        GameEngine.resources = RuntimeEnvironment.getApplication().getResources();
        Moorhuhn.instance = Robolectric.buildActivity(Moorhuhn.class).get();
        GameEngine.activity = Moorhuhn.instance;
        Moorhuhn.running = true;
        GameEngine.errorMessage = "";
        // a 32 by 24 view on the 64 by 48 pixel map, with the settings a launch header may have changed
        CLevel.screenWidth = 32;
        CLevel.screenHeight = 24;
        CLevel.usePackedImages = true;
        CLevel.hasSprites = false;
        CLevel.basesetName = null;
        CLevel.levelResourceName = null;
        CLevel.baseRow = 0;
        CLevel.scrollMode = 0;
        CLevel.scrollX = 0;
        CLevel.scrollOffset = 0;
        CLevel.cameraEnabled = false;
        CLevel.allocateStream();
        CLevel.resetCursor();
        SoundBank.reset();
    }

    private static void load(String tileset, String palette) {
        CLevel.tilesetName = tileset;
        CLevel.tilesetPaletteName = palette;
        CLevel.mapName = "tilemap";
        CLevel.loadLevel(0, 0);
    }

    /** Renders a frame and checks every pixel against the map cell under it at the camera's position. */
    private static void assertPicture(int[] colors) {
        Bitmap out = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        CLevel.renderLevel(new BitmapCanvas(out));
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                int mapX = x + CLevel.scrollX;
                int mapY = y + CLevel.scrollOffset;
                int tile = MAP[mapY / 8].charAt(mapX / 8) - '0';
                assertEquals("pixel " + x + "," + y + " at map " + mapX + "," + mapY,
                        Integer.toHexString(colors[tile]), Integer.toHexString(out.getPixel(x, y)));
            }
        }
    }

    @Test
    public void loadsTheNamedMapAndDrawsEachTileAtItsCell() {
        load("tileset", null);
        assertEquals("", GameEngine.errorMessage);
        assertEquals(8, CLevel.mapCols);
        assertEquals(6, CLevel.mapRows);
        assertEquals(8, CLevel.tileWidth);
        assertEquals(8, CLevel.tileHeight);
        assertPicture(SHEET);
    }

    @Test
    public void movingTheCameraTargetScrollsThePicture() {
        // updateScroll alone turns the camera on, and the frame draws the deferred move
        load("tileset", null);
        // scroll mode 1 jumps: the view centred on map pixel (40, 30) starts at (24, 18)
        CLevel.scrollMode = 1;
        CLevel.updateScroll(40, 30);
        CLevel.updateFrame();
        assertEquals(24, CLevel.scrollX);
        assertEquals(18, CLevel.scrollOffset);
        assertPicture(SHEET);
        // scroll mode 0 eases: each frame covers an eighth of the way to (30, 20), i.e. to (14, 8)
        CLevel.scrollMode = 0;
        CLevel.updateScroll(30, 20);
        CLevel.updateFrame();
        assertEquals(22, CLevel.scrollX);
        assertEquals(16, CLevel.scrollOffset);
        assertPicture(SHEET);
        for (int i = 0; i < 100; i++) {
            CLevel.updateFrame();
        }
        assertEquals(14, CLevel.scrollX);
        assertEquals(8, CLevel.scrollOffset);
        assertPicture(SHEET);
    }

    @Test
    public void paletteSwapMissingTilesetAndUnnamedLevel() {
        load("tileset", "tilesetpal");
        assertPicture(PALETTE);

        load("missingtiles", null);
        assertTrue(GameEngine.errorMessage, GameEngine.errorMessage.startsWith("Failed to load tileset missingtiles"));
        assertFalse(Moorhuhn.running);
        assertTrue(CLevel.ready);

        // the start-up load, before any script names a level: a fixed 100 by 100 map of 16-pixel tiles, no tile buffers
        GameEngine.errorMessage = "";
        Moorhuhn.running = true;
        CLevel.mapName = null;
        CLevel.loadLevel(0, 0);
        assertEquals("", GameEngine.errorMessage);
        assertEquals(100, CLevel.mapCols);
        assertEquals(16, CLevel.tileWidth);
        assertNull(CLevel.tileCache);

        load("tileset", null);
        assertPicture(SHEET);
    }

    @Test
    public void nextLevelKeepsMarginsAndAFrameRebuildsAClearedCache() {
        // margins set by a script: left 8, top 6, right 4, bottom 10, for this level and the next
        CLevel.rawMarginLeft = 8;
        CLevel.rawMarginTop = 6;
        CLevel.rawMarginRight = 4;
        CLevel.rawMarginBottom = 10;
        CLevel.marginsScaled = false;
        CLevel.marginsDirty = true;
        load("tileset", null);
        load("tileset", null);
        assertEquals("8,6,4,10", CLevel.offsetX + "," + CLevel.offsetY + "," + CLevel.rightMargin + "," + CLevel.bottomMargin);
        assertEquals(20, CLevel.viewWidth);
        CLevel.rawMarginLeft = CLevel.rawMarginTop = CLevel.rawMarginRight = CLevel.rawMarginBottom = 0;
        load("tileset", null);

        // the cache freed as downloadAndInstall frees it is built again by the next frame
        CLevel.clearLevelCache(true);
        assertPicture(SHEET);
        CLevel.setState(0);
        assertPicture(SHEET);
    }

    @Test
    public void packagedSheetKeepsItsColoursAndAShortOverlayKeepsTheByteBase() throws Exception {
        // the current game's package holds the sheet and a layer of short cells of the map's size
        String sheet = StoreTest.text(CLevel.readFile("/tileset.png", true));
        String overlay = "\b\u0006\b\b\u0000" + new String(new char[96]);
        assertTrue(StoreTest.install(CLevel.levelId, StoreTest.pkg(1, 0, 1, "pack", "tileset.png", sheet, "overlay.bin", overlay), false));
        load("tileset", "tilesetpal");
        assertPicture(PALETTE);
        load("tileset", null);
        assertPicture(SHEET);

        CLevel.loadLevel("overlay", 1, 0);
        CLevel.setState(0);
        assertPicture(SHEET);
    }
}
