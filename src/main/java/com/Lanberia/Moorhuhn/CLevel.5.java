/*
 * Holds the level as static state shared by the whole game: the tile map and its overlay, the
 * camera, the viewport, text settings and object pools. loadLevel reads a map resource and sets
 * its size and tile size. computeViewport turns the screen size, margins and tile size into
 * buffer, cache and camera limits. prepareBackground and createBackBuffer then allocate an
 * off-screen RGB_565 bitmap that serves as a ring-buffer tile cache. Each frame, updateCamera
 * eases the fixed-point camera, and scrollTiles or redrawTiles repaint only the tiles that came
 * into view. Helpers write little-endian integers and length-prefixed strings, install game
 * packages, read the registration record and sort key/value string pairs.
 */
package com.Lanberia.Moorhuhn;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import unnamed.RecordStore;
import unnamed.Renderer;
import unnamed.SoundBank;
import unnamed.GameEngine;
import unnamed.MenuTable;
import unnamed.BitmapCanvas;
import unnamed.Font;
import unnamed.Sprite2;
import unnamed.GameData;

/**
 * Level storage, camera and the cached tile background.
 */
public abstract class CLevel {
    /**
     * When true, redrawTiles repaints the whole cache even if the camera has not moved since the
     * last draw.
     */
    public static boolean forceRedraw;
    public static int levelIndex;
    /**
     * prepareBackground does nothing unless this is zero.
     */
    public static int loadingState;
    public static Renderer textRenderer;
    /**
     * Set by createBackBuffer and cleared by redrawTiles; while it is set, scrollTiles does a full
     * redraw instead of an incremental one.
     */
    public static boolean tilesDirty;
    /**
     * Values 0 and 4 turn on camera easing in updateCamera; bit value 4 together with a layered
     * background count switches drawing to drawLayeredBackground; value 2 makes redrawTiles fill
     * the cache from slot zero instead of ring positions.
     */
    public static int scrollMode;
    public static byte[] mapBytes;
    public static short[] mapShorts;
    /**
     * Tells which of mapBytes or mapShorts holds the base layer; the other array is null after
     * loadLevel.
     */
    public static boolean mapIsBytes;
    /**
     * One byte per map cell, allocated only for the base layer; it stays all zero when the level
     * file has no attribute block.
     */
    public static byte[] mapAttributes;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean settingsPending;
    public static boolean settingsApplied;
    public static int textRed;
    public static int textGreen;
    public static int textBlue;
    public static boolean textShadow;
    public static int shadowOffsetX;
    public static int shadowOffsetY;
    public static int pendingTextRed;
    public static int pendingTextGreen;
    public static int pendingTextBlue;
    public static boolean pendingTextShadow;
    public static int pendingShadowOffsetX;
    public static int pendingShadowOffsetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int originalMapWidth;
    public static int originalMapHeight;
    public static int mapSize;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * View size grown by one tile whenever it does not divide evenly, so a partly visible tile at
     * the edge still has room.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Camera limits apply to the camera centre, in fixed point with 7 fraction bits, so the view
     * never shows anything beyond the map edges.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int visibleColumns;
    public static int visibleRows;
    /**
     * Cache dimensions are one tile more than the visible count, so a column or row that is half
     * scrolled in still has its own slot.
     */
    public static int cacheColumns;
    public static int cacheRows;
    public static int cacheWidth;
    public static int cacheHeight;
    public static short marginLeft;
    public static short marginTop;
    public static short marginRight;
    public static short marginBottom;
    /**
     * Margins as configured; computeViewport copies them to the margin fields, scaled by tile size
     * when marginsScaled is set, but only while marginsDirty is true.
     */
    public static short rawMarginLeft;
    public static short rawMarginTop;
    public static short rawMarginRight;
    public static short rawMarginBottom;
    public static boolean marginsDirty;
    public static boolean marginsScaled;
    public static short clipLeft;
    public static short clipTop;
    public static short clipRight;
    public static short clipBottom;
    private static int firstColumn;
    public static int[] slotIds;
    public static int backLayer;
    public static int middleLayer;
    public static int frontLayer;
    static String[] sortedKeys;
    static String[] sortedValues;
    /**
     * Top-left pixel of the view on the map, derived from the fixed-point camera centre in
     * updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position at the last full redraw; redrawTiles compares against it to skip work when
     * nothing moved.
     */
    public static int drawnCameraX;
    public static int drawnCameraY;
    /**
     * Current and target camera centres in fixed point (pixels times 128); the delta fields keep
     * the last remaining distance.
     */
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int halfViewWidthFixed;
    public static int halfViewHeightFixed;
    public static String fontName;
    public static String pendingFontName;
    private static int firstRow;
    static int[] pairIndices;
    static int sortCount;
    static int pairCount;
    static int distinctKeyCount;
    /**
     * Second tile layer, filled by loadLevel with layer 1 when dualLayer is set; it uses the same
     * byte-or-short choice as the base layer.
     */
    public static byte[] overlayBytes;
    public static short[] overlayShorts;
    public static boolean overlayIsBytes;
    /**
     * First map column and row stored in the cache at the last draw; scrollTiles uses the
     * difference from the new first column and row to find which tiles are new.
     */
    private static int drawnColumn;
    protected static Font backBufferGraphics;
    /**
     * One entry per cache slot; createBackBuffer sets every entry to -1 so that no slot matches a
     * real tile before the first draw.
     */
    public static short[] tileCache;
    public static short[] overlayTileCache;
    public static int layeredBackgroundCount;
    public static int selectedObjectId;
    public static int trackedObjectId;
    public static int animatedTileCount;
    public static short[] animatedTiles;
    private static int drawnRow;
    private static short[] animatedTileFrames;
    private static byte[] animatedTileTimers;
    private static int bufferPos;
    public static boolean editorMode = false;
    public static int currentGameId = 0;
    public static boolean pauseRequested = false;
    public static boolean resumeRequested = false;
    public static boolean paused = false;
    public static int selectedLevel = -1;
    public static boolean regEnabled = false;
    public static boolean regConfirmed = false;
    public static int regMode = -1;
    public static String platformName = "android 320x480";
    public static long startTime = 0L;
    public static boolean started = false;
    public static boolean stopped = false;
    public static boolean suspended = false;
    public static int frameCounter = 0;
    static int loadStep = 0;
    static int regKey = -1;
    public static boolean skipTileRedraw = false;
    /**
     * While true, updateCamera only moves the camera and leaves drawing to a later redraw.
     */
    public static boolean deferScrollDraw = true;
    /**
     * Divisor for easing: at 8, the camera covers one eighth of the remaining distance each frame.
     */
    public static int cameraSmoothing = 8;
    public static boolean cameraEnabled = false;
    /**
     * Parallel queues of keys and values that collectStringPairs drains into the sorted arrays.
     */
    static Vector pendingKeys = new Vector<>();
    static Vector pendingValues = new Vector<>();
    public static int maxSprites = 220;
    public static int maxObjects = 150;
    /**
     * When false, loadLevel ignores its layer argument and always fills the base map, and no
     * overlay cache is allocated.
     */
    public static boolean dualLayer = true;
    private static boolean initialized = false;
    private static boolean resourcesLoaded = false;
    /**
     * Counted down on each prepareBackground call; the back buffer is built only once it reaches
     * zero or below.
     */
    static int backgroundDelay = 0;
    public static boolean backgroundDisabled = false;
    protected static Bitmap backBuffer = null;
    private static char[] charBuffer = null;
    public int frameIndex = 0;

