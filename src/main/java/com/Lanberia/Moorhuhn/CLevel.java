/*
 * Holds the game's shared global state as static fields (screen and view geometry, menus, text and
 * font tables, input, scores, loading progress, colours and string caches), along with static
 * helpers that work on that state. resetState puts most of these fields back to their declared
 * defaults, recycles bitmaps, and then calls further reset routines. The low-level readers take
 * little-endian values either from GameData.bytes or from PackedData, depending on usePackedData,
 * or from an InputStream. loadWithGameId builds the query parameters for a URL and passes the
 * result to requestData. download starts a Downloader, polls it and reports progress through
 * setLoadStage until the loader stops.
 */
package com.Lanberia.Moorhuhn;

import android.graphics.Bitmap;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Contacts;
import java.io.ByteArrayOutputStream;

import unnamed.Asset;
import unnamed.Downloader;
import unnamed.Font;
import unnamed.GameData;
import unnamed.InputState;
import unnamed.MenuTable;
import unnamed.PackedData;
import unnamed.Player;
import unnamed.Renderer;
import unnamed.Sprite;
import unnamed.Texture;
import unnamed.Timeline;
import unnamed.GameEngine;
import unnamed.Md5;
import unnamed.BitmapCanvas;
import unnamed.RecordStore;
import unnamed.SoundBank;
import unnamed.Sprite2;
import unnamed.Actor;

/**
 * Abstract, and all but three members are static, so this state is shared by every subclass and
 * can be reached without an instance.
 */
public abstract class CLevel
{
    public static short currentRoom;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static byte[] saveData;
    static Timeline stateHolderA;
    static Timeline stateHolderB;
    static Vector pendingList;
    public static Object[] cachedObjects;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCount;
    static String lastUrl;
    public static int cursorX;
    public static int cursorY;
    public static Asset currentAsset;
    public static Asset nextAsset;
    public static boolean menuOpen;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuBottom;
    public static int menuWidth;
    public static byte[] menuData;
    public static short[] menuOffsets;
    public static boolean menuDirty;
    public static byte[] textData;
    public static int textOffset;
    public static int textLength;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineHeight;
    public static int lineCount;
    public static int scrollPos;
    public static int scrollMax;
    public static int loadProgress;
    public static boolean progressVisible;
    /**
     * When set, reportError prefixes the error text with OutOfMemoryError.
     */
    public static boolean loadFailed;
    public static boolean loadPending;
    public static boolean loadCancelled;
    public static int timerStart;
    public static int timerElapsed;
    public static int timerLimit;
    public static boolean timerRunning;
    public static int score;
    public static int highScore;
    public static int bonus;
    public static int shots;
    public static int hits;
    public static boolean gameOver;
    public static int ammo;
    public static int maxAmmo;
    public static short posX;
    public static short posY;
    public static short posZ;
    public static int levelTime;
    public static int levelScore;
    public static int levelHits;
    public static int levelMisses;
    public static int levelShots;
    public static int levelBonus;
    public static int comboCount;
    public static int comboTimer;
    public static int targetX;
    public static int targetY;
    public static int targetSpeed;
    public static int targetCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int spawnCount;
    public static int waveIndex;
    public static int waveTimer;
    public static int reloadTimer;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int flashTimer;
    public static int fadeTimer;
    public static int fadeLevel;
    public static short statePairHigh1;
    public static short statePairHigh2;
    public static short originX;
    public static short originY;
    /**
     * Screen offset added to both the clip rectangle and tile positions, so tiles and clip move
     * together. Added to x and y of layer-0 commands in the common header, except for opcodes 1 to
     * 5 and 14.
     */
    public static short offsetX;
    public static short offsetY;
    public static boolean clipEnabled;
    public static boolean originSet;
    public static short progressX;
    public static short progressY;
    public static short progressWidth;
    public static short progressHeight;
    public static short tintStep;
    public static boolean tintActive;
    public static byte tintPhase;
    private static int bitBuffer;
    public static String menuText;
    public static String scoreText;
    public static String levelText;
    public static String timeText;
    public static String ammoText;
    public static int[] layoutValues;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int buttonX;
    public static int buttonY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int keyCode;
    public static int keyState;
    public static int keyRepeat;
    public static byte inputMode;
    public static byte lastInput;
    public static MenuTable menuTable;
    /**
     * Keys of the loaded list; they are read in sorted order through sortedIndex, so entries with
     * equal keys sit next to each other.
     */
    static String[] keys;
    static String[] sortedValues;
    public static int touchCount;
    public static int touchX;
    public static int touchY;
    public static int touchZ;
    public static int dragX;
    public static int dragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int releaseX;
    public static int releaseY;
    public static int swipeX;
    public static int swipeY;
    public static int swipeTime;
    public static int swipeSpeed;
    public static Bitmap backgroundImage;
    public static Bitmap overlayImage;
    public static String titleText;
    public static String subtitleText;
    public static String infoText;
    public static String helpText;
    public static String aboutText;
    private static int bitCount;
    static int[] sortIndex;
    static int sortCount;
    static int sortStart;
    static int sortEnd;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static byte[] tileData;
    public static short[] tileIndex;
    public static boolean tilesLoaded;
    /**
     * Set by createBackBuffer and cleared by redrawTiles; while it is set, scrollTiles does a full
     * redraw instead of an incremental one.
     */
    public static boolean tilesDirty;
    public static boolean tilesVisible;
    public static Bitmap splashImage;
    public static int tileCount;
    public static Sprite[] sprites;
    private static int bitPosition;
    public static byte language;
    public static boolean languageChosen;
    public static int[] charWidths;
    public static int fontHeight;
    public static int fontAscent;
    public static int fontSpacing;
    public static int fontLineGap;
    public static int fontBaseline;
    static Font smallFont;
    static Font largeFont;
    public static String versionText;
    protected static Font defaultFont;
    public static short[] stringOffsets;
    public static short[] stringLengths;
    public static int[] stringIds;
    public static int tableOffset;
    public static int stringCount;
    public static int stringTableSize;
    public static boolean stringsLoaded;
    public static String currentString;
    public static int currentStringId;
    public static int[] lineBreaks;
    public static char[] textBuffer;
    public static short[] textIndices;
    public static byte textAlign;
    public static byte textStyle;
    private static int bitStreamEnd;
    private static short[] glyphOffsets;
    private static byte[] glyphData;
    private static short glyphX;
    private static short glyphY;
    private static short glyphWidth;
    private static short glyphHeight;
    private static short glyphAdvance;
    private static short glyphBaseline;
    private static int glyphCount;
    private static byte glyphFlags;
    private static short kerningLeft;
    private static short kerningRight;
    public static String statusText = "";
    public static String errorText = "";
    /**
     * Chooses the source for readTableShort and readTableByte: PackedData when true, the raw
     * GameData.bytes array when false.
     */
    public static boolean usePackedData = false;
    public static boolean initialized = false;
    public static boolean paused = false;
    public static boolean levelActive = false;
    public static int state = 0;
    public static int nextState = -1;
    public static boolean stateChanged = false;
    public static int stateTimer = 0;
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyFire = false;
    public static int pressedKey = -1;
    public static int releasedKey = -1;
    public static boolean keyPressed = false;
    public static boolean keyReleased = false;
    public static int heldKey = -1;
    /**
     * resetState writes this same literal back, so a change to the default here has to be repeated
     * there.
     */
    public static String deviceName = "android 320x480";
    public static boolean downloading = false;
    public static long lastFrameTime = 0L;
    public static boolean showFps = false;
    public static boolean debugMode = false;
    public static boolean demoMode = false;
    public static int speedFactor = 1;
    public static int requestCount = 0;
    /**
     * resetState also restores this exact string, so both places must stay in step.
     */
    protected static String userAgent = "Mozilla/5.0 (Linux; U; Android 1.6; de-de; T-Mobile G1 Build/DRC92) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
    static int retryCount = 0;
    static int connectionState = -1;
    /**
     * Bitmap bank addressed by opcodes 17, 27, 29 and 31 through a 10-bit index, so at most 1024
     * entries are reachable. Opcodes 17, 27 and 31 check the array length first, but opcode 29
     * indexes it directly.
     */
    public static Bitmap[] images = null;
    public static boolean[] imageLoaded = null;
    public static Texture[] textures = null;
    public static boolean[] textureLoaded = null;
    public static Random random = new Random();
    public static int memoryLimit = 96;
    public static char[] singleChar = new char[1];
    public static boolean textChanged = false;
    public static int selectedItem = -1;
    /**
     * Has five slots, but resetState clears only slot 0 of historyX and historyY.
     */
    public static int[] historyX = new int[5];
    public static int[] historyY = new int[5];
    public static boolean historyActive = false;
    public static boolean resumeRequested = false;
    public static int frameCounter = 0;
    public static boolean loadingActive = false;
    public static boolean loadingDone = false;
    public static String loadingText = "";
    public static int loadingStep = 0;
    public static int loadingTotal = 0;
    public static int loadingPercent = 0;
    /**
     * resetState replaces this with a new 250-element array instead of clearing it, so any code
     * still holding the old array keeps its old contents.
     */
    public static int[] eventQueue = new int[250];
    public static int maxValue = 65535;
    public static int direction = 1;
    public static boolean reversed = false;
    public static boolean mirrored = false;
    public static boolean autoFire = true;
    public static byte colorMode = 0;
    public static short colorRed = 255;
    public static short colorGreen = 255;
    public static short colorBlue = 255;
    public static int loadState = 0;
    public static Player[] players = new Player[3];
    public static boolean[] playerActive = new boolean[3];
    public static int stepSize = 8;
    public static boolean backgroundLoaded = false;
    public static boolean overlayLoaded = false;
    public static boolean splashShown = false;
    public static String textFileName = "text.txt";
    /**
     * Parallel vectors: element i of pendingKeys belongs to element i of pendingValues until
     * collectStringPairs drains them into the sorted arrays.
     */
    static Vector pendingKeys = new Vector();
    static Vector pendingValues = new Vector();
    public static boolean pauseRequested = false;
    public static int dialogWidth = 220;
    public static int dialogHeight = 150;
    public static int dialogState = 0;
    public static int connectTimeout = 30000;
    public static int retryDelay = 500;
    public static boolean checkUpdates = true;
    public static String updateUrl = "";
    public static boolean updateAvailable = false;
    public static int updateVersion = 1;
    public static boolean updateChecked = false;
    public static boolean showIntro = true;
    public static int introDuration = 60;
    public static int outroDuration = 60;
    public static int splashDuration = 2000;
    public static int splashTimer = 0;
    public static int fadeStep = 10;
    public static int bgRed = 190;
    public static int bgGreen = 190;
    public static int bgBlue = 190;
    public static int barHeight = 70;
    public static int barWidth = 120;
    public static int highlightAlpha = 192;
    public static int highlightRed = 255;
    public static int highlightGreen = 255;
    public static int highlightBlue = 192;
    public static int shadowRed = 0;
    public static int shadowGreen = 0;
    public static int shadowBlue = 0;
    public static boolean shadowEnabled = true;
    public static int shadowOffset = 2;
    public static int marginLeft = 10;
    public static int marginTop = 10;
    public static int marginRight = 10;
    public static int cornerRadius = 7;
    /**
     * Upper-case hexadecimal digits, indexed by nibble value 0 to 15.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    public static String[] textKeys = new String[50];
    public static String[] textValues = new String[50];
    public static boolean textsLoaded = false;
    public static String msgNoDiskSpace = "Not enough diskspace space.\nPlease free some memory.";
    public static String msgNoPackage = "No matching package found.";
    public static String msgCheckingLimits = "Checking device limits now.\nIn case of freeze please restart application.\n";
    public static boolean lowMemory = false;
    private static boolean limitsChecked = false;
    public static int freeMemory = 0;
    private static boolean memoryChecked = false;
    static int smsCount = 0;
    public static boolean smsPending = false;
    protected static int smsStatus = 0;
    public static SMSResultReceiver smsReceiver = null;
    protected static Bitmap iconImage = null;
    public static byte selectedLanguage = -1;
    /**
     * Built lazily by initCharTable on the first toFontChar call with a character at or above
     * 0x7F. toFontChar scans its first 129 slots, so the table must hold at least that many.
     */
    private static char[] charTable = null;
    /**
     * Lines up entry for entry with specialCharCodes: both arrays hold 78 entries, and each
     * matching code entry holds one to three values.
     */
    private static final char[] specialChars = {'\u0104', '\u0105', '\u0106', '\u0107', '\u010c', '\u010d', '\u010e', '\u010f',
            '\u0110', '\u0111', '\u0118', '\u0119', '\u011a', '\u011b', '\u011e', '\u011f', '\u0130', '\u0131',
            '\u0132', '\u0133', '\u013a', '\u013d', '\u013e', '\u0141', '\u0142', '\u0143', '\u0144', '\u0147',
            '\u0148', '\u0150', '\u0151', '\u0152', '\u0153', '\u0154', '\u0155', '\u0158', '\u0159', '\u015a',
            '\u015b', '\u015e', '\u015f', '\u0170', '\u0171', '\u0160', '\u0161', '\u0164', '\u0165', '\u016e',
            '\u016f', '\u0178', '\u0179', '\u017a', '\u017b', '\u017c', '\u017d', '\u017e', '\u0401', '\u0451',
            '\u2026', '\u20ac', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2018', '\u2019',
            '\u201a', '\u201b', '\u201c', '\u201d', '\u201e', '\u201f', '\u2024', '\u2025', '\u00a3', '\u00a4'};
    private static final int[][] specialCharCodes = {{128}, {129}, {130}, {131}, {132}, {133}, {134}, {100, 39}, {135}, {136}, {137},
            {138}, {139}, {140}, {141}, {142}, {185}, {143}, {73, 74}, {105, 106}, {205}, {76, 39}, {108, 39}, {144},
            {145}, {146}, {147}, {148}, {149}, {213}, {214}, {208}, {240}, {150}, {151}, {152}, {153}, {154}, {155},
            {156}, {157}, {158}, {159}, {162}, {163}, {165}, {116, 39}, {178}, {179}, {184}, {167}, {175}, {174}, {171},
            {181}, {182}, {189}, {190}, {46, 46, 46}, {127}, {45}, {45}, {45}, {45}, {45}, {45}, {39}, {39}, {39}, {39},
            {34}, {34}, {34}, {34}, {46}, {46, 46}, {190}, {189}};
    public static int cacheLimit = 5000;
    /**
     * cachedStrings, cachedStringIds, cachedStringWidths and cachedStringFonts are all sized to
     * 500 slots.
     */
    public static char[][] cachedStrings = new char[500][];
    public static short[] cachedStringIds = new short[500];
    public static short[] cachedStringWidths = new short[500];
    public static byte[] cachedStringFonts = new byte[500];
    /**
     * sizeX, sizeY and phase are the only instance fields; everything else is shared by all
     * instances.
     */
    public short sizeX;
    public short sizeY;
    public int phase = 0;

    /**
     * Passes opcode 0x22 (34) with a width of 6 to writeBits, then modeBits with a width of 3. The
     * opcode call must stay first so it comes before its operand, and only modeBits values 0 to 7
     * fit in three bits.
     */
    public static void writeLevelModeBits(final int modeBits)
    {
        writeBits(0x22, 6);
        writeBits(modeBits, 3);
    }

    /**
     * Follows the pattern of writeLevelModeBits: opcode 23 in 6 bits, then a 4-bit operand, so only
     * values 0 to 15 fit.
     */
    public static void writeDrawMode(int mode)
    {
        writeBits(23, 6);
        writeBits(mode, 4);
    }

    /**
     * Many of these assignments repeat the field initializers, so changing a field's default means
     * changing it here as well.
     */
    public static void resetState()
    {
        levelActive = false;
        frameCounter = 0;
        loadingDone = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        pressedKey = -1;
        releasedKey = -1;
        keyPressed = false;
        keyReleased = false;
        heldKey = -1;
        deviceName = "android 320x480";
        downloading = false;
        userAgent = "Mozilla/5.0 (Linux; U; Android 1.6; de-de; T-Mobile G1 Build/DRC92) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
        retryCount = 0;
        connectionState = -1;
        lastUrl = null;
        requestCount = 0;
        splashTimer = 0;
        eventQueue = new int[250];
        InputState.reset();
        resetFlags(true);
        loadState = 0;
        stateHolderA = null;
        stateHolderB = null;
        pendingList = null;
        cachedObjects = null;
        // Only the first history slot is cleared; slots 1 to 4 keep their earlier values.
        historyX[0] = 0;
        historyY[0] = 0;
        historyActive = false;
        loadingActive = false;
        loadProgress = 0;
        progressVisible = false;
        loadFailed = false;
        loadPending = false;
        timerStart = 0;
        timerElapsed = 0;
        timerLimit = 0;
        timerRunning = false;
        score = 0;
        // highScore is zeroed along with the running score.
        highScore = 0;
        posX = 0;
        posY = 0;
        posZ = 0;
        menuOpen = false;
        menuSelection = 0;
        pauseRequested = false;
        direction = 1;
        reversed = false;
        menuScroll = 0;
        menuItemCount = 0;
        menuTop = 0;
        menuBottom = 0;
        menuData = null;
        menuOffsets = null;
        menuDirty = false;
        textData = null;
        textOffset = 0;
        textLength = 0;
        autoFire = true;
        scrollPos = 0;
        scrollMax = 0;
        statePairHigh1 = 0;
        statePairHigh2 = 0;
        clipWidth = 0;
        clipHeight = 0;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        clipEnabled = false;
        originSet = false;
        progressX = 0;
        progressY = 0;
        progressWidth = 0;
        progressHeight = 0;
        colorMode = 0;
        colorRed = 255;
        colorGreen = 255;
        colorBlue = 255;
        tintRed = 0;
        tintGreen = 0;
        tintBlue = 0;
        tintAlpha = 0;
        tintStep = 0;
        tintActive = false;
        tintPhase = 0;
        levelTime = 0;
        levelScore = 0;
        levelHits = 0;
        levelMisses = 0;
        levelShots = 0;
        levelBonus = 0;
        comboCount = 0;
        comboTimer = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        targetSpeed = 0;
        targetCount = 0;
        spawnTimer = 0;
        spawnDelay = 0;
        spawnCount = 0;
        waveIndex = 0;
        waveTimer = 0;
        reloadTimer = 0;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        flashTimer = 0;
        fadeTimer = 0;
        fadeLevel = 0;
        touchX = 0;
        touchY = 0;
        touchZ = 0;
        dragX = 0;
        dragY = 0;
        dragStartX = 0;
        dragStartY = 0;
        releaseX = 0;
        releaseY = 0;
        stepSize = 8;
        swipeX = 0;
        swipeY = 0;
        swipeTime = 0;
        swipeSpeed = 0;
        // Each bitmap is recycled before its reference is dropped, so its pixel memory is freed at
        // once instead of waiting for garbage collection. The null check keeps recycle from
        // running on an image that was never loaded.
        if (backgroundImage != null)
        {
            backgroundImage.recycle();
            backgroundImage = null;
        }
        if (overlayImage != null)
        {
            overlayImage.recycle();
            overlayImage = null;
        }
        backgroundLoaded = false;
        overlayLoaded = false;
        splashShown = false;
        tileData = null;
        tileIndex = null;
        tilesLoaded = false;
        tilesDirty = false;
        tilesVisible = false;
        if (splashImage != null)
        {
            splashImage.recycle();
            splashImage = null;
        }
        tileCount = 0;
        sprites = null;
        memoryChecked = false;
        // These external release and cache steps run only after every field and bitmap above has
        // been reset.
        releaseResources();
        clearCaches();
        resetSubsystems();
        // currentAsset is released before it is cleared; nextAsset is not touched by this reset.
        if (currentAsset != null)
        {
            currentAsset.release();
        }
        currentAsset = null;
    }

    /**
     * Clears the pause, resume and change flags; with resetStateMachine set, the state machine goes
     * back to state 0 with no next state.
     */
    static void resetFlags(boolean resetStateMachine)
    {
        paused = false;
        resumeRequested = false;
        stateChanged = false;
        textChanged = false;
        gameOver = false;
        loadCancelled = false;
        if (resetStateMachine)
        {
            state = 0;
            nextState = -1;
            stateTimer = 0;
        }
    }

