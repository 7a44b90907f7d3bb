/*
 * Builds a gzipped game package, serves it from a local HTTP server in ten delayed parts and has
 * CLevel.loadWithGameId fetch and install it. The server records each request's query and
 * User-Agent. A watcher thread polls CLevel.loadProgress during the download so the test can check
 * that progress rises in steps. SoundBank is then asked for the installed name and files. A
 * request to any path but /pkg gets 404, and the load must then fail and install nothing.
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import unnamed.SoundBank;

/** A game package downloaded by URL with progress, then installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "finger")
public class NetTest {
    private HttpServer server;
    private String base;
    /**
     * Filled on the server thread, one entry per request, and read after the load returns.
     */
    private final List<String> queries = new ArrayList<>();
    private final List<String> agents = new ArrayList<>();
    private byte[] big;

    /** Package: u16 format 1, int32 id, int32 version, Pascal name, u16 extra, gzip of files. */
    private byte[] buildPackage() throws Exception {
        // Random bytes from a fixed seed are the same every run and barely compress, so the
        // package stays large.
        big = new byte[40000];
        new Random(1).nextBytes(big);
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        // Each file entry is its name, its length as int32, then its bytes.
        CLevel.writePascalString(files, "hello.txt", 1, 1);
        CLevel.writeInt32(files, 8);
        files.write("hi there".getBytes("UTF-8"));
        CLevel.writePascalString(files, "big.bin", 1, 1);
        CLevel.writeInt32(files, big.length);
        files.write(big);
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        CLevel.writeInt2(pkg, 1);
        CLevel.writeInt32(pkg, 7);
        CLevel.writeInt32(pkg, 3);
        CLevel.writePascalString(pkg, "net", 1, 1);
        CLevel.writeInt2(pkg, 0);
        GZIPOutputStream gz = new GZIPOutputStream(pkg);
        gz.write(files.toByteArray());
        // Closing writes the gzip trailer into pkg; without it the package would end early.
        gz.close();
        return pkg.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(Moorhuhn.class).create();
        final byte[] pkg = buildPackage();
        // Port 0 lets the system pick a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the path check, so failed requests are seen too.
            queries.add(exchange.getRequestURI().getQuery());
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            if (!exchange.getRequestURI().getPath().equals("/pkg")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, pkg.length);
            OutputStream out = exchange.getResponseBody();
            // ten slow parts, so the loader is seen part way
            for (int i = 0; i < 10; i++) {
                // Part i runs from i*len/10 to (i+1)*len/10; for a length of 1005, part 0 is bytes
                // 0 to 99 and part 9 ends at 1005, so every byte is sent once.
                out.write(pkg, i * pkg.length / 10, (i + 1) * pkg.length / 10 - i * pkg.length / 10);
                out.flush();
                try {
                    // 80 ms per part stretches the download to about 0.8 s, long against the
                    // watcher's 2 ms polling.
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void loadWithGameIdDownloadsWithProgressAndInstalls() throws Exception {
        final List<Integer> stages = new ArrayList<>();
        final AtomicBoolean done = new AtomicBoolean();
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                int stage = CLevel.loadProgress;
                if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) {
                    stages.add(stage);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
            }
        });
        watcher.start();
        int result = CLevel.loadWithGameId(base + "/pkg", 7);
        done.set(true);
        // Joining before reading stages makes the watcher's additions visible here.
        watcher.join();

        assertEquals(0, result);
        // The class runs with a finger touchscreen configuration, and the request carries touch=1.
        assertEquals("game=7&rle=0&touch=1", queries.get(0));
        assertEquals(CLevel.userAgent, agents.get(0));
        int between = 0;
        int last = -1;
        for (int stage : stages) {
            // 0 and 100 are skipped; the values between must not fall, and at least two must
            // appear.
            if (stage > 0 && stage < 100) {
                assertTrue("progress " + stages, stage >= last);
                last = stage;
                between++;
            }
        }
        assertTrue("progress " + stages, between >= 2);
        assertEquals("net", SoundBank.getGameName(7));
        assertArrayEquals("hi there".getBytes("UTF-8"), SoundBank.getPackData(7, "hello.txt"));
        assertArrayEquals(big, SoundBank.getPackData(7, "big.bin"));
    }

    @Test
    public void missingPackageFailsAndInstallsNothing() {
        // The request carries game=8&rle=0&touch=1, not the URL's own rle=5, and the 404 makes the
        // result 1.
        assertEquals(1, CLevel.loadWithGameId(base + "/missing?game=8&rle=5", 8));
        assertEquals("game=8&rle=0&touch=1", queries.get(0));
        assertEquals("", SoundBank.getGameName(8));
        assertNull(SoundBank.getPackData(8, "hello.txt"));
    }
}