    /**
     * Installs a package held in memory. It parses the same header as autoInstall and passes the
     * bytes after the header to SoundBank.installGame. The result is that call's return value.
     */
    public static boolean installPackage(int gameId, byte[] data, int length, boolean shared) {
        int sharedId = -1;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        int formatVersion = readInt2(stream);
        int headerGameId = readInt4(stream);
        int gameVersion = readInt4(stream);
        String name = readPascalString(stream, 1, 1);
        int extra;
        int extraSize;
        // Format version 1 and later add a two-byte field after the name; older packages pass -1
        // and have a header two bytes shorter.
        if (formatVersion >= 1) {
            extra = readInt2(stream);
            extraSize = 2;
        } else {
            extra = -1;
            extraSize = 0;
        }
        // A shared install always targets id -1. Otherwise the caller's id is used, unless it is
        // -1, in which case the id from the package header is used. For example, gameId -1 with
        // header id 7 installs as 7.
        int targetId = !shared ? gameId != -1 ? gameId : headerGameId : sharedId;
        // header: 2 + 4 + 4 bytes, then the length-prefixed name
        int offset = extraSize + (name.length() + 10 + 1);
        // Example: a version 1 package named "abc" gives offset 2 + 3 + 10 + 1 = 16, so the
        // payload starts at byte 16 and is length minus 16 bytes long.
        return SoundBank.installGame(targetId, name, gameVersion, extra, data, offset, length - offset);
    }

    /**
     * Writes the low byte first, then the next byte, so 0x1234 becomes 0x34 then 0x12.
     * OutputStream.write keeps only the low 8 bits, so bits above 16 are lost. Returns false and
     * logs on an IOException.
     */
    public static boolean writeInt2(OutputStream stream, int value) {
        int low = value & 0xff;
        boolean written;
        try {
            stream.write(low);
            stream.write(value >> 8);
            written = true;
        } catch (IOException e) {
            log("writeInt2 failed");
            written = false;
        }
        return written;
    }

