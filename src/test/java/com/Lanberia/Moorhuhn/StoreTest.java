/*
 * Robolectric tests for CLevel's package store, its resource lookup, registration records, project
 * switching and binary stream helpers, with SoundBank as the store behind them. setUp rebuilds the
 * shared statics before each test: the activity, context, resources, game 0 as the current game,
 * and a reset SoundBank. The pkg helper writes packages in the byte layout that installPackage
 * reads. Tests then install, read back and check the results through both CLevel and SoundBank.
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.GameEngine;
import unnamed.RecordStore;
import unnamed.SoundBank;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Text that the tests expect in welcome.txt once autoInstall has put the bundled package in
     * place as game 0.
     */
    static final String BUNDLED = "hello from the bundled package\n";

    @Before
    public void setUp() {
        // The order matters: the context must be set before the resources are taken from it.
        // Resetting the level and data pack indices makes every test start on game 0.
        Moorhuhn.instance = Robolectric.buildActivity(Moorhuhn.class).get();
        Moorhuhn.appContext = RuntimeEnvironment.getApplication();
        GameEngine.resources = Moorhuhn.appContext.getResources();
        CLevel.levelId = 0;
        CLevel.dataPackIndex = 0;
        SoundBank.reset();
    }

    /** A package in the layout installPackage reads; files are name, text pairs. */
    static byte[] pkg(int format, int id, int version, String name, String... files) throws Exception {
        // The payload holds one entry per name and text pair: a name as a Pascal string, a 32-bit
        // length, then the raw bytes. The whole payload is gzip-compressed.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(payload);
        // files must hold an even number of items, because an odd count reaches past the end at
        // files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            CLevel.writePascalString(gz, files[i], 1, 1);
            // The char count equals the byte count only for text that ISO-8859-1 can encode, one
            // byte per char.
            CLevel.writeInt32(gz, files[i + 1].length());
            gz.write(files[i + 1].getBytes("ISO-8859-1"));
        }
        // Closing writes the gzip trailer, and the payload is only complete after that.
        gz.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is a 2-byte format, a 4-byte id, a 4-byte version and the name, followed by
        // an extra 2-byte field only when the format is 1 or higher.
        CLevel.writeInt2(out, format);
        CLevel.writeInt32(out, id);
        CLevel.writeInt32(out, version);
        CLevel.writePascalString(out, name, 1, 1);
        if (format >= 1) {
            CLevel.writeInt2(out, 0);
        }
        out.write(payload.toByteArray());
        return out.toByteArray();
    }

    /**
     * Passes the whole array length, so each install covers every byte built by pkg.
     */
    static boolean install(int id, byte[] data, boolean shared) {
        return CLevel.installPackage(id, data, data.length, shared);
    }

    static String text(byte[] data) throws Exception {
        return data == null ? null : new String(data, "ISO-8859-1");
    }

    /**
     * Returns only the n bytes actually read and closes the stream, so callers need not close it.
     */
    static String text(InputStream in) throws Exception {
        byte[] data = new byte[4096];
        int n = CLevel.readByteArray(in, data, 0, -1);
        in.close();
        return new String(data, 0, n, "ISO-8859-1");
    }

    @Test
    public void autoInstallInstallsOnceAndSkipsSameOrNewer() throws Exception {
        // Before autoInstall runs, game 0 has no name.
        assertEquals("", SoundBank.getGameName(0));
        assertTrue(CLevel.autoInstall());
        assertEquals("demo", SoundBank.getGameName(0));
        assertEquals(1, SoundBank.getGameVersion(0));
        assertEquals(BUNDLED, text(SoundBank.readFile(0, "/welcome.txt")));
        // the same version already there is kept as it is
        assertTrue(install(0, pkg(1, 0, 1, "demo", "welcome.txt", "kept"), false));
        assertTrue(CLevel.autoInstall());
        assertEquals("kept", text(SoundBank.readFile(0, "welcome.txt")));
        // and so is a newer one
        assertTrue(install(0, pkg(1, 0, 5, "demo", "welcome.txt", "newer"), false));
        assertTrue(CLevel.autoInstall());
        assertEquals(5, SoundBank.getGameVersion(0));
        assertEquals("newer", text(SoundBank.readFile(0, "welcome.txt")));
    }

    @Test
    public void packageWithFormatAboveOneStopsTheScan() throws Exception {
        // Through text() and pkg's ISO-8859-1 encoding, the nested package's bytes come back
        // unchanged, one char per byte.
        byte[] future = pkg(2, 9, 1, "future", "x.txt", "x");
        // the current game's store holds an auto0.gz that autoInstall finds before the bundled one
        assertTrue(install(0, pkg(1, 0, 1, "outer", "auto0.gz", text(future)), false));
        // The scan fails on the format-2 inner package, and its game 9 is never installed.
        assertFalse(CLevel.autoInstall());
        assertEquals("", SoundBank.getGameName(9));
    }

    @Test
    public void installedFileIsReadThroughOpenResourceAndReadFile() throws Exception {
        CLevel.autoInstall();
        // a fresh store finds what was installed before
        SoundBank.reset();
        // Lookup ignores case: "WELCOME.TXT" finds welcome.txt.
        assertEquals(BUNDLED.length(), CLevel.getResourceSize("WELCOME.TXT"));
        assertEquals(BUNDLED, text(CLevel.openResource("/welcome.txt")));
        assertTrue(CLevel.resourceExists("welcome.txt"));
        assertEquals(BUNDLED, text(CLevel.readFile("welcome.txt", false)));
        // The first readFile caches the file, so the second read is served from the cache and must
        // give the same text.
        assertTrue(SoundBank.isCached("/welcome.txt"));
        assertEquals(BUNDLED, text(CLevel.readFile("welcome.txt", false)));
        // a shared install (id -1) serves readFile when the current game lacks the file
        assertTrue(install(3, pkg(1, 3, 1, "common", "shared.txt", "for all"), true));
        // A shared install registers no name under the id passed to it.
        assertEquals("", SoundBank.getGameName(3));
        assertEquals("for all", text(CLevel.readFile("/Shared.txt", false)));
        assertNull(CLevel.readFile("missing.txt", false));
        assertFalse(CLevel.resourceExists("missing.txt"));
        // the project's folder is no file
        assertEquals(0, CLevel.getResourceSize(""));
        // bundled raw resources come last
        assertEquals("demo", CLevel.readIniLine(0));
        assertEquals("1", CLevel.readIniLine(1));
        assertEquals("", CLevel.readIniLine(7));
    }

    @Test
    public void installPackageOfANewerVersionReplacesIt() throws Exception {
        // id -1 takes the id from the header; format 0 has no extra field
        assertTrue(install(-1, pkg(0, 7, 1, "seven", "a.txt", "a1", "b.txt", "b1"), false));
        assertEquals("seven", SoundBank.getGameName(7));
        assertEquals("b1", text(SoundBank.getPackData(7, "/b.txt")));
        assertTrue(install(-1, pkg(1, 7, 2, "seven2", "a.txt", "a2"), false));
        assertEquals(2, SoundBank.getGameVersion(7));
        assertEquals("seven2", SoundBank.getGameName(7));
        assertEquals("a2", text(SoundBank.readFile(7, "a.txt")));
        // A newer version replaces the whole file set. b.txt from version 1 is gone, not merged
        // in.
        assertNull(SoundBank.readFile(7, "b.txt"));
        assertEquals(0, SoundBank.getPackSize(7, "b.txt"));
        // a payload that is not a package leaves the install as it was
        byte[] bad = pkg(1, 7, 3, "bad");
        // Flipping the last byte and cutting 9 bytes removes the 8-byte gzip trailer and one byte
        // of compressed data, so decompression cannot succeed.
        bad[bad.length - 1] ^= 0x55;
        assertFalse(install(-1, java.util.Arrays.copyOf(bad, bad.length - 9), false));
        assertEquals(2, SoundBank.getGameVersion(7));
    }

    @Test
    public void registrationIsSavedAndLoadedBack() throws Exception {
        CLevel.levelId = 3;
        // -1 marks "not loaded", so a load that finds no record leaves it at -1.
        CLevel.regKey = -1;
        CLevel.loadRegistration();
        assertEquals(-1, CLevel.regKey);
        CLevel.regKey = 123456;
        CLevel.regEnabled = true;
        CLevel.regConfirmed = true;
        // A second save replaces the first. The store ends with one record holding key 77 and mode
        // 6.
        CLevel.saveRegistry(5);
        CLevel.regKey = 77;
        CLevel.saveRegistry(6);
        CLevel.regKey = -1;
        CLevel.regEnabled = false;
        CLevel.regConfirmed = false;
        CLevel.regMode = -1;
        CLevel.loadRegistration();
        assertEquals(77, CLevel.regKey);
        assertTrue(CLevel.regEnabled);
        assertEquals(6, CLevel.regMode);
        assertTrue(CLevel.regConfirmed);
        // Registration lives in a per-game record store named by the game's storage prefix plus
        // "reg".
        RecordStore store = RecordStore.open(SoundBank.getStoragePrefix(3) + "reg", false);
        assertEquals(1, store.getRecordCount());
        store.close();
        // another game has its own record
        CLevel.levelId = 4;
        CLevel.regKey = -1;
        CLevel.loadRegistration();
        assertEquals(-1, CLevel.regKey);
    }

    @Test
    public void switchProjectSelectsAnInstalledGameAndResetsState() throws Exception {
        assertTrue(install(4, pkg(1, 4, 1, "fourth", "own.txt", "mine"), false));
        CLevel.score = 99;
        CLevel.levelActive = true;
        CLevel.paused = true;
        CLevel.state = 3;
        // Switching to game 4 makes its files the ones that readFile and openResource serve, and
        // clears score, level and pause state.
        assertTrue(CLevel.switchProject(4));
        assertEquals("fourth", CLevel.projectName);
        assertEquals(0, CLevel.score);
        assertFalse(CLevel.levelActive);
        assertFalse(CLevel.paused);
        assertEquals(0, CLevel.state);
        assertEquals("mine", text(CLevel.readFile("own.txt", false)));
        assertEquals("mine", text(CLevel.openResource("own.txt")));
    }

    @Test
    public void binaryReadersAndWritersRoundTrip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CLevel.writeInt2(out, 0x1234);
        CLevel.writeInt2(out, -2);
        CLevel.writeInt32(out, 0x01020304);
        CLevel.writeInt32(out, -5);
        CLevel.writePascalString(out, "one", 1, 1);
        // This form round-trips € (U+20AC), a char above 0xFF.
        CLevel.writePascalString(out, "tw\u20ac", 2, 2);
        CLevel.writePascalString(out, "four", 4, 1);
        out.write("line1\r\nline2".getBytes("ISO-8859-1"));
        byte[] data = out.toByteArray();
        assertArrayEquals(new byte[] {0x34, 0x12}, java.util.Arrays.copyOf(data, 2));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        assertEquals(0x1234, CLevel.readInt2(in));
        // readShort sign-extends, so the 0xFFFE written for -2 reads back as -2.
        assertEquals(-2, CLevel.readShort(in));
        assertEquals(0x01020304, CLevel.readInt32LE(in));
        assertEquals(-5, CLevel.readInt32LE(in));
        assertEquals("one", CLevel.readPascalString(in, 1, 1));
        assertEquals("tw\u20ac", CLevel.readPascalString(in, 2, 2));
        assertEquals("four", CLevel.readPascalString(in, 4, 1));
        // readLine drops the CR LF pair and still returns a last line that has no terminator.
        assertEquals("line1", CLevel.readLine(in));
        assertEquals("line2", CLevel.readLine(in));
        // end of stream
        assertNull(CLevel.readLine(in));
        // At end of stream readInt2 gives -1 and readPascalString gives "".
        assertEquals(-1, CLevel.readInt2(in));
        assertEquals("", CLevel.readPascalString(in, 1, 1));
        // Big-endian: 0, 0, 1, 44 reads as 1 × 256 + 44 = 300.
        assertEquals(300, CLevel.readInt32Big(new ByteArrayInputStream(new byte[] {0, 0, 1, 44})));
        // a string cut short ends in NULs, a short array read gives the count it got
        assertEquals("ab\0\0", CLevel.readPascalString(new ByteArrayInputStream(new byte[] {4, 'a', 'b'}), 1, 1));
        // Asks for 5 bytes, gets the 2 available and returns 2.
        assertEquals(2, CLevel.readByteArray(new ByteArrayInputStream(new byte[] {1, 2}), new byte[8], 0, 5));
    }
}