    /** Recycles the bitmap bank and drops it along with the textures. */
    static void releaseResources()
    {
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
            {
                if (images[i] != null)
                {
                    images[i].recycle();
                }
            }
        }
        images = null;
        imageLoaded = null;
        textures = null;
        textureLoaded = null;
    }

    /** Empties the 500-slot cache of measured strings. */
    static void clearCaches()
    {
        cachedStrings = new char[500][];
        cachedStringIds = new short[500];
        cachedStringWidths = new short[500];
        cachedStringFonts = new byte[500];
    }

    /** Runs the reset routines of the level drawing and the text state. */
    static void resetSubsystems()
    {
        resetLevelState();
        resetTextState();
    }

    /**
     * Maps a character to its font code; characters missing from the table become '?'.
     */
    public static char toFontChar(char ch)
    {
        // Characters below 0x7F pass through unchanged; only characters at or above it go through
        // the table lookup.
        if (ch >= '\u007f')
        {
            if (charBuffer == null)
            {
                initCharTable();
            }
            // Linear search over table slots 0 to 128. index ends as the slot of the first match,
            // or -1 when nothing matches.
            int index = 0;
            while (true)
            {
                if (index >= 129)
                {
                    index = -1;
                    break;
                }
                if (charBuffer[index] == ch)
                {
                    break;
                }
                index++;
            }
            if (index != -1)
            {
                // A match at slot i becomes code i + 127: slot 0 gives 127, slot 5 gives 132, and
                // the last slot, 128, gives 255.
                index += 127;
                return (char) index;
            }
            return '?';
        }
        return ch;
    }

    /**
     * Reads a little-endian short from the table at tableOffset.
     */
    private static int readTableShort(int index)
    {
        int value;
        if (usePackedData)
        {
            value = PackedData.readShort(tableOffset, index);
        }
        else
        {
            // Each entry takes two bytes, so entry 3 starts at tableOffset + 6.
            int pos = tableOffset + index * 2;
            int low = GameData.bytes[pos] & 0xff;
            // Only the low byte is masked, so the high byte keeps its sign. Bytes 0x34, 0x12 give
            // 0x1234, while 0x00, 0xFF give -256, so results span -32768 to 32767.
            value = GameData.bytes[pos + 1] << 8 | low;
        }
        return value;
    }

    /**
     * Returns the byte at base + index, taken from PackedData or from GameData.bytes according to
     * usePackedData.
     */
    private static int readTableByte(int base, int index)
    {
        int value;
        if (usePackedData)
        {
            value = PackedData.readByte(base, index);
        }
        else
        {
            value = GameData.bytes[base + index];
        }
        // Negative bytes below -1 are widened to unsigned, so 0x80 becomes 128, but 0xFF stays -1.
        // From the raw array a caller can therefore get -1 or 0 to 254, but never 255.
        return value < -1 ? value & 0xff : value;
    }

    /**
     * Reads bitCount bits, sign-extending the result when signExtend is set.
     */
    public static int readBitField(int bitCount, boolean signExtend)
    {
        int value = readBits(bitCount);
        if (signExtend)
        {
            // Shifting left and then arithmetically right copies the top bit that was read into
            // all higher bits. For bitCount 4 and raw value 10 (binary 1010), shift is 28 and the
            // result is -6.
            int shift = 32 - bitCount;
            value = value << shift >> shift;
        }
        return value;
    }

    /**
     * Reads two bytes as a little-endian 16-bit value. Java evaluates the left read first, so the
     * first byte read is the low byte.
     */
    public static int readInt2(InputStream stream)
    {
        int value;
        try
        {
            // At end of stream read() returns -1, and a -1 first byte makes the whole OR -1.
            value = stream.read() | stream.read() << 8;
        }
        catch (IOException e)
        {
            // On an I/O failure the error is logged and 0 is returned, which looks the same as a
            // stored zero.
            reportError("readInt2 failed");
            value = 0;
        }
        return value;
    }

    /**
     * Reads up to length bytes (or up to the end of the buffer when length is -1) and returns the number read.
     */
    public static int readByteArray(InputStream stream, byte[] buffer, int offset, int length)
    {
        if (length == -1)
        {
            // With length -1 the read fills from offset to the end of the buffer; for example,
            // offset 10 in a 64-byte buffer asks for up to 54 bytes.
            length = buffer.length - offset;
        }
        int total;
        int read;
        // InputStream.read can return fewer bytes than requested, so the loop keeps reading into
        // the next free position until length bytes have arrived.
        for (total = 0; total < length; total += read)
        {
            int pos = offset + total;
            int remaining = length - total;
            try
            {
                read = stream.read(buffer, pos, remaining);
            }
            catch (IOException e)
            {
                reportError("readByteArray failed");
                // An IOException returns the count of bytes already stored in buffer.
                return total;
            }
            // A read of -1 (end of stream) or 0 ends the loop early, and the partial count is
            // returned.
            if (read <= 0)
            {
                break;
            }
        }
        return total;
    }

    /**
     * Adds the game id, a zero rle flag and the touch flag to the URL before loading it.
     */
    public static int loadWithGameId(String url, int gameId)
    {
        // Stays 1 whenever any step below throws, because the catch block is empty.
        int result = 1;
        try
        {
            // The game parameter is appended with '?' whenever "game=" is absent.
            if (url.indexOf("game=") == -1)
            {
                url = url + "?game=" + gameId;
            }
            StringBuffer buffer = new StringBuffer(url);
            // The search runs on url, whose text matches the buffer at this point, so the index is
            // valid for setCharAt on the buffer.
            int rlePos = url.indexOf("&rle=");
            if (rlePos == -1)
            {
                buffer.append("&rle=0");
                // An appended rle parameter starts at the old end of url. For "host/g?game=5",
                // rlePos is 13, and after adding 5 to skip past "&rle=", the character at 18 is
                // the one set.
                rlePos = url.length();
            }
            rlePos += 5;
            // Forces the first digit of an existing rle value to '0'. If "&rle=" ends the URL with
            // no digit after it, setCharAt throws and the method returns 1.
            buffer.setCharAt(rlePos, '0');
            String fullUrl = buffer.toString();
            // The touch flag comes from Moorhuhn.platform.hasTouch and is always the last
            // parameter added.
            result = requestData(Moorhuhn.platform.hasTouch() ? fullUrl + "&touch=1" : fullUrl + "&touch=0", gameId);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Puts the loading screen up: setLoadStage runs its progress (and the loading thread) from now
     * until progress 101.
     */
    public static void beginLoading() {
        levelLoaded = true;
    }

    /**
     * Ends a load: progress 101 stops the loading thread and clears the loading flags, and the
     * engine redraws the whole screen.
     */
    public static void finishLoading() {
        setLoadStage(101);
        GameEngine.refresh(true);
    }

    /**
     * Starts the download and shows its progress until the loader has finished.
     */
    static int download(Downloader loader, String path, byte[] data, int offset, int length)
    {
        // A leading slash is removed, so "/data.bin" reaches the loader as "data.bin".
        String name = path.startsWith("/") ? path.substring(1) : path;
        downloading = true;
        loadingActive = true;
        // The progress rectangle and load stage are cleared before the loader starts.
        progressX = 0;
        progressY = 0;
        progressWidth = 0;
        progressHeight = 0;
        beginLoading();
        setLoadStage(0);
        loader.start(name, data);
        int lastTotal = -1;
        try
        {
            // Polls every 100 ms after yielding the thread. The loop ends when the loader stops or
            // when any exception is thrown, including an interrupt during sleep.
            while (loader.isRunning())
            {
                Thread.yield();
                Thread.sleep(100L);
                int total = loader.getTotalSize();
                if (lastTotal != total)
                {
                    lastTotal = total;
                }
                // With a known total, percent = loaded * 100 / total; for example, 300 of 1200
                // bytes gives 25. Only values 1 to 99 are passed on, leaving 0 and 100 to the
                // calls before and after the loop.
                if (total != -1)
                {
                    int percent = loader.getLoadedSize() * 100 / total;
                    if (percent > 0 && percent < 100)
                    {
                        setLoadStage(percent);
                    }
                    continue;
                }
                // An unknown total (-1) holds the stage at 1 and hides the progress display.
                setLoadStage(1);
                progressVisible = false;
            }
        }
        catch (Exception e)
        {
        }
        // This cleanup runs whether the loop ended normally or through an exception.
        setLoadStage(100);
        GameData.loader = null;
        loadPending = false;
        loadingActive = false;
        downloading = false;
        Renderer.setLoading(false);
        // loadingActive was cleared just above, so finishLoading always runs here, and any
        // exception it throws is swallowed.
        if (!loadingActive)
        {
            try
            {
                finishLoading();
            }
            catch (Exception e)
            {
            }
        }
        // The returned value comes from the loader itself, not from the progress state set above:
        // 0 when it holds the downloaded bytes, 1 when it failed.
        return loader.getResult() != null ? 0 : 1;
    }

    /*
     * Holds shared static state and helpers for drawing a tiled, scrolling level and for loading
     * its resources. Bitmaps are loaded from cached PNG bytes. A PNG can take another file's
     * palette, and a bitmap can be converted to a 16-bit config. renderLevel drives drawing through
     * drawMap, drawLayer and drawTile. Each map row has a factor from readTableShort that makes the
     * row scroll at its own parallax speed. Draw commands are packed into a bit stream through
     * writeBits, each starting with a 6-bit opcode. Everything is static, so the tile size, map
     * size, sheets and scroll fields must be set before any drawing call.
     */
    /**
     * When true, redrawTiles repaints the whole cache even if the camera has not moved since the
     * last draw. With tilesDirty, makes refreshTiles repaint even when the scroll position is
     * unchanged; refreshTiles clears only tilesDirty, not this flag.
     */
    public static boolean forceRedraw;
    public static int gameMode;
    public static byte[] tileBytes;
    public static short[] tileDataShort;
    public static boolean tilesAreBytes;
    public static int levelState;
    /**
     * Map size in tiles; drawTiles caps its last column and row at these, so tiles outside the map
     * are never requested.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile size in pixels, used both to find the first visible tile and to step between tiles.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static int rowStride;
    public static int stripHeight;
    public static int sheetAColumns;
    public static int sheetBColumns;
    /**
     * When currentSheet is set, tile indexes at or above this value come from sheetBitmap after
     * this offset is subtracted.
     */
    public static int secondSheetOffset;
    public static short rightMargin;
    public static short bottomMargin;
    private static int lastOp;
    /**
     * Camera position in map pixels, horizontal and vertical.
     */
    public static int scrollX;
    /**
     * Subtracted from y for layers above 0 when hasSprites is set.
     */
    public static int scrollOffset;
    /**
     * The scroll position the tile cache was last built for; refreshTiles compares it against
     * scrollX and scrollOffset to skip redundant rebuilds.
     */
    public static int cachedViewX;
    public static int cachedViewY;
    public static Bitmap currentSheet;
    public static Bitmap sheetBitmap;
    /**
     * First map row drawn by drawScrollRows, and its remainder modulo stripHeight sets the starting
     * strip phase.
     */
    private static int lastTileY;
    public static Bitmap lightSheet;
    public static int lightSheetCols;
    public static int cycleIndex;
    /**
     * Layer filter for most draw opcodes: 1 skips every layer except 0, 2 skips layer 0, and any
     * other value draws all layers.
     */
    public static int layerFilter;
    public static String message;
    protected static Font drawer;
    public static int dirtyX;
    public static int dirtyY;
    public static int dirtyWidth;
    /**
     * Start of each non-negative text entry inside textBuffer: textEntryCount + 1 offsets into
     * textBuffer; entry i spans from textEntryOffsets[i] up to textEntryOffsets[i + 1], so the last
     * offset is the total length.
     */
    public static int[] textEntryOffsets;
    /**
     * Measured width of each level text entry; -1 means not yet measured and forces setLineMetrics
     * before drawing. -1 is what setTextSlot and clearSlotWidths store after the text changes.
     */
    public static short[] entryWidths;
    public static byte fontIndex;
    private static int shownTileY;
    private static short mapCharOffsetX;
    private static short mapCharOffsetY;
    /**
     * When true, render sets inTransition for the duration of the pass, and coordinates on layers
     * above 0 are converted with toLocalX and scrollOffset.
     */
    public static boolean hasSprites = false;
    public static boolean fadeActive = false;
    public static boolean inputPending = false;
    public static boolean resetPending = false;
    /** The page the browser opens once the input dialog closes, while resetPending is set. */
    public static String pendingUrl;
    /** Lets the sensor choose between normal and reversed orientation; the game's data sets it. */
    public static boolean sensorOrientation = false;
    public static boolean ready = true;
    /**
     * The current color, appended to every sprite command as three 8-bit fields.
     */
    public static short colorR = 255;
    public static short colorG = 255;
    public static short colorB = 255;
    public static boolean splitSpritePasses = false;
    public static boolean usePackedPng = true;
    public static boolean drawEnabled = true;
    public static boolean waiting = false;
    private static boolean pendingFlag = false;
    private static boolean blockedFlag = false;
    private static char[] charBuffer = null;
    /**
     * Local text tables with 500 slots each, used for negative text indices while inTransition is
     * true: slot n serves index -n, so indices -1 to -499 are usable and slot 0 is never reached
     * through a negative index. Slots for sprite copies made by encodeTextOp; slot 0 is never
     * filled there, so a copy is always referenced by a nonzero negative index.
     */
    public static char[][] localTexts = new char[500][];
    public static short[] localWidths = new short[500];
    public static short[] localHeights = new short[500];
    public static byte[] localFlags = new byte[500];

    /**
     * The whole file as bytes, through readFile (its cache, the stores, then the resources).
     * The PNG bytes serve both the palette swap and the plain decode; null when missing.
     */
    public static byte[] loadCachedBytes(String name, boolean withPalette) {
        return readFile(name, true);
    }

    public static Bitmap loadBitmap(String name, String paletteName, boolean force16bit) {
        Bitmap ret;
        byte[] imgBytes = null;
        try {
            if (!usePackedPng) {
                paletteName = null;
            }
            // loadCachedBytes serves the same bytes whether or not a palette is wanted; a null
            // result ends loading without any retry.
            imgBytes = loadCachedBytes(name, paletteName != null);
            if (imgBytes == null) return null;
            if (usePackedPng && paletteName != null) {
                InputStream in = openResource(paletteName);
                // The palette file is walked chunk by chunk (4-byte big-endian length, 4-byte
                // type, data, 4-byte CRC) until its PLTE chunk is found.
                in.skip(8); // skip signature
                byte[] chunkType = new byte[4];
                while (true) {
                    int chunkLen = readInt32Big(in);
                    readByteArray(in, chunkType, 0, 4);
                    if (chunkType[0] == 'P' && chunkType[1] == 'L' && chunkType[2] == 'T' && chunkType[3] == 'E') {
                        // The CRC is read along with the palette data so that both can be copied
                        // over the image's own PLTE chunk in one step.
                        byte[] crcPaletteData = new byte[chunkLen + 4]; // crc
                        readByteArray(in, crcPaletteData, 0, crcPaletteData.length);
                        in.close();

                        int idx = 8; // after PNG signature
                        while (true) {
                            // The image's chunks are scanned the same way; after the length is
                            // read, idx points at the type field.
                            int len = (imgBytes[idx++] & 0xff) << 24 | (imgBytes[idx++] & 0xff) << 16 | (imgBytes[idx++] & 0xff) << 8 | (imgBytes[idx++] & 0xff);
                            if (imgBytes[idx] == 'P' && imgBytes[idx + 1] == 'L' && imgBytes[idx + 2] == 'T' && imgBytes[idx + 3] == 'E') {
                                idx += 4;
                                // The palette is only swapped when both PLTE chunks have the same
                                // length, so the image's chunk layout never shifts; on a mismatch
                                // the load returns null.
                                if (len != crcPaletteData.length - 4) {
                                    return null;
                                }

                                // now replace palette data of image with that of palette data, in a
                                // copy, so the cached file keeps its own palette
                                imgBytes = imgBytes.clone();
                                System.arraycopy(crcPaletteData, 0, imgBytes, idx, crcPaletteData.length);
                                break;
                            }
                            // Skips 4 type bytes, len data bytes and 4 CRC bytes to land on the
                            // next chunk's length field.
                            idx += len + 8; // chunk type, data and crc
                        }
                        break;
                    }
                    // Each palette-file chunk not yet matched is skipped as its data plus the
                    // 4-byte CRC, since its type was already read.
                    chunkLen += 4; // always assume crc length 4
                    in.skip(chunkLen);
                }
            }
            if (force16bit) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                if (ret != null) {
                    // JPEG files have no alpha, so they go to RGB_565, and everything else goes to
                    // ARGB_4444 to keep transparency at 16 bits per pixel.
                    boolean isJpeg = name.indexOf(".jpeg") != -1 || name.indexOf(".jpg") != -1;
                    Bitmap.Config bitmapConfig = isJpeg ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444;
                    Bitmap altBmp = null;
                    try {
                        altBmp = Bitmap.createBitmap(ret.getWidth(), ret.getHeight(), bitmapConfig);
                        Canvas canvas = new Canvas(altBmp);
                        canvas.drawBitmap(ret, 0, 0, null);
                    } catch (Throwable th) {
                        altBmp = null;
                    }
                    // The decoded full-depth bitmap is released once it has been copied, so only
                    // the 16-bit copy stays in memory.
                    if (ret != null) {
                        ret.recycle();
                        ret = null;
                    }
                    if (altBmp != null) ret = altBmp;
                }
            } else {
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            }
            // A failed decode is turned into an OutOfMemoryError so that it takes the same
            // purgeable-option retry as a real memory failure.
            if (ret == null) throw new OutOfMemoryError();
        } catch (OutOfMemoryError th) {
            // handle oom error
            try { // try again now with purgable option
                System.err.println("outofmem, try to load purgable now");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                System.err.println("loading success");
            } catch (Throwable th2) {
                System.err.println("loading failed");
                // Only an out-of-memory failure that also fails on retry sets loadFailed; other
                // failures just report and return null.
                loadFailed = true;
                reportError("Could not load " + name);
                ret = null;
            }
        } catch (Throwable th) {
            try { // now try again with purgable option
                System.err.println("loading ex, try to load purgable now");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                System.err.println("loading success");
            } catch (Throwable th2) {
                reportError("Could not load " + name);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Decodes once and retries with the purgeable option only after OutOfMemoryError; any other
     * failure returns null.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        Bitmap ret;
        try {
            ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (OutOfMemoryError ex) {
            try { // try again now with purgable option
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            } catch (Throwable th2) {
                ret = null;
            }
        } catch (Throwable ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * The string has a length prefix of 1, 2 or 4 bytes; any other lengthBytes leaves the length at 0
     * and yields an empty string.
     */
    public static String readPascalString(InputStream in, int lengthBytes, int charBytes) {
        int strLen = 0;
        String ret;
        try {
            switch (lengthBytes) {
                case 1:
                    strLen = in.read();
                    break;
                case 2:
                    strLen = readInt2(in);
                    break;
                case 4:
                    strLen = readInt32LE(in);
                    break;
            }
            if (strLen > 0) {
                StringBuffer data = new StringBuffer();
                data.setLength(strLen);
                for (int i = 0; i < strLen; i++) {
                    char c;
                    c = (char) in.read();
                    // Two-byte characters are read low byte first, so bytes 0x41, 0x00 give 'A'.
                    if (charBytes >= 2) c |= in.read() << 8;
                    if (c == (char) -1) {
                        data.setCharAt(i, '\0');
                        break;
                    }
                    data.setCharAt(i, c);
                }
                return data.toString();
            } else {
                ret = "";
            }
        } catch (IOException e) {
            reportError("readPascalString failed");
            ret = null;
        }
        return ret;
    }

    /**
     * Follows the HMAC construction with MD5: the key is XORed into 64-byte pads of 0x36 (inner)
     * and 0x5c (outer), inner = MD5(innerPad + id), result = MD5(outerPad + inner), as hex.
     */
    public static String computeHmac(String password, String id) {
        byte[] passwordBytes;
        try {
            passwordBytes = password.getBytes("UTF-8");
            id.getBytes("UTF-8");
        } catch (Exception ex) {
            // Returned in place of a digest when the strings cannot be encoded as UTF-8.
            return "Invalid Signature";
        }
        byte[] outer = new byte[64];
        byte[] inner = new byte[64];
        for (int i = 0; i < 64; i++) {
            outer[i] = 0x5c;
            inner[i] = 0x36;
        }
        for (int i = 0; i < passwordBytes.length; i++) {
            inner[i] ^= passwordBytes[i];
            outer[i] ^= passwordBytes[i];
        }
        Md5 innerMd5 = new Md5();
        Md5 outerMd5 = new Md5();
        innerMd5.reset();
        innerMd5.update(inner);
        innerMd5.update(id);
        innerMd5.finish();
        outerMd5.reset();
        outerMd5.update(outer);
        outerMd5.update(innerMd5.digest);
        outerMd5.finish();
        return outerMd5.toHexString();
    }

    /**
     * Replaces every non-overlapping match, working from the left on the remaining tail; for
     * example "a-b-c" with "-" and "+" gives "a+b+c".
     */
    public static String replaceAll(String mainString, String matchString, String substitutionString) {
        StringBuffer sb = new StringBuffer(mainString.length());
        try {
            int idx;
            int matchLength = matchString.length();
            while ((idx = mainString.indexOf(matchString, 0)) != -1) {
                sb.append(mainString.substring(0, idx));
                sb.append(substitutionString);
                mainString = mainString.substring(idx + matchLength);
            }
            sb.append(mainString);
        } catch (Exception ex) {
            System.err.println("repl ex " + ex.getMessage());
        }
        return sb.toString();
    }

    private static void refreshTiles() {
        final int columns = cacheColumns;
        final int rows = cacheRows;
        final int sw = viewWidth;
        // Nothing is rebuilt unless a dirty flag is set or the scroll position moved since the
        // last rebuild.
        if (!tilesDirty && !forceRedraw && scrollX == cachedViewX && scrollOffset == cachedViewY) {
            return;
        }
        cachedViewX = scrollX;
        cachedViewY = scrollOffset;
        tilesDirty = false;
        lastOp = cachedViewX / tileWidth;
        lastTileY = scrollOffset / tileHeight;
        // Only one strip of rows is refreshed, clamped to the map's last row.
        int ymax = lastTileY + rows;
        if (ymax > mapRows) ymax = mapRows;
        // cacheRow and cacheColumn are positions in a cache that wraps every cacheRows rows and
        // every cacheColumns columns, so moving one tile only reuses the slots that wrap around.
        int cacheRow = lastTileY % rows;
        int mapWidth = mapCols * tileWidth;
        int halfMapWidth = mapWidth >> 1;
        // centredScrollX is the scroll value at which the map is centred in the view; for example
        // mapCols 40, tileWidth 16 and viewWidth 240 give 320 - 120 = 200.
        int centredScrollX = halfMapWidth - (sw >> 1);
        int scrollFromCentre = scrollX - centredScrollX;
        for (int row = lastTileY; row < ymax; row++) {
            int z = readTableShort(row);
            // The row's factor z scales the distance from the centre in 1/1024 units; scrollX 300
            // gives scrollFromCentre 100, and z 512 gives 50 + 200 = 250, which is column 15.
            int mx = (((scrollFromCentre * z) >> 10) + centredScrollX) / tileWidth;
            int endColumn = mx + columns;
            if (endColumn > mapCols) endColumn = mapCols;
            int cacheColumn = mx % columns;
            for (; mx < endColumn; mx++) {
                drawMapCell(mx, row, cacheColumn, cacheRow, z, null);
                if (++cacheColumn == columns) {
                    cacheColumn = 0;
                }
            }
            cacheRow++;
            if (cacheRow == rows) {
                cacheRow = 0;
            }
        }
        frameCounter = lastOp;
        shownTileY = lastTileY;
    }

    /**
     * Edits one line of textBuffer, whose characters run from textEntryOffsets[line] up to
     * textEntryOffsets[line + 1]; charPos is the character position and a c of 0 means delete.
     */
    public static void setEntryChar(int line, int charPos, char c) {
        if (charPos < 0) return;
        int lineStart = textEntryOffsets[line];
        int lineEnd = textEntryOffsets[line + 1];
        int pos = getTextLength(line);
        // Writing at or past the current end pads the gap with spaces, then appends c and a '|'
        // marker, plus a 0 terminator if the slot has room; c and the marker must fit in the slot.
        if (pos <= charPos) {
            if (c == 0 || lineStart + charPos + 1 >= lineEnd) return;
            for (; pos < charPos; pos++) {
                textBuffer[lineStart + pos] = ' ';
            }
            textBuffer[lineStart + pos++] = c;
            textBuffer[lineStart + pos++] = '|';
            if (lineStart + pos < lineEnd) {
                textBuffer[lineStart + pos++] = (char) 0;
            }
        } else {
            if (c != 0) {
                textBuffer[lineStart + charPos] = c;
            } else {
                charPos += lineStart;
                lineEnd--;
                while (charPos < lineEnd) {
                    textBuffer[charPos] = textBuffer[charPos + 1];
                    charPos++;
                }
                textBuffer[charPos] = (char) 0;
            }
        }
        // Set after every edit that changes the buffer; the early returns leave it untouched.
        entryWidths[line] = -1;
    }

    // Each command starts with a 6-bit opcode followed by its bit-packed fields.
    public static void encodeFontTableOp(int tableIndex, int startChar, int charCount, int marginX, int charSpace) {
        // Opcode 21 has fixed field widths: 6+16+24+24+4+8 = 82 bits per command.
        writeBits(21, 6);
        writeBits(tableIndex, 16);
        writeBits(startChar, 24);
        writeBits(charCount, 24);
        writeBits(marginX, 4);
        writeBits(charSpace, 8);
    }

    public static void encodeShapeOp(int layer, int opcode, int x, int y, int lw, int lh) {
        // Coordinates must fit a signed 20-bit range, -524288..524287; out-of-range commands are
        // dropped entirely, with nothing written.
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;

        writeBits(opcode, 6);
        writeBits(layer, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(lw, 11);
        writeBits(lh, 11);
        // Only these types carry an extra 24 bits of colour taken from colorR, colorG and colorB.
        if (opcode == 6 || opcode == 7 || opcode == 15 || opcode == 25 || opcode == 26) {
            writeBits(colorR, 8);//red
            writeBits(colorG, 8);//green
            writeBits(colorB, 8);//blue
        }
    }

    public static void encodeTextOp(int layer, int opcode, int x, int y, int hAlign, int vAlign, int textIndex, int value) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;

        int encodedIndex = textIndex;
        // A negative textIndex copies MenuTable entry -textIndex into the local tables; for
        // example textIndex -3 with cycleIndex 0 fills slot 1, writes -1 and leaves cycleIndex at 2.
        if (textIndex < 0 && hasSprites) {
            // copy sprite
            if (cycleIndex <= 0) cycleIndex = 1;
            // Once the local tables are nearly full, the whole command is dropped rather than
            // written with an uncopied sprite.
            if (cycleIndex + 1 >= localTexts.length) return;
            localWidths[cycleIndex] = MenuTable.widths[-textIndex];
            localHeights[cycleIndex] = MenuTable.heights[-textIndex];
            localFlags[cycleIndex] = MenuTable.flags[-textIndex];
            int length = MenuTable.texts[-textIndex].length;
            localTexts[cycleIndex] = new char[length];
            System.arraycopy(MenuTable.texts[-textIndex], 0, localTexts[cycleIndex], 0, length);
            encodedIndex = -cycleIndex;
            cycleIndex++;
        }

        writeBits(opcode, 6);
        writeBits(layer, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(hAlign, 2);
        writeBits(vAlign, 3);
        writeBits(fontIndex, 5);
        writeBits(encodedIndex, 16);
        // The 32-bit value is written as two 16-bit halves, low half first.
        writeBits(value, 16);
        writeBits(value >> 16, 16);
    }

    public static void encodeBlendSpriteOp(int layer, int spriteIndex, int x, int y, int angle, int scaleX, int scaleY, int pivotX, int pivotY) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;
        if (scaleX < -1000 || scaleX > 1000) return;
        if (scaleY < -1000 || scaleY > 1000) return;

        // Angles are brought into 0..3599 so they fit the 12-bit field; for example -450 becomes
        // 3150.
        angle %= 3600;
        if (angle < 0) angle += 3600;
        writeBits(28, 6);
        writeBits(layer, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(spriteIndex, 16);
        writeBits(angle, 12);
        writeBits(scaleX, 12);
        writeBits(scaleY, 12);
        writeBits(pivotX, 20);
        writeBits(pivotY, 20);
    }

    public static void encodeBitmapRegionOp(int layer, int bitmapIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int angle, int scaleX, int scaleY, int pivotX, int pivotY) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;
        if (scaleX < -1000 || scaleX > 1000) return;
        if (scaleY < -1000 || scaleY > 1000) return;
        // The offsets and sizes go into 12-bit fields, so values that do not fit drop the command.
        if (srcX < -2 * 1024) return;
        if (srcX > 2 * 1024 - 1) return;
        if (srcY < -2 * 1024) return;
        if (srcY > 2 * 1024 - 1) return;
        // Sizes must be at least 1, so zero or negative sizes drop the command.
        if (srcWidth < 1 || srcHeight < 1) return;
        if (srcWidth > 4 * 1024 - 1) return;
        if (srcHeight > 4 * 1024 - 1) return;

        angle %= 3600;
        if (angle < 0) angle += 3600;
        writeBits(31, 6);
        writeBits(layer, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(bitmapIndex, 10);
        writeBits(srcX, 12);
        writeBits(srcY, 12);
        writeBits(srcWidth, 12);
        writeBits(srcHeight, 12);
        writeBits(angle, 12);
        writeBits(scaleX, 12);
        writeBits(scaleY, 12);
        writeBits(pivotX, 20);
        writeBits(pivotY, 20);
    }

    public static void drawTile(int x, int y, int index, int flip, int layer, Font dr) {
        // Blending is requested only for layers 0 and -1.
        final boolean blendMode = layer == 0 || layer == -1;
        Bitmap bmp = currentSheet;
        int tx = 0;
        int ty = 0;
        if (dr == null) dr = drawer;
        // The light sheet is used only when drawing is enabled and the layer is 1; otherwise
        // indices at or past secondSheetOffset are taken from sheetBitmap and lower ones from
        // currentSheet.
        if (!drawEnabled || layer != 1) {
            if (currentSheet == null) bmp = sheetBitmap;
            if (index >= secondSheetOffset) {
                index -= secondSheetOffset;
                bmp = sheetBitmap;
                // The tile's pixel origin in the sheet comes from row-major order; for example
                // index 10 with 4 columns and 16-pixel tiles gives (32, 32).
                tx = (index % sheetAColumns) * tileWidth;
                ty = (index / sheetAColumns) * tileHeight;
            } else {
                tx = (index % sheetBColumns) * tileWidth;
                ty = (index / sheetBColumns) * tileHeight;
            }
        } else {
            bmp = lightSheet;
            tx = (index % lightSheetCols) * tileWidth;
            ty = (index / lightSheetCols) * tileHeight;
        }
        if (bmp != null) {
            int lw = tileWidth;
            int lh = tileHeight;
            if (layer == -1) {
                // clip to the visible area without moving the tile itself
                int clipX = x;
                int clipY = y;
                if (x <= offsetX) {
                    lw -= offsetX - x;
                    clipX = offsetX;
                }
                if (y <= offsetY) {
                    lh -= offsetY - y;
                    clipY = offsetY;
                }
                dr.setClip(clipX, clipY, clipX + lw > screenWidth - (rightMargin) ? screenWidth - rightMargin - clipX : lw, clipY + lh > screenHeight - (bottomMargin) ? screenHeight - bottomMargin - clipY : lh);
            } else {
                // The whole sheet is drawn shifted so that the chosen tile lands at x, y, and this
                // one-tile clip hides the rest.
                dr.setClip(x, y, tileWidth, tileHeight);
            }
            int sw = bmp.getWidth();
            int sh = bmp.getHeight();
            switch (flip) {
                case 0:
                    dr.drawBitmap(bmp, x - tx, y - ty, 0, blendMode);
                    break;
                case 1:
                    // With a mirrored sheet, the tile's column counts from the right edge; for
                    // example sw 256, tx 32 and tile width 16 put it at 208. Flip values other
                    // than 0..3 draw nothing.
                    dr.drawBitmap(bmp, x - (sw - tx - tileWidth), y - ty, 1, blendMode);
                    break;
                case 2:
                    dr.drawBitmap(bmp, x - tx, y - (sh - ty - tileHeight), 2, blendMode);
                    break;
                case 3:
                    dr.drawBitmap(bmp, x - (sw - tx - tileWidth), y - (sh - ty - tileHeight), 3, blendMode);
                    break;
            }
        }
    }

    /**
     * Runs engine frames while message is shown: a maxWait of 0 runs one frame, and a positive
     * value runs frames every 100 ms until that many milliseconds pass. A negative value never
     * meets the exit test.
     */
    public static void pauseFor(int maxWait, String text) {
        long start = System.currentTimeMillis();
        message = text;
        waiting = true;
        boolean running = true;
        while (running) {
            try {
                // Exceptions from a frame are swallowed so that the wait loop keeps running.
                Moorhuhn.gameEngine.processFrame();
            } catch (Exception ex) {
            }
            try {
                if (maxWait == 0) {
                    Thread.yield();
                    Thread.sleep(20);
                    running = false;
                } else {
                    Thread.yield();
                    Thread.sleep(100);
                    if (maxWait > 0 && (System.currentTimeMillis() - start) > maxWait) {
                        running = false;
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
        waiting = false;
        // Skip and cancel requests made during the wait are cleared so they do not carry over into
        // later input.
        GameEngine.skipRequested = false;
        GameEngine.cancelRequested = false;
    }

    public static void renderLevel(Font dr) {
        if (paused) return;
        // The map is drawn only while no fade is active and ready is false.
        if (!fadeActive && !ready) {
            // A cache freed by clearLevelCache is built again here, and a deferred camera move drawn.
            if (tileCache == null) prepareBackground();
            if (deferScrollDraw) scrollTiles();
            drawMap(dr);
        }
        // Bit 4 of gameMode, together with nonzero dirtyX and dirtyWidth, selects layered drawing:
        // when splitSpritePasses is set, renderAll runs with layerFilter 1 before layer 1 is drawn
        // and with layerFilter 2 after it.
        if ((gameMode & 4) != 0 && dirtyX > 0 && dirtyWidth > 0) {
            if (splitSpritePasses) {
                layerFilter = 1;
                renderAll(dr, false);
            }
            if (!fadeActive) {
                drawLayer(dr, 1);
            }
            if (splitSpritePasses) {
                layerFilter = 2;
                renderAll(dr, true);
            }
        } else {
            layerFilter = 0;
            renderAll(dr, false);
        }
    }

    private static void drawLayer(Font dr, int layer) {
        int sw = viewWidth;
        int firstRow = lastTileY;
        int endRow = firstRow + cacheRows;
        int scrollRemainder = scrollOffset % tileHeight;
        int listOffset;
        // The list of entries comes from dirtyY for layer 0 and from dirtyWidth for any other
        // layer.
        if (layer == 0) {
            listOffset = dirtyY;
        } else {
            listOffset = dirtyWidth;
        }
        int mapWidth = mapCols * tileWidth;
        int halfMapWidth = mapWidth >> 1;
        int centredScrollX = halfMapWidth - (sw >> 1);
        int scrollFromCentre = scrollX - centredScrollX;
        int stripTop = tileHeight * firstRow - scrollOffset;
        for (int index = 0; ; index += 2) {
            // Entries are read as pairs: the first value picks the map row used for the parallax
            // factor and the tile lookup, and the second must fall inside the visible strip and
            // sets the screen row. A first value of 0 or less ends the list.
            int sourceRow = readTableByte(listOffset, index);
            int drawRow = readTableByte(listOffset, index + 1);
            if (sourceRow <= 0) {
                break; // no more elements
            }
            if (drawRow < firstRow || drawRow >= endRow) {
                continue; /* outside of view */
            }
            if (sourceRow >= mapRows) {
                continue;
            }
            int z = readTableShort(sourceRow);
            // Uses the same parallax mapping as refreshTiles to find the row's leftmost map pixel.
            int px = (scrollFromCentre * z) >> 10;
            px += centredScrollX;
            int cx = px / tileWidth;
            int dx = cx * tileWidth - px;
            int mx, column;
            int py = stripTop + (drawRow - firstRow) * tileHeight;
            px = dx;
            column = cx;
            // Integer division rounds toward zero, so a negative position needs one tile stepped
            // back; for example px -5 with 16-pixel tiles gives column -1 at screen x -11.
            if (px > 0) {
                column--;
                px -= tileWidth;
            }
            // Negative columns are wrapped into range, so rows repeat horizontally.
            for (; column < 0; column += mapCols) ;
            mx = column % mapCols;
            for (; px < sw; px += tileWidth) {
                if (mx >= mapCols) {
                    mx = 0;
                }
                int tile = getTileIndex(mx, sourceRow, readTableShort(sourceRow));
                if (tile < 0) {
                    ++mx;
                    continue;
                }
                int tileColl, tileNum;
                if (mapIsBytes) {
                    // A byte tile packs 2 high bits passed as tileColl and a 6-bit tile number; a
                    // short tile uses 2 and 14 bits the same way. Tile number 0 is skipped.
                    tileColl = (mapBytes[tile] & 0xff) >> 6;
                    tileNum = (mapBytes[tile] & 0xff) & 63;
                } else {
                    tileColl = (mapShorts[tile] & 0xffff) >> 14;
                    tileNum = mapShorts[tile] & 0x3fff;
                }
                if (tileNum > 0) {
                    drawTile(dr, px, py, tileNum, tileColl);
                }
                ++mx;
            }
        }
    }


    /*
     * Draws the level's tile map and its text. drawTiles walks the tiles that overlap both the camera
     * view and a clip rectangle. drawFormattedText renders text entries that may hold inline control
     * codes, and drawNumber renders padded integers. All state is static and shared: the camera
     * (scrollX, scrollOffset, offsetX, offsetY), the map and tile sizes, the font array, and three
     * sets of parallel text tables picked by the sign of the text index and by inTransition. Both text
     * methods set charShift to zero on entry, and drawFormattedText changes it while it draws.
     */

    /**
     * Size of the visible area in pixels; drawTiles divides it by the tile size to decide how many
     * columns and rows to visit.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static short clipShift;
    /**
     * Fonts indexed by format id; a negative, too large or null id falls back to entry 0 in
     * drawFormattedText.
     */
    public static Sprite[] fontTables;
    /**
     * When true, negative text indices read the local* arrays; otherwise they read MenuTable's
     * arrays.
     */
    public static boolean inTransition;
    public static byte charShift;
    /**
     * Block height of each level text entry, used for vertical centring and bottom alignment.
     */
    private static short[] entryHeights;
    /**
     * Per-entry flags: the low five bits hold the format id the metrics were taken with, and bits
     * 0x80, 0x40 and 0x20 choose the fast or full drawing path.
     */
    private static byte[] entryFlags;
    private static int loadedCount;
    private static boolean flagB = false;
    private static boolean flagC = false;

    /**
     * Visits columns in the outer loop and rows in the inner one, and hands each tile that
     * overlaps the clip rectangle to drawTile with its screen position and -1 as the fifth
     * argument.
     */
    public static void drawTiles(Font graphics, int dstMinX, int dstMaxX, int dstMinY, int dstMaxY) {
        // The clip rectangle is moved by the same offset as the tiles, so the test below compares
        // both in screen space.
        int clipMinX = dstMinX + offsetX;
        int clipMaxX = dstMaxX + offsetX;
        int clipMinY = dstMinY + offsetY;
        int clipMaxY = dstMaxY + offsetY;

        int tileWidth = CLevel.tileWidth;
        int tileHeight = CLevel.tileHeight;
        // Camera position with the offset removed; each tile ends up drawn at tx * tileWidth -
        // cameraLeft.
        int cameraLeft = scrollX - offsetX;
        int cameraTop = scrollOffset - offsetY;
        // Example: tileWidth 16 and cameraLeft 40 give tileDrawX0 -8, worldOriginX 32 and
        // firstTileX 2, so tile 2 is drawn at 32 - 8 - 32 = -8, half off screen. With cameraLeft
        // -5 the remainder is -5, so tileDrawX0 is 5 and tile 0 starts 5 pixels in.
        int tileDrawX0 = -(cameraLeft % tileWidth);
        int tileDrawY0 = -(cameraTop % tileHeight);
        int worldOriginX = cameraLeft / tileWidth * tileWidth;
        int worldOriginY = cameraTop / tileHeight * tileHeight;
        int firstTileX = cameraLeft / tileWidth;
        // Integer division truncates toward zero, so a camera left of or above the map gives 0 or
        // a negative index; clamping keeps the first tile inside the map.
        if (firstTileX < 0) {
            firstTileX = 0;
        }

        int firstTileY = cameraTop / tileHeight;
        if (firstTileY < 0) {
            firstTileY = 0;
        }

        // The two extra tiles cover the partial tiles at both edges; for example a cellWidth of
        // 176 with 16-pixel tiles visits 13 columns, fewer if mapCols is reached first.
        int lastTileXRaw = firstTileX + cellWidth / tileWidth + 2;
        int lastTileX = lastTileXRaw > mapCols ? mapCols : lastTileXRaw;
        int lastTileYRaw = firstTileY + cellHeight / tileHeight + 2;
        int lastTileY = lastTileYRaw > mapRows ? mapRows : lastTileYRaw;

        for (int tx = firstTileX; tx < lastTileX; tx++) {
            int drawX = tx * tileWidth + tileDrawX0 - worldOriginX;

            for (int ty = firstTileY; ty < lastTileY; ty++) {
                int drawY = ty * tileHeight + tileDrawY0 - worldOriginY;

                // Strict comparisons skip tiles that only touch the clip edge.
                if (drawX + tileWidth > clipMinX && drawX < clipMaxX &&
                        drawY < clipMaxY && drawY + tileHeight > clipMinY) {
                    drawMapCell(tx, ty, drawX, drawY, -1, graphics);
                }
            }
        }
    }

    /**
     * Draws a text entry. Negative indices address the menu or local tables, others the level text buffer.
     * Control characters: '^' inserts the substitution value, '|' breaks the line, '\u00a4' sets the line
     * height, '\u00aa' switches the font and '\u00ac' sets the character shift.
     */
    public static void drawFormattedText(Font drawTarget, int formatId, int alignX, int alignY, int hAlign,
            int vAlign, int textIndex, int substitutionCode) {
        // An unusable format id falls back to font 0 rather than failing.
        if (formatId < 0 || formatId >= CLevel.fontTables.length || CLevel.fontTables[formatId] == null) {
            formatId = 0;
        }

        // Every call starts unshifted, whatever an earlier text left in charShift.
        CLevel.charShift = 0;

        int lineHeight = CLevel.fontTables[formatId].getHeight();

        // getTextLength returns 0 for an empty entry, which gives 1 here and ends the call before
        // anything is measured or drawn.
        int totalLength = getTextLength(textIndex) + 1;
        if (totalLength == 1) {
            return;
        }

        // measure again when the entry has no metrics yet or was measured with another font
        if ((textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                : entryWidths[textIndex]) == -1
                || ((textIndex < 0 ? (inTransition ? localFlags[-textIndex] : MenuTable.flags[-textIndex])
                        : entryFlags[textIndex]) & 0x1f) != formatId) {
            // After this call the flags are read fresh, because the fast-path test below depends
            // on them.
            setLineMetrics(textIndex, formatId);
        }

        byte formatFlags;
        if (textIndex < 0) {
            if (inTransition) {
                formatFlags = localFlags[-textIndex];
            } else {
                formatFlags = MenuTable.flags[-textIndex];
            }
        } else {
            formatFlags = entryFlags[textIndex];
        }

        // The fast path needs bit 0x80 set, bit 0x20 clear, and either bit 0x40 clear or no
        // substitution value supplied (-999999).
        if ((formatFlags & 0x80) != 0 && ((formatFlags & 0x40) == 0 || substitutionCode == -999999)
                && (formatFlags & 0x20) == 0) {
            // plain single-line text
            int length = getTextLength(textIndex);
            if (length > 0) {
                int start;
                if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][0] : MenuTable.texts[-textIndex][0])
                        : textBuffer[textEntryOffsets[textIndex] + 0]) == '\u00aa') {
                    if (textIndex < 0) {
                        if (inTransition) {
                            formatId = localTexts[-textIndex][1];
                        } else {
                            formatId = MenuTable.texts[-textIndex][1];
                        }
                    } else {
                        formatId = textBuffer[textEntryOffsets[textIndex] + 1];
                    }
                    formatId -= 48;
                    if (formatId < 0 || formatId >= CLevel.fontTables.length || CLevel.fontTables[formatId] == null) {
                        formatId = 0;
                    }
                    start = 2;
                    length -= 2;
                    lineHeight = CLevel.fontTables[formatId].getHeight();
                } else {
                    start = 0;
                }

                Sprite fontTable = CLevel.fontTables[formatId];
                // hAlign 1 centres on alignX using half the stored width, 2 right-aligns, and any
                // other value draws from alignX.
                int drawX = hAlign == 1
                        ? alignX - ((textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                                : entryWidths[textIndex]) >> 1)
                        : hAlign == 2
                                ? alignX - (textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                                        : entryWidths[textIndex])
                                : alignX;
                // Example: lineHeight 12, yOffset 2 and alignY 100 give drawY 104; with vAlign 1
                // and a stored block height of 24 it becomes 92. vAlign 4 subtracts the font
                // baseline instead.
                int drawY = (lineHeight >> 1) + alignY - fontTable.yOffset;
                if (vAlign == 1) {
                    drawY -= (textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                            : entryHeights[textIndex]) >> 1;
                } else if (vAlign == 2) {
                    drawY -= textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                            : entryHeights[textIndex];
                } else if (vAlign == 4) {
                    drawY -= fontTable.getBaseline();
                }

                fontTable.drawChars(drawTarget,
                        textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer,
                        textIndex < 0 ? start : textEntryOffsets[textIndex] + start, length, drawX, drawY, false);
            }
        } else {
            Sprite fontTable = CLevel.fontTables[formatId];
            // Without a substitution value a '^' stays a literal caret; with one, the value's
            // decimal digits are used, so 250 becomes the three characters "250".
            String substitution = "^";
            if (substitutionCode != -999999) {
                substitution = Integer.toString(substitutionCode);
            }

            char[] substitutionChars = new char[substitution.length()];
            for (int i = substitution.length() - 1; i >= 0; i--) {
                substitutionChars[i] = substitution.charAt(i);
            }

            int lineStart = 0;
            int lineWidth = 0;
            // The whole block is shifted up here, once, using the stored block height; later lines
            // move down from this point.
            if (vAlign == 1) {
                alignY -= (textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                        : entryHeights[textIndex]) >> 1;
            } else if (vAlign == 2) {
                alignY -= textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                        : entryHeights[textIndex];
            } else if (vAlign == 4) {
                alignY -= fontTable.getBaseline();
            }

            // topPlaced is 0 until the first line's top has been placed, either by a line-height
            // code or by the first drawn line.
            int topPlaced = 0;
            boolean drawInRuns = false;
            // Holds the shift at the start of the current line, so the drawing pass can replay the
            // line's shift codes from that same state.
            byte shiftBackup = CLevel.charShift;
            Sprite currentFont = fontTable;
            int advanceY = lineHeight;

            // first pass measures each line, the second draws it
            for (int ci = 0; ci < totalLength; ci++) {
                // ci runs up to totalLength - 1, which equals the text length, so the last step
                // reads one position past the final character; the entry's array or buffer must
                // hold that position.
                int character = 0xffff & (textIndex < 0
                        ? (inTransition ? localTexts[-textIndex][ci] : MenuTable.texts[-textIndex][ci])
                        : textBuffer[textEntryOffsets[textIndex] + ci]);

                switch (character) {
                    // A '^' adds the width of the substitution text in the current font, and
                    // drawInRuns sends the line to the slower run-by-run drawing.
                    case 94 -> {
                        lineWidth += currentFont.stringWidth(substitutionChars, 0, -1);
                        drawInRuns = true;
                    }
                    case 124 -> {
                    }
                    // A control character followed directly by '|' skips both characters, so that
                    // '|' ends no line. Otherwise the next character sets the line advance: its
                    // code plus the font height minus 52, so code 56 with a height of 10 gives 14.
                    case 164 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textEntryOffsets[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            // The first height code before any drawn line moves the block down by
                            // half the new advance, matching the half-height offset the first line
                            // gets below.
                            int fontHeight = currentFont.getHeight();
                            advanceY = (textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                    : textBuffer[textEntryOffsets[textIndex] + ci + 1]) + fontHeight - 52;
                            if (topPlaced == 0) {
                                alignY += advanceY >> 1;
                            }
                            ci++;
                            drawInRuns = true;
                            topPlaced = 1;
                        }
                    }
                    // Font switch while measuring: the next character minus 48 picks the font, and
                    // the line advance becomes that font's height.
                    case 170 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textEntryOffsets[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            Sprite[] fonts = CLevel.fontTables;
                            int fontIndex;
                            if (textIndex < 0) {
                                if (inTransition) {
                                    fontIndex = localTexts[-textIndex][ci + 1];
                                } else {
                                    fontIndex = MenuTable.texts[-textIndex][ci + 1];
                                }
                            } else {
                                fontIndex = textBuffer[textEntryOffsets[textIndex] + ci + 1];
                            }
                            fontIndex -= 48;
                            currentFont = fonts[fontIndex];
                            advanceY = currentFont.getHeight();
                            ci++;
                            drawInRuns = true;
                        }
                    }
                    // Shift code: the next character minus 52 becomes charShift, so code 55 gives
                    // 3; the value is in effect only for measuring here and is replayed during
                    // drawing.
                    case 172 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textEntryOffsets[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            int shift;
                            if (textIndex < 0) {
                                if (inTransition) {
                                    shift = localTexts[-textIndex][ci + 1];
                                } else {
                                    shift = MenuTable.texts[-textIndex][ci + 1];
                                }
                            } else {
                                shift = textBuffer[textEntryOffsets[textIndex] + ci + 1];
                            }
                            shift -= 52;
                            CLevel.charShift = (byte) shift;
                            ci++;
                            drawInRuns = true;
                        }
                    }
                    default -> lineWidth = currentFont.charWidth(character) + lineWidth;
                }

                // A line ends at each '|' and at the final step; a line with no measured width is
                // not drawn but still moves alignY down.
                if (ci == totalLength - 1 || character == 124) {
                    if (lineWidth > 0) {
                        // The width is reduced by one pixel before aligning, for example a
                        // 40-pixel line centred on x 100 starts at 100 - 19 = 81.
                        lineWidth--;
                        int drawX;
                        if (hAlign == 1) {
                            drawX = alignX - (lineWidth >> 1);
                        } else if (hAlign == 2) {
                            drawX = alignX - lineWidth;
                        } else {
                            drawX = alignX;
                        }

                        // Only the first drawn line gets the half-advance offset and the font's
                        // yOffset; later lines are placed purely by the advance added after each
                        // line.
                        if (topPlaced == 0) {
                            alignY = (advanceY >> 1) + alignY - currentFont.yOffset;
                            topPlaced = 1;
                        }

                        // A line with no '^' or control codes is drawn in one call, from lineStart
                        // up to but not including position ci.
                        if (!drawInRuns) {
                            currentFont.drawChars(drawTarget,
                                    textIndex < 0
                                            ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex])
                                            : textBuffer,
                                    textIndex < 0 ? lineStart : textEntryOffsets[textIndex] + lineStart,
                                    ci - lineStart, drawX, alignY, false);
                        } else {
                            // Drawing goes in runs: pending plain characters are drawn whenever a
                            // code is reached, and the x that drawChars returns becomes the start
                            // of the next run.
                            CLevel.charShift = shiftBackup;
                            int runStart = lineStart;
                            for (; lineStart < ci; lineStart++) {
                                switch ((textIndex < 0
                                        ? (inTransition ? localTexts[-textIndex][lineStart]
                                                : MenuTable.texts[-textIndex][lineStart])
                                        : textBuffer[textEntryOffsets[textIndex] + lineStart]) & 0xffff) {
                                    case 94 -> {
                                        // The run before a '^' is drawn even when it is empty,
                                        // then the substitution is drawn at the x where that run
                                        // ended.
                                        int runEndX = fontTable.drawChars(drawTarget,
                                                textIndex < 0
                                                        ? (inTransition ? localTexts[-textIndex]
                                                                : MenuTable.texts[-textIndex])
                                                        : textBuffer,
                                                textIndex < 0 ? runStart : textEntryOffsets[textIndex] + runStart,
                                                lineStart - runStart, drawX, alignY, false);
                                        drawX = fontTable.drawChars(drawTarget,
                                                substitutionChars, 0, substitutionChars.length, runEndX, alignY, false);
                                        runStart = lineStart + 1;
                                    }
                                    case 164 -> {
                                        // Pending text is drawn before the code takes effect, so
                                        // the new height, font or shift applies only to what
                                        // follows.
                                        if (lineStart - runStart > 0) {
                                            drawX = fontTable.drawChars(drawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? runStart : textEntryOffsets[textIndex] + runStart, lineStart - runStart, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textEntryOffsets[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        } else {
                                            // The drawing pass writes the new advance to
                                            // lineHeight and the new font to fontTable; they are
                                            // copied to advanceY and currentFont once the line is
                                            // finished.
                                            int fontHeight = fontTable.getHeight();
                                            lineHeight = (textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                    : textBuffer[textEntryOffsets[textIndex] + lineStart + 1]) + fontHeight - 52;
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        }
                                    }
                                    case 170 -> {
                                        if (lineStart - runStart > 0) {
                                            drawX = fontTable.drawChars(drawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? runStart : textEntryOffsets[textIndex] + runStart, lineStart - runStart, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textEntryOffsets[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        } else {
                                            int fontIndex;
                                            if (textIndex < 0) {
                                                if (inTransition) {
                                                    fontIndex = localTexts[-textIndex][lineStart + 1];
                                                } else {
                                                    fontIndex = MenuTable.texts[-textIndex][lineStart + 1];
                                                }
                                            } else {
                                                fontIndex = textBuffer[textEntryOffsets[textIndex] + lineStart + 1];
                                            }
                                            fontIndex -= 48;
                                            // In this pass an out-of-range font index falls back
                                            // to font 0.
                                            if (fontIndex >= 0 && fontIndex < CLevel.fontTables.length) {
                                                fontTable = CLevel.fontTables[fontIndex];
                                            } else {
                                                fontTable = CLevel.fontTables[0];
                                            }
                                            lineHeight = fontTable.getHeight();
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        }
                                    }
                                    case 172 -> {
                                        if (lineStart - runStart > 0) {
                                            drawX = fontTable.drawChars(drawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? runStart : textEntryOffsets[textIndex] + runStart, lineStart - runStart, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textEntryOffsets[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        } else {
                                            int shift;
                                            if (textIndex < 0) {
                                                if (inTransition) {
                                                    shift = localTexts[-textIndex][lineStart + 1];
                                                } else {
                                                    shift = MenuTable.texts[-textIndex][lineStart + 1];
                                                }
                                            } else {
                                                shift = textBuffer[textEntryOffsets[textIndex] + lineStart + 1];
                                            }
                                            shift -= 52;
                                            CLevel.charShift = (byte) shift;
                                            lineStart++;
                                            runStart = lineStart + 1;
                                        }
                                    }
                                    default -> {
                                    }
                                }
                            }

                            // Draws whatever plain text is left after the last code on the line.
                            if (lineStart - runStart > 0) {
                                fontTable.drawChars(drawTarget,
                                        textIndex < 0
                                                ? (inTransition ? localTexts[-textIndex]
                                                        : MenuTable.texts[-textIndex])
                                                : textBuffer,
                                        textIndex < 0 ? runStart : textEntryOffsets[textIndex] + runStart,
                                        lineStart - runStart, drawX, alignY, false);
                            }

                            // The next line's measurement starts with the shift, font and advance
                            // that this line ended with.
                            shiftBackup = CLevel.charShift;
                            currentFont = fontTable;
                            advanceY = lineHeight;
                        }
                    }

                    // Each line moves down by the advance in force when it ended, and the next
                    // line starts just after the '|' that ended this one.
                    alignY += advanceY;
                    lineStart = ci + 1;
                    lineWidth = 0;
                    drawInRuns = false;
                }
            }
        }
    }

    /**
     * Every character is given the width of '0' for alignment; pads are zeros when padWithZeroes
     * is 1 and spaces otherwise, and a minus sign counts as one of the digits.
     */
    public static void drawNumber(Font drawTarget, int fontIndex, int alignX, int alignY, int hAlign,
            int vAlign, int numberValue, int targetDigits, int padWithZeroes) {
        Sprite fontTable = fontTables[fontIndex];
        charShift = 0;
        // Character code 48 is '0'; its width is used for every position when working out the
        // total width.
        int glyphWidth = fontTable.charWidth(48);

        String numberString = Integer.toString(numberValue);
        int actualDigits = numberString.length();
        // A number wider than targetDigits gets no padding and is never cut.
        int leadingPads = targetDigits - actualDigits;
        if (leadingPads < 0) {
            leadingPads = 0;
        }

        char[] paddedChars = new char[actualDigits + leadingPads];
        for (int i = 0; i < leadingPads; i++) {
            paddedChars[i] = padWithZeroes == 1 ? '0' : ' ';
        }

        for (int i = 0; i < actualDigits; i++) {
            paddedChars[leadingPads + i] = numberString.charAt(i);
        }
        // A negative number's sign goes before its zeros: -42 in 4 digits is "-042".
        if (numberValue < 0 && padWithZeroes == 1 && leadingPads > 0) {
            paddedChars[0] = '-';
            paddedChars[leadingPads] = '0';
        }

        int totalWidth;
        // Example: 42 with targetDigits 5 and zero padding becomes "00042"; with a glyph width of
        // 8 the total is 5 * 8 - 1 = 39, so hAlign 1 starts 19 pixels left of alignX.
        if (actualDigits < targetDigits) {
            totalWidth = targetDigits * glyphWidth - 1;
        } else {
            totalWidth = actualDigits * glyphWidth - 1;
        }

        int drawX = alignX;
        if (hAlign == 1) {
            drawX -= totalWidth >> 1;
        } else if (hAlign == 2) {
            drawX -= totalWidth;
        }

        int lineHeight = fontTable.getHeight();
        // Vertical placement uses a single line height, unlike drawFormattedText, which uses the
        // entry's stored block height.
        int drawY = alignY + (lineHeight >> 1) - fontTable.yOffset;
        if (vAlign == 1) {
            drawY -= lineHeight >> 1;
        } else if (vAlign == 2) {
            drawY -= lineHeight;
        } else if (vAlign == 4) {
            drawY -= fontTable.getBaseline();
        }

        // This is the only drawChars call in this class that passes true as the last argument; the
        // text paths pass false.
        fontTable.drawChars(drawTarget, paddedChars, 0, actualDigits + leadingPads, drawX, drawY, true);
    }


    /*
     * Interprets a bit-packed stream of drawing commands onto a Font canvas, and looks up strings in a
     * key-sorted table. render reads one 6-bit opcode at a time until it reads opcode 0. For each
     * command it reads every operand in a fixed order before deciding whether to draw, so a skipped
     * command still leaves the stream aligned for the next opcode. Drawing state is kept in static
     * fields that callers also see: screen size, offsets, the scissor and region rectangles, the
     * layerFilter and the image bank. findMatch and copyRange walk the parallel keys and
     * sortedValues arrays in sortedIndex order, starting at findGroupStart, and store results through
     * setTextSlot.
     */

	 /**
	  * Set by opcode 34 from a 3-bit field, so it holds 0..7 when read unsigned.
	  */
	 public static int levelModeBits;
	 /**
	  * Opcode 35 sets the four tint channels in this order, each from an 8-bit field.
	  */
	 public static int tintRed;
	 public static int tintGreen;
	 public static int tintBlue;
	 public static int tintAlpha;

	// engine fields
	public static Renderer		defaultDrawer;
	/**
	 * Word buffer for the bit stream: cursorX is the word index, cursorY the bit offset inside the
	 * current word, and currentWord holds the word being filled or read. render reads only entry 0,
	 * into currentWord, at the start of each pass, so the array must not be empty.
	 */
	public static int streamWords[];
	/**
	 * Filled by countLevelMatches with indexes into keys for every matching entry. Permutation into
	 * keys and sortedValues. The lookups assume that following it visits equal keys next to each
	 * other.
	 */
	static int[] sortedIndex;
	/**
	 * Number of keys that the group searches walk; it bounds every loop over sortedIndex, the
	 * findMatch and copyRange scans among them.
	 */
	static int keyCount;
	/**
	 * copyRange returns false without searching while this is 0 or less.
	 */
	static int entryCount;
	static int entryLimit;
	
	
	
	public static int currentWord;

	// canvas-related
	/**
	 * Rectangle left out of background and tile drawing. In drawTile and drawScrollRows, equal
	 * clipLeft and clipRight mean there is no cut-out. Also the scissor rectangle written by opcode
	 * 12 and read by opcode 17. When all four values are 0, it counts as disabled.
	 */
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short clipBottom;

	// region-related
	public static int regionLeft;
	public static int regionTop;
	public static int regionRight;
	public static int regionBottom;
	/**
	 * Single save slot for the region, used by opcode 24. A second save overwrites the first.
	 */
	public static int savedRegionLeft;
	public static int savedRegionTop;
	public static int savedRegionRight;
	public static int savedRegionBottom;

	/**
	 * baseCanvas holds the canvas passed to render, so that opcode 29 can switch back to it after
	 * drawing into an overlay bitmap.
	 */
	static Font baseCanvas;
	static Font overlayCanvas;
	
	private static short statePairLow2;
	public static boolean flipped				= false;
	public static int lastTileY_unused_guard;
	/**
	 * Any nonzero value makes opcode 17 ignore the scissor rectangle and draw whole images.
	 */
	public static byte clipMode					= 0;
	

	/**
	 * The level rendering loop. Executes a series of rendering commands until
	 * an end-of-level marker [6-bits = 0] is found.
	 */
	public static void render(Font canvas, Renderer drawingObject)
	{
		// Saves the screen and view sizes on entry. Opcode 29 overwrites them while an overlay
		// bitmap is the target and restores them from these copies.
		int savedScreenWidth = screenWidth, savedScreenHeight = screenHeight, savedViewWidth = viewWidth, savedViewHeight = viewHeight, opcode = 0, x = 0, y = 0, firstOperand = 0, secondOperand = 0;
		 Font currentCanvas = canvas;

		baseCanvas = canvas;
		overlayCanvas = null;

		if (hasSprites)
			inTransition = true;

		// Per-pass state is reset here, before the loop reads its first opcode.
		cycleIndex = 0;
		writeBits(0, 32);
		writeBits(0, 32);
		cursorX = 0;
		cursorY = 0;
		currentWord = streamWords[0];
		// Alpha starts fully opaque on every pass. Only opcodes 18 and 19 change it later.
		canvas.setAlpha(0xFF);          // 100% alpha level

		while (true)
		{
			opcode = readBits(6);

			if (opcode == 0)
			{
				break;
			}

			// common header of the drawing primitives
			if (opcode <= 17 || opcode == 25 || opcode == 26 || opcode == 30)
			{
				Renderer.layer = readBits(15);

				x = readBitField(20, true);    // x coord
				y = readBitField(20, true);    // y coord
				if (hasSprites && Renderer.layer > 0)      // normalize coords
				{
					x = toLocalX(x);
					y -= scrollOffset;
				}
				// Opcodes 1 to 5 and 14 keep raw layer-0 coordinates. Every other header opcode on
				// layer 0 is shifted by offsetX/offsetY.
				if (opcode != 1 && opcode != 2 && opcode != 3 && opcode != 4 && opcode != 5 && opcode != 14 && Renderer.layer == 0)
				{
					x += offsetX;
					y += offsetY;
				}
			}

			switch (opcode)
			{
				case 29:      // SCENARIO LAYER
					firstOperand = readBitField(10, true);
					// An index of -1 returns drawing to the base canvas with the sizes saved on
					// entry. Any other index of a loaded bitmap wraps it in a new BitmapCanvas. Its
					// width and height then become the screen size, so the clipTo(0, 0,
					// screenWidth, screenHeight) checks clip to the bitmap. Other indices change
					// nothing.
					if (firstOperand == -1)
					{
						overlayCanvas = null;

						currentCanvas = baseCanvas;
						screenWidth = savedScreenWidth;
						screenHeight = savedScreenHeight;
						viewWidth = savedViewWidth;
						viewHeight = savedViewHeight;
					} else if (images != null && firstOperand >= 0 && firstOperand < images.length && images[firstOperand] != null)
					{
						x = images[firstOperand].getWidth();
						y = images[firstOperand].getHeight();
						overlayCanvas = new BitmapCanvas(images[firstOperand]);

						currentCanvas = overlayCanvas;
						screenWidth = x;
						screenHeight = y;
						viewWidth = x;
						viewHeight = y;
					}
					break;
				case 23:
					setState(readBits(4));
					break;
				case 35:      // TINT VALUE

						tintRed = readBitField(8, false);
						tintGreen = readBitField(8, false);
						tintBlue = readBitField(8, false);
						tintAlpha = readBitField(8, false);

					break;
				case 34:      // LEVEL MODE FLAGS
					levelModeBits = readBitField(3, false);

					break;
				case 33:
					flipped = (readBitField(1, false) != 0);
					break;

				case 31:      // bitmap region
					Renderer.layer = readBits(15);

					x = readBitField(20, true);    // x coord
					y = readBitField(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						x = toLocalX(x);
						y -= scrollOffset;
					}

					firstOperand = readBitField(10, false);      // bitmap index
					secondOperand = readBitField(12, true);   // x-offset
					int offy = readBitField(12, true);   // y-offset
					int srcWidth = readBitField(12, false);
					int srcHeight = readBitField(12, false);
					int rot = readBitField(12, false);
					int regionScaleX = readBitField(12, true);
					int regionScaleY = readBitField(12, true);

					// The operands are read in this exact order, up to cy, and passed straight to
					// drawTransformed in the same order.
					int cx = readBitField(20, true);
					int cy = readBitField(20, true);

					// The index, length and null checks keep an out-of-range index or an empty slot
					// from throwing. The operands have already been consumed, so the stream stays
					// aligned.
					if (images != null && firstOperand < images.length && images[firstOperand] != null)
					{
						Bitmap bitmap = images[firstOperand];
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
							currentCanvas.drawTransformed(bitmap, x, y, secondOperand, offy, srcWidth, srcHeight, rot, regionScaleX, regionScaleY, cx, cy, 0);
					}
					break;


				// Same header layout as the common header, but with a 16-bit sprite index. Unlike
				// opcodes 1 and 2, this command is not filtered by layerFilter.
				case 28:        // Blend Sprite
					Renderer.layer = readBits(15);

					x = readBitField(20, true);    // x coord
					y = readBitField(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						x = toLocalX(x);
						y -= scrollOffset;
					}

				firstOperand = readBits(16);    // sprite index
				secondOperand = readBits(12);

					int scaleX = readBitField(12, true);
					offy = readBitField(12, true);
					cx = readBitField(20, true);
					cy = readBitField(20, true);

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						drawingObject.drawBlendSprite(currentCanvas, firstOperand, x, y, secondOperand, scaleX, offy, cx, cy, false);
					break;
				case 27:        // bitmap
					Renderer.layer = readBits(15);

					x = readBitField(20, true);    // x coord
					y = readBitField(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						x = toLocalX(x);
						y -= scrollOffset;
					}

				firstOperand = readBits(10);    // bitmap index
				secondOperand = readBits(12);

					scaleX = readBitField(12, true);
					offy = readBitField(12, true);
					cx = readBitField(20, true);
					cy = readBitField(20, true);

					// This command checks for a null slot as well, then draws the whole bitmap
					// from (0, 0) to its full size. The 12-bit value is passed where opcode 31
					// passes rot.
					if (images != null && firstOperand < images.length && images[firstOperand] != null)
					{
						int bitmapWidth = images[firstOperand].getWidth();
						int bitmapHeight = images[firstOperand].getHeight();

						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
							currentCanvas.drawTransformed(images[firstOperand], x, y, 0, 0, bitmapWidth, bitmapHeight, secondOperand, scaleX, offy, cx, cy, 0);
					}
					break;
				case 1:         // sprite
				case 2:         // mirrored sprite
					firstOperand = readBits(16);                   // sprite index
					// The sprite index is read before the layer test, so a filtered sprite still
					// consumes its 16 bits.
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;
					drawingObject.drawSprite(currentCanvas, firstOperand, x, y, (opcode == 2));
					break;
				case 19:
				case 18:
					x = readBits(16);
					y = readBits(16);
					// Shifting left and then arithmetically right by 16 sign-extends the low 16
					// bits. For example, 0xFFFF becomes -1 and 0x0064 stays 100.
					int alphaPercent = (x << 16) >> 16;
					int restPercent = (y << 16) >> 16;
					switch (opcode)
					{
						case 18:
							// Both values are treated as percentages that should add up to 100.
							// For example, x=60, y=40 needs no change and gives alpha 60*255/100 =
							// 153. For x=70, y=20, x is rebuilt as 100-20 = 80, which gives alpha
							// 204.
							if ((alphaPercent + restPercent) != 100)
							{
								if (alphaPercent >= restPercent && alphaPercent < 100)
								{
									if (restPercent > 100)
										restPercent = 100;

									alphaPercent = 100 - restPercent;
								} else
								{
									if (alphaPercent > 100)
										alphaPercent = 100;

									x = 100 - alphaPercent;
								}
							}

							currentCanvas.setAlpha((alphaPercent * 255) / 100);
							break;
						case 19:
							// Opcode 19 reads one extra 16-bit signed field before taking the same
							// alpha path as opcode 18.
							int slot = (readBits(16) << 16) >> 16;
							if ((alphaPercent + restPercent) != 100)
							{
								if (alphaPercent >= restPercent && alphaPercent < 100)
								{
									if (restPercent > 100)
										restPercent = 100;

									alphaPercent = 100 - restPercent;
								} else
								{
									if (alphaPercent > 100)
										alphaPercent = 100;

									x = 100 - alphaPercent;
								}
							}
							currentCanvas.setAlpha((alphaPercent * 255) / 100);
							break;
					}

					break;
				case 5: // number
					int alignX = readBits(2);    // x-align
					int alignY = readBits(3);    // y-align
					int fontId = readBits(5);    // font index
					// The 16-bit control word is sign-extended below. Its low 4 bits and its
					// remaining bits (secondOperand >> 4) go to drawNumber as separate arguments.
					secondOperand = readBits(16);
                    // digit to print is 32-bits
				firstOperand = readBitField(16, false); // least significant part
				// The 32-bit value comes as two 16-bit fields, low half first. For example, low
				// 0x0001 and high 0x0002 give 0x00020001.
				firstOperand |= (readBitField(16, false) << 16);            // most significant part
					if ((0x8000 & secondOperand) != 0)
						secondOperand |= 0xffff0000;     // sign-bits
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					drawNumber(currentCanvas, fontId, x, y, alignX, alignY, firstOperand, secondOperand & 0xf, secondOperand >> 4);
					break;

				case 30:        // line with an extra value
					firstOperand = readBits(11);   // dest x coord
					secondOperand = readBits(11);   // dest y coord
					int rawThickness = readBits(11);

					// The 11-bit fields are signed deltas: (v << 21) >> 21 maps 0x7FF to -1 and
					// 0x400 to -1024. The end point of the line is the start plus the delta.
					int deltaX = (firstOperand << 21) >> 21;
					int deltaY = (secondOperand << 21) >> 21;
					int thickness = (rawThickness << 21) >> 21;
					int red, green, blue;

					red = readBits(8);        // red
					green = readBits(8);        // green
					blue = readBits(8);        // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;           // layer not drawn

					if (!Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))    // culled update
						break;					        // must be viewable

					currentCanvas.setColor(red, green, blue);          // set line color

					// The third sign-extended field is passed as the last argument to
					// drawThickLine.
					currentCanvas.drawThickLine(x, y, x + deltaX, y + deltaY, thickness);

					break;

				case 4:
				case 3:
					alignX = readBits(2);    // x-align
					alignY = readBits(3);    // y-align
					int formatId = readBits(5);    // font index
					firstOperand = readBits(16);
					secondOperand = readBitField(16, false);
					int substitutionValue = readBitField(16, false);
					substitutionValue = (substitutionValue << 16);
					// Builds a 32-bit value with the second field as the high half. Only opcode 4
					// uses it; opcode 3 passes the constant -999999 in that argument instead.
					substitutionValue |= secondOperand;

					if ((0x8000 & firstOperand) != 0)
						firstOperand |= 0xffff0000;  // sign-bits

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					if (opcode == 3)
						drawFormattedText(currentCanvas, formatId, x, y, alignX, alignY, firstOperand, -999999);
					else
						drawFormattedText(currentCanvas, formatId, x, y, alignX, alignY, firstOperand, substitutionValue);


					break;

				case 6: // outlined-box
				firstOperand = readBits(11); // width
				secondOperand = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
					{
						// Width and height are reduced by one so the outline covers exactly w by h
						// pixels. For example, w=10 draws from x to x+9.
						firstOperand--;
						secondOperand--;
						currentCanvas.drawLine(x, y, x + firstOperand, y);           // draw top-line
						currentCanvas.drawLine(x + firstOperand, y, x + firstOperand, y + secondOperand);   // draw right line
						currentCanvas.drawLine(x + firstOperand, y + secondOperand, x, y + secondOperand);   // draw bottom line
						currentCanvas.drawLine(x, y + secondOperand, x, y);           // draw left line
					}
					break;

				case 7: // filledbox
				firstOperand = readBits(11); // width
				secondOperand = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						currentCanvas.fillRect(x, y, firstOperand, secondOperand); // draw quad

					break;

				case 26: // ellipse around a center point
				case 25: // ellipse around a center point
				firstOperand = readBits(11); // width
				secondOperand = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

				if (opcode == 25)
				{
					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						currentCanvas.fillEllipse(x - firstOperand / 2, y - secondOperand / 2, firstOperand, secondOperand);

					break;
				}
				if (opcode == 26 && Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
					currentCanvas.drawEllipse(x - firstOperand / 2, y - secondOperand / 2, firstOperand, secondOperand);
					break;

				case 8:
				case 9:
				firstOperand = readBits(11); // width
				secondOperand = readBits(11); // height
					// The 31-bit and 12-bit fields are read only to keep the stream aligned.
					int radius = readBits(31) << 1 >> 1; // 31 bits
					readBits(12);
					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color
					// Opcode 9 fills an oval and then traces its outline one pixel larger on each
					// axis. Opcode 8 only fills, at the original size, because the decrement is
					// undone by the +1.
					if (opcode == 9)
					{
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						{
							currentCanvas.fillEllipse(x, y, firstOperand, secondOperand);
							firstOperand++;
							secondOperand++;
							currentCanvas.drawEllipse(x, y, firstOperand, secondOperand);
						}
					} else
					{
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						{
							firstOperand--;
							secondOperand--;
							currentCanvas.fillEllipse(x, y, firstOperand + 1, secondOperand + 1);
						}
					}
					break;

				case 11: // size only, nothing drawn
				case 10:
					// Only the size operands are consumed, so the stream stays aligned. Nothing is
					// drawn.
					firstOperand = readBits(11);
					secondOperand = readBits(11);
					break;

				case 13: // define region rectangle
					firstOperand = readBits(11);
					secondOperand = readBits(11);
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					// A zero width or height clears the region to all zeros. Opcode 16 then treats
					// it as empty and sets it outright.
					if (firstOperand == 0 || secondOperand == 0)
					{
						regionRight = regionBottom = regionLeft = regionTop = 0;
					} else
					{
						regionLeft = x;
						regionTop = y;
						regionRight = x + firstOperand;
						regionBottom = y + secondOperand;
					}

					break;

				case 12: // enable scissoring
					firstOperand = readBits(11);
					secondOperand = readBits(11);
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					// The right and bottom edges are exclusive, one past x+w and y+h. All edges
					// are then clamped to the screen. For example, x=-5, w=20 gives left 0 and
					// right 16.
					clipLeft = (short)( x);
					clipRight = (short)( x + firstOperand + 1);
					clipTop = (short)( y);
					clipBottom = (short)( y + secondOperand + 1);

					if (clipLeft < 0)
						clipLeft = 0;
					if (clipTop < 0)
						clipTop = 0;
					if (clipRight > screenWidth)
						clipRight = (short)( screenWidth);
					if (clipBottom > screenHeight)
						clipBottom = (short)( screenHeight);

					break;
				case 14:
					firstOperand = readBits(11);
					secondOperand = readBits(11);
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					drawTiles(currentCanvas, x, x + firstOperand, y, y + secondOperand);

					break;
				case 15: // line
					firstOperand = readBits(11);   // dest x coord
					secondOperand = readBits(11);   // dest y coord

					deltaX = (firstOperand << 21) >> 21;
					deltaY = (secondOperand << 21) >> 21;

					red = readBits(8);        // red
					green = readBits(8);        // green
					blue = readBits(8);        // blue

					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0))
						break;           // layer not drawn

					if (!Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))    // culled update
						break;					        // must be viewable

					currentCanvas.setColor(red, green, blue);          // set line color

					currentCanvas.drawLine(x, y, x + deltaX, y + deltaY);
					break;

				case 16: // intersect region
					firstOperand = readBits(11);
					secondOperand = readBits(11);

					// An empty region is replaced by the new rectangle. Otherwise the two are
					// intersected: the larger left and top, and the smaller right and bottom, are
					// kept.
					if (regionLeft == regionRight && regionTop == regionBottom)
					{
						regionLeft = x;
						regionTop = y;
						regionRight = x + firstOperand;
						regionBottom = y + secondOperand;
					} else
					{
						firstOperand += x;
						secondOperand += y;

						if (x > regionLeft)
							regionLeft = x;
						if (y > regionTop)
							regionTop = y;
						if (firstOperand < regionRight)
							regionRight = firstOperand;
						if (secondOperand < regionBottom)
							regionBottom = secondOperand;
					}
					break;

				case 17: // image from bank
					firstOperand = readBits(10);   // bitmap index

					// The layer filter and the bank-length check come after the index is read, so
					// skipping here keeps the stream aligned.
					if ((layerFilter == 1 && Renderer.layer != 0) || (layerFilter == 2 && Renderer.layer == 0) ||
					    images == null || firstOperand >= images.length)
						break;              // layer not drawn
					
					int imageWidth = 0;
					int imageHeight = 0;
					try
					{
						// If reading the size throws, for example because the slot is null, the
						// width and height stay 0.
						imageWidth = images[firstOperand].getWidth();
						imageHeight = images[firstOperand].getHeight();
					} catch (Exception e)
					{
					}

					short clipMinX = clipLeft;
					short clipMaxX = clipRight;
					short clipMinY = clipTop;
					short clipMaxY = clipBottom;
					int right = x + imageWidth;
					int bottom = y + imageHeight;

					if (clipMode != 0)
					{
						clipMaxY = 0;
						clipMinY = 0;
						clipMaxX = 0;
						clipMinX = 0;
					}
					boolean clipDisabled = (clipMinX == 0 && clipMaxX == 0 && clipMinY == 0 && clipMaxY == 0);

					// draw only the parts outside the scissor rectangle
					if (!clipDisabled && right > clipMinX && x < clipMaxX && y < clipMaxY && bottom > clipMinY)
					{
						// top
						if (bottom > clipMinY && y < clipMinY)
							if (Renderer.clipTo(currentCanvas, x, y, right - x, clipMinY - y))
								try
								{
									currentCanvas.drawBitmap(images[firstOperand], x, y, 0, true);
								} catch (Exception e)
								{
								}
						// bottom
						if (y < clipMaxY && bottom > clipMaxY)
							if (Renderer.clipTo(currentCanvas, x, clipMaxY, right - x, bottom - clipMaxY))
								try
								{
									currentCanvas.drawBitmap(images[firstOperand], x, y, 0, true);
								} catch (Exception e)
								{
								}
						// left
						if (right > clipMinX && x < clipMinX)
							if (Renderer.clipTo(currentCanvas, x, y, clipMinX - x, bottom - y))
								try
								{
									currentCanvas.drawBitmap(images[firstOperand], x, y, 0, true);
								} catch (Exception e)
								{
								}
						// right
						if (x < clipMaxX && right > clipMaxX)
							if (Renderer.clipTo(currentCanvas, clipMaxX, y, right - clipMaxX, bottom - y))
								try
								{
									currentCanvas.drawBitmap(images[firstOperand], x, y, 0, true);
								} catch (Exception e)
								{
								}
						break;
					}
					// Reached when the scissor is disabled or the image lies fully outside it, so
					// the whole image is drawn.
					if (Renderer.clipTo(currentCanvas, x, y, imageWidth, imageHeight))
					{
						try
						{
							currentCanvas.drawBitmap(images[firstOperand], x, y, 0, true);
						} catch (Exception e)
						{
						}
					}
					break;
				case 21:      // character table entry
					firstOperand = readBits(16);      // table index
					int startChar = readBits(24);     // 24-bits
					int charCount = readBits(24);      // 24-bits
					int marginX = readBits(4);      // 4-bits
					int charSpace = readBitField(8, false);   // 8-bits

					// A null table entry or an out-of-range index throws. The exception is
					// ignored, so the operands read above are discarded.
					try
					{
						fontTables[firstOperand].startChar = startChar;
						fontTables[firstOperand].marginX = marginX;
						fontTables[firstOperand].charCount = charCount;
						fontTables[firstOperand].charSpace = charSpace;

					} catch (Exception e)
					{
					}
					break;
				case 20:      // skipped 8-bit value
					readBits(8);
					break;
				case 24:      // save or restore region
					// A 1 bit saves the current region and a 0 bit restores the saved one.
					firstOperand = readBits(1);
					if (firstOperand == 1)
					{
						savedRegionLeft = regionLeft;
						savedRegionTop = regionTop;
						savedRegionRight = regionRight;
						savedRegionBottom = regionBottom;
					} else
					{
						regionLeft = savedRegionLeft;
						regionTop = savedRegionTop;
						regionRight = savedRegionRight;
						regionBottom = savedRegionBottom;
					}
					break;
				default:
			}                       // [end-switch-opcode]
		}                           // [end-while-opcode]

		// Drops any overlay left active by opcode 29 and restores the saved screen and view
		// sizes, so the next pass starts on the base canvas.
		overlayCanvas = null;

		screenWidth = savedScreenWidth;
		screenHeight = savedScreenHeight;
		viewWidth = savedViewWidth;
		viewHeight = savedViewHeight;

		if (hasSprites)
			inTransition = false;
	}


	/**
	 * Renders with the default drawer.
	 */
	public static void renderAll(Font g, boolean executeHandlers)
	{
		render(g, defaultDrawer);
	}

	/**
	 * Alignment 0 draws the bitmap with its origin at (x, y). For mirrored axes, the origin is
	 * measured from the opposite edge, less one tile size. For example, width 40, originX 10 and
	 * tileWidth 16 place the left edge at x-14. The alignment value is also passed to drawBitmap
	 * as its fourth argument.
	 */
	private static void drawAligned(Font target, Bitmap bitmap, int x, int y, int originX, int originY, int alignment)
	{
		switch (alignment)
		{
			case 0: // unmirrored
				target.drawBitmap(bitmap, x - originX, y - originY, 0, true);
				break;
			case 1: // mirrored horizontally
				target.drawBitmap(bitmap, x - (bitmap.getWidth() - originX - tileWidth), y - originY, 1, true);
				break;
			case 2: // mirrored vertically
				target.drawBitmap(bitmap, x - originX, y - (bitmap.getHeight() - originY - tileHeight), 2, true);
				break;
			case 3: // mirrored both ways
				target.drawBitmap(bitmap, x - (bitmap.getWidth() - originX - tileWidth), y - (bitmap.getHeight() - originY - tileHeight), 3, true);
				break;
		}
	}

	/*
	 * Searches for a value by key and occurance index. Once found, the value is
	 * copied to a cache entry.
	 * @param key key to search for.
	 * @param occurrence offset from the first match of the specified key.
	 * @param index cache-entry index used to store the value.
	 * @return boolean false if no match was found
	 */
	public static boolean findMatch(int key, int occurrence, int index)
	{
		boolean foundKey = false;
		// The scan starts at the first position of the key's group in sortedIndex order. -1 means
		// the key is absent, and false is returned.
		int keySearchPos = findGroupStart(key);

		if (keySearchPos != -1)
		{
			int match = 0;

			for (int j = keySearchPos; j < keyCount; j++)
			{
				// Occurrence 0 takes the first value of the group at once. From the second
				// position on, each step compares the key with the previous one and stops when it
				// changes, so the scan never runs past keyCount.
				if (match == occurrence && (j == keySearchPos || keys[sortedIndex[j]].compareTo(keys[sortedIndex[j - 1]]) == 0))
				{
					setTextSlot(index, sortedValues[sortedIndex[j]]);
					foundKey = true;
					break;
				}

					/* stop once the key differs from the previous one */
				if (!(j == keySearchPos)
						&& (keys[sortedIndex[j]].compareTo(keys[sortedIndex[j - 1]]) != 0))
				{
					break;
				}
				match++;
			}
		}

		return foundKey;
	}

	/**
	 * Searches for a value by key and count. Once found, the values and keys
	 * are copied to cache entries.
	 *
	 * @param key      key to search for in map.
	 * @param maxResultCount    maximal results to find.
	 * @param keyIdx   index of the entry to store key to.
	 * @param index index of the entry to store value to.
	 * @return boolean true if key was found.
	 */
	public static boolean copyRange(int key, int maxResultCount, int keyIdx, int index)
	{
		boolean found = false;

		if ((entryCount > 0) && (key >= 0))
		{
			// Copies up to maxResultCount distinct keys from the group start onward, and their
			// values when index is not -1. Each entry whose key repeats the previous one extends
			// the window by one instead of being copied. For example, keys A, A, B with
			// maxResultCount 2 copy A and B.
			int keySearchPos = findGroupStart(key);

			if (keySearchPos != -1)
			{
				for (int j = keySearchPos; j < (keySearchPos + maxResultCount) && j < keyCount; j++)
				{
					if (!(j == keySearchPos)
							&& keys[sortedIndex[j]].compareTo(keys[sortedIndex[j - 1]]) == 0)
					{
						maxResultCount++;
					} else
					{
						setTextSlot(keyIdx++, keys[sortedIndex[j]]);
						if (index != -1)
							setTextSlot(index++, sortedValues[sortedIndex[j]]);
					}
				}
				// True whenever the group start was found, even if nothing is copied, for example
				// when maxResultCount is 0.
				found = true;
			}
		}

		return found;
	}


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
    /**
     * Level storage, camera and the cached tile background.
     */
    public static int levelIndex;
    /**
     * prepareBackground does nothing unless this is zero.
     */
    public static int loadingState;
    public static Renderer textRenderer;
    /**
     * Value 2 centers the background in the view, and bit 4 together with dirtyX > 0 selects
     * per-row drawing in drawScrollRows. Values 0 and 4 turn on camera easing in updateCamera; bit
     * value 4 together with a layered background count switches drawing to refreshTiles; value 2
     * makes redrawTiles fill the cache from slot zero instead of ring positions.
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
    private static int firstColumn;
    public static int[] slotIds;
    public static int backLayer;
    public static int middleLayer;
    public static int frontLayer;
    static String[] sortedKeys;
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
    public static int selectedLevel = -1;
    public static boolean regEnabled = false;
    public static boolean regConfirmed = false;
    public static int regMode = -1;
    public static String platformName = "android 320x480";
    public static long startTime = 0L;
    public static boolean started = false;
    public static boolean stopped = false;
    public static boolean suspended = false;
    static int loadStep = 0;
    static int regKey = -1;
    public static boolean skipTileRedraw = false;
    /**
     * While true, updateCamera only moves the camera and renderLevel draws the move in the frame.
     */
    public static boolean deferScrollDraw = true;
    /**
     * Divisor for easing: at 8, the camera covers one eighth of the remaining distance each frame.
     */
    public static int cameraSmoothing = 8;
    public static boolean cameraEnabled = false;
    public static int maxSprites = 220;
    public static int maxObjects = 150;
    /**
     * When false, loadLevel ignores its layer argument and always fills the base map, and no
     * overlay cache is allocated.
     */
    public static boolean dualLayer = true;
    private static boolean resourcesLoaded = false;
    /**
     * Counted down on each prepareBackground call; the back buffer is built only once it reaches
     * zero or below.
     */
    static int backgroundDelay = 0;
    public static boolean backgroundDisabled = false;
    /** Background bitmap that is tiled behind the level. */
    protected static Bitmap backBuffer = null;
    public int frameIndex = 0;

    /**
     * Installs a package held in memory. It parses the same header as autoInstall and passes the
     * bytes after the header to SoundBank.installGame. The result is that call's return value.
     */
    public static boolean installPackage(int gameId, byte[] data, int length, boolean shared) {
        int sharedId = -1;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        int formatVersion = readInt2(stream);
        int headerGameId = readInt32LE(stream);
        int gameVersion = readInt32LE(stream);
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
            reportError("writeInt2 failed");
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
                        writeInt32(stream, length);
                        break;
                    }
                default:
                    break;
            }
            for (int index = 0; index < s.length(); index++) {
                char ch = s.charAt(index);
                stream.write(ch);
                // Each char is written as its low byte, followed by its high byte when charBytes
                // is 2 or more; with one byte per char, only characters below 256 come back
                // unchanged.
                if (charBytes >= 2) {
                    stream.write(ch >> 8);
                }
            }
            written = true;
        } catch (IOException e) {
            reportError("writePascalString failed");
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
            reportError("Unable to load level data: " + name + ".bin");
            return false;
        }
        boolean loaded;
        try {
            int firstByte = stream.read();
            // A leading zero means two-byte width and height follow. Any other byte is the width
            // itself, followed by a one-byte height. Bytes 20, 15, 16, 16 therefore give a 20 by
            // 15 map of 16 by 16 pixel tiles and mapSize 300.
            if (firstByte == 0) {
                mapCols = readInt2(stream);
                mapRows = readInt2(stream);
            } else {
                mapCols = firstByte;
                mapRows = stream.read();
            }
            mapStride = mapCols;
            tileRowsCopy = mapRows;
            tileWidth = stream.read();
            tileHeight = stream.read();
            mapSize = mapCols * mapRows;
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
                readByteArray(stream, dualLayer && layer == 1 ? overlayBytes : CLevel.mapBytes, 0, mapSize);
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
            reportError("Failed to read: " + name);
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
                data = SoundBank.readFile(levelId, path);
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
                                reportError("readFile failed. readByteArray returned wrong size " + size + " read " + read);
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
        scrollX = 0;
        scrollOffset = 0;
        GameData.resetAll();
        loadedNameHashes = new int[10];
        for (int i = 0; i < 10; i++) {
            loadedNameHashes[i] = -1;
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
            GameData.sprites = new Sprite2[spriteCapacity];
            // Ids and flags are parallel arrays that cover objects and sprites together; with the
            // defaults that is 150 + 220 = 370 entries.
            GameData.objectIds = new short[tileCapacity + spriteCapacity];
            GameData.objectFlags = new int[GameData.objectIds.length];
            GameData.nextObjectId = 1;
            // Slot 0 is taken by the object created below, so numbering and counting start at 1.
            GameData.objectCount = 1;
            GameData.objects = new GameData[tileCapacity];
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
     * Marks the tile cache for a repaint; full also makes the engine's next frame clear the back
     * buffer first.
     */
    public static void refreshState(boolean full) {
        tilesDirty = true;
        if (full) {
            GameEngine.redrawAll = true;
        }
    }

    /**
     * Drains the pending queues into arrays sized by the key count, then sorts them. sortedIndex
     * becomes 0, 1, 2 and so on in drain order and is not reordered by the sort.
     */
    public static void collectStringPairs() {
        int size = pendingKeys.size();
        keys = new String[size];
        sortedValues = new String[size];
        sortedIndex = new int[size];
        entryCount = 0;
        keyCount = 0;
        try {
            // Pairs are taken from the front until either queue is empty; if one queue is longer,
            // its extra entries stay queued for the next call.
            while (pendingKeys.size() != 0 && pendingValues.size() != 0) {
                keys[entryCount] = (String) pendingKeys.elementAt(0);
                sortedValues[entryCount] = (String) pendingValues.elementAt(0);
                pendingKeys.removeElementAt(0);
                pendingValues.removeElementAt(0);
                sortedIndex[keyCount++] = entryCount++;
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
            // keyCount / 3. For 10 pairs, it starts at 4 and then drops to 1.
            for (gap = 1; gap <= keyCount / 3; gap = gap * 3 + 1) {}
            for (; gap > 0; gap = (gap - 1) / 3) {
                for (int index = gap; index < keyCount; index++) {
                    String key = keys[index];
                    String value = sortedValues[index];
                    int position;
                    // Entries move past any earlier key that compares greater or equal, so the
                    // original order of equal keys is not kept.
                    for (position = index; position > gap - 1 && keys[position - gap].compareTo(key) >= 0; position -= gap) {
                        keys[position] = keys[position - gap];
                        sortedValues[position] = sortedValues[position - gap];
                    }
                    keys[position] = key;
                    sortedValues[position] = value;
                }
            }
        } catch (Exception e) {}
        try {
            entryLimit = 0;
            // A key counts when it differs from the one before it. Keys a, a, b give
            // entryLimit 2.
            for (; i < entryCount; i++) {
                if (i == 0 || keys[i].compareTo(keys[i - 1]) != 0) {
                    entryLimit++;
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
                offsetX = (short) (rawMarginLeft * tileWidth << 1 >> 7);
                offsetY = (short) (rawMarginTop * tileHeight << 1 >> 7);
                rightMargin = (short) (rawMarginRight * tileWidth << 1 >> 7);
                bottomMargin = (short) (rawMarginBottom * tileHeight << 1 >> 7);
            } else {
                offsetX = rawMarginLeft;
                offsetY = rawMarginTop;
                rightMargin = rawMarginRight;
                bottomMargin = rawMarginBottom;
            }
            marginsDirty = false;
        }
        viewWidth = screenWidth - offsetX - rightMargin;
        viewHeight = screenHeight - offsetY - bottomMargin;
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        // camera coordinates are fixed point with 7 fraction bits
        halfViewWidthFixed = halfViewWidth << 7;
        halfViewHeightFixed = halfViewHeight << 7;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        // Example: a view 300 pixels wide with 16-pixel tiles leaves a remainder of 12, so
        // clipWidth is 316 and visibleColumns is 316 / 16 = 19.
        if (viewWidth % tileWidth == 0) {
            clipWidth = viewWidth;
        } else {
            clipWidth = viewWidth + tileWidth;
        }
        if (viewHeight % tileHeight == 0) {
            clipHeight = viewHeight;
        } else {
            clipHeight = viewHeight + tileHeight;
        }
        // viewWidth << 6 equals half the view in fixed point. For a 640-pixel map and a 320-pixel
        // view, the centre is limited to 20480 to 61440, which is 160 to 480 pixels. A map
        // narrower than the view makes the minimum larger than the maximum.
        cameraMinX = viewWidth << 6;
        cameraMaxX = (mapPixelWidth << 7) - cameraMinX;
        cameraMinY = viewHeight << 6;
        cameraMaxY = (mapPixelHeight << 7) - cameraMinY;
        visibleColumns = clipWidth / tileWidth;
        visibleRows = clipHeight / tileHeight;
        clipBottom = 0;
        clipRight = 0;
        clipTop = 0;
        clipLeft = 0;
        // Resetting the clip fields to zero and growing the cache by one tile in each direction
        // both depend on the sizes above, so this must come last.
        cacheColumns = visibleColumns + 1;
        cacheRows = visibleRows + 1;
        cellWidth = cacheColumns * tileWidth;
        cellHeight = cacheRows * tileHeight;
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
            // 20480 gives scrollX 0.
            scrollX = cameraPosX - halfViewWidthFixed >> 7;
            scrollOffset = cameraPosY - halfViewHeightFixed >> 7;
            if (!deferScrollDraw) {
                scrollTiles();
            }
        }
    }

    /**
     * The editor's step in a frame: the camera follows the selected object.
     */
    public static void updateEditor() {
        trackedObjectId = selectedObjectId;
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
            RecordStore store = RecordStore.open(SoundBank.getStoragePrefix(levelId) + "reg", false);
            store.load();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            // Record layout: a 4-byte key, then one byte each for enabled, mode and confirmed. A
            // confirmed byte of zero leaves regConfirmed as it was.
            regKey = readInt32LE(stream);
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

    /** Set by autoInstall, which installs the bundled packages. */
    static boolean installMode = false;

    static void setInstallMode(boolean mode) {
        installMode = mode;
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
            int gameId = readInt32LE(stream);
            int gameVersion = readInt32LE(stream);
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
     * Marks every animated tile slot free; prepareBackground has just allocated the arrays.
     */
    public static void initAnimatedTiles() {
        for (int i = 0; i < animatedTileCount; i++) {
            animatedTiles[i] = -1;
            animatedTileFrames[i] = 0;
            animatedTileTimers[i] = 0;
        }
    }

    /**
     * Builds the back buffer and draws the tiles once the delay has run out. Any exception from
     * allocating or drawing is ignored, leaving the buffer as far as it got.
     */
    public static void prepareBackground() {
        if (!backgroundDisabled && loadingState == 0) {
            backgroundDelay--;
            // A zero buffer size means computeViewport has not run yet, so nothing is allocated.
            if (backgroundDelay <= 0 && clipWidth != 0 && clipHeight != 0) {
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
            drawer = null;
            if (backBuffer == null) {
                // The bitmap is one tile larger than the buffer in each direction. RGB_565 stores
                // 2 bytes per pixel and has no alpha.
                backBuffer = Bitmap.createBitmap(clipWidth + tileWidth, clipHeight + tileHeight, Bitmap.Config.RGB_565);
            }
        } catch (NullPointerException e) {}
        drawer = new BitmapCanvas(backBuffer);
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
            refreshTiles();
        } else {
            int columns = CLevel.cacheColumns;
            int rows = CLevel.cacheRows;
            // Nothing is drawn when the camera is where it was at the last draw and no redraw is
            // pending.
            if (tilesDirty || forceRedraw || scrollX != drawnCameraX || scrollOffset != drawnCameraY) {
                drawnCameraX = scrollX;
                drawnCameraY = scrollOffset;
                tilesDirty = false;
                // Example: scrollX 400 with 16-pixel tiles gives firstColumn 25; with 21 cache
                // columns, it goes into slot 25 % 21 = 4.
                CLevel.firstColumn = scrollX / tileWidth;
                CLevel.firstRow = scrollOffset / tileHeight;
                int endColumn = CLevel.firstColumn + columns;
                // Columns and rows beyond the map edge are not drawn, so near the right or bottom
                // edge some cache slots keep older content.
                int lastColumn = endColumn > mapCols ? mapCols : endColumn;
                int endRow = CLevel.firstRow + rows;
                int lastRow = endRow > mapRows ? mapRows : endRow;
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
                        drawMapCell(column, row, cacheColumn, cacheRow, -1, null);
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
            refreshTiles();
        } else {
            CLevel.firstColumn = scrollX / tileWidth;
            CLevel.firstRow = scrollOffset / tileHeight;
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
                            columnLimit = cacheColumns + CLevel.drawnColumn;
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
                        if (columnBound > mapCols) {
                            columnBound = mapCols;
                        }
                        int lastRow = endRow > mapRows ? mapRows : endRow;
                        int column = CLevel.firstColumn;
                        nextCacheColumn = cacheColumn;
                        for (; column < columnBound; column++) {
                            if (onlyNewColumns != 0 && column >= columnLimit || allColumns != 0) {
                                int row = CLevel.firstRow;
                                int targetRow = cacheRow;
                                for (; row < lastRow; row++) {
                                    drawMapCell(column, row, nextCacheColumn, targetRow, -1, null);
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
                            rowLimit = cacheRows + CLevel.drawnRow;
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
                        if (columnLimit > mapCols) {
                            columnLimit = mapCols;
                        }
                        int lastRow = endRow > mapRows ? mapRows : endRow;
                        for (; columnBound < columnLimit; columnBound++) {
                            int row = CLevel.firstRow;
                            int targetRow = cacheRow;
                            for (; row < lastRow; row++) {
                                // Rows outside the new range are skipped, but the slot row still
                                // advances so each new row lands in its ring position.
                                if (onlyNewRows != 0 && row >= rowLimit || allRows != 0) {
                                    drawMapCell(columnBound, row, cacheColumn, targetRow, -1, null);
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

    /*
     * Holds the shared static state of a scrolling tile level and its text, and the routines that read
     * it. getTileIndex turns map coordinates into tile indices, optionally remapping rows or columns
     * through byte tables, and drawMapCell uses them to repaint only cells whose cached tile changed.
     * Text flows from wrapTextLines into numbered slots through setTextSlot, and setLineMetrics
     * measures a slot's width, height and marker bits under the same control characters. The
     * write*Command methods pack drawing commands into fixed-width bit fields, and the reset and
     * release methods return the shared fields to their start values.
     */
  public static byte[] mapData;
  public static int indentWidth;
  public static int indentHeight;
  static String textCache;
  public static int pendingStage;
  /**
   * When nonzero, drawMap ignores scrolling and clipping and blits backBuffer once at the origin.
   */
  public static int drawMode;
  public static int remapTableCount;
  public static int remapTableOffset;
  public static int tileRemapMode;
  public static byte[] tileAlphaData;
  public static int mapStride;
  public static byte[] altTileData;
  public static short[] altTileShorts;
  public static boolean altTilesAreBytes;
  public static boolean hasFlagTiles;
  /**
   * Per-cell cache of the last tile word drawn, indexed by cellX + cellY * cacheColumns; drawMapCell
   * skips a cell whose new tile matches it.
   */
  public static short[] tileCache;
  /**
   * Companion cache for each cell's flag-layer tile, compared together with tileCache only while
   * drawEnabled and hasFlagTiles are both set.
   */
  public static short[] overlayTileCache;
  /**
   * Flat list of pairs, layer id then data offset, which getTileIndex reads in tileRemapMode 2 to give
   * a layer its own column table.
   */
  public static int[] layerRemapTables;
  public static boolean textReady;
  public static String textHolder;
  public static int textSlotCount;
  private static int cachedTileY;
  /**
   * Last low/high pair sent for each setStatePair slot (statePairLow0 to statePairHigh2, also
   * written by writeAlpha), kept so that an unchanged pair is not sent again.
   */
  private static short statePairLow0;
  private static short statePairHigh0;
  private static short statePairLow1;
  /**
   * Last tile index written by writeIndex; a repeated index is not written again.
   */
  private static byte lastWrittenIndex;
  private static short rotateB;
  private static short rotateC;
  public static Bitmap[] levelBitmaps = null;
  public static boolean[] imagesLoaded = null;
  public static boolean[] imagesPending = null;
  private static boolean busy = false;
  private static boolean dirty = false;
  public static byte lastSlot = -1;
  /**
   * These initial values match the defaults that loadLevelHeader restores when no header
   * resource is found.
   */
  public static int streamWordCount = 5000;
  /**
   * The local* tables serve negative slot numbers while inTransition is set, indexed by the slot's
   * absolute value, so indices 1 to 499 are reachable.
   */
  public static char[][] localStrings = new char[500][];

  /**
   * Recycles the back buffer before dropping it, then clears the tile caches and the dirty
   * rectangle; with tileCache null, drawMapCell paints nothing without a target until the cache is
   * allocated again.
   */
  public static void resetLevelState() {
    lastOp = 0;
    lastTileY = 0;
    frameCounter = 0;
    cachedTileY = 0;
    if (backBuffer != null) {
      backBuffer.recycle();
      backBuffer = null;
    }

    drawer = null;
    tileCache = null;
    overlayTileCache = null;
    layerRemapTables = null;
    dirtyX = 0;
    dirtyY = 0;
    dirtyWidth = 0;
  }

  /**
   * The menu loop runs over MenuTable.texts.length, so MenuTable.widths must be at least that
   * long, and entryWidths at least textEntryCount.
   */
  public static void clearSlotWidths() {
    int i = 0;
    for (int slot = 0; slot < textEntryCount; ++slot) {
      entryWidths[slot] = -1;
    }

    if (MenuTable.texts != null) {
      for (; i < MenuTable.texts.length; ++i) {
        MenuTable.widths[i] = -1;
      }
    }

  }

  /**
   * textEntryCount 0 makes clearSlotWidths skip the slot loop until slots are set up again.
   */
  public static void resetTextState() {
    textReady = false;
    textHolder = null;
    // the level cache forgets the text too, so the next loadLevel reads it again
    loadedNameHashes[9] = -1;
    textEntryCount = 0;
    textEntryOffsets = null;
    textBuffer = null;
    entryWidths = null;
    entryHeights = null;
    entryFlags = null;
    fontIndex = 0;
    charShift = 0;
    lastSlot = -1;
  }

  /**
   * Must run before resetCursor, which writes streamWords[0]; onAllocate is called only after the
   * array exists.
   */
  public static void allocateStream() {
    streamWords = new int[streamWordCount];
    onAllocate();
  }

  public static void onAllocate() {
  }

  public static void onRelease() {
  }

  /**
   * Throws a NullPointerException if allocateStream has not run or releaseBuffers has since cleared
   * streamWords.
   */
  public static void resetCursor() {
    streamWords[0] = 0;
    currentWord = 0;
    cursorX = 0;
    cursorY = 0;
    statePairLow2 = 100;
    statePairLow1 = 100;
    statePairLow0 = 100;
    statePairHigh2 = 0;
    statePairHigh1 = 0;
    statePairHigh0 = 0;
    loadedCount = -10;
    lastWrittenIndex = -1;
    rotateB = -1;
    rotateC = 0;
  }

  /**
   * Undoes allocateStream and resetCursor: streamWords is dropped and every field resetCursor set to
   * 100 or -1 goes to 0 instead.
   */
  public static void releaseBuffers() {
    streamWords = null;
    cursorX = 0;
    cursorY = 0;
    currentWord = 0;
    statePairLow0 = 0;
    statePairHigh0 = 0;
    statePairLow1 = 0;
    statePairHigh1 = 0;
    statePairLow2 = 0;
    statePairHigh2 = 0;
    loadedCount = 0;
    lastWrittenIndex = 0;
    rotateB = 0;
    rotateC = 0;
    layerFilter = 0;
  }

  // Characters above '~' are looked up in the extended character table.
  public static char mapExtendedChar(char ch) {
    if (ch > '~') {
      if (charBuffer == null) {
        initCharTable();
      }

      // charBuffer has 129 entries, covering codes 127 to 255; ch 200 reads index 73, and a
      // character above 255 indexes past the table.
      ch = charBuffer[ch - 127];
    }

    return ch;
  }

  /**
   * Converts a map x into a view x. With Renderer.scale above 1 the scroll is scaled around
   * center, the scroll that puts the map's middle at the view's middle. Example: mapCols 20,
   * tileWidth 16 and viewWidth 240 give center 160 - 120 = 40; with scrollX 100 and scale 2048,
   * (60 * 2048) >> 10 = 120, so x 200 maps to 200 - 160 = 40 instead of 100.
   */
  private static int toLocalX(int x) {
    int localX;
    if (Renderer.scale > 1) {
      int center = (mapCols * tileWidth >> 1) - (viewWidth >> 1);
      // the scale is fixed point with 1024 as 1.0
      localX = x - (center + ((scrollX - center) * Renderer.scale >> 10));
    } else {
      localX = x - scrollX;
    }

    return localX;
  }

  /**
   * Returns mapStride * row + column, where row or column may first be replaced by an unsigned
   * byte from a table at remapTableOffset; hasSprites chooses between MenuTable.readDataByte and
   * GameData.packData. With remapTableCount 0 no table is used, and layer -1 never matches a
   * per-layer table.
   */
  public static int getTileIndex(int x, int y, int layer) {
    // Mode 0 replaces the row with byte y of the table.
    if (tileRemapMode == 0) {
      if (remapTableCount > 0) {
        if (hasSprites) {
          y = MenuTable.readDataByte(remapTableOffset, y) & 255;
        } else {
          y = GameData.packData[remapTableOffset + y] & 255;
        }
      }
    } else if (tileRemapMode == 2) {
      // Mode 2 replaces the column, first trying a per-layer table from layerRemapTables and returning
      // at once when the layer matches.
      if (remapTableCount > 0) {
        int[] remap = layerRemapTables;
        if (layer != -1 && remap != null) {
          // pairs of layer id and data offset
          for (int k = 0; k < remap.length; k += 2) {
            if (layer == remap[k]) {
              int column;
              if (hasSprites) {
                // k now points at the offset half of the pair; the method returns right after, so
                // the loop stride is unaffected.
                k++;
                column = MenuTable.readDataByte(remap[k], x) & 255;
              } else {
                k++;
                column = GameData.packData[remap[k] + x] & 255;
              }
              return column + mapStride * y;
            }
          }
        }
        x = hasSprites ? MenuTable.readDataByte(remapTableOffset, x) & 255 : GameData.packData[remapTableOffset + x] & 255;
      }
    } else if (tileRemapMode == 1 && remapTableCount > 0) {
      if (hasSprites) {
        x -= MenuTable.readDataByte(remapTableOffset, y << 1);
        y = MenuTable.readDataByte(remapTableOffset, (y << 1) + 1) & 255;
      } else {
        int offset = remapTableOffset + (y << 1);
        x -= GameData.packData[offset];
        y = GameData.packData[offset + 1] & 255;
      }

      // Wraps the column once in each direction; with mapStride 40, x 5 and a shift of 10, x
      // becomes -5 and then 35.
      if (x < 0) {
        x += mapStride;
      }

      if (x >= mapStride) {
        x -= mapStride;
      }
    }

    return mapStride * y + x;
  }

  // Breaks a text into lines of at most maxWidth. Control characters: '|' line break,
  // '~' optional break point that gets a hyphen, '\u00a4' skips the next character,
  // '\u00aa' selects the font given by the next digit, '\u00ac' sets the character shift.
  public static int wrapTextLines(int flags, int slot, int textId, int maxWidth) {
    int lineCount = 0;
    // The appended '|' is the last character, so the final line is always flushed when next
    // reaches length.
    String text = expandPlaceholders(getString(textId) + "|");
    String joined = "";
    int lineWidth = 0;
    int usedHeight = 0;
    int pos = 0;
    int breakPos = -1;
    int hyphenPos = -1;
    int length = text.length();
    int lineStart = 0;
    Sprite font = fontTables[fontIndex];
    charShift = 0;
    // savedShift keeps charShift as it was at the start of the current line, for measuring the
    // indent.
    byte savedShift = charShift;
    // pos is briefly reused: the switch leaves the last '~' position (hyphenPos) in it, except for
    // '~' itself where it stays the current index, so the check below adds a hyphen's width only
    // while the newest break candidate is that '~'.
    while (pos < length) {
      char ch = text.charAt(pos);
      int next;
      switch (0xffff & ch) {
        case 32:
          // A space records a break candidate, then falls through to add its width like any
          // printing character.
          breakPos = pos;
        default:
          lineWidth = font.charWidth(ch) + lineWidth;
          next = pos;
          pos = hyphenPos;
          break;
        case 124:
          if ((flags & 2) != 0) {
            breakPos = -1;
            next = pos;
            pos = hyphenPos;
            // 9999 forces the overflow branch, and breakPos -1 makes it cut right at the '|'.
            lineWidth = 9999;
            break;
          }
          lineWidth = font.charWidth(32) + lineWidth;
          next = pos;
          breakPos = pos;
          pos = hyphenPos;
          break;
        case 126:
          breakPos = pos;
          next = pos;
          break;
        case 164:
          pos++;
          next = pos;
          pos = hyphenPos;
          break;
        case 170:
          {
            next = pos + 1;
            int fontId = text.charAt(next) - 48;
            if (fontId >= 0 && fontId < fontTables.length) {
              font = fontTables[fontId];
              pos = hyphenPos;
              break;
            }
            pos = hyphenPos;
            break;
          }
        case 172:
          pos++;
          // Subtracting 52, the code of '4', makes '4' mean shift 0, '5' 1 and '3' -1.
          charShift = (byte) (text.charAt(pos) - 52);
          next = pos;
          pos = hyphenPos;
          break;
      }
      next++;
      int width;
      if (pos != -1 && pos == breakPos) {
        width = font.charWidth(45) + lineWidth;
      } else {
        width = lineWidth;
      }
      // While the lines already emitted total less than indentHeight, each line is measured with
      // indentWidth added.
      if (usedHeight < indentHeight) {
        width += indentWidth;
      }
      int nextBreak;
      // Still fits and text remains: keep the same lineStart and carry the break candidate over.
      if (width <= maxWidth && next < length) {
        hyphenPos = pos;
        nextBreak = breakPos;
        breakPos = lineStart;
      } else {
        // Overflow with a candidate cuts at the last space, '|' or '~'; otherwise the line is cut
        // where the scan stands, dropping a trailing '|'.
        if (width > maxWidth && breakPos != -1) {
          next = breakPos;
        } else {
          if (text.charAt(next - 1) == '|') {
            next--;
          }
          breakPos = next;
        }
        String indent = "";
        if (usedHeight < indentHeight) {
          byte currentShift = charShift;
          charShift = savedShift;
          int indentSize = 0;
          // The check on indentSize ends the loop if a space measures zero or less.
          while (indentSize < indentWidth) {
            indent = indent + " ";
            indentSize += font.charWidth(32);
            if (indentSize <= 0) {
              break;
            }
          }
          charShift = currentShift;
          savedShift = currentShift;
        }
        String line = indent + text.substring(lineStart, next);
        // With flags 0 or 1 a '|' inside the line becomes a space, so only the appended '|' ends
        // it.
        if (flags < 2) {
          line = line.replace('|', ' ');
        }
        StringBuffer buffer = new StringBuffer(line);
        for (int k = 0; k < buffer.length(); k++) {
          if (buffer.charAt(k) == '~') {
            buffer.deleteCharAt(k);
            k--;
          }
        }
        // A cut at the remembered '~' gets a hyphen after the '~' characters are removed.
        if (breakPos == pos) {
          buffer.append('-');
        }
        buffer.append('|');
        if ((flags & 1) != 0) {
          joined = joined + buffer.toString();
        } else {
          setTextSlot(slot, buffer.toString());
          slot++;
        }
        // A break on a space or '|' skips that character, so the next line does not start with it.
        char last = text.charAt(breakPos);
        if (last == ' ' || last == '|') {
          breakPos++;
        }
        nextBreak = -1;
        lineWidth = 0;
        lineCount++;
        // Adding the current font's line height is what ends the indent once it passes
        // indentHeight.
        usedHeight = font.getHeight() + usedHeight;
        hyphenPos = -1;
        next = breakPos;
      }
      pos = next;
      lineStart = breakPos;
      breakPos = nextBreak;
    }

    if ((flags & 1) != 0) {
      // The joined text loses its final '|'; setTextSlot adds one again.
      setTextSlot(slot, joined.endsWith("|") ? joined.substring(0, joined.length() - 1) : joined);
    }

    indentWidth = 0;
    indentHeight = 0;
    return lineCount;
  }

  public static int readShort(InputStream stream) {
    // Narrows to a signed 16-bit value, so 65535 becomes -1 and 32768 becomes -32768.
    return (short) readInt2(stream);
  }

  public static int downloadAndInstall(String url, int gameId) {
    // The cache is cleared before the request and finishLoading runs after it, and the request's
    // result is returned.
    clearLevelCache(true);
    int result = requestData(url, gameId);
    finishLoading();
    return result;
  }

  /**
   * Entry i stands for code i + 127: listed codes get another character code, often as i plus a
   * shared offset for a run of codes, and every other code maps to itself.
   */
  private static void initCharTable() {
    charBuffer = new char[129];

    for (int i = 0; i < 129; ++i) {
      char ch;
      switch (i + 127) {
        case 127:
          ch = 8364;
          break;
        case 128:
        case 129:
        case 130:
        case 131:
          ch = (char) (i + 259);
          break;
        case 132:
        case 133:
        case 134:
          ch = (char) (i + 263);
          break;
        case 135:
        case 136:
          ch = (char) (i + 264);
          break;
        case 137:
        case 138:
        case 139:
        case 140:
          ch = (char) (i + 270);
          break;
        case 141:
        case 142:
          ch = (char) (i + 272);
          break;
        case 143:
          ch = 305;
          break;
        case 144:
        case 145:
        case 146:
        case 147:
          ch = (char) (i + 304);
          break;
        case 148:
        case 149:
          ch = (char) (i + 306);
          break;
        case 150:
        case 151:
          ch = (char) (i + 317);
          break;
        case 152:
        case 153:
        case 154:
        case 155:
          ch = (char) (i + 319);
          break;
        case 156:
        case 157:
          ch = (char) (i + 321);
          break;
        case 158:
        case 159:
          ch = (char) (i + 337);
          break;
        case 162:
        case 163:
          ch = (char) (i + 317);
          break;
        case 165:
          ch = 356;
          break;
        case 167:
          ch = 377;
          break;
        case 171:
          ch = 380;
          break;
        case 174:
          ch = 379;
          break;
        case 175:
          ch = 378;
          break;
        case 178:
        case 179:
          ch = (char) (i + 315);
          break;
        case 181:
        case 182:
          ch = (char) (i + 327);
          break;
        case 184:
          ch = 376;
          break;
        case 189:
          ch = 164;
          break;
        case 190:
          ch = 163;
          break;
        case 208:
          ch = 338;
          break;
        case 240:
          ch = 339;
          break;
        default:
          ch = (char) (i + 127);
          break;
      }

      charBuffer[i] = ch;
    }

  }

  // Measures a text slot; flags starts as the font index and gets marker bits added.
  private static void setLineMetrics(int slot, int flags) {
    // Nothing is measured without fonts; an out-of-range font index falls back to 0, which then
    // stays in the low bits of the stored flags.
    if (fontTables != null) {
      if (flags < 0 || flags >= fontTables.length) {
        flags = 0;
      }

      Sprite font = fontTables[flags];
      int lines = 1;
      int width = 0;
      int lineHeight = font.getHeight();
      int length = getTextLength(slot);
      charShift = 0;
      int maxWidth = 0;
      int index = 0;
      while (index < length) {
        // A negative slot reads localTexts while inTransition is set, else MenuTable.texts, at
        // index -slot; other slots read textBuffer from textEntryOffsets[slot].
        int ch = (slot < 0 ? inTransition ? localTexts[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textEntryOffsets[slot] + index]) & 0xffff;
        int newWidth;
        switch (ch) {
          case 94:
            // '^' reserves the width of three '0' glyphs and sets bit 64.
            newWidth = font.charWidth(48) * 3 + width;
            flags |= 64;
            break;
          case 124:
            // A break keeps the widest line so far in maxWidth and restarts at 0; for "ab|cde"
            // with 5-wide glyphs, maxWidth becomes 10 and the final width 15.
            lines++;
            if (maxWidth >= width) {
              width = maxWidth;
            }
            newWidth = 0;
            maxWidth = width;
            break;
          case 164:
            index++;
            // A marker followed directly by '|' is ignored and the '|' is consumed with it, so no
            // line is counted there.
            if ((slot < 0 ? inTransition ? localTexts[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textEntryOffsets[slot] + index]) == '|') {
              newWidth = width;
              break;
            }
            lineHeight = (slot < 0 ? inTransition ? localTexts[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textEntryOffsets[slot] + index]) + font.getHeight() - 52;
            newWidth = width;
            flags |= 32;
            break;
          case 170:
            {
              index++;
              if ((slot < 0 ? inTransition ? localTexts[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textEntryOffsets[slot] + index]) == '|') {
                newWidth = width;
                break;
              }
              int fontId;
              if (slot < 0) {
                if (inTransition) {
                  fontId = localTexts[-slot][index];
                } else {
                  fontId = MenuTable.texts[-slot][index];
                }
              } else {
                fontId = textBuffer[textEntryOffsets[slot] + index];
              }
              fontId -= 48;
              if (fontId >= 0 && fontId < fontTables.length) {
                font = fontTables[fontId];
              } else {
                font = fontTables[0];
              }
              // A font switch also resets the line height to the new font's.
              lineHeight = font.getHeight();
              flags |= 32;
              newWidth = width;
              break;
            }
          case 172:
            {
              index++;
              if ((slot < 0 ? inTransition ? localTexts[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textEntryOffsets[slot] + index]) == '|') {
                newWidth = width;
                break;
              }
              int shift;
              if (slot < 0) {
                if (inTransition) {
                  shift = localTexts[-slot][index];
                } else {
                  shift = MenuTable.texts[-slot][index];
                }
              } else {
                shift = textBuffer[textEntryOffsets[slot] + index];
              }
              shift -= 52;
              charShift = (byte) shift;
              newWidth = width;
              flags |= 32;
              break;
            }
          default:
            newWidth = width + font.charWidth(ch);
            break;
        }
        index++;
        width = newWidth;
      }

      // The widest line minus the font's spacing 0 becomes the width, 15 minus that spacing in the
      // example above.
      int totalWidth = (maxWidth < width ? (short) width : maxWidth) - font.getSpacing(0);
      if (slot < 0) {
        if (inTransition) {
          localWidths[-slot] = (short) totalWidth;
        } else {
          MenuTable.widths[-slot] = (short) totalWidth;
        }
      } else {
        entryWidths[slot] = (short) totalWidth;
      }

      if (slot < 0) {
        if (inTransition) {
          // Height is the last line height in effect times the line count, so a height change
          // anywhere applies to every line.
          localHeights[-slot] = (short) (lineHeight * lines);
        } else {
          MenuTable.heights[-slot] = (short) (lineHeight * lines);
        }
      } else {
        entryHeights[slot] = (short) (lineHeight * lines);
      }

      if (lines == 1) {
        // Bit 128 marks single-line text; once cast to byte it makes the stored flag negative.
        flags |= 128;
      }

      if (slot < 0) {
        if (inTransition) {
          localFlags[-slot] = (byte) flags;
        } else {
          MenuTable.flags[-slot] = (byte) flags;
        }
      } else {
        entryFlags[slot] = (byte) flags;
      }

    }
  }

  /**
   * Writes command 30 only when x and y fit a signed 20-bit field, -2^19 to 2^19 - 1, and
   * otherwise writes nothing. Fields: id 15 bits, x and y 20, width, height and size 11 each, then
   * colorR, colorG and colorB in 8 bits each, 118 bits in all.
   */
  public static void writeRectCommand(int id, int x, int y, int width, int height, int size) {
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
      writeBits(30, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(width, 11);
      writeBits(height, 11);
      writeBits(size, 11);
      writeBits(colorR, 8);
      writeBits(colorG, 8);
      writeBits(colorB, 8);
    }
  }

  /**
   * type is the 6-bit opcode; only types 8 and 9 carry the three colour fields, so the command is
   * 126 bits, or 150 with colour.
   */
  public static void writeSpriteCommand(int id, int type, int x, int y, int width, int height, int value, int extra) {
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
      writeBits(type, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(width, 11);
      writeBits(height, 11);
      writeBits(value, 31);
      writeBits(extra, 12);
      if (type == 8 || type == 9) {
        writeBits(colorR, 8);
        writeBits(colorG, 8);
        writeBits(colorB, 8);
      }

    }
  }

  public static void writeClockCommand(int id, int radius, int x, int y, int angle, int dx, int dy, int start, int end) {
    // dx and dy must lie within -1000 to 1000 before going into 12-bit fields.
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287 && dx >= -1000 && dx <= 1000 && dy >= -1000
        && dy <= 1000) {
      // Java's % keeps the sign, so -450 % 3600 is -450 and the next line adds 3600 to give 3150,
      // which fits the 12-bit field.
      int wrapped = angle % 3600;
      int normalized = wrapped < 0 ? wrapped + 3600 : wrapped;
      writeBits(27, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(radius, 10);
      writeBits(normalized, 12);
      writeBits(dx, 12);
      writeBits(dy, 12);
      writeBits(start, 20);
      writeBits(end, 20);
    }
  }

  /**
   * Draws one cell only when drawMode is 0. With a target, the image is drawn straight at the cell
   * arguments with layer -1, skipping image 0; without one, the cell is repainted only if
   * tileCache exists and the cached words differ, flag layer 1 first and main layer 0 over it. A
   * negative cellY uses cache row 0.
   */
  private static void drawMapCell(int mapX, int mapY, int cellX, int cellY, int layer, Font target) {
    int altTile = -1;
    if (drawMode == 0) {
      int tileIndex = getTileIndex(mapX, mapY, layer);
      int cacheIndex = cellX + (cellY < 0 ? 0 : cellY) * cacheColumns;
      if (tileIndex >= 0 && (target != null || cacheIndex >= 0)) {
        int tile;
        int flip;
        int image;
        // the top bits hold the flip, the rest the image number
        if (mapIsBytes) {
          if (tileIndex >= mapBytes.length) {
            return;
          }

          tile = mapBytes[tileIndex] & 255;
          flip = tile >>> 6;
          image = tile & 63;
        } else {
          if (tileIndex >= mapShorts.length) {
            return;
          }

          tile = mapShorts[tileIndex] & '\uffff';
          flip = tile >>> 14;
          image = tile & 16383;
        }

        if (target != null) {
          if (image != 0) {
            drawTile(cellX, cellY, image, flip, -1, target);
          }
        } else {
          int altFlip;
          int altImage;
          if (drawEnabled && hasFlagTiles) {
            if (overlayIsBytes) {
              // A missing or too-short flag layer aborts the whole cell, so the main layer is not
              // drawn either.
              if (overlayBytes == null || tileIndex < 0 || tileIndex >= overlayBytes.length) {
                return;
              }

              altTile = overlayBytes[tileIndex] & 255;
              altFlip = altTile >>> 6;
              altImage = altTile & 63;
            } else {
              if (overlayShorts == null || tileIndex < 0 || tileIndex >= overlayShorts.length) {
                return;
              }

              altTile = overlayShorts[tileIndex] & '\uffff';
              altFlip = altTile >>> 14;
              altImage = altTile & 16383;
            }
          } else {
            altImage = -1;
            altFlip = -1;
          }

          if (tileCache != null) {
            if (drawEnabled && hasFlagTiles) {
              // Caches are updated before drawing, so a cell is not drawn again until its tile
              // word or flag tile changes.
              if (tileCache[cacheIndex] == tile && overlayTileCache[cacheIndex] == altTile) {
                return;
              }

              overlayTileCache[cacheIndex] = (short) altTile;
            } else if (tileCache[cacheIndex] == tile) {
              return;
            }

            tileCache[cacheIndex] = (short) tile;
            // Cache indices are cells but drawing uses pixels: cell (3, 2) with 16 by 16 tiles
            // lands at (48, 32).
            int pixelX = cellX * tileWidth;
            int pixelY = cellY * tileHeight;
            if (drawEnabled && hasFlagTiles) {
              // The flag layer is drawn even for image 0, while an empty main image is skipped and
              // leaves the flag layer visible.
              drawTile(pixelX, pixelY, altImage, altFlip, 1, target);
              if (image != 0) {
                drawTile(pixelX, pixelY, image, flip, 0, target);
              }
            } else {
              drawTile(pixelX, pixelY, image, flip, 0, target);
            }
          }
        }
      }
    }

  }

  /**
   * A negative slot goes to MenuTable.setText at -slot with one trailing '|' ensured, so an empty
   * text becomes "|"; other slots are written in place into their fixed region of textBuffer.
   */
  public static void setTextSlot(int slot, String text) {
    if (slot < 0) {
      int length = text.length();
      if (length != 0) {
        length--;
        if (text.charAt(length) == '|') {
          MenuTable.setText(-slot, text);
          return;
        }
      }

      MenuTable.setText(-slot, text + "|");
    } else {
      // The last textEntryOffsets entry only marks an end, so the highest valid slot is
      // textEntryOffsets.length - 2; any other slot is reported.
      if (slot + 1 < textEntryOffsets.length && slot >= 0) {
        int offset = textEntryOffsets[slot];
        int capacity = getStringLength(slot);
        // Longer text is cut to capacity - 1 characters to leave room for the '|'; with capacity
        // 10, a 12-character text keeps its first 9. Capacity 1 or less leaves the old text
        // untouched.
        if (capacity < text.length()) {
          if (capacity <= 1) {
            return;
          }

          capacity--;
          text = text.substring(0, capacity);
        }

        int length = text.length();
        int i = 0;
        while (i < text.length()) {
          textBuffer[offset] = text.charAt(i);
          i++;
          offset++;
        }

        if (length == 0 || text.charAt(length - 1) != '|') {
          textBuffer[offset] = '|';
          offset++;
        }

        // A '\0' ends a shorter text inside its region; a text that fills the region exactly needs
        // none.
        if (offset != textEntryOffsets[slot + 1]) {
          textBuffer[offset] = '\0';
        }

        // -1 clears the stored width, the same value clearSlotWidths stores.
        entryWidths[slot] = -1;
      } else {
        reportError("String number is invalid.\n" + slot);
      }
    }

  }

    /*
     * Shared static state and helpers for drawing a tiled level and its background, encoding draw
     * commands, reading and writing binary and text streams, and resolving text keys. drawMap chooses
     * one of three background paths: a single full blit, per-row shifting through drawScrollRows, or a
     * two-by-two cell tiling that leaves out the clip rectangle. drawTile uses the same cut-out for
     * single tiles taken from one of two sheets. The command senders pack fields into a bit stream
     * through writeBits, each led by a 6-bit opcode, and drop commands whose coordinates fall outside
     * the signed 20-bit range. translate, putOverride and expandPlaceholders share the
     * overrideKeys/overrideValues tables, while reportError records a failure and clears the
     * running flag.
     */
   public static int clipWidth;
   public static int clipHeight;
   /**
    * Stays -1 when no load is running; loadLevel raises it step by step and sets it back to -1 as
    * its last statement. -1 means no stage is set, and any other value is appended to the error
    * text by reportError.
    */
   public static int loadingStage = -1;
   /**
    * Up to 50 override keys, filled front to back, with the first null ending the used part, and
    * paired by index with overrideValues.
    */
   public static String[] overrideKeys = new String[50];
   public static String[] overrideValues = new String[50];

   /** Draws the background bitmap into the given graphics, leaving out the current clip rectangle. */
   protected static void drawMap(Font gfx) {
      if(drawMode != 0) {
         gfx.setClip(0, 0, clipWidth, clipHeight);
         gfx.drawBitmap(backBuffer, 0, 0, 0, false);
      } else if((scrollMode & 4) != 0 && dirtyX > 0) {
         drawScrollRows(gfx);
      } else {
         int startX;
         int startY;
         // Mode 2 centers the background, so with viewWidth 240 and clipWidth 200, startX is 20.
         // Otherwise Java's negative remainder gives an offset in (-cellWidth, 0]: with scrollX
         // 130 and cellWidth 100, startX is -30, and cells at -30 and 70 span the view.
         if(scrollMode != 2) {
            startX = -scrollX % cellWidth;
            startY = -scrollOffset % cellHeight;
         } else {
            startX = viewWidth - clipWidth >> 1;
            startY = viewHeight - clipHeight >> 1;
         }

         short left = offsetX;
         short top = offsetY;
         short right = (short)(viewWidth + left);
         short bottom = (short)(viewHeight + top);
         // Drawing happens only when the clip rectangle leaves part of the view uncovered. If it
         // covers the whole view, nothing is drawn.
         if(clipLeft > left || clipTop > top || clipBottom < bottom || clipRight < right) {
            // The inner rectangle is the clip rectangle clamped to the view, so the strips
            // computed below never reach outside it.
            short innerLeft = clipLeft;
            short innerRight = clipRight;
            short innerTop = clipTop;
            short innerBottom = clipBottom;
            if(innerLeft < left) {
               innerLeft = left;
            }

            if(innerTop < top) {
               innerTop = top;
            }

            if(innerRight > right) {
               innerRight = right;
            }

            if(innerBottom > bottom) {
               innerBottom = bottom;
            }

            // Cell edges along each axis, giving a two-by-two grid of cells starting at the
            // scrolled offset.
            int tileX0 = startX + left;
            int tileY0 = startY + top;
            short tileX1 = (short)(cellWidth + tileX0);
            short tileY1 = (short)(cellHeight + tileY0);
            short tileX2 = (short)(cellWidth + tileX1);
            short tileY2 = (short)(cellHeight + tileY1);

            // four background cells cover the view; each is drawn around the inner clip rectangle
            for(int quadrant = 4; quadrant != 0; quadrant--) {
               short drawX;
               short drawY;
               short endX;
               short endY;
               // Quadrant 4 is top-left, 3 is top-right, 2 is bottom-left and 1 is bottom-right.
               switch(quadrant) {
               case 1:
                  endY = tileY2;
                  drawY = tileY1;
                  endX = tileX2;
                  drawX = tileX1;
                  break;
               case 2:
                  drawX = (short)tileX0;
                  endY = tileY2;
                  drawY = tileY1;
                  endX = tileX1;
                  break;
               case 3:
                  drawY = (short)tileY0;
                  endY = tileY1;
                  endX = tileX2;
                  drawX = tileX1;
                  break;
               default:
                  drawX = (short)tileX0;
                  drawY = (short)tileY0;
                  endY = tileY1;
                  endX = tileX1;
                  break;
               }

               // Clamp the cell to the view. drawX and drawY stay unclamped, because the bitmap
               // must still be placed at the true cell origin while the clip does the cropping.
               short fromX;
               if(drawX < left) {
                  fromX = left;
               } else {
                  fromX = drawX;
               }

               short fromY;
               if(drawY < top) {
                  fromY = top;
               } else {
                  fromY = drawY;
               }

               if(endX > right) {
                  endX = right;
               }

               if(endY > bottom) {
                  endY = bottom;
               }

               // A cell that overlaps the inner rectangle is drawn as up to four strips: above it,
               // left of it, right of it and below it. Each strip redraws the whole cell under a
               // narrower clip, and empty strips are skipped.
               if(endX > innerLeft && fromX < innerRight && fromY < innerBottom && endY > innerTop) {
                  if(endX - fromX > 0 && innerTop - fromY > 0) {
                     gfx.setClip(fromX, fromY, endX - fromX, innerTop - fromY);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(innerLeft - fromX > 0 && endY - innerTop > 0) {
                     gfx.setClip(fromX, innerTop, innerLeft - fromX, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(endX - innerRight > 0 && endY - innerTop > 0) {
                     gfx.setClip(innerRight, innerTop, endX - innerRight, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(innerRight - innerLeft > 0 && endY - innerBottom > 0) {
                     gfx.setClip(innerLeft, innerBottom, innerRight - innerLeft, endY - innerBottom);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }
               } else {
                  // A cell that does not overlap the inner rectangle is drawn with one clip from
                  // the view's top-left corner to the cell's clamped end.
                  gfx.setClip(left, top, endX - left, endY - top);
                  gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
               }
            }
         }
      }
   }

   /**
    * Draws one tile at view-relative x,y, and a null gfx falls back to drawer. The source position
    * comes from the tile index and the sheet's column count: tile 13 on a 10-column sheet with
    * 16-pixel tiles gives srcX 48 and srcY 16.
    */
   private static void drawTile(Font gfx, int x, int y, int tile, int flags) {
      Bitmap sheet = currentSheet;
      if(sheet == null) {
         sheet = sheetBitmap;
      } else if(tile >= secondSheetOffset) {
         tile -= secondSheetOffset;
         sheet = sheetBitmap;
      }

      Font target;
      if(gfx == null) {
         target = drawer;
      } else {
         target = gfx;
      }

      int srcX;
      int srcY;
      if(sheet == sheetBitmap) {
         srcX = tile % sheetAColumns * tileWidth;
         srcY = tile / sheetAColumns * tileHeight;
      } else {
         srcX = tile % sheetBColumns * tileWidth;
         srcY = tile / sheetBColumns * tileHeight;
      }

      int drawX = offsetX + x;
      int drawY = offsetY + y;
      int width = tileWidth;
      int height = tileHeight;
      int left;
      // Crop the part left of offsetX. A tile at drawX 5 with offsetX 10 loses 5 pixels of width
      // and starts at 10.
      if(drawX <= offsetX) {
         width -= offsetX - drawX;
         left = offsetX;
      } else {
         left = drawX;
      }

      int top;
      if(drawY <= offsetY) {
         height -= offsetY - drawY;
         top = offsetY;
      } else {
         top = drawY;
      }

      // Crop against the right and bottom screen margins, which may leave zero or negative size
      // when the tile lies fully outside.
      if(left + width > screenWidth - rightMargin) {
         width = screenWidth - rightMargin - left;
      }

      if(top + height > screenHeight - bottomMargin) {
         height = screenHeight - bottomMargin - top;
      }

      if(width > 0 && height > 0) {
         if(clipLeft != clipRight || clipTop != clipTop) {
            int right = left + width;
            int bottom = top + height;
            int innerLeft = clipLeft;
            int innerRight = clipRight;
            int innerTop = clipTop;
            int innerBottom = clipBottom;
            // A tile that overlaps the inner rectangle is drawn in four clipped passes around it
            // and the method returns early. Otherwise the single full clip below is used.
            if(innerLeft < right && innerTop < bottom && innerRight > left && innerBottom > top) {
               if(innerLeft < left) {
                  innerLeft = left;
               }

               if(innerTop < top) {
                  innerTop = top;
               }

               if(innerRight > right) {
                  innerRight = right;
               }

               if(innerBottom > bottom) {
                  innerBottom = bottom;
               }

               // draw the tile in the four parts around the inner clip rectangle
               target.setClip(left, top, width, innerTop - top);
               // drawAligned gets the unclipped drawX and drawY, so the current clip alone
               // decides which pixels appear.
               drawAligned(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(left, innerTop, innerLeft - left, bottom - innerTop);
               drawAligned(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(innerRight, innerTop, right - innerRight, bottom - innerTop);
               drawAligned(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(innerLeft, innerBottom, innerRight - innerLeft, bottom - innerBottom);
               drawAligned(target, sheet, drawX, drawY, srcX, srcY, flags);
               return;
            }
         }

         target.setClip(left, top, width, height);
         drawAligned(target, sheet, drawX, drawY, srcX, srcY, flags);
      }
   }

   /** Writes a 32-bit value in little-endian byte order. */
   public static boolean writeInt32(OutputStream os, int value) {
      // Writes the low byte first; OutputStream.write keeps only the low 8 bits of each shifted
      // value, so 0x01020304 is written as 04 03 02 01.
      try {
         os.write(value & 255);
         os.write(value >> 8);
         os.write(value >> 16);
         os.write(value >> 24);
         return true;
      } catch (IOException e) {
         // A write failure is reported through reportError, which also clears the running flag,
         // and the method returns false.
         reportError("writeInt4 failed");
         return false;
      }
   }

   /**
    * An existing key returns true without replacing its value. A new key goes into the first null
    * slot, and false is returned only when all 50 slots are taken by other keys.
    */
   public static boolean putOverride(String key, String value) {
      boolean result = false;

      int idx = 0;
      while(true) {
         // Reaching the end without meeting a null slot marks the table as full.
         if(idx >= overrideKeys.length) {
            idx = -1;
            break;
         }

         if(overrideKeys[idx] == null) {
            break;
         }

         if(overrideKeys[idx].equals(key)) {
            return true;
         }

         idx++;
      }

      if(idx != -1) {
         overrideKeys[idx] = key;
         overrideValues[idx] = value;
         result = true;
      }

      return result;
   }

   public static int readInt32LE(InputStream is) {
      try {
         // The first byte read is the lowest. Unlike readInt32Big, an IOException returns 0
         // without reporting an error.
         return is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Scans the first entryCount keys, lowercased, for the query. Lowercasing only the key means
    * uppercase letters in the query never match. All matches go into sortedIndex and keyCount, and
    * the returned entryLimit counts only matches whose key differs from the key just before it.
    */
   public static int countLevelMatches(String query) {
      keyCount = 0;
      entryLimit = 0;

      try {
         for(int i = 0; i < entryCount; ++i) {
            int lastMatch = -1;
            boolean matched = false;

            String key = keys[i].toLowerCase();
            int matchPos;
            // a match has to start at the beginning of a word
            while((matchPos = key.indexOf(query, 1 + lastMatch)) >= 0) {
               if(matchPos == 0 || key.charAt(matchPos - 1) == ' ') {
                  matched = true;
                  break;
               }

               lastMatch = matchPos;
            }

            if(matched && sortedIndex.length >= keyCount) {
               sortedIndex[keyCount++] = i;
               if(i == 0 || keys[i].compareTo(keys[i - 1]) != 0) {
                  ++entryLimit;
               }
            }
         }
      } catch (Exception e) {
      }

      return entryLimit;
   }

   /**
    * Returns 0 on success, 1 when the download fails or yields something other than a byte array,
    * and 2 when installPackage rejects the data.
    */
   public static int requestData(String url, int gameId) {
      Downloader conn = Downloader.getInstance();
      conn.reset();
      conn.setUserAgent(userAgent);
      download(conn, url, null, 3, 30000);
      if(conn.hasError()) {
         return 1;
      } else {
         Object result = conn.getResult();
         conn.release();
         if(!(result instanceof byte[])) {
            return 1;
         } else {
            return installPackage(gameId, (byte[])result, conn.getLength(), false)?0:2;
         }
      }
   }

   public static void deleteChars(int slot, int from, int to) {
      int end = textEntryOffsets[slot + 1];
      int start = textEntryOffsets[slot];
      // The new length drops to - from characters: an entry of length 10 with from 2 and to 5
      // becomes 7 long.
      int newLength = getTextLength(slot) - (to - from);
      System.arraycopy(textBuffer, start + to, textBuffer, start + from, end - (start + to));
      // A NUL right after the shortened text's closing '|' marks where it ends, unless the text
      // still fills its region, and the width is set to -1 after the edit.
      if(start + newLength + 1 != end) {
         textBuffer[start + newLength + 1] = '\0';
      }
      entryWidths[slot] = -1;
   }

   /**
    * Packs a 77-bit command: opcode 1, a 15-bit id, signed 20-bit x and y, and a 16-bit param.
    * Coordinates outside -524288..524287 cannot fit in 20 bits, so the command is dropped
    * silently.
    */
   public static void sendTileCommand(int id, int param, int x, int y) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         writeBits(1, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(param, 16);
      }
   }

   /**
    * The mode field takes the place of the opcode. It is followed by size, a 31-bit frame, a
    * 12-bit z order and the current colorR/G/B, 150 bits in all.
    */
   public static void sendSpriteCommand(int id, int mode, int x, int y, int w, int h, int frame, int zOrder) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         writeBits(mode, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(w, 11);
         writeBits(h, 11);
         writeBits(frame, 31);
         writeBits(zOrder, 12);
         writeBits(colorR, 8);
         writeBits(colorG, 8);
         writeBits(colorB, 8);
      }
   }

   public static void sendNamedCommand(int slot, String text) {
      // Goes through setTextSlot rather than the bit stream, after the text passes through
      // convertCyrillic.
      setTextSlot(slot, convertCyrillic(text));
   }

   /** Draws the background row by row, each row shifted horizontally by its own factor. */
   private static void drawScrollRows(Font gfx) {
      int viewH = viewHeight;
      int viewW = viewWidth;
      int row = lastTileY;
      int lastRow = row + cacheRows;
      int stripPhase = lastTileY % cacheRows;
      readTableShort(row);
      int rowOff = scrollOffset % tileHeight;
      // centerShift is the scroll position at which the map is centered: 20 columns of 16 pixels
      // with a 240-pixel view give 160 - 120 = 40. scrollDelta is the distance from there.
      int centerShift = (mapCols * tileWidth >> 1) - (viewW >> 1);
      int scrollDelta = scrollX - centerShift;
      int baseY = -scrollOffset % cellHeight;
      // Top of the first row in view coordinates. Rows above the view clamp rowTop to 0 below.
      int rowBottom = tileHeight * row - scrollOffset;
      // The cut-out path is used only when a clip rectangle exists. Otherwise all bounds are
      // zeroed and left unused.
      boolean clipped = clipLeft != clipRight || clipTop != clipTop;
      short left;
      short top;
      int right;
      int bottom;
      short innerLeft;
      short innerTop;
      int innerRight;
      int innerBottom;
      if(clipped) {
         left = offsetX;
         top = offsetY;
         right = left + viewW;
         bottom = top + viewH;
         innerLeft = clipLeft;
         innerRight = clipRight;
         innerTop = clipTop;
         short bottomClip = clipBottom;
         if(innerLeft < left) {
            innerLeft = left;
         }

         if(innerTop < top) {
            innerTop = top;
         }

         if(innerRight > right) {
            innerRight = right;
         }

         if(bottomClip > bottom) {
            innerBottom = bottom;
         } else {
            innerBottom = bottomClip;
         }
      } else {
         innerBottom = 0;
         innerTop = 0;
         innerRight = 0;
         innerLeft = 0;
         bottom = 0;
         right = 0;
         top = 0;
         left = 0;
      }

      int stripEndY = 0;

      for(; row <= lastRow; row++) {
         stripPhase++;
         // After stripHeight rows of the current strip, the background is drawn one cellHeight
         // lower for the remaining rows.
         if(stripPhase == cacheRows + 1) {
            stripEndY = cellHeight;
         }

         // readTableShort gives a per-row factor in 1/1024 steps. A factor of 512 with scrollDelta
         // 100 gives 50 + 40 = 90, and the row shifts by -90 modulo cellWidth. A factor of 1024
         // follows the scroll fully, while 0 holds the row at the centered position.
         int shiftX = -((readTableShort(row) * scrollDelta >> 10) + centerShift) % cellWidth;
         int rowTop;
         if(rowBottom < 0) {
            rowTop = 0;
         } else {
            rowTop = rowBottom;
         }

         rowBottom = tileHeight + rowBottom;
         if(rowBottom > viewH) {
            rowBottom = viewH;
         }

         // Same four-strip cut-out as drawMap, but only two cells side by side are needed per row
         // band.
         if(clipped) {
            int tileY = baseY + top + stripEndY;
            int tileBottom = tileY + cellHeight;
            int tileX0 = shiftX + left;
            int tileX1 = tileX0 + cellWidth;
            int tileX2 = tileX1 + cellWidth;

            for(int pass = 2; pass != 0; pass--) {
               int drawX;
               int endX;
               int endY;
               if(pass == 2) {
                  endY = tileBottom;
                  endX = tileX1;
                  drawX = tileX0;
               } else {
                  endY = tileBottom;
                  endX = tileX2;
                  drawX = tileX1;
               }

               int fromX;
               if(drawX < left) {
                  fromX = left;
               } else {
                  fromX = drawX;
               }

               int fromY;
               if(tileY < top) {
                  fromY = top;
               } else {
                  fromY = tileY;
               }

               if(fromY < top + rowTop) {
                  fromY = top + rowTop;
               }

               if(endX > right) {
                  endX = right;
               }

               if(endY > bottom) {
                  endY = bottom;
               }

               if(endY > top + rowBottom) {
                  endY = top + rowBottom;
               }

               if(innerLeft < endX && innerTop < endY) {
                  if(endX - fromX > 0 && innerTop - fromY > 0) {
                     gfx.setClip(fromX, fromY, endX - fromX, innerTop - fromY);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(innerLeft - fromX > 0 && endY - innerTop > 0) {
                     gfx.setClip(fromX, innerTop, innerLeft - fromX, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(endX - innerRight > 0 && endY - innerTop > 0) {
                     gfx.setClip(innerRight, innerTop, endX - innerRight, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(innerRight - innerLeft > 0 && endY - innerBottom > 0) {
                     gfx.setClip(innerLeft, innerBottom, innerRight - innerLeft, endY - innerBottom);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }
               } else {
                  gfx.setClip(left, top, endX - left, endY - top);
                  gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
               }
            }
         } else {
            // Without a cut-out, the row band is clipped and two adjacent cells fill its width.
            gfx.setClip(offsetX, offsetY + rowTop, viewW, rowBottom - rowTop);
            gfx.drawBitmap(backBuffer, offsetX + shiftX, offsetY + baseY + stripEndY, 0, false);
            gfx.drawBitmap(backBuffer, offsetX + shiftX + cellWidth, offsetY + baseY + stripEndY, 0, false);
         }

         // Rows stop once the band reaches the bottom of the view, even if lastRow has not been
         // reached.
         if(rowBottom >= viewH) {
            break;
         }
      }

      // With dirtyY set, layer 0 is drawn over the finished background.
      if(dirtyY > 0) {
         drawLayer(gfx, 0);
      }

   }

   public static int readInt32Big(InputStream is) {
      try {
         // The first byte read is the highest: bytes 00 00 01 2C give 300. On IOException an error
         // is reported and 0 is returned.
         return is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read();
      } catch (IOException e) {
         reportError("readInt4Big failed");
         return 0;
      }
   }

   public static String translate(String key) {
      String name;
      // TEXT_GAME_VERSION is looked up under the MIDlet-Version property name.
      if(key.compareTo("TEXT_GAME_VERSION") == 0) {
         name = "MIDlet-Version";
      } else {
         name = key;
      }

      // A non-empty system property takes precedence over overrides. If neither is found, the name
      // itself is returned, so a missing text shows its key.
      String property = Moorhuhn.instance.getSystemProperty(name);
      if(property != null && property.length() > 0) {
         return property;
      } else {
         for(int i = 0; i < overrideKeys.length && overrideKeys[i] != null; ++i) {
            if(name.compareTo(overrideKeys[i]) == 0) {
               return overrideValues[i];
            }
         }

         return name;
      }
   }

   public static void setStatePair(int low, int high, int slot) {
      switch(slot) {
      case 0:
         // An unchanged pair returns before anything is written. Slot values outside 0..2 skip the
         // cache and are always sent.
         if(low == statePairLow0 && high == statePairHigh0) {
            return;
         }

         statePairLow0 = (short)low;
         statePairHigh0 = (short)high;
         break;
      case 1:
         if(low == statePairLow1 && high == statePairHigh1) {
            return;
         }

         statePairLow1 = (short)low;
         statePairHigh1 = (short)high;
         break;
      case 2:
         if(low == statePairLow2 && high == statePairHigh2) {
            return;
         }

         statePairLow2 = (short)low;
         statePairHigh2 = (short)high;
      }

      // Opcode 19 followed by low, high and slot as 16-bit fields.
      writeBits(19, 6);
      writeBits(low, 16);
      writeBits(high, 16);
      writeBits(slot, 16);
   }

   public static void sendPositionCommand(int id, int mode, int x, int y) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         // Opcode 17 with a 15-bit id, 20-bit x and y and a 10-bit mode, with the same coordinate
         // range check as the other commands.
         writeBits(17, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(mode, 10);
      }
   }

   /**
    * Reads bytes up to a line feed or the end of the stream, dropping carriage returns so CRLF
    * lines work. Each byte becomes one char, so multibyte encodings are not decoded. At the end of
    * the stream, whatever was read is returned, and null when nothing was (readIniLine stops there).
    */
   public static String readLine(InputStream is) {
      try {
         StringBuffer buffer = new StringBuffer();

         while(true) {
            int c = is.read();
            if(c == -1 && buffer.length() == 0) {
               return null;
            }
            if(c == 10 || c == -1) {
               return buffer.toString();
            }

            if(c != 13) {
               buffer.append((char)c);
            }
         }
      } catch (IOException e) {
         return null;
      }
   }

   /** Replaces every "$(key)" in the text with the translated value of key. */
   public static String expandPlaceholders(String text) {
      String result = "";
      int pos = 0;

      // "Score $(PTS)!" becomes "Score " + translate("PTS") + "!". An unclosed "$(" ends the scan
      // and the rest is copied as it stands. Translated values are not scanned again.
      while(true) {
         int startIdx = text.indexOf("$(", pos);
         if(startIdx == -1) {
            break;
         }

         int endIdx = text.indexOf(")", startIdx + 2);
         if(endIdx == -1) {
            break;
         }

         String key = text.substring(startIdx + 2, endIdx);
         result = result + text.substring(pos, startIdx) + translate(key);
         pos = endIdx + 1;
      }

      // pos stays 0 only when no placeholder was replaced, and then the original string is
      // returned.
      if(pos == 0) {
         return text;
      }

      return result + text.substring(pos);
   }

   public static void sendColorCommand(int alpha, int r, int g, int b) {
      // Opcode 35 followed by red, green, blue and alpha as 8-bit fields, the order render reads
      // them in, 38 bits in all.
      writeBits(35, 6);
      writeBits(r, 8);
      writeBits(g, 8);
      writeBits(b, 8);
      writeBits(alpha, 8);
   }

   /**
    * Called by the activity's onDestroy after the engine has stopped: drops the connections and
    * puts the shared state back to its defaults.
    */
   public static void clearState(int mode) {
      destroyConnections(true);
      resetState();
   }

   public static void reportError(String msg) {
      System.err.println("StopApp " + msg);
      // Only the first message is kept. Each later call still appends the loading-stage note, and
      // the OutOfMemoryError prefix is added at most once.
      if(GameEngine.errorMessage.length() == 0) {
         GameEngine.errorMessage = msg;
      }

      if(loadingStage != -1) {
         GameEngine.errorMessage = GameEngine.errorMessage + "\nloading stage: " + loadingStage;
      }

      if(loadFailed && GameEngine.errorMessage.indexOf("OutOfMemoryError") == -1) {
         GameEngine.errorMessage = "OutOfMemoryError\n" + GameEngine.errorMessage;
      }

      // Clearing the running flag is what ends the app after any reported error.
      Moorhuhn.running = false;
   }


    /*
     * Holds the global level state and the loader that rebuilds it, all as static fields shared with
     * the rest of the game. loadLevelHeader reads the launch settings first, and loadLevel later uses
     * them, drawEnabled and usePackedImages in particular. loadLevel tears down the previous level's
     * bitmaps and arrays, then loads the scripts, renderers, text, botlay set, tileset, map layers and
     * baseset in a fixed order. Throughout the load it calls setLoadStage with rising progress values,
     * so a separate loading thread can run and redraw between steps. Resources are found through
     * openResource and getResourceSize, which search several sources in the same order, and the
     * loadedNameHashes decide whether a resource can be kept instead of reloaded.
     */
    public static boolean levelInitialized;
    public static byte[] scriptData;
    public static Renderer levelRenderer;
    public static Renderer loadingRenderer;
    public static byte[] tileLayerData;
    public static short[] tileIndexData;
    public static byte[] tileFlagData;
    public static boolean levelLoaded;
    public static boolean pendingMusicFlag;
    public static boolean levelReady;
    public static boolean isPaused;
    public static int levelStatus;
    public static int tileRowsCopy;
    public static String mapName;
    public static String botlayMapName;
    public static String tilesetPaletteName;
    public static String botlayName;
    public static String botlayPaletteName;
    // hashes of the currently loaded resources, used to skip reloading them
    public static int[] loadedNameHashes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static byte scriptFormat;
    public static byte scriptFlags;
    /**
     * Set only while setLoadStage runs a load, started at progress 0 and shut down and cleared at
     * progress 101.
     */
    public static Player loadingThread;
    public static String tilesetName;
    public static String basesetName;
    public static String levelResourceName;
    public static String loadingResourceName;
    public static byte[] botlayData;
    public static short[] botlayIndexData;
    public static boolean botlayAltEnabled;
    private static short lastTileIndex;
    private static int stateCounter;
    public static int dataPackIndex = 0;
    public static boolean optionEnabled = false;
    public static boolean optionActive = false;
    public static boolean force16BitImages = false;
    static int savedAuxValue = -1;
    public static boolean[] pageLoaded = null;
    public static boolean[] pageFlags = null;
    public static int maxTileBudget = 96;
    public static int[] slotValues = new int[5];
    public static int extraWaitMs = 0;
    public static boolean skipSave = false;
    /**
     * Three slots, nulled entirely by destroyConnections(true), after which destroyConnections
     * returns at its null check.
     */
    public static Actor[] connections = new Actor[3];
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
    public static boolean secondaryOption = false;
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
    private static boolean initializing = false;
    static int loadDepth = 0;
    public static boolean keepLevelCache = false;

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
        GameEngine.useBackBuffer = true;
        // A back bitmap whose size no longer matches the screen is recycled and dropped, so the
        // steps below build one at the current size.
        if (GameEngine.backBitmap != null && (GameEngine.backBitmap.getWidth() != screenWidth || GameEngine.backBitmap.getHeight() != screenHeight)) {
            if (GameEngine.backBitmap != null) {
                GameEngine.backBitmap.recycle();
                GameEngine.backBitmap = null;
            }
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
     * been reset to its default. Any exception during parsing is swallowed, the stream is closed and
     * true is returned, leaving the settings read so far in place and the rest unchanged.
     */
    public static boolean loadLevelHeader(String headerPath) {
        InputStream stream = null;
        try {
            boolean hasOptionalValue = false;
            stream = CLevel.openResource(headerPath);
            if (stream == null) {
                orientationFlag = false;
                streamWordCount = 5000;
                spriteCapacity = 220;
                tileCapacity = 150;
                GameEngine.frameDelay = 33;
                baseRow = 0;
                maxTileBudget = 96;
                usePackedImages = true;
                doubleSpeed = false;
                speedFactor = 1;
                drawEnabled = true;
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
                launchInfo.close();
            }
            stream.read();
            stream.read();
            stream.read();
            streamWordCount = CLevel.readInt32LE(stream);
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
            try {
                stream.close();
            }
            catch (Exception e) {
            }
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
     * Does nothing while keepLevelCache is set or drawMode is non-zero.
     */
    public static void clearLevelCache(boolean deallocateMemory) {
        if (keepLevelCache || drawMode != 0) {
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
        entryHeights = null;
        entryFlags = null;
        tileCache = null;
        overlayTileCache = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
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
                Thread.sleep(15L);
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
                return false;
            }
            try {
                scriptFormat = (byte)stream.read();
                scriptFlags = (byte)stream.read();
                // jump to the 24-bit offset of this script in the index table, then to its data
                stream.skip(index * 3);
                stream.skip((stream.read() & 0xFF | (stream.read() & 0xFF) << 8
                        | (stream.read() & 0xFF) << 16) - 3 - index * 3 + index * 2);
                CLevel.setLoadStage(10);
                // The data is a length field, one byte that is skipped, and then that many bytes
                // of script.
                int scriptSize = CLevel.readInt32LE(stream);
                stream.skip(1L);
                GameData.scriptData = new byte[scriptSize];
                CLevel.readByteArray(stream, GameData.scriptData, 0, scriptSize);
                stream.close();
            }
            catch (Exception e) {
                // Any failed read makes the method return false; without hasSprites nothing is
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
        InputStream stream = SoundBank.openStream(path);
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
        CLevel.clearPimList(0);
        pendingStage = 1;
        drawMode = 0;
        bottomMargin = 0;
        offsetX = 0;
        rightMargin = 0;
        offsetY = 0;
        marginsDirty = true;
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
        remapTableCount = 0;
        tileRemapMode = -1;
        layerRemapTables = null;
        CLevel.setLoadStage(5);
        if (sheetBitmap != null) {
            sheetBitmap.recycle();
            sheetBitmap = null;
        }
        if (lightSheet != null) {
            lightSheet.recycle();
            lightSheet = null;
        }
        if (currentSheet != null) {
            currentSheet.recycle();
            currentSheet = null;
        }
        mapBytes = null;
        mapShorts = null;
        mapAttributes = null;
        overlayBytes = null;
        overlayShorts = null;
        GameData.scriptData = null;
        // Every slot except 2 and 9 is reset to -1. Only the level renderer and text file can
        // therefore be reused across loads; the tileset, baseset and botlay checks below start
        // from -1 and load again unless a name is absent or "*".
        for (int i = 0; i < 10; ++i) {
            if (i == 2 || i == 9) continue;
            CLevel.loadedNameHashes[i] = -1;
        }
        tileCache = null;
        overlayTileCache = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
        drawer = null;
        System.gc();
        System.gc();
        System.gc();
        loadingStage = 3;
        if (!hasSprites) {
            if (!CLevel.loadScripts(level, 0)) {
                return;
            }
            // Slot 7 records the level whose scripts were just loaded.
            CLevel.loadedNameHashes[7] = level;
        }
        CLevel.setLoadStage(20);
        loadingStage = 4;
        GameEngine.gameState = 2;
        GameData.objectCount = 0;
        GameData.objects = new GameData[1];
        GameData.objects[0] = new GameData(0, (short)0);
        GameData.active = null;
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
        drawer = null;
        loadingStage = 5;
        if (levelResourceName != null) {
            int resourceHash = levelResourceName.hashCode();
            int textHash = defaultTextFile.hashCode();
            // When both the resource and the text file are unchanged, the existing renderer is
            // restarted instead of being rebuilt and the text is not read again.
            if (resourceHash == CLevel.loadedNameHashes[2] && textHash == CLevel.loadedNameHashes[9]) {
                levelRenderer.restart();
            } else {
                if (levelRenderer != null) {
                    levelRenderer.release();
                }
                levelRenderer = null;
                // The second argument is true when only the text file changed and the resource is
                // the same as before.
                levelRenderer = new Renderer(levelResourceName, resourceHash == CLevel.loadedNameHashes[2]);
                // Stops the load at this point when running has been cleared.
                if (!Moorhuhn.running) {
                    return;
                }
                CLevel.setLoadStage(40);
                // Text is loaded only when font tables exist.
                if (fontTables != null && fontTables.length > 0) {
                    CLevel.loadText(defaultTextFile);
                }
                CLevel.loadedNameHashes[2] = resourceHash;
                CLevel.loadedNameHashes[9] = textHash;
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
            int newBotlayPaletteKey;
            // A palette name of null or "*" gives the key -1, meaning no palette.
            if (botlayPaletteName != null && !botlayPaletteName.equals("*")) {
                newBotlayPaletteKey = botlayPaletteName.hashCode();
            } else {
                newBotlayPaletteKey = -1;
            }
            if (newBotlayKey != CLevel.loadedNameHashes[5] || newBotlayPaletteKey != CLevel.loadedNameHashes[6]) {
                loadingStage = 7;
                // The palette image is passed only when botlayAltEnabled is set, even though the
                // palette name still takes part in the key above.
                lightSheet = CLevel.loadBitmap("/" + botlayName + ".png", botlayAltEnabled ? "/" + botlayPaletteName + ".png" : null, force16BitImages);
                if (lightSheet == null) {
                    CLevel.reportError("Failed to load botlay set. Maybe inking failed? Check palettes!");
                }
                loadingStage = 8;
            }
            CLevel.loadedNameHashes[5] = newBotlayKey;
            CLevel.loadedNameHashes[6] = newBotlayPaletteKey;
            CLevel.loadLevel(botlayMapName, 1, 0);
            loadingStage = 9;
        } else {
            if (lightSheet != null) {
                lightSheet.recycle();
                lightSheet = null;
            }
            CLevel.loadedNameHashes[5] = -1;
            CLevel.loadedNameHashes[6] = -1;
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
        int newTilePaletteHash;
        // The tileset palette counts only with packed images, matching the choice of image loaded
        // below.
        if (usePackedImages && tilesetPaletteName != null) {
            newTilePaletteHash = tilesetPaletteName.hashCode();
        } else {
            newTilePaletteHash = -1;
        }
        boolean tilesetReloaded;
        // The tileset is kept only when both hashes match their slots; after the reset above that
        // holds only when both are -1, that is, with no tileset and no palette.
        if (newTileSetHash == CLevel.loadedNameHashes[0] && newTilePaletteHash == CLevel.loadedNameHashes[8]) {
            tilesetReloaded = false;
        } else {
            if (sheetBitmap != null) {
                sheetBitmap.recycle();
                sheetBitmap = null;
            }
            if (!ready) {
                if (usePackedImages && tilesetPaletteName != null) {
                    sheetBitmap = CLevel.loadBitmap("/" + tilesetName + ".png", "/" + tilesetPaletteName + ".png", force16BitImages);
                } else {
                    sheetBitmap = CLevel.loadBitmap("/" + tilesetName + ".png", null, force16BitImages);
                }
                if (sheetBitmap == null) {
                    CLevel.reportError("Failed to load tileset " + tilesetName);
                    // The load goes on as for a level without a tileset instead of failing below.
                    ready = true;
                }
                loadingStage = 10;
                if (sheetBitmap == null) {
                    CLevel.reportError("Failed to load tileset " + tilesetName);
                }
            }
            // The slots are updated even when ready skipped the load, so the next comparison sees
            // the current names.
            CLevel.loadedNameHashes[0] = newTileSetHash;
            CLevel.loadedNameHashes[8] = newTilePaletteHash;
            tilesetReloaded = true;
        }
        CLevel.setLoadStage(90);
        if (!ready) {
            loadingStage = 11;
            // Layout and column counts are computed only when the map loads; sheetBitmap must be
            // non-null here, since its width is divided by the tile width, so a 256-pixel-wide
            // sheet of 16-pixel tiles gives 16 columns.
            if (CLevel.loadLevel(activeMap, 0, 0)) {
                loadingStage = 12;
                computeViewport();
                loadingStage = 13;
                sheetAColumns = sheetBitmap.getWidth() / tileWidth;
                // Light sheet columns are computed only where the botlay block above loaded
                // lightSheet.
                if (drawEnabled && hasFlagTiles && lightSheet != null) {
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
            computeViewport();
        }
        if (basesetName != null && !basesetName.equals("*")) {
            // The baseset is reloaded when its name changed or the tileset was just reloaded,
            // since it takes its palette from the tileset images.
            if (newBaseSetHash != CLevel.loadedNameHashes[1] || tilesetReloaded) {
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
                currentSheet = CLevel.loadBitmap("/" + basesetName + ".png", paletteRef, force16BitImages);
                loadingStage = 13;
                if (currentSheet == null) {
                    CLevel.reportError("loading of baseset failed");
                } else {
                sheetBColumns = currentSheet.getWidth() / tileWidth;
                // Equals the number of tiles in the baseset: a 128 by 64 image of 16-pixel tiles
                // gives 8 * 64 / 16 = 32.
                secondSheetOffset = sheetBColumns * currentSheet.getHeight() / tileHeight;
                }
            }
        } else {
            sheetBColumns = 0;
            secondSheetOffset = 0;
        }
        CLevel.loadedNameHashes[1] = newBaseSetHash;
        // A tileset image only one pixel wide is dropped, leaving sheetBitmap null.
        if (sheetBitmap != null && sheetBitmap.getWidth() == 1) {
            if (sheetBitmap != null) {
                sheetBitmap.recycle();
                sheetBitmap = null;
            }
        }
        CLevel.setLoadStage(95);
        // Tile buffers are allocated only when a tileset exists; otherwise the tile caches and
        // back buffer are freed.
        if (!ready) {
            loadingStage = 14;
            CLevel.prepareBackground();
            loadingStage = 15;
        } else {
            tileCache = null;
            overlayTileCache = null;
            if (backBuffer != null) {
                backBuffer.recycle();
                backBuffer = null;
            }
        }
        CLevel.setLoadStage(97);
        loadingStage = 20;
        GameData.resetAll();
        GameData.objects[0].target = -1;
        cameraEnabled = false;
        doubleBuffer = false;
        loadingStage = 21;
        CLevel.fullRefresh();
        CLevel.setLoadStage(102);
        loadingStage = 24;
        // If the loading screen is still up, progress is set to 100 and the method waits in 50 ms
        // sleeps until extraWaitMs has passed since the start: with 3000 ms and a 1200 ms load,
        // that is about 1800 ms more.
        if (levelReady || levelLoaded || isPaused) {
            CLevel.setLoadStage(100);
            while (System.currentTimeMillis() - startTimestamp < extraWaitMs) {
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

    /*
     * Static game state and helpers shared across the app: loading a contact list into sorted
     * key/value arrays, loading a text resource into one character buffer with an offset table,
     * measuring and truncating strings, scrolling the camera, and packing tagged bit fields into an
     * int buffer. Contact rows go into pendingKeys and pendingValues, are sorted by
     * collectStringPairs, and are then read back as groups of equal keys through sortedIndex. Text
     * entries are addressed by index: non-negative indices read textBuffer through
     * textEntryOffsets, while negative indices read MenuTable or, while inTransition is set, the local tables. writeBits and
     * readBits share the cursor fields, so a stream must be read back in the same order and widths it
     * was written.
     */
    /**
     * Every member is static, so the fields act as global state shared by these methods and by the
     * other classes that touch them directly.
     */
   public static boolean cameraJumpPending;
   public static Renderer levelSound;
   public static int smoothX;
   public static int smoothY;
   public static int centerXFixed;
   public static int centerYFixed;
   public static boolean flagEE;
   public static boolean flagEF;
   public static int textEntryCount;
   public static String projectName = "";
   public static int levelId = 0;
   public static int currentIndex = -1;
   public static int lastLevelIndex = -1;
   public static boolean saveFlagB = false;
   public static int saveValue = -1;
   public static boolean flagAF = false;
   public static long elapsedTicks = 0L;
   static int tileCounter = 0;
   public static boolean wideTextChars = false;

   /**
    * Puts the loading screen up for a load that is not a level: setLoadStage runs its progress
    * until the caller clears the flags.
    */
   public static void applyPendingLevel() {
      levelReady = true;
   }

   /**
    * Runs one query, gathers name and data pairs, sorts them and returns entryLimit. The busy
    * flags are raised before the query and lowered after sorting, so other code sees a load in
    * progress for the whole time. Load progress goes through setLoadStage from 0 to 100.
    */
   public static int loadContacts(int project, int type) {
      Cursor pim = null;
      keyCount = 0;
      entryCount = 0;
      entryLimit = 0;
      String[] columns = new String[]{"_id", "name", "number"};
      String[] methodColumns = new String[]{"person", "name", "data"};
      flagEF = true;
      flagEE = false;
      flagAF = true;
      skipSave = true;
      applyPendingLevel();
      GameData.loading = true;
      setLoadStage(0);

      try {
         int count = 0;
         Uri methodUri = Contacts.ContactMethods.CONTENT_URI;
         if (type == 115) {
            pim = Moorhuhn.instance.managedQuery(Contacts.People.CONTENT_URI, columns, null, null, "name");
         } else {
            pim = Moorhuhn.instance.managedQuery(methodUri, methodColumns, null, null, "person ASC");
         }

         // An empty result adds nothing, but sorting and the flag reset below still run.
         if(pim.moveToFirst()) {
            do {
               ++count;
               // Progress is reported on every tenth row, but row 100 is excluded, so stage 100 is
               // only set after sorting.
               if(count%10 == 0 && count != 0 && count != 100) {
                  setLoadStage(count);
               }

               String name;
               String data;
               if(type == 115) {
                  // type 115 reads the phone numbers of each person
                  long contactId = pim.getLong(pim.getColumnIndex("_id"));
                  Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
                  Uri phonesUri = Uri.withAppendedPath(personUri, "phones");
                  // A second query is run for each person, over that person's phones path with the
                  // same columns; rows with a null name or number are skipped.
                  Cursor phones = Moorhuhn.instance.managedQuery(phonesUri, columns, null, null, "name ASC");
                  if(phones.moveToFirst()) {
                     do {
                        name = phones.getString(1);
                        data = phones.getString(2);
                        if(name != null && data != null) {
                           pendingKeys.addElement(name);
                           pendingValues.addElement(data);
                        }
                     } while(phones.moveToNext());
                  }
                  Moorhuhn.instance.stopManagingCursor(phones);
                  phones.close();
               } else {
                  name = pim.getString(1);
                  data = pim.getString(2);
                  if(name != null && data != null) {
                     pendingKeys.addElement(name);
                     pendingValues.addElement(data);
                  }
               }
            } while(pim.moveToNext());
         }
      } catch (Exception e) {
      } finally {
         // The outer cursor is closed here; each person's cursor is closed after its rows. Both are
         // taken from the activity's care first, which would requery them at its restart.
         if(pim != null) {
            Moorhuhn.instance.stopManagingCursor(pim);
            pim.close();
         }

      }

      // The result returned is entryLimit as it stands after collectStringPairs and onAllocate
      // have run, since it was zeroed at the start.
      collectStringPairs();
      setLoadStage(100);
      // 101 ends the loading thread before the flags below are cleared
      setLoadStage(101);
      levelSound = null;
      levelReady = false;
      levelLoaded = false;
      skipSave = false;
      isPaused = false;
      flagAF = false;
      GameEngine.setLoading(false);
      flagEE = false;
      flagEF = false;
      onAllocate();
      return entryLimit;
   }

   public static void clearPimList(int project) {
      // Clears the stored list for this project and drops the sorted arrays; keyCount is not
      // changed here.
      SoundBank.clear("pimlist" + project, true);
      keys = null;
      sortedValues = null;
      sortedIndex = null;
   }

   public static void openUrl(String url) {
      if(Moorhuhn.assetCache != null) {
         Moorhuhn.assetCache.release();
         Moorhuhn.assetCache = null;
      }

      // -1 means no pending value; any other value sets Moorhuhn.active, with 0 giving false, and
      // the pending value is then cleared.
      if(GameEngine.pendingActive != -1) {
         Moorhuhn.active = GameEngine.pendingActive != 0;
      }

      GameEngine.pendingActive = -1;
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      GameEngine.activity.startActivity(intent);
   }

   /**
    * Returns the sorted position where the index-th group of equal keys starts, or -1 when there
    * are not that many groups. For sorted keys A, A, B, C, index 0 gives 0, index 1 gives 2, index
    * 2 gives 3 and index 3 gives -1.
    */
   public static int findGroupStart(int index) {
      int counter = 0;

      for(int i = 0; i < keyCount; ++i) {
         // The group counter rises each time a key differs from the one before it in sorted order.
         if(i != 0 && keys[sortedIndex[i]].compareTo(keys[sortedIndex[i - 1]]) != 0) {
            ++counter;
         }

         if(counter == index) {
            return i;
         }
      }

      return -1;
   }

   public static boolean vibrate(int project, int duration) {
      // Durations are raised to at least 100 ms; nothing vibrates unless content is ready and the
      // app is visible, and the return value reports whether a vibration was started.
      if(duration < 100) {
         duration = 100;
      }

      if(!Moorhuhn.contentReady) {
         return false;
      } else if(!Moorhuhn.visible) {
         return false;
      } else {
         Vibrator vibra = (Vibrator)Moorhuhn.instance.getSystemService("vibrator");
         vibra.vibrate(duration);
         return true;
      }
   }

   /**
    * Reloads only when the path differs from the one last loaded, so repeated calls with the same
    * path cost nothing. An empty or null path falls back to text.txt, and any extension is
    * replaced by .txt, so level.dat reads level.txt and intro reads intro.txt.
    */
   public static boolean loadText(String path) {
      if(path == null || path.length() == 0) {
         path = "text.txt";
      }

      if(textHolder == null) {
         textHolder = "";
      }

      if(path.compareTo(textHolder) != 0) {
         textReady = false;
         entryWidths = null;
         entryHeights = null;
         textBuffer = null;
         textEntryOffsets = null;
         fontIndex = 0;
         textHolder = path;
         boolean ownLoad = false;
         // A load started here owns the skipSave flag and the progress range 0 to 50; inside a
         // load already in progress it reports 40 to 59 instead.
         if(!skipSave) {
            ownLoad = true;
            skipSave = true;
            setLoadStage(0);
         }

         int lastDot = textHolder.lastIndexOf(46);
         String fn;
         if(lastDot != -1) {
            fn = textHolder.substring(0, lastDot) + ".txt";
         } else {
            fn = textHolder + ".txt";
         }

         InputStream stream = openResource("/" + fn);

         try {
            // Layout: a 32-bit total length, a 32-bit entry count, then count + 1 offsets, then
            // the characters.
            int length = readInt32LE(stream);
            textEntryCount = readInt32LE(stream);
            textEntryOffsets = new int[textEntryCount + 1];
            entryWidths = new short[textEntryCount];
            entryHeights = new short[textEntryCount];
            entryFlags = new byte[textEntryCount];
            int total = 0;
            int stride;
            int i;
            // offsets are stored as 32-bit values only when the text is too long for 16 bits
            if(length > '\uffff') {
               for(stride = 0; stride <= textEntryCount; ++stride) {
                  textEntryOffsets[stride] = readInt32LE(stream);
               }
            } else {
               for(stride = 0; stride <= textEntryCount; ++stride) {
                  textEntryOffsets[stride] = readInt2(stream);
               }
            }

            total = textEntryOffsets[textEntryCount];
            // Two spare characters follow the text, so a read just past the last entry stays
            // inside the array.
            textBuffer = new char[total + 2];
            // About five progress updates per load: with total 1000 the stride is 201, so a
            // load started here reports 0, 10, 20, 30 and 40.
            stride = total / 5 + 1;

            for(i = 0; i < total; ++i) {
               char c;
               // wideTextChars selects two-byte characters; otherwise each byte is widened through
               // mapExtendedChar.
               if(wideTextChars) {
                  c = (char)readInt2(stream);
               } else {
                  c = (char)stream.read();
                  c = mapExtendedChar(c);
               }

               textBuffer[i] = c;
               if(i % stride == 0) {
                  if(ownLoad) {
                     setLoadStage(i * 50 / total);
                  } else {
                     setLoadStage(i * 20 / total + 40);
                  }
               }
            }

            stream.close();
         } catch (Exception e) {
            // After a failure the error is reported once and the text stays unready.
            reportError("Failed creating text " + fn);
            return false;
         }

         charShift = 0;
         // Cached widths are cleared because they were measured for the old text.
         clearSlotWidths();
         if(ownLoad) {
            skipSave = false;
            levelLoaded = false;
            levelReady = false;
            pendingMusicFlag = false;
         }

         textReady = true;
      }

      return true;
   }

   /**
    * Size of the index-th group of equal keys, or -1 if there is no such group. With sorted keys
    * A, A, B, countGroup(0) is 2, countGroup(1) is 1 and countGroup(2) is -1.
    */
   public static int countGroup(int index) {
      int start = findGroupStart(index);
      if(start == -1) {
         return -1;
      } else {
         int counter = 0;

         // The run starts at the group's first key and stops at the first key that differs from
         // the one before it, or at keyCount.
         for(int i = start; i < keyCount && (i == start || keys[sortedIndex[i]].compareTo(keys[sortedIndex[i - 1]]) == 0); ++i) {
            ++counter;
         }

         return counter == 0?-1:counter;
      }
   }

   /**
    * Characters below 256 are copied unchanged. Wider ones are mapped to the Cyrillic range and
    * then looked up in specialChars, whose matching entry in specialCharCodes supplies
    * the output bytes. A wide character matched by neither is dropped.
    */
   public static String convertCyrillic(String s) {
      int len = s.length();
      StringBuffer buf = new StringBuffer(len);

      for(int pos = 0; pos < len; ++pos) {
         char ch = s.charAt(pos);
         if(ch >= 256) {
            // Cyrillic letters map onto the single-byte range starting at 0xC0
            if(ch >= 1040 && ch < 1104) {
               // 1040 maps to 192 and 1103 to 255.
               buf.append((char) (ch - 1040 + 192 & 0xff));
            }

            // The table is searched even after a Cyrillic mapping, so a character present in both
            // gets both outputs.
            for(int entry = 0; entry < specialChars.length; ++entry) {
               if(ch == specialChars[entry]) {
                  for(int i = 0; i < specialCharCodes[entry].length; ++i) {
                     buf.append((char)specialCharCodes[entry][i]);
                  }
                  break;
               }
            }
         } else {
            buf.append(ch);
         }
      }

      return buf.toString();
   }

   /**
    * Stores the target in fixed point (x = 10 gives 1280) and clamps it. Only scroll modes 1 and 5
    * move the view here, and those modes jump straight to the target rather than easing toward it.
    */
   public static void updateScroll(int x, int y) {
      // positions are kept in fixed point with 7 fractional bits
      cameraTargetX = x << 7;
      // The shift applies to baseRow + y, so the target row is offset by baseRow.
      cameraTargetY = baseRow + y << 7;
      clampCameraTarget();
      if(scrollMode == 1 || scrollMode == 5) {
         // A move larger than one clip width or height, or a pending tile refresh, forces a full
         // repositioning instead of an incremental scroll.
         if(Math.abs(cameraPosX - cameraTargetX) > clipWidth << 7 || Math.abs(cameraPosY - cameraTargetY) > clipHeight << 7 || tilesDirty) {
            cameraJumpPending = true;
         }

         if(cameraJumpPending) {
            // The view origin is the target minus the fixed-point center, converted back to whole
            // pixels.
            scrollX = cameraTargetX - halfViewWidthFixed >> 7;
            scrollOffset = cameraTargetY - halfViewHeightFixed >> 7;
            forceRedraw = true;
            tilesDirty = true;
            cameraJumpPending = false;
         }

         cameraPosX = cameraTargetX;
         cameraPosY = cameraTargetY;
      }

      cameraEnabled = true;
   }

   /**
    * Width assumes every digit is as wide as '0'. For n = 305 the three digits give 3 times the
    * width of '0' less one spacing. An invalid font index falls back to font 0.
    */
   public static int measureNumber(int n, int fontIndex) {
      if(fontIndex < 0 || fontIndex >= fontTables.length || fontTables[fontIndex] == null) {
         fontIndex = 0;
      }

      Sprite font = fontTables[fontIndex];
      charShift = 0;
      int num = n < 0 ? -n : n;
      int numlen;
      for(numlen = 1; num > 9; ++numlen) {
         num /= 10;
      }

      int w = numlen * font.charWidth('0') - font.getSpacing(0);
      int h = font.getHeight();
      if(n < 0) {
         w += font.charWidth('-');
      }

      // height in the upper 16 bits, width in the lower 16 bits
      return h << 16 | w & '\uffff';
   }

   /**
    * Returns line number index, counted from 0, of the ini resource, or an empty string when the
    * resource is missing, the line does not exist, or reading fails.
    */
   public static String readIniLine(int index) {
      try {
         InputStream io = Moorhuhn.instance.openResourceStream("/ini");
         if(io != null) {
            int i = 0;

            while(true) {
               String s;
               if((s = readLine(io)) == null) {
                  io.close();
                  break;
               }

               if(i == index) {
                  io.close();
                  return s;
               }

               ++i;
            }
         }
      } catch (Exception e) {
      }

      return "";
   }

   /**
    * Reverses the byte mapping: each character of 128 or more is matched by its low byte against
    * the first byte of each entry in specialCharCodes and replaced by the matching entry of
    * specialChars. Characters that find no match keep only their low byte. The output has
    * the same length as the input.
    */
   public static String toAscii(String s) {
      char[] inp = s.toCharArray();
      char[] result = new char[inp.length];

      for(int i = 0; i < inp.length; ++i) {
         if(inp[i] >= 128) {
            boolean found = false;

            for(int entry = 0; entry < specialCharCodes.length; ++entry) {
               if((byte)inp[i] == (byte)specialCharCodes[entry][0]) {
                  found = true;
                  result[i] = specialChars[entry];
                  break;
               }
            }

            if(!found) {
               result[i] = (char)(inp[i] & 255);
            }
         } else {
            result[i] = inp[i];
         }
      }

      return new String(result);
   }

   /**
    * The text the input dialog and the options menu show: letters that loadText already converted
    * (256 and up, such as the Polish letters) stay as they are; the other characters go through
    * toAscii.
    */
   public static String toText(String s) {
      char[] result = toAscii(s).toCharArray();

      for(int i = 0; i < result.length; ++i) {
         if(s.charAt(i) >= 256) {
            result[i] = s.charAt(i);
         }
      }

      return new String(result);
   }

   /**
    * Returns 0 when entry index fits within limit pixels in the current font, and also when a '|'
    * is reached before the limit. Otherwise it stores the characters before the overflowing one as
    * the entry's text through setTextSlot and returns 1.
    */
   public static int fitsWidth(int index, int limit) {
      if(getAdvance(index) <= limit) {
         return 0;
      } else {
         String str = getString(index);
         int strLen = str.length();
         int charIndex = 0;
         int advance = 0;
         Sprite curFont = fontTables[fontIndex];
         charShift = 0;

         while(charIndex < strLen) {
            char c = str.charAt(charIndex);
            switch(65535 & c) {
            // A '|' ends the line, so nothing after it is measured.
            case 124:
               return 0;
            // Code 164 adds no width and is skipped together with its argument.
            case 164:
               charIndex += 2;
               break;
            case 170:
               // font switch, followed by the font digit
               ++charIndex;
               // This local fontIndex shadows the static field, so the switch only affects the
               // measurement here.
               int fontIndex = str.charAt(charIndex) - 48;
               if(fontIndex >= 0 && fontIndex < fontTables.length) {
                  curFont = fontTables[fontIndex];
               }
               ++charIndex;
               break;
            case 172:
               ++charIndex;
               // The character after the marker minus '4' gives the shift, so '4' gives 0 and '5'
               // gives 1.
               charShift = (byte)(str.charAt(charIndex) - 52);
               ++charIndex;
               break;
            default:
               advance += curFont.charWidth(c);
               if(advance > limit) {
                  setTextSlot(index, str.substring(0, charIndex));
                  return 1;
               }

               ++charIndex;
            }
         }

         return 0;
      }
   }

   /**
    * Writes a single registry record: regKey, a byte that is 1 only when regEnabled is set, the
    * low byte of state, then a byte for regConfirmed, as loadRegistration reads them. Record 1 is overwritten when any
    * record exists, otherwise one is added. Failures are ignored.
    */
   public static void saveRegistry(int state) {
      try {
         RecordStore rs = RecordStore.open(SoundBank.getStoragePrefix(levelId) + "reg", true);
         int num = rs.getRecordCount();
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         writeInt32(bo, regKey);
         if(regEnabled) {
            bo.write(1);
         } else {
            bo.write(0);
         }

         bo.write(state);
         if(regConfirmed) {
            bo.write(1);
         } else {
            bo.write(0);
         }

         byte[] b = bo.toByteArray();
         if(num > 0) {
            rs.setRecord(1, b, 0, b.length);
         } else {
            rs.addRecord(b, 0, b.length);
         }

         rs.close();
      } catch (Exception e) {
      }

   }

   // Appends the low bits of value to the packed int buffer, growing it when full.
   public static void writeBits(int value, int bits) {
      // The low bits of value are ORed in at cursorY. If cursorY is 28 and value 22 is written in
      // 5 bits, the low four bits fill bits 28 to 31, the word is stored, cursorY becomes 1, and
      // 22 >>> 4 = 1 carries the fifth bit into the new word. Callers here pass at most 16 bits.
      int mask = (1 << bits) - 1;
      value &= mask;
      currentWord |= value << cursorY;
      cursorY += bits;
      if(cursorY > 31) {
         // The buffer doubles in size when the word index reaches its end, so earlier words are
         // kept.
         if(cursorX >= streamWords.length) {
            int[] newArray = new int[2 * streamWords.length];
            System.arraycopy(streamWords, 0, newArray, 0, streamWords.length);
            streamWords = newArray;
         }

         streamWords[cursorX] = currentWord;
         ++cursorX;
         cursorY -= 32;
         currentWord = value >>> bits - cursorY;
      }

   }

   /**
    * Reloads everything for project id: the project name comes first, then sound, level cache,
    * this class, game data, sprites and menus are cleared before GameData reloads. The pending
    * active value is applied as in openUrl. The method always returns true.
    */
   public static boolean switchProject(int id) {
      System.err.println("switchProject " + id);
      levelId = id;
      projectName = SoundBank.getGameName(levelId);
      SoundBank.reset();
      clearLevelCache(false);
      resetState();
      GameData.reset();
      Sprite.clearAll();
      MenuTable.reset();
      GameData.reload();
      if(Moorhuhn.assetCache != null) {
         Moorhuhn.assetCache.release();
         Moorhuhn.assetCache = null;
      }

      if(GameEngine.pendingActive != -1) {
         Moorhuhn.active = GameEngine.pendingActive != 0;
      }

      GameEngine.pendingActive = -1;
      return true;
   }

   public static void setState(int mode) {
      drawMode = mode;
      int i;
      // Mode 0 marks the tiles for redraw, and when ready is false it also sets every cache slot
      // to -1 and redraws at once. overlayTileCache is optional and must be at least as long as
      // tileCache.
      if(mode == 0) {
         tilesDirty = true;
         if(!ready) {
            for(i = 0; i < tileCache.length; ++i) {
               tileCache[i] = -1;
               if(overlayTileCache != null) {
                  overlayTileCache[i] = -1;
               }
            }

            redrawTiles();
         }
      } else {
         // Any other mode copies the current screen into backBuffer, clipped to the screen size.
         int width = GameEngine.screen.getWidth();
         int height = GameEngine.screen.getHeight();
         Font g = new BitmapCanvas(backBuffer);
         g.setClip(0, 0, width, height);
         g.drawBitmap(GameEngine.screen, 0, 0, 0, false);
      }

   }

   public static void writeAlpha(int alphaPercent, int restPercent) {
      // The check uses the restPercent that was passed in, so a restPercent other than
      // 100 - alphaPercent makes the call write again even when nothing stored changes.
      if(alphaPercent != statePairLow0 || restPercent != statePairHigh0 || alphaPercent != statePairLow1 || restPercent != statePairHigh1 || alphaPercent != statePairLow2 || restPercent != statePairHigh2) {
         // alphaPercent is clamped to 0..100; alphaPercent = 130 gives the pair 100, 0.
         if(alphaPercent > 100) {
            alphaPercent = 100;
         }

         if(alphaPercent < 0) {
            alphaPercent = 0;
         }

         // the second value is always the remainder to 100
         restPercent = 100 - alphaPercent;

         // Tag 18 in 6 bits, then the two values in 16 bits each.
         writeBits(18, 6);
         writeBits(alphaPercent, 16);
         writeBits(restPercent, 16);
         statePairLow0 = (short)alphaPercent;
         statePairHigh0 = (short)restPercent;
         statePairLow1 = (short)alphaPercent;
         statePairHigh1 = (short)restPercent;
         statePairLow2 = (short)alphaPercent;
         statePairHigh2 = (short)restPercent;
      }

   }

   /**
    * Negative indices give the slot's array length minus one. For a text entry the count starts at
    * -1 and stops at a 0 character or at the next entry's offset, so "abc|" followed by 0 returns
    * 3, the length without the closing '|'; a count that would be negative gives 0, and any
    * exception, such as an unloaded buffer, also gives 0.
    */
   public static int getTextLength(int index) {
      try {
         int addr;
         if(index < 0) {
            if(inTransition) {
               return localTexts[-index].length - 1;
            } else {
               return MenuTable.texts[-index].length - 1;
            }
         } else {
            int end = textEntryOffsets[index + 1];
            addr = textEntryOffsets[index];

            int len;
            for(len = -1; addr < end && textBuffer[addr] != 0; ++len) {
               ++addr;
            }

            return len > 0?len:0;
         }
      } catch (Exception e) {
         return 0;
      }
   }

   public static int getStringLength(int index) {
      // The entry's span minus one, with no bounds checks.
      return textEntryOffsets[index + 1] - textEntryOffsets[index] - 1;
   }

   /**
    * The cached width is measured again through setLineMetrics when it is -1 or when the low five
    * bits of the entry's flags name a font other than the current fontIndex. Negative indices use
    * the local tables while inTransition is set, otherwise MenuTable.
    */
   public static int getAdvance(int index) {
      boolean checkWidth = false;
      if((index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index]) == -1) {
         checkWidth = true;
      }

      if(((index < 0?(inTransition?localFlags[-index]:MenuTable.flags[-index]):entryFlags[index]) & 31) != fontIndex) {
         checkWidth = true;
      }

      if(checkWidth) {
         setLineMetrics(index, fontIndex);
      }

      return index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index];
   }

   public static int getAdvanceY(int index) {
      boolean remeasure = false;
      if((index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index]) == -1) {
         remeasure = true;
      }

      if(((index < 0?(inTransition?localFlags[-index]:MenuTable.flags[-index]):entryFlags[index]) & 31) != fontIndex) {
         remeasure = true;
      }

      if(remeasure) {
         setLineMetrics(index, fontIndex);
      }

      // The remeasure check above tests widths, not heights, and the height of a text entry is
      // read from entryHeights.
      return index < 0?(inTransition?localHeights[-index]:MenuTable.heights[-index]):entryHeights[index];
   }

   public static String getString(int index) {
      if(index < 0) {
         // Negative indices always read MenuTable, even while inTransition is set.
         return MenuTable.getText(-index);
      } else {
         // The length comes from getTextLength, so the copy follows the same cutoff rule.
         int len = getTextLength(index);
         int start = textEntryOffsets[index];
         char[] chars = new char[len];

         for(int i = 0; i < len; ++i) {
            chars[i] = textBuffer[start + i];
         }

         return new String(chars, 0, len);
      }
   }

   // Reads the next bits from the packed int buffer, moving to the next int when needed.
   public static int readBits(int bits) {
      // Mirror of writeBits. Reading 5 bits at cursorY 28 takes the top four bits, loads the next
      // word, and ORs its lowest bit in at position 4. currentWord must already hold
      // streamWords[cursorX] when reading starts.
      int val = currentWord >>> cursorY & (1 << bits) - 1;
      cursorY += bits;
      if(cursorY > 31) {
         ++cursorX;
         cursorY -= 32;
         currentWord = streamWords[cursorX];
         // When a read ends exactly on a word boundary, cursorY becomes 0, the mask is 0 and
         // nothing is added.
         val |= (currentWord & (1 << cursorY) - 1) << bits - cursorY;
      }

      return val;
   }

   public static void writeTargetImage(int imageIndex) {
      // Tag 29 then a 10-bit image index; only the low 10 bits of imageIndex are written.
      writeBits(29, 6);
      writeBits(imageIndex, 10);
   }

   public static void writeRegionSave(int flag) {
      // Tag 24 then a single bit, the low bit of flag.
      writeBits(24, 6);
      writeBits(flag, 1);
   }

   public static void writeIndex(int tileIndex) {
      // The index is stored plus one in 8 bits, so -1 is written as 0 and indices up to 254 fit.
      if(tileIndex != lastWrittenIndex) {
         writeBits(20, 6);
         writeBits(tileIndex + 1, 8);
         lastWrittenIndex = (byte)tileIndex;
      }

   }
}