    public static boolean writePascalString(OutputStream stream, String s, int lengthBytes, int charBytes) {
        boolean written = false;
        try {
            int length = s.length();
            // The length prefix is 1, 2 or 4 bytes wide; any other width writes no prefix. A
            // one-byte prefix stores the length modulo 256.
            switch (lengthBytes) {
                case 1:
                    stream.write(length);
                    break;
                case 2:
                    {
                        writeInt2(stream, length);
                        break;
                    }
                case 4:
                    {
                        writeInt4(stream, length);
                        break;
                    }
                default:
                    break;
            }
            for (int index = 0; index < s.length(); index++) {
                char charAt = s.charAt(index);
                stream.write(charAt);
                // Each char is written as its low byte, followed by its high byte when charBytes
                // is 2 or more; with one byte per char, only characters below 256 come back
                // unchanged.
                if (charBytes >= 2) {
                    stream.write(charAt >> 8);
                }
            }
            written = true;
        } catch (IOException e) {
            log("writePascalString failed");
        }
        return written;
    }

    /**
     * Reads "/<name>.bin": the map size, the tile size, a cell-width flag, the cells, then an
     * optional attribute block. Layer 0 fills the base map and layer 1 the overlay when dualLayer
     * is set. Returns false if any read throws.
     */
    protected static boolean loadLevel(String name, int layer, int flags) {
        InputStream stream = openResource("/" + name + ".bin");
        if (stream == null) {
            log("Unable to load level data: " + name + ".bin");
        }
        boolean loaded;
        try {
            int read = stream.read();
            // A leading zero means two-byte width and height follow. Any other byte is the width
            // itself, followed by a one-byte height. Bytes 20, 15, 16, 16 therefore give a 20 by
            // 15 map of 16 by 16 pixel tiles and mapSize 300.
            if (read == 0) {
                mapWidth = readInt2(stream);
                mapHeight = readInt2(stream);
            } else {
                mapWidth = read;
                mapHeight = stream.read();
            }
            originalMapWidth = mapWidth;
            originalMapHeight = mapHeight;
            tileWidth = stream.read();
            tileHeight = stream.read();
            mapSize = mapWidth * mapHeight;
            // Flag 1 means one byte per cell; any other value means each cell is read with
            // readInt2.
            if (stream.read() == 1) {
                if (dualLayer) {
                    if (layer == 0) {
                        CLevel.mapBytes = new byte[mapSize];
                        CLevel.mapShorts = null;
                        mapIsBytes = true;
                    } else {
                        overlayBytes = new byte[mapSize];
                        overlayShorts = null;
                        overlayIsBytes = true;
                    }
                } else {
                    CLevel.mapBytes = new byte[mapSize];
                    CLevel.mapShorts = null;
                    mapIsBytes = true;
                }
                byte[] bytes = CLevel.mapBytes;
                readByteArray(stream, dualLayer && layer == 1 ? overlayBytes : bytes, 0, mapSize);
            } else {
                if (dualLayer) {
                    if (layer == 0) {
                        CLevel.mapShorts = new short[mapSize];
                        CLevel.mapBytes = null;
                        mapIsBytes = false;
                    } else {
                        overlayShorts = new short[mapSize];
                        overlayBytes = null;
                        overlayIsBytes = false;
                    }
                } else {
                    CLevel.mapShorts = new short[mapSize];
                    CLevel.mapBytes = null;
                    mapIsBytes = false;
                }
                mapIsBytes = false;
                short[] shorts = CLevel.mapShorts;
                if (dualLayer && layer == 1) {
                    shorts = overlayShorts;
                }
                for (int index = 0; index < mapSize; index++) {
                    shorts[index] = (short) readInt2(stream);
                }
            }
            // Attributes belong to the base layer only; they are allocated fresh and filled only
            // when the flag byte that follows the cells is 1.
            if (!dualLayer || layer == 0) {
                mapAttributes = new byte[mapSize];
                if (stream.read() == 1) {
                    readByteArray(stream, mapAttributes, 0, mapSize);
                }
            }
            stream.close();
            loaded = true;
        } catch (Exception e) {
            log("Failed to read: " + name);
            loaded = false;
        }
        return loaded;
    }

