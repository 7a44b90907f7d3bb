/*
 * Holds the game's shared global state as static fields (screen and view geometry, menus, text and
 * font tables, input, scores, loading progress, colours and string caches), along with static
 * helpers that work on that state. resetState puts most of these fields back to their declared
 * defaults, recycles bitmaps, and then calls further reset routines. The low-level readers take
 * little-endian values either from GameData.bytes or from PackedData, depending on usePackedData,
 * or from an InputStream. loadWithGameId builds the query parameters for a URL and passes the
 * result to loadUrl. download starts a Downloader, polls it and reports progress through
 * setLoadStage until the loader stops.
 */
package com.Lanberia.Moorhuhn;

import android.graphics.Bitmap;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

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
    public static short clipX;
    public static short clipY;
    public static short clipWidth;
    public static short clipHeight;
    public static short originX;
    public static short originY;
    public static short offsetX;
    public static short offsetY;
    public static boolean clipEnabled;
    public static boolean originSet;
    public static short progressX;
    public static short progressY;
    public static short progressWidth;
    public static short progressHeight;
    public static short tintRed;
    public static short tintGreen;
    public static short tintBlue;
    public static short tintAlpha;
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
    public static boolean imagesLoaded = false;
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
     * Passes opcode 0x22 (34) with a width of 6 to writeBits, then rem with a width of 3. The
     * opcode call must stay first so it comes before its operand, and only rem values 0 to 7 fit
     * in three bits.
     */
    public static void writeOpcode34(final int rem)
    {
        writeBits(0x22, 6);
        writeBits(rem, 3);
    }

    /**
     * Follows the pattern of writeOpcode34: opcode 23 in 6 bits, then a 4-bit operand, so only
     * values 0 to 15 fit.
     */
    public static void writeOpcode23(int value)
    {
        writeBits(23, 6);
        writeBits(value, 4);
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
        clipX = 0;
        clipY = 0;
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
        targetX = 0;
        targetY = 0;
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
        backgroundImage = null;
        if (overlayImage != null)
        {
            overlayImage.recycle();
            overlayImage = null;
        }
        overlayImage = null;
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
        splashImage = null;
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
     * Maps a character to its font code; characters missing from the table become '?'.
     */
    public static char toFontChar(char ch)
    {
        // Characters below 0x7F pass through unchanged; only characters at or above it go through
        // the table lookup.
        if (ch >= '\u007f')
        {
            if (charTable == null)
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
                if (charTable[index] == ch)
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
                ch = (char) index;
                return ch;
            }
            ch = '?';
            return ch;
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
            logError("readInt2 failed");
            value = 0;
        }
        return value;
    }

    /**
     * Reads up to length bytes (or up to the end of the buffer when length is -1) and returns the number read.
     */
    public static int readByteArray(InputStream stream, byte[] buffer, int offset, int length)
    {
        int result = 0;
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
                logError("readByteArray failed");
                // An IOException returns 0, even when some bytes have already been stored in
                // buffer.
                return result;
            }
            // A read of -1 (end of stream) or 0 ends the loop early, and the partial count is
            // returned.
            if (read <= 0)
            {
                break;
            }
        }
        result = total;
        return result;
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
            result = loadUrl(Moorhuhn.platform.hasTouch() ? fullUrl + "&touch=1" : fullUrl + "&touch=0", gameId);
        }
        catch (Exception e)
        {
        }
        return result;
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
        System.currentTimeMillis();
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
                    System.currentTimeMillis();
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
        // The returned value comes from the loader itself, not from the progress state set above.
        return loader.getResult();
    }
}
