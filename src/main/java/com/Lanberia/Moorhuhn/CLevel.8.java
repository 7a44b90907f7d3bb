/*
 * Holds the global level state and the loader that rebuilds it, all as static fields shared with
 * the rest of the game. loadLevelHeader reads the launch settings first, and loadLevel later uses
 * them, drawEnabled and usePackedImages in particular. loadLevel tears down the previous level's
 * bitmaps and arrays, then loads the scripts, renderers, text, botlay set, tileset, map layers and
 * baseset in a fixed order. Throughout the load it calls setLoadStage with rising progress values,
 * so a separate loading thread can run and redraw between steps. Resources are found through
 * openResource and getResourceSize, which search several sources in the same order, and the
 * tileVisited hashes decide whether a resource can be kept instead of reloaded.
 */
package com.Lanberia.Moorhuhn;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Actor;
import unnamed.BitmapCanvas;
import unnamed.Font;
import unnamed.GameData;
import unnamed.GameEngine;
import unnamed.Player;
import unnamed.Renderer;
import unnamed.SoundBank;
import unnamed.Sprite;

public abstract class CLevel {
    public static boolean levelInitialized;
    public static byte[] scriptData;
    public static int pendingStage;
    public static int drawMode;
    public static Renderer levelRenderer;
    public static Renderer loadingRenderer;
    public static int textBlockCount;
    public static int textMode;
    public static byte[] tileLayerData;
    public static short[] tileIndexData;
    public static byte[] tileFlagData;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int loadProgress;
    public static boolean levelLoaded;
    public static boolean pendingMusicFlag;
    public static boolean levelReady;
    public static boolean isPaused;
    public static int levelStatus;
    public static int mapCols;
    public static int mapRows;
    public static int mapStride;
    public static int tileRowsCopy;
    public static int tileWidth;
    public static int tileHeight;
    public static int clipHeight;
    public static int clipWidth;
    public static int sheetAColumns;
    public static int sheetBColumns;
    public static int secondSheetOffset;
    public static short offsetX;
    public static short offsetY;
    public static short rightMargin;
    public static short bottomMargin;
    private static int frameCounter;
    public static String mapName;
    public static String botlayMapName;
    public static String tilesetPaletteName;
    public static String botlayName;
    public static String botlayPaletteName;
    // hashes of the currently loaded resources, used to skip reloading them
    public static int[] tileVisited;
    public static byte scriptFormat;
    public static byte scriptFlags;
    /**
     * Set only while setLoadStage runs a load, started at progress 0 and shut down and cleared at
     * progress 101.
     */
    public static Player loadingThread;
    public static Bitmap currentSheet;
    public static Bitmap sheetBitmap;
    public static String tilesetName;
    public static String basesetName;
    public static String levelResourceName;
    public static String loadingResourceName;
    private static int loadedCount;
    public static byte[] botlayData;
    public static short[] botlayIndexData;
    public static boolean hasFlagTiles;
    public static boolean botlayAltEnabled;
    public static Bitmap lightSheet;
    public static int lightSheetCols;
    public static Sprite[] fontTables;
    private static int lastTileY;
    protected static Font drawer;
    public static short[] tileCacheA;
    public static short[] altTileIndexMap;
    public static int[] textOffsets;
    public static short[] entryWidths;
    private static short[] clipTable;
    private static byte[] entryFlags;
    private static short lastTileIndex;
    private static int stateCounter;
    public static boolean hasSprites = false;
    public static int dataPackIndex = 0;
    public static boolean optionEnabled = false;
    public static boolean optionActive = false;
    public static boolean inputReleased = false;
    static int savedAuxValue = -1;
    public static Bitmap[] images = null;
    public static boolean[] pageLoaded = null;
    public static boolean[] pageFlags = null;
    public static int maxTileBudget = 96;
    /**
     * Stays -1 when no load is running; loadLevel raises it step by step and sets it back to -1 as
     * its last statement.
     */
    public static int loadingStage = -1;
    public static int[] slotValues = new int[5];
    public static int extraWaitMs = 0;
    public static boolean skipSave = false;
    public static boolean ready = true;
    /**
     * Three slots, nulled entirely by destroyConnections(true), after which destroyConnections
     * returns at its null check.
     */
    public static Actor[] connections = new Actor[3];
    public static boolean followCamera = false;
    public static boolean doubleBuffer = false;
    public static String defaultTextFile = "text.txt";
    public static boolean orientationFlag = false;
    public static int spriteCapacity = 220;
    public static int tileCapacity = 150;
    public static int baseRow = 0;
    public static int configTimeout = 30000;
    public static int configInterval = 500;
    public static boolean usePackedImages = true;
    public static String configText = "";
    public static boolean doubleSpeed = false;
    public static int speedFactor = 1;
    public static boolean secondaryOption = false;
    public static boolean drawEnabled = true;
    public static int hudWidth = 60;
    public static int hudHeight = 60;
    public static int hudTimeout = 2000;
    public static int hudMargin = 10;
    public static int colorR1 = 190;
    public static int colorG1 = 190;
    public static int colorB1 = 190;
    public static int colorR2 = 70;
    public static int colorG2 = 120;
    public static int colorB2 = 192;
    public static int colorR3 = 255;
    public static int colorG3 = 255;
    public static int colorB3 = 192;
    public static int colorR4 = 0;
    public static int colorG4 = 0;
    public static int colorB4 = 0;
    public static boolean colorEnabled = true;
    public static int colorBorderWidth = 2;
    public static int colorPaddingX = 10;
    public static int colorPaddingY = 10;
    public static int colorSpacing = 10;
    public static int colorRadius = 7;
    private static boolean initialized = false;
    private static boolean initializing = false;
    static int loadDepth = 0;
    public static boolean paused2 = false;
    protected static Bitmap backBuffer = null;
    private static char[] charBuffer = null;
    /**
     * These initial values match the defaults that loadLevelHeader restores when no header
     * resource is found.
     */
    public static int maxSlots = 5000;