    /**
     * Looks up a file in order: the cache, the current game's store, the shared store under id -1,
     * then the bundled resource. It returns null when nothing is found, when a resource read comes
     * up short, or on any exception.
     */
    public static byte[] readFile(String name, boolean silent) {
        String lower = name.toLowerCase();
        byte[] data;
        try {
            // Cache and per-game lookups use the lowercased name with a leading slash added. The
            // shared store and the bundled resource use the lowercased name as given.
            String path = (!lower.startsWith("/") ? "/" + lower : lower).toLowerCase();
            if (SoundBank.isCached(path)) {
                data = SoundBank.readCached(path);
            } else {
                data = SoundBank.readFile(currentGameId, path);
                if (data == null) {
                    data = SoundBank.readFile(-1, lower);
                    if (data == null) {
                        int size = getResourceSize(lower);
                        InputStream stream = openResource(lower);
                        if (stream == null) {
                            data = null;
                        } else {
                            data = new byte[size];
                            int read = readByteArray(stream, data, 0, size);
                            stream.close();
                            // A resource shorter than getResourceSize reported is treated as
                            // missing, not returned partly filled.
                            if (size != read) {
                                log("readFile failed. readByteArray returned wrong size " + size + " read " + read);
                                data = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Replaces the object list with a single object 0, zeroes the camera, marks all ten slots free
     * with -1, restores the back, middle and front layer order 0, 1, 2, and forces a full redraw.
     * It always returns true.
     */
    public static boolean resetLevel() {
        GameData.objects = new GameData[1];
        GameData.objects[0] = new GameData(0, (short) 0);
        GameData.initObject(0, 0);
        cameraX = 0;
        cameraY = 0;
        GameData.resetAll();
        slotIds = new int[10];
        for (int i = 0; i < 10; i++) {
            slotIds[i] = -1;
        }
        resetLevelState();
        backLayer = 0;
        middleLayer = 1;
        frontLayer = 2;
        GameEngine.redrawAll = true;
        fullRefresh();
        return true;
    }

    /**
     * Skipped in editor mode, so editor objects survive. Otherwise the pools are rebuilt empty,
     * with object 0 kept in slot 0.
     */
    public static void initObjectPools() {
        if (!editorMode) {
            GameData.spriteCount = 0;
            GameData.sprites = new Sprite2[maxSprites];
            // Ids and flags are parallel arrays that cover objects and sprites together; with the
            // defaults that is 150 + 220 = 370 entries.
            GameData.objectIds = new short[maxObjects + maxSprites];
            GameData.objectFlags = new int[GameData.objectIds.length];
            GameData.nextObjectId = 1;
            // Slot 0 is taken by the object created below, so numbering and counting start at 1.
            GameData.objectCount = 1;
            GameData.objects = new GameData[maxObjects];
            GameData.objects[0] = new GameData(0, (short) 0);
            GameData.objectIds[0] = 0;
            trackedObjectId = -1;
            selectedObjectId = -1;
        }
    }

    public static void fullRefresh() {
        refreshState(true);
    }

    /**
     * Drains the pending queues into arrays sized by the key count, then sorts them. pairIndices
     * becomes 0, 1, 2 and so on in drain order and is not reordered by the sort.
     */
    public static void collectStringPairs() {
        int size = pendingKeys.size();
        sortedKeys = new String[size];
        sortedValues = new String[size];
        pairIndices = new int[size];
        pairCount = 0;
        sortCount = 0;
        try {
            // Pairs are taken from the front until either queue is empty; if one queue is longer,
            // its extra entries stay queued for the next call.
            while (pendingKeys.size() != 0 && pendingValues.size() != 0) {
                sortedKeys[pairCount] = (String) pendingKeys.elementAt(0);
                sortedValues[pairCount] = (String) pendingValues.elementAt(0);
                pendingKeys.removeElementAt(0);
                pendingValues.removeElementAt(0);
                pairIndices[sortCount++] = pairCount++;
            }
        } catch (Exception e) {}
        sortStringPairs();
    }

    /**
     * Sorts keys in ascending order with Shell sort, moving each value together with its key. It
     * then counts distinct keys, which works only because equal keys are now adjacent.
     */
    public static void sortStringPairs() {
        int i = 0;
        try {
            // shell sort of the key/value pairs by key
            int gap;
            // The gap follows 1, 4, 13, 40 and so on, starting from the largest value not above
            // sortCount / 3. For 10 pairs, it starts at 4 and then drops to 1.
            for (gap = 1; gap <= sortCount / 3; gap = gap * 3 + 1) {}
            for (; gap > 0; gap = (gap - 1) / 3) {
                for (int index = gap; index < sortCount; index++) {
                    String key = sortedKeys[index];
                    String value = sortedValues[index];
                    int position;
                    // Entries move past any earlier key that compares greater or equal, so the
                    // original order of equal keys is not kept.
                    for (position = index; position > gap - 1 && sortedKeys[position - gap].compareTo(key) >= 0; position -= gap) {
                        sortedKeys[position] = sortedKeys[position - gap];
                        sortedValues[position] = sortedValues[position - gap];
                    }
                    sortedKeys[position] = key;
                    sortedValues[position] = value;
                }
            }
        } catch (Exception e) {}
        try {
            distinctKeyCount = 0;
            // A key counts when it differs from the one before it. Keys a, a, b give
            // distinctKeyCount 2.
            for (; i < pairCount; i++) {
                if (i == 0 || sortedKeys[i].compareTo(sortedKeys[i - 1]) != 0) {
                    distinctKeyCount++;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Must run after loadLevel has set the map and tile sizes, and before prepareBackground, which
     * checks the buffer sizes computed here.
     */
    public static void computeViewport() {
        if (marginsDirty) {
            if (marginsScaled) {
                // Scaled margins are in sixty-fourths of a tile: raw times tile size times 2,
                // shifted right by 7. For example, raw 32 with 16-pixel tiles gives 32 * 16 * 2 /
                // 128 = 8 pixels.
                marginLeft = (short) (rawMarginLeft * tileWidth << 1 >> 7);
                marginTop = (short) (rawMarginTop * tileHeight << 1 >> 7);
                marginRight = (short) (rawMarginRight * tileWidth << 1 >> 7);
                marginBottom = (short) (rawMarginBottom * tileHeight << 1 >> 7);
            } else {
                marginLeft = rawMarginLeft;
                marginTop = rawMarginTop;
                marginRight = rawMarginRight;
                marginBottom = rawMarginBottom;
            }
            marginsDirty = false;
        }
        viewWidth = screenWidth - marginLeft - marginRight;
        viewHeight = screenHeight - marginTop - marginBottom;
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        // camera coordinates are fixed point with 7 fraction bits
        halfViewWidthFixed = halfViewWidth << 7;
        halfViewHeightFixed = halfViewHeight << 7;
        mapPixelWidth = mapWidth * tileWidth;
        mapPixelHeight = mapHeight * tileHeight;
        // Example: a view 300 pixels wide with 16-pixel tiles leaves a remainder of 12, so
        // bufferWidth is 316 and visibleColumns is 316 / 16 = 19.
        if (viewWidth % tileWidth == 0) {
            bufferWidth = viewWidth;
        } else {
            bufferWidth = viewWidth + tileWidth;
        }
        if (viewHeight % tileHeight == 0) {
            bufferHeight = viewHeight;
        } else {
            bufferHeight = viewHeight + tileHeight;
        }
        // viewWidth << 6 equals half the view in fixed point. For a 640-pixel map and a 320-pixel
        // view, the centre is limited to 20480 to 61440, which is 160 to 480 pixels. A map
        // narrower than the view makes the minimum larger than the maximum.
        cameraMinX = viewWidth << 6;
        cameraMaxX = (mapPixelWidth << 7) - cameraMinX;
        cameraMinY = viewHeight << 6;
        cameraMaxY = (mapPixelHeight << 7) - cameraMinY;
        visibleColumns = bufferWidth / tileWidth;
        visibleRows = bufferHeight / tileHeight;
        clipBottom = 0;
        clipRight = 0;
        clipTop = 0;
        clipLeft = 0;
        // Resetting the clip fields to zero and growing the cache by one tile in each direction
        // both depend on the sizes above, so this must come last.
        cacheColumns = visibleColumns + 1;
        cacheRows = visibleRows + 1;
        cacheWidth = cacheColumns * tileWidth;
        cacheHeight = cacheRows * tileHeight;
    }

    /**
     * Keeps the camera target inside the limits from computeViewport. If the minimum is larger
     * than the maximum, only the minimum check applies to values below it.
     */
    protected static void clampCameraTarget() {
        if (cameraTargetX < cameraMinX) {
            cameraTargetX = cameraMinX;
        } else if (cameraTargetX > cameraMaxX) {
            cameraTargetX = cameraMaxX;
        }
        if (cameraTargetY < cameraMinY) {
            cameraTargetY = cameraMinY;
        } else if (cameraTargetY > cameraMaxY) {
            cameraTargetY = cameraMaxY;
        }
    }

    /**
     * Does nothing unless cameraEnabled is set. In scroll modes 0 and 4 the centre eases towards
     * the target; in other modes it is used as already set. The pixel origin is then derived from
     * the centre.
     */
    protected static void updateCamera() {
        if (cameraEnabled) {
            if (scrollMode == 0 || scrollMode == 4) {
                // ease the camera towards its target
                cameraDeltaX = cameraTargetX - cameraPosX;
                cameraDeltaY = cameraTargetY - cameraPosY;
                // Integer division stops the movement once the remaining distance is below
                // cameraSmoothing fixed-point units. Example: target 12800 from 0 with a divisor
                // of 8 moves to 1600 on the first frame.
                cameraPosX += cameraDeltaX / cameraSmoothing;
                cameraPosY += cameraDeltaY / cameraSmoothing;
            }
            // The subtraction happens before the shift, so a centre of 20480 with a half width of
            // 20480 gives cameraX 0.
            cameraX = cameraPosX - halfViewWidthFixed >> 7;
            cameraY = cameraPosY - halfViewHeightFixed >> 7;
            if (!deferScrollDraw) {
                scrollTiles();
            }
        }
    }

    /**
     * Applies pause and resume requests at the start of a frame, then advances either the editor
     * or the game.
     */
    public static void updateFrame() {
        if (pauseRequested) {
            paused = true;
            pauseRequested = false;
        }
        // Resume is checked after pause, so when both are requested in the same frame, the game
        // ends up unpaused.
        if (resumeRequested) {
            paused = false;
            resumeRequested = false;
        }
        // In the editor, the camera moves after the editor and menu updates. In the game, it moves
        // before the objects update, so they see this frame's camera.
        if (editorMode) {
            updateEditor();
            MenuTable.update();
            updateCamera();
        } else {
            updateCamera();
            GameData.updateAll();
        }
    }

    /**
     * Reads record 1 of the per-game "reg" store. If the store or record is missing, or the read
     * fails, the key keeps -1, the mode keeps -1 and both flags keep false.
     */
    public static void loadRegistration() {
        try {
            RecordStore store = RecordStore.open(SoundBank.getStoragePrefix(currentGameId) + "reg", false);
            store.load();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            // Record layout: a 4-byte key, then one byte each for enabled, mode and confirmed. A
            // confirmed byte of zero leaves regConfirmed as it was.
            regKey = readInt4(stream);
            regEnabled = stream.read() != 0;
            regMode = stream.read();
            if (stream.read() != 0) {
                regConfirmed = true;
            }
            store.close();
        } catch (Exception e) {
            // no stored registration
        }
    }

    /**
     * Copies the pending text settings into the active ones and loads the named font.
     */
    public static void applyPendingSettings() {
        settingsPending = false;
        settingsApplied = true;
        fontName = pendingFontName;
        textRenderer = new Renderer(fontName, true);
        // A font that does not load leaves textRenderer null, so text drawing code must handle a
        // null renderer.
        if (textRenderer != null && !textRenderer.loaded) {
            textRenderer = null;
        }
        textShadow = pendingTextShadow;
        shadowOffsetX = pendingShadowOffsetX;
        shadowOffsetY = pendingShadowOffsetY;
        textRed = pendingTextRed;
        textGreen = pendingTextGreen;
        textBlue = pendingTextBlue;
    }

    /**
     * Installs bundled packages named auto0.gz, auto1.gz and so on until one cannot be read. The
     * result reflects only the last install attempted, and it is true when no package exists.
     */
    public static boolean autoInstall() {
        setInstallMode(true);
        int index = 0;
        boolean installed = true;
        while (true) {
            byte[] data = readFile("auto" + index + ".gz", false);
            System.err.println("auto" + index + ".gz is " + data);
            index++;
            // The first missing package ends the scan; the background is prepared before
            // returning.
            if (data == null) {
                prepareBackground();
                return installed;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            int formatVersion = readInt2(stream);
            // A format version above 1 stops the scan and makes the method return false without
            // preparing the background.
            if (formatVersion > 1) {
                break;
            }
            int gameId = readInt4(stream);
            int gameVersion = readInt4(stream);
            String name = readPascalString(stream, 1, 1);
            int extra = -1;
            int extraSize;
            if (formatVersion >= 1) {
                extra = readInt2(stream);
                extraSize = 2;
            } else {
                extraSize = 0;
            }
            // The payload offset is computed as in installPackage: 11 bytes plus the name length,
            // plus 2 for format version 1.
            int offset = extraSize + (name.length() + 10 + 1);
            System.err.println("auto install, gameId " + gameId + " game name " + name);
            // install only when the game is missing or older
            installed = !(SoundBank.getGameName(gameId).length() != 0 && SoundBank.getGameVersion(gameId) >= gameVersion)
                    ? SoundBank.installGame(gameId, name, gameVersion, extra, data, offset, data.length - offset)
                    : true;
        }
        installed = false;
        return installed;
    }

    /**
     * Builds the back buffer and draws the tiles once the delay has run out. Any exception from
     * allocating or drawing is ignored, leaving the buffer as far as it got.
     */
    public static void prepareBackground() {
        if (!backgroundDisabled && loadingState == 0) {
            backgroundDelay--;
            // A zero buffer size means computeViewport has not run yet, so nothing is allocated.
            if (backgroundDelay <= 0 && bufferWidth != 0 && bufferHeight != 0) {
                if (animatedTileCount > 0) {
                    animatedTiles = new short[animatedTileCount];
                    animatedTileFrames = new short[animatedTileCount];
                    animatedTileTimers = new byte[animatedTileCount];
                    initAnimatedTiles();
                }
                try {
                    createBackBuffer();
                    if (!skipTileRedraw) {
                        redrawTiles();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Allocates a new bitmap and tile caches sized from the cache dimensions, and marks every slot
     * empty so the next draw is a full one.
     */
    public static void createBackBuffer() {
        int columns = CLevel.cacheColumns;
        int rows = CLevel.cacheRows;
        tileCache = null;
        overlayTileCache = null;
        tilesDirty = true;
        try {
            if (backBuffer != null) {
                // Recycling frees the old bitmap's pixel memory before a new one is allocated.
                backBuffer.recycle();
                backBuffer = null;
            }
            backBuffer = null;
            backBufferGraphics = null;
            if (backBuffer == null) {
                // The bitmap is one tile larger than the buffer in each direction. RGB_565 stores
                // 2 bytes per pixel and has no alpha.
                backBuffer = Bitmap.createBitmap(bufferWidth + tileWidth, bufferHeight + tileHeight, Bitmap.Config.RGB_565);
            }
        } catch (NullPointerException e) {}
        backBufferGraphics = new BitmapCanvas(backBuffer);
        tileCache = new short[columns * rows];
        if (dualLayer) {
            overlayTileCache = new short[columns * rows];
        }
        // Filling with -1 makes every cache slot count as not yet drawn.
        for (int i = 0; i < columns * rows; i++) {
            tileCache[i] = -1;
            if (dualLayer) {
                overlayTileCache[i] = -1;
            }
        }
    }

    /**
     * Repaints every tile that should be in the cache for the current camera, then records the
     * drawn origin for scrollTiles.
     */
    public static void redrawTiles() {
        if ((scrollMode & 4) != 0 && layeredBackgroundCount > 0) {
            drawLayeredBackground();
        } else {
            int columns = CLevel.cacheColumns;
            int rows = CLevel.cacheRows;
            // Nothing is drawn when the camera is where it was at the last draw and no redraw is
            // pending.
            if (tilesDirty || forceRedraw || cameraX != drawnCameraX || cameraY != drawnCameraY) {
                drawnCameraX = cameraX;
                drawnCameraY = cameraY;
                tilesDirty = false;
                // Example: cameraX 400 with 16-pixel tiles gives firstColumn 25; with 21 cache
                // columns, it goes into slot 25 % 21 = 4.
                CLevel.firstColumn = cameraX / tileWidth;
                CLevel.firstRow = cameraY / tileHeight;
                int endColumn = CLevel.firstColumn + columns;
                // Columns and rows beyond the map edge are not drawn, so near the right or bottom
                // edge some cache slots keep older content.
                int lastColumn = endColumn > mapWidth ? mapWidth : endColumn;
                int endRow = CLevel.firstRow + rows;
                int lastRow = endRow > mapHeight ? mapHeight : endRow;
                int startCacheRow;
                int cacheColumn;
                // the tile cache is a ring buffer indexed by map position
                if (scrollMode != 2) {
                    cacheColumn = CLevel.firstColumn % columns;
                    startCacheRow = CLevel.firstRow % rows;
                } else {
                    startCacheRow = 0;
                    cacheColumn = 0;
                }
                // The cache slot advances with the map position and wraps at the cache size, so
                // any map column always lands in the same slot.
                for (int column = CLevel.firstColumn; column < lastColumn; column++) {
                    int row = CLevel.firstRow;
                    int cacheRow = startCacheRow;
                    for (; row < lastRow; row++) {
                        drawTile(column, row, cacheColumn, cacheRow, -1, null);
                        if (++cacheRow == rows) {
                            cacheRow = 0;
                        }
                    }
                    cacheColumn++;
                    if (cacheColumn == columns) {
                        cacheColumn = 0;
                    }
                }
                // This origin is what scrollTiles compares against on the next scroll.
                drawnColumn = CLevel.firstColumn;
                drawnRow = CLevel.firstRow;
            }
        }
    }

    /**
     * Draws only the columns and rows that entered the view since the last draw, reusing ring
     * slots. It falls back to redrawTiles when the move is a full cache size or more, or when the
     * cache is dirty.
     */
    static void scrollTiles() {
        int onlyNewRows = 1;
        if ((scrollMode & 4) != 0 && layeredBackgroundCount > 0) {
            drawLayeredBackground();
        } else {
            CLevel.firstColumn = cameraX / tileWidth;
            CLevel.firstRow = cameraY / tileHeight;
            // A camera left of or above the map origin gives a negative first tile, and nothing is
            // drawn.
            if (CLevel.firstColumn >= 0 && CLevel.firstRow >= 0) {
                // redraw only the columns and rows that scrolled into view, else everything
                if (CLevel.firstColumn - CLevel.drawnColumn < cacheColumns && CLevel.firstColumn - CLevel.drawnColumn > -cacheColumns
                        && CLevel.firstRow - CLevel.drawnRow < cacheRows
                        && CLevel.firstRow - CLevel.drawnRow > -cacheRows && !tilesDirty) {
                    int cacheColumn = CLevel.firstColumn % cacheColumns;
                    int cacheRow = CLevel.firstRow % cacheRows;
                    int columnLimit;
                    int nextCacheColumn;
                    int columnBound;
                    if (CLevel.drawnColumn != CLevel.firstColumn) {
                        int columnShift;
                        int onlyNewColumns;
                        int allColumns;
                        // Moving right: the loop walks from firstColumn so the ring slot stays in
                        // step, but draws only columns from drawnColumn + cacheColumns on.
                        // Example: 21 cache columns with the view moving from 10 to 12 draws
                        // columns 31 and 32.
                        if (CLevel.drawnColumn < CLevel.firstColumn) {
                            int previousColumn = CLevel.drawnColumn;
                            columnLimit = cacheColumns + previousColumn;
                            columnShift = CLevel.firstColumn - CLevel.drawnColumn;
                            onlyNewColumns = 1;
                            allColumns = 0;
                        } else {
                            // Moving left: every column from the new first column up to the old
                            // one is new. Moving from 12 to 10 draws columns 10 and 11.
                            columnShift = CLevel.drawnColumn - CLevel.firstColumn;
                            columnLimit = CLevel.firstColumn;
                            onlyNewColumns = 0;
                            allColumns = 1;
                        }
                        columnBound = (columnShift > cacheColumns ? cacheColumns : columnShift) + columnLimit;
                        int endRow = CLevel.firstRow + cacheRows;
                        if (columnBound > mapWidth) {
                            columnBound = mapWidth;
                        }
                        int lastRow = endRow > mapHeight ? mapHeight : endRow;
                        int column = CLevel.firstColumn;
                        nextCacheColumn = cacheColumn;
                        for (; column < columnBound; column++) {
                            if (onlyNewColumns != 0 && column >= columnLimit || allColumns != 0) {
                                int row = CLevel.firstRow;
                                int targetRow = cacheRow;
                                for (; row < lastRow; row++) {
                                    drawTile(column, row, nextCacheColumn, targetRow, -1, null);
                                    targetRow++;
                                    if (targetRow == cacheRows) {
                                        targetRow = 0;
                                    }
                                }
                            }
                            nextCacheColumn++;
                            if (nextCacheColumn == cacheColumns) {
                                nextCacheColumn = 0;
                            }
                        }
                    } else {
                        nextCacheColumn = cacheColumn;
                        columnLimit = -1;
                        columnBound = 0;
                    }
                    // The row pass covers only the columns the column pass did not draw, because
                    // those already got every row.
                    if (CLevel.drawnRow != CLevel.firstRow) {
                        int rowShift;
                        int allRows;
                        int rowLimit;
                        if (CLevel.drawnRow < CLevel.firstRow) {
                            int previousRow = CLevel.drawnRow;
                            rowLimit = cacheRows + previousRow;
                            rowShift = CLevel.firstRow - CLevel.drawnRow;
                            allRows = 0;
                        } else {
                            rowShift = CLevel.drawnRow - CLevel.firstRow;
                            rowLimit = CLevel.firstRow;
                            allRows = 1;
                            onlyNewRows = 0;
                        }
                        int startColumn = CLevel.firstColumn;
                        // The old drawnColumn is still in place here. When it is at or left of
                        // firstColumn, the row pass starts at firstColumn. When it is at or right
                        // of firstColumn, the pass runs to the cache end. Columns drawn above are
                        // excluded either way.
                        if (CLevel.drawnColumn <= CLevel.firstColumn) {
                            columnBound = startColumn;
                        }
                        int columnStop = CLevel.firstColumn + cacheColumns;
                        if (CLevel.drawnColumn >= CLevel.firstColumn) {
                            cacheColumn = nextCacheColumn;
                            columnLimit = columnStop;
                        }
                        // Moving down, rows from drawnRow + cacheRows up to firstRow + cacheRows
                        // are new. Moving up, rows from firstRow up to the old drawnRow are new.
                        int endRow = (rowShift > cacheRows ? cacheRows : rowShift) + rowLimit;
                        if (columnLimit > mapWidth) {
                            columnLimit = mapWidth;
                        }
                        int lastRow = endRow > mapHeight ? mapHeight : endRow;
                        for (; columnBound < columnLimit; columnBound++) {
                            int row = CLevel.firstRow;
                            int targetRow = cacheRow;
                            for (; row < lastRow; row++) {
                                // Rows outside the new range are skipped, but the slot row still
                                // advances so each new row lands in its ring position.
                                if (onlyNewRows != 0 && row >= rowLimit || allRows != 0) {
                                    drawTile(columnBound, row, cacheColumn, targetRow, -1, null);
                                }
                                targetRow++;
                                if (targetRow == cacheRows) {
                                    targetRow = 0;
                                }
                            }
                            cacheColumn++;
                            if (cacheColumn == cacheColumns) {
                                cacheColumn = 0;
                            }
                        }
                    }
                    // The new origin becomes the base for the next incremental scroll.
                    CLevel.drawnColumn = CLevel.firstColumn;
                    CLevel.drawnRow = CLevel.firstRow;
                } else {
                    // A large jump or a dirty cache repaints everything.
                    redrawTiles();
                }
            }
        }
    }
}