    /**
     * Passes a fixed 33 with 6 and then the sound flag (1 when playing, else 0) with 1 to
     * writeBits, in that order.
     */
    public static void applySoundSetting(boolean playing) {
        int soundFlag = 0;
        CLevel.writeBits(33, 6);
        if (playing) {
            soundFlag = 1;
        }
        CLevel.writeBits(soundFlag, 1);
    }

    /**
     * Builds the name from the id, so level 3 looks for "pimlist3" in SoundBank.
     */
    public static boolean hasPimList(int levelId) {
        return SoundBank.exists("pimlist" + levelId);
    }

    public static void prepareRenderBuffer(boolean forceRecreateBackground) {
        if (orientationFlag) {
            GameEngine.useBackBuffer = true;
        } else {
            GameEngine.useBackBuffer = false;
        }
        GameEngine.useBackBuffer = true;
        // A back bitmap whose size no longer matches the screen is recycled and dropped, so the
        // steps below build one at the current size.
        if (GameEngine.backBitmap != null && (GameEngine.backBitmap.getWidth() != screenWidth || GameEngine.backBitmap.getHeight() != screenHeight)) {
            if (GameEngine.backBitmap != null) {
                GameEngine.backBitmap.recycle();
                GameEngine.backBitmap = null;
            }
            GameEngine.backBitmap = null;
        }
        // Taken before creation, so it records whether this call had to build a new bitmap.
        boolean needRecreate = GameEngine.backBitmap == null;
        if (GameEngine.backBitmap == null && GameEngine.useBackBuffer) {
            // A fresh bitmap is cleared to solid black over the full screen before first use.
            GameEngine.backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
            Font canvas = new BitmapCanvas(GameEngine.backBitmap);
            canvas.setClip(0, 0, screenWidth, screenHeight);
            canvas.setColor(0, 0, 0);
            canvas.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The canvas is wrapped again on every call, even when the bitmap was kept, so backCanvas
        // always draws into the current bitmap.
        GameEngine.backCanvas = new BitmapCanvas(GameEngine.backBitmap);
        if (orientationFlag) {
            Moorhuhn.setOrientation(true);
        } else {
            Moorhuhn.setOrientation(false);
        }
        // The engine buffer is invalidated only when a new bitmap was built and the caller asked
        // for it.
        if (needRecreate && forceRecreateBackground) {
            Moorhuhn.gameEngine.invalidateBuffer();
        }
    }

    /**
     * Reads launch settings from a fixed-layout binary stream in which every field has a set
     * position, so each unnamed read() or discarded readInt32LE only steps past a field and must
     * stay where it is. Returns false only when the resource is missing, after every setting has
     * been reset to its default. Any exception during parsing is swallowed and true is returned,
     * leaving the settings read so far in place and the rest unchanged.
     */
    public static boolean loadLevelHeader(String cemaskPath) {
        try {
            boolean hasOptionalValue = false;
            InputStream stream = CLevel.openResource(cemaskPath);
            if (stream == null) {
                orientationFlag = false;
                maxSlots = 5000;
                spriteCapacity = 220;
                tileCapacity = 150;
                GameEngine.frameDelay = 33;
                baseRow = 0;
                maxTileBudget = 96;
                usePackedImages = true;
                doubleSpeed = false;
                speedFactor = 1;
                drawEnabled = false;
                hudWidth = 60;
                hudHeight = 60;
                hudTimeout = 2000;
                hudMargin = 10;
                colorR1 = 190;
                colorG1 = 190;
                colorB1 = 190;
                colorR2 = 70;
                colorG2 = 120;
                colorB2 = 192;
                colorR3 = 255;
                colorG3 = 255;
                colorB3 = 192;
                colorR4 = 0;
                colorG4 = 0;
                colorB4 = 0;
                colorEnabled = true;
                colorBorderWidth = 2;
                colorPaddingX = 10;
                colorPaddingY = 10;
                colorSpacing = 10;
                colorRadius = 7;
                return hasOptionalValue;
            }
            // The first byte sets the orientation, but a launch.info resource, if present,
            // overrides it with the low bit of its first byte.
            orientationFlag = stream.read() != 0;
            InputStream launchInfo = SoundBank.openStream("launch.info");
            if (launchInfo != null) {
                orientationFlag = (launchInfo.read() & 1) != 0;
            }
            stream.read();
            stream.read();
            stream.read();
            maxSlots = CLevel.readInt32LE(stream);
            spriteCapacity = CLevel.readInt32LE(stream);
            tileCapacity = CLevel.readInt32LE(stream);
            GameEngine.frameDelay = CLevel.readInt32LE(stream);
            stream.read();
            baseRow = CLevel.readInt32LE(stream);
            maxTileBudget = CLevel.readInt32LE(stream);
            usePackedImages = stream.read() != 0;
            stream.read();
            doubleSpeed = stream.read() != 0;
            // doubleSpeed alone decides speedFactor: 2 when set, otherwise 1.
            if (doubleSpeed) {
                speedFactor = 2;
            } else {
                speedFactor = 1;
            }
            stream.read();
            drawEnabled = stream.read() != 0;
            hudWidth = CLevel.readInt32LE(stream);
            hudHeight = CLevel.readInt32LE(stream);
            hudTimeout = CLevel.readInt32LE(stream);
            CLevel.readInt32LE(stream);
            hudMargin = CLevel.readInt32LE(stream);
            // The four colour triples and their spacing values are present only when this flag
            // byte is non-zero; without it the earlier colour values stay as they were.
            boolean hasColors = stream.read() != 0;
            if (hasColors) {
                // Masking with 0xFF keeps each channel in 0..255, though read() returns -1 at end
                // of stream.
                int red = stream.read() & 0xFF;
                int green = stream.read() & 0xFF;
                int blue = stream.read() & 0xFF;
                colorR1 = red;
                colorG1 = green;
                colorB1 = blue;
                red = stream.read() & 0xFF;
                green = stream.read() & 0xFF;
                blue = stream.read() & 0xFF;
                colorR2 = red;
                colorG2 = green;
                colorB2 = blue;
                red = stream.read() & 0xFF;
                green = stream.read() & 0xFF;
                blue = stream.read() & 0xFF;
                colorR3 = red;
                colorG3 = green;
                colorB3 = blue;
                red = stream.read() & 0xFF;
                green = stream.read() & 0xFF;
                blue = stream.read() & 0xFF;
                colorR4 = red;
                colorG4 = green;
                colorB4 = blue;
                colorEnabled = stream.read() != 0;
                colorBorderWidth = CLevel.readInt32LE(stream);
                colorPaddingX = CLevel.readInt32LE(stream);
                colorPaddingY = CLevel.readInt32LE(stream);
                colorSpacing = CLevel.readInt32LE(stream);
                colorRadius = CLevel.readInt32LE(stream);
            }
            secondaryOption = stream.read() != 0;
            boolean hasExtraBlock = stream.read() != 0;
            // This block is read and thrown away; it must still be consumed so that the later
            // fields line up.
            if (hasExtraBlock) {
                CLevel.readInt32LE(stream);
                CLevel.readInt32LE(stream);
                stream.read();
                stream.read();
                stream.read();
                stream.read();
                CLevel.readPascalString(stream, 1, 1);
                CLevel.readPascalString(stream, 1, 1);
            }
            stream.read();
            if (stream.read() != 0) {
                hasOptionalValue = true;
            }
            // A non-zero flag byte means one more integer follows, which is skipped.
            if (hasOptionalValue) {
                CLevel.readInt32LE(stream);
            }
            stream.read();
            CLevel.readInt32LE(stream);
            CLevel.readInt32LE(stream);
            CLevel.readInt32LE(stream);
            viewWidth = CLevel.readInt32LE(stream);
            viewHeight = CLevel.readInt32LE(stream);
            configTimeout = CLevel.readInt32LE(stream);
            configInterval = CLevel.readInt32LE(stream);
            stream.read();
            // The final text field is read with arguments 2 and 1, unlike the 1, 1 used for the
            // skipped strings above.
            configText = CLevel.readPascalString(stream, 2, 1);
            stream.close();
        }
        catch (Exception exception) {
        }
        return true;
    }

    /**
     * Returns the byte size of a resource, or 0 when it cannot be found. The name is given a
     * leading slash and lowercased, then looked up in SoundBank, in the active data pack, in pack
     * 0 when another pack is active, and last as an asset or a resource stream.
     */
    public static int getResourceSize(String resource) {
        String path = resource;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = path.toLowerCase();
        int size = SoundBank.getSize(path);
        // A size of 0 or less from one source is taken as "not found here", so the search moves on
        // to the next source.
        if (size <= 0) {
            size = SoundBank.getPackSize(dataPackIndex, path);
            if (size <= 0) {
                if (dataPackIndex != 0) {
                    size = SoundBank.getPackSize(0, path);
                    if (size > 0) {
                        return size;
                    }
                }
                InputStream stream = Moorhuhn.instance.openAssetStream(path);
                if (stream == null) {
                    stream = Moorhuhn.instance.openResourceStream(path);
                }
                if (stream == null) {
                    return 0;
                }
                size = 0;
                try {
                    size = stream.available();
                    // With no estimate, 1024-byte skips are summed until skip returns 0: a
                    // 2500-byte stream gives 1024 + 1024 + 452 = 2500. An IOException leaves the
                    // size counted so far.
                    if (size == 0) {
                        // the stream does not know its length, so count it by skipping
                        while (true) {
                            long skipped = stream.skip(1024L);
                            if (skipped <= 0L) break;
                            size += (int)skipped;
                        }
                    }
                    stream.close();
                }
                catch (IOException e) {
                }
            }
        }
        return size;
    }

    /**
     * Does nothing while paused2 is set or drawMode is non-zero.
     */
    public static void clearLevelCache(boolean deallocateMemory) {
        if (paused2 || drawMode != 0) {
            return;
        }
        // loadDepth is raised before the clip check, so it counts the call even when nothing is
        // freed below.
        if (deallocateMemory) {
            ++loadDepth;
        }
        // A zero clip size means no layout has been computed yet, so there is nothing to free.
        if (clipHeight == 0 || clipWidth == 0) {
            return;
        }
        entryWidths = null;
        clipTable = null;
        entryFlags = null;
        tileCacheA = null;
        altTileIndexMap = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
        backBuffer = null;
        drawer = null;
    }

    /**
     * Has no effect unless levelReady or levelLoaded is set, and because progress 101 clears both
     * flags, later calls do nothing until they are set again. Every call that gets past this check
     * posts a redraw and then waits about 30 ms, yielding and sleeping in 15 ms steps, so the
     * loading thread and the display can run between loader steps.
     */
    public static void setLoadStage(int progress) {
        if (!levelReady && !levelLoaded) {
            return;
        }
        CLevel.loadProgress = progress;
        Moorhuhn.gameEngine.postRedraw();
        // Progress 0 starts a new loading thread at priority 10; progress 101 shuts it down and
        // clears the pause and loading flags.
        if (progress == 0) {
            loadingThread = new Player();
            loadingThread.setPriority(10);
            loadingThread.start();
        } else if (progress == 101) {
            if (loadingThread != null) {
                loadingThread.shutdown();
                loadingThread = null;
            }
            isPaused = false;
            levelLoaded = false;
            levelReady = false;
            pendingMusicFlag = false;
        }
        try {
            long until = System.currentTimeMillis() + 30L;
            while (System.currentTimeMillis() <= until) {
                Thread.yield();
                Thread.sleep((long)15L);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Disconnects and clears every non-null connection and drops its streams and status. With
     * includingArray the slots and the array itself are also nulled, so any later call returns
     * early.
     */
    public static void destroyConnections(boolean includingArray) {
        System.err.println("DestroyConnections " + connections);
        if (connections == null) {
            return;
        }
        if (includingArray) {
            for (int i = 0; i < connections.length; ++i) {
                System.err.println("DestroyConnection " + i + " " + connections[i]);
                if (connections[i] == null) continue;
                connections[i].disconnect();
                connections[i].clear();
                connections[i].input = null;
                connections[i].output = null;
                connections[i].status = 0;
                connections[i] = null;
            }
            connections = null;
        } else {
            for (int i = 0; i < connections.length; ++i) {
                if (connections[i] == null) continue;
                connections[i].disconnect();
                connections[i].clear();
                connections[i].input = null;
                connections[i].output = null;
                connections[i].status = 0;
            }
        }
    }

    /**
     * Reads one script from the combined script file unless hasSprites is set. After two header
     * bytes comes a table of 3-byte offsets. The second skip works out to a data start of offset +
     * 2 + 2*index bytes: for index 1 and offset 100 the stream is at 2 + 3 + 3 = 8 after reading
     * the entry, skips 100 - 3 - 3 + 2 = 96, and lands at 104.
     */
    public static boolean loadScripts(int index, int mode) {
        boolean success = true;
        if (!hasSprites) {
            InputStream stream = CLevel.openResource("/allscripts1.bin");
            if (stream == null) {
                CLevel.reportError("Unable to load scripts. Script ID is " + index);
            }
            try {
                scriptFormat = (byte)stream.read();
                scriptFlags = (byte)stream.read();
                // jump to the 24-bit offset of this script in the index table, then to its data
                stream.skip(index * 3);
                stream.skip(((byte)stream.read() & 0xFF | ((byte)stream.read() & 0xFF) << 8
                        | ((byte)stream.read() & 0xFF) << 16) - 3 - index * 3 + index * 2);
                CLevel.setLoadStage(10);
                // The data is a length field, one byte that is skipped, and then that many bytes
                // of script.
                int listSize = CLevel.readInt32LE(stream);
                stream.skip(1L);
                GameData.scriptData = new byte[listSize];
                CLevel.readByteArray(stream, scriptData, 0, listSize);
                stream.close();
            }
            catch (IOException e) {
                // Only an IOException makes the method return false; without hasSprites nothing is
                // read and true is returned.
                CLevel.reportError("reading script data failed.");
                success = false;
            }
        }
        return success;
    }

    /**
     * Any exception while opening or closing counts as "does not exist".
     */
    public static boolean resourceExists(String resource) {
        try {
            InputStream stream = CLevel.openResource(resource);
            if (stream != null) {
                stream.close();
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a resource as a stream, or returns null when no source has it. The name is normalised
     * in the same way and searched in the same order as in getResourceSize. Pack entries arrive as
     * byte arrays and are wrapped in memory streams.
     */
    public static InputStream openResource(String resource) {
        InputStream result = null;
        String path = resource;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = path.toLowerCase();
        InputStream stream;
        if (0 == 0) {
            stream = SoundBank.openStream(path);
        } else {
            stream = null;
        }
        if (stream == null) {
            byte[] data = SoundBank.getPackData(dataPackIndex, path);
            if (data != null) {
                stream = new ByteArrayInputStream(data);
            }
        }
        if (stream == null && dataPackIndex != 0) {
            byte[] data = SoundBank.getPackData(0, path);
            if (data != null) {
                stream = new ByteArrayInputStream(data);
            }
        }
        if (stream == null) {
            stream = Moorhuhn.instance.openAssetStream(path);
        }
        try {
            // The resource stream is the last fallback; an exception there is swallowed and null
            // is returned.
            result = stream == null ? Moorhuhn.instance.openResourceStream(path) : stream;
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Rebuilds the whole level. First it frees the previous level's bitmaps and arrays, then it
     * loads scripts, renderers, text, the botlay set, the tileset, the map and the baseset, and
     * last it resets game data and the view. Progress goes 0, 5, 20, 40, 80, 85, 90, 95, 97, 102,
     * then 100 and 101 if still loading, through setLoadStage. A missing script set or a cleared
     * running flag ends the method early, before the final cleanup.
     */
    public static void loadLevel(int level, int subLevel) {
        long startTimestamp = System.currentTimeMillis();
        skipSave = true;
        CLevel.setLoadStage(0);
        BitmapCanvas.clearCache();
        loadingStage = 0;
        GameEngine.tickCounter = 0;
        // Connections are dropped, array included, only when hasSprites is unset; the images and
        // page flags below follow the same rule.
        if (!hasSprites) {
            CLevel.destroyConnections(true);
        }
        CLevel.savePimList(0);
        pendingStage = 1;
        drawMode = 0;
        bottomMargin = 0;
        offsetX = 0;
        rightMargin = 0;
        offsetY = 0;
        if (!hasSprites) {
            images = null;
            pageLoaded = null;
        }
        ready = false;
        loadingStage = 1;
        if (loadingResourceName != null) {
            if (loadingRenderer != null) {
                loadingRenderer.release();
            }
            loadingRenderer = null;
            // The loading flags are saved and restored around the constructor, so whatever state
            // it leaves, they keep the values they had before.
            boolean wasLoaded = CLevel.levelLoaded;
            boolean wasReady = CLevel.levelReady;
            boolean wasPendingMusic = CLevel.pendingMusicFlag;
            loadingRenderer = new Renderer(loadingResourceName, true);
            CLevel.levelLoaded = wasLoaded;
            CLevel.levelReady = wasReady;
            CLevel.pendingMusicFlag = wasPendingMusic;
            loadingResourceName = null;
        }
        loadingStage = 2;
        textBlockCount = 0;
        textMode = -1;
        textOffsets = null;
        CLevel.setLoadStage(5);
        if (sheetBitmap != null) {
            sheetBitmap.recycle();
            sheetBitmap = null;
        }
        sheetBitmap = null;
        if (lightSheet != null) {
            lightSheet.recycle();
            lightSheet = null;
        }
        lightSheet = null;
        if (currentSheet != null) {
            currentSheet.recycle();
            currentSheet = null;
        }
        currentSheet = null;
        tileLayerData = null;
        tileIndexData = null;
        tileFlagData = null;
        botlayData = null;
        botlayIndexData = null;
        scriptData = null;
        // Every slot except 2 and 9 is reset to -1. Only the level renderer and text file can
        // therefore be reused across loads; the tileset, baseset and botlay checks below start
        // from -1 and load again unless a name is absent or "*".
        for (int i = 0; i < 10; ++i) {
            if (i == 2 || i == 9) continue;
            CLevel.tileVisited[i] = -1;
        }
        tileCacheA = null;
        altTileIndexMap = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
        backBuffer = null;
        drawer = null;
        System.gc();
        System.gc();
        System.gc();
        loadingStage = 3;
        if (!hasSprites) {
            if (!CLevel.loadScripts(level, 0)) {
                CLevel.reportError("Loading scripts failed.");
                return;
            }
            // Slot 7 records the level whose scripts were just loaded.
            CLevel.tileVisited[7] = level;
        }
        CLevel.setLoadStage(20);
        loadingStage = 4;
        GameEngine.gameState = 2;
        GameData.count = 0;
        GameData.instances = new GameData[1];
        GameData.instances[0] = new GameData(0, (short)0);
        GameData.active = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
        backBuffer = null;
        drawer = null;
        loadingStage = 5;
        if (levelResourceName != null) {
            int resourceHash = levelResourceName.hashCode();
            int textHash = defaultTextFile.hashCode();
            // When both the resource and the text file are unchanged, the existing renderer is
            // restarted instead of being rebuilt and the text is not read again.
            if (resourceHash == CLevel.tileVisited[2] && textHash == CLevel.tileVisited[9]) {
                levelRenderer.restart();
            } else {
                if (levelRenderer != null) {
                    levelRenderer.release();
                }
                levelRenderer = null;
                // The second argument is true when only the text file changed and the resource is
                // the same as before.
                levelRenderer = new Renderer(levelResourceName, resourceHash == CLevel.tileVisited[2]);
                // Stops the load at this point when running has been cleared.
                if (!Moorhuhn.running) {
                    return;
                }
                CLevel.setLoadStage(40);
                // Text is loaded only when font tables exist.
                if (fontTables != null && fontTables.length > 0) {
                    CLevel.loadText(defaultTextFile);
                }
                CLevel.tileVisited[2] = resourceHash;
                CLevel.tileVisited[9] = textHash;
            }
        }
        loadingStage = 6;
        CLevel.setLoadStage(80);
        levelInitialized = true;
        // The botlay layer is loaded only when drawing is enabled and flag tiles exist; otherwise
        // its sheet is freed and its slots are set to -1. botlayName must be non-null on this path
        // because its hash is taken directly.
        if (drawEnabled && hasFlagTiles) {
            int newBotlayKey = botlayName.hashCode();
            int newBotlayAltKey;
            // A palette name of null or "*" gives the key -1, meaning no palette.
            if (botlayPaletteName != null && !botlayPaletteName.equals("*")) {
                newBotlayAltKey = botlayPaletteName.hashCode();
            } else {
                newBotlayAltKey = -1;
            }
            if (newBotlayKey != CLevel.tileVisited[5] || newBotlayAltKey != CLevel.tileVisited[6]) {
                loadingStage = 7;
                // The palette image is passed only when botlayAltEnabled is set, even though the
                // palette name still takes part in the key above.
                lightSheet = CLevel.loadBitmap("/" + botlayName + ".png", botlayAltEnabled ? "/" + botlayPaletteName + ".png" : null, inputReleased);
                if (lightSheet == null) {
                    CLevel.reportError("Failed to load botlay set. Maybe inking failed? Check palettes!");
                }
                loadingStage = 8;
            }
            CLevel.tileVisited[5] = newBotlayKey;
            CLevel.tileVisited[6] = newBotlayAltKey;
            CLevel.loadLayerData(botlayMapName, 1, 0);
            loadingStage = 9;
        } else {
            if (lightSheet != null) {
                lightSheet.recycle();
                lightSheet = null;
            }
            lightSheet = null;
            CLevel.tileVisited[5] = -1;
            CLevel.tileVisited[6] = -1;
        }
        CLevel.setLoadStage(85);
        String activeMap;
        // The map name falls back to the tileset name when it is null or "*".
        if (CLevel.mapName != null && !CLevel.mapName.equals("*")) {
            activeMap = CLevel.mapName;
        } else {
            activeMap = tilesetName;
        }
        int newTileSetHash;
        // A tileset name of null or "*" sets ready, meaning no tileset, which later gives a fixed
        // 100 by 100 map of 16-pixel tiles instead of a map read from data.
        if (tilesetName != null && !tilesetName.equals("*")) {
            newTileSetHash = tilesetName.hashCode();
            ready = false;
        } else {
            ready = true;
            newTileSetHash = -1;
        }
        int newBaseSetHash;
        if (basesetName != null) {
            newBaseSetHash = basesetName.hashCode();
        } else {
            newBaseSetHash = -1;
        }
        if (activeMap != null) {
            activeMap.hashCode();
        }
        int newTileImageHash;
        // The tileset palette counts only with packed images, matching the choice of image loaded
        // below.
        if (usePackedImages && tilesetPaletteName != null) {
            newTileImageHash = tilesetPaletteName.hashCode();
        } else {
            newTileImageHash = -1;
        }
        boolean tilesetReloaded;
        // The tileset is kept only when both hashes match their slots; after the reset above that
        // holds only when both are -1, that is, with no tileset and no palette.
        if (newTileSetHash == CLevel.tileVisited[0] && newTileImageHash == CLevel.tileVisited[8]) {
            tilesetReloaded = false;
        } else {
            if (sheetBitmap != null) {
                sheetBitmap.recycle();
                sheetBitmap = null;
            }
            sheetBitmap = null;
            if (!ready) {
                if (usePackedImages && tilesetPaletteName != null) {
                    sheetBitmap = CLevel.loadBitmap("/" + tilesetName + ".png", "/" + tilesetPaletteName + ".png", inputReleased);
                } else {
                    sheetBitmap = CLevel.loadBitmap("/" + tilesetName + ".png", null, inputReleased);
                }
                if (sheetBitmap == null) {
                    CLevel.reportError("Failed to load tileset " + tilesetName);
                }
                loadingStage = 10;
                if (sheetBitmap == null) {
                    CLevel.reportError("Failed to load tileset " + tilesetName);
                }
            }
            // The slots are updated even when ready skipped the load, so the next comparison sees
            // the current names.
            CLevel.tileVisited[0] = newTileSetHash;
            CLevel.tileVisited[8] = newTileImageHash;
            tilesetReloaded = true;
        }
        CLevel.setLoadStage(90);
        if (!ready) {
            loadingStage = 11;
            // Layout and column counts are computed only when the map loads; sheetBitmap must be
            // non-null here, since its width is divided by the tile width, so a 256-pixel-wide
            // sheet of 16-pixel tiles gives 16 columns.
            if (CLevel.loadLayerData(activeMap, 0, 0)) {
                loadingStage = 12;
                computeLayout();
                loadingStage = 13;
                sheetAColumns = sheetBitmap.getWidth() / tileWidth;
                // Light sheet columns are computed only where the botlay block above loaded
                // lightSheet.
                if (drawEnabled && hasFlagTiles) {
                    lightSheetCols = lightSheet.getWidth() / tileWidth;
                }
            }
        } else {
            CLevel.tileWidth = 16;
            CLevel.tileHeight = 16;
            CLevel.mapCols = 100;
            CLevel.mapRows = 100;
            CLevel.mapStride = 100;
            CLevel.tileRowsCopy = 100;
            computeLayout();
        }
        if (basesetName != null && !basesetName.equals("*")) {
            // The baseset is reloaded when its name changed or the tileset was just reloaded,
            // since it takes its palette from the tileset images.
            if (newBaseSetHash != CLevel.tileVisited[1] || tilesetReloaded) {
                String paletteRef;
                // Palette choice: with packed images, the tileset palette when set, else the
                // tileset image itself; without packed images, always the tileset image; null when
                // no tileset is named.
                if (usePackedImages) {
                    if (tilesetPaletteName == null && tilesetName != null && !tilesetName.equals("*")) {
                        paletteRef = "/" + tilesetName + ".png";
                    } else if (tilesetPaletteName != null) {
                        paletteRef = "/" + tilesetPaletteName + ".png";
                    } else {
                        paletteRef = null;
                    }
                } else if (tilesetName != null && !tilesetName.equals("*")) {
                    paletteRef = "/" + tilesetName + ".png";
                } else {
                    paletteRef = null;
                }
                loadingStage = 12;
                currentSheet = CLevel.loadBitmap("/" + basesetName + ".png", paletteRef, inputReleased);
                loadingStage = 13;
                if (currentSheet == null) {
                    CLevel.reportError("loading of baseset failed");
                }
                sheetBColumns = currentSheet.getWidth() / tileWidth;
                // Equals the number of tiles in the baseset: a 128 by 64 image of 16-pixel tiles
                // gives 8 * 64 / 16 = 32.
                secondSheetOffset = sheetBColumns * currentSheet.getHeight() / tileHeight;
            }
        } else {
            sheetBColumns = 0;
            secondSheetOffset = 0;
        }
        CLevel.tileVisited[1] = newBaseSetHash;
        // A tileset image only one pixel wide is dropped, leaving sheetBitmap null.
        if (sheetBitmap != null && sheetBitmap.getWidth() == 1) {
            if (sheetBitmap != null) {
                sheetBitmap.recycle();
                sheetBitmap = null;
            }
            sheetBitmap = null;
        }
        CLevel.setLoadStage(95);
        // Tile buffers are allocated only when a tileset exists; otherwise the tile caches and
        // back buffer are freed.
        if (!ready) {
            loadingStage = 14;
            CLevel.allocateTileBuffers();
            loadingStage = 15;
        } else {
            tileCacheA = null;
            altTileIndexMap = null;
            if (backBuffer != null) {
                backBuffer.recycle();
                backBuffer = null;
            }
            backBuffer = null;
        }
        CLevel.setLoadStage(97);
        loadingStage = 20;
        GameData.resetAll();
        GameData.instances[0].target = -1;
        followCamera = false;
        doubleBuffer = false;
        loadingStage = 21;
        CLevel.refreshView();
        CLevel.setLoadStage(102);
        loadingStage = 22;
        loadingStage = 23;
        loadingStage = 24;
        // If the loading screen is still up, progress is set to 100 and the method waits in 50 ms
        // sleeps until extraWaitMs has passed since the start: with 3000 ms and a 1200 ms load,
        // that is about 1800 ms more.
        if (levelReady || levelLoaded || isPaused) {
            CLevel.setLoadStage(100);
            while (System.currentTimeMillis() - startTimestamp < (long)extraWaitMs) {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception e) {
                }
            }
        }
        // Progress 101 stops the loading thread and clears the loading flags, so later
        // setLoadStage calls have no effect.
        CLevel.setLoadStage(101);
        if (loadingRenderer != null) {
            loadingRenderer = null;
        }
        // The tileset name, and with packed images its palette name, are cleared, so the next load
        // sees no tileset unless they are set again.
        tilesetName = null;
        if (usePackedImages) {
            CLevel.tilesetPaletteName = null;
        }
        skipSave = false;
        CLevel.levelLoaded = false;
        extraWaitMs = 0;
        isPaused = false;
        // The engine resumes 200 ms after the load ends.
        GameEngine.resumeTime = System.currentTimeMillis() + 200L;
        GameEngine.refresh(false);
        loadingStage = -1;
    }
}
