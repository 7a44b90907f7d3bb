/*
 * Robolectric tests with native graphics that start the full activity, let the engine thread load
 * a level and run frames, and watch the outcome through statics. These are CLevel.loadProgress,
 * GameEngine.tickCounter, errorMessage, stopped and backBitmap. waitFor polls them from the test
 * thread while idling the main looper, and assertTicksStay checks that frames have stopped. Tests
 * swap GameEngine.resources before the engine thread starts to fake a missing file, and draw the
 * engine view into bitmaps to compare it with the back buffer. They also call CLevel.loadLevel
 * directly to read its error reports.
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import unnamed.GameEngine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {

    private ActivityController<Moorhuhn> controller;

    @Before
    public void clearProgress() {
        // loadProgress is static; clearing it keeps a 101 left by an earlier test from satisfying
        // the waits at once.
        CLevel.loadProgress = 0;
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Takes any activity a test built through pause, stop and destroy, in that order.
            controller.pause().stop().destroy();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 10 seconds of real time, every 20 ms, running due main-looper work on
        // each pass; the final assert fails if the deadline passed first.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertTicksStay() throws InterruptedException {
        int ticks = GameEngine.tickCounter;
        // While frames run, the counter rises within 300 ms, as the other tests' waits show; an
        // unchanged value means the loop stands still.
        Thread.sleep(300);
        assertEquals(ticks, GameEngine.tickCounter);
    }

    @Test
    public void startLoadsLevelAndRunsFrames() throws Exception {
        controller = Robolectric.buildActivity(Moorhuhn.class).setup();
        // the engine view sits in the content view
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(Moorhuhn.rootLayout, content.getChildAt(0));
        assertSame(Moorhuhn.rootLayout, Moorhuhn.gameEngine.getParent());
        // loading went to its end (101 stops the loading thread), then frames run
        waitFor(() -> CLevel.loadProgress == 101 && GameEngine.tickCounter > 2);
        assertEquals("", GameEngine.errorMessage);
        // The back buffer is as wide as CLevel.screenWidth.
        assertEquals(CLevel.screenWidth, GameEngine.backBitmap.getWidth());
        int ticks = GameEngine.tickCounter;
        waitFor(() -> GameEngine.tickCounter > ticks);
    }

    @Test
    public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
        controller = Robolectric.buildActivity(Moorhuhn.class).setup();
        waitFor(() -> GameEngine.tickCounter > 2);
        controller.pause();
        assertTicksStay();
        controller.resume();
        int ticks = GameEngine.tickCounter;
        waitFor(() -> GameEngine.tickCounter > ticks);
    }

    @Test
    public void missingScriptsShowTheErrorAndStopTheLoop() throws Exception {
        controller = Robolectric.buildActivity(Moorhuhn.class).create();
        // the raw resources lose the script file before the engine thread starts
        final Resources raw = GameEngine.resources;
        // Names containing "allscripts" resolve to 0, as if not shipped; every other lookup goes
        // to the real resources.
        GameEngine.resources = new Resources(raw.getAssets(), raw.getDisplayMetrics(), raw.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.contains("allscripts") ? 0 : raw.getIdentifier(name, type, pkg);
            }

            @Override
            public InputStream openRawResource(int id) {
                return raw.openRawResource(id);
            }
        };
        controller.start().resume().visible();
        waitFor(() -> GameEngine.stopped);
        assertTrue(GameEngine.errorMessage.startsWith("Unable to load scripts"));
        assertFalse(Moorhuhn.running);
        assertTicksStay();
        // the view shows the message: white text on black
        Bitmap shown = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
        Moorhuhn.gameEngine.draw(new Canvas(shown));
        // The bottom-right corner is background black, and the scan below looks for any pure white
        // pixel drawn by the text.
        assertEquals(Color.BLACK, shown.getPixel(319, 119));
        boolean text = false;
        for (int x = 0; x < 320 && !text; x++) {
            for (int y = 0; y < 120 && !text; y++) {
                text = shown.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue(text);
    }

    /** Whether the engine view shows the back buffer and nothing else. */
    private static boolean viewShowsBackBuffer() {
        // Copying to ARGB_8888 gives both bitmaps the same pixel format, so equal colours compare
        // as equal ints.
        Bitmap back = GameEngine.backBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap shown = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
        Moorhuhn.gameEngine.draw(new Canvas(shown));
        int[] a = new int[back.getWidth() * back.getHeight()];
        int[] b = new int[a.length];
        back.getPixels(a, 0, back.getWidth(), 0, 0, back.getWidth(), back.getHeight());
        shown.getPixels(b, 0, back.getWidth(), 0, 0, back.getWidth(), back.getHeight());
        return Arrays.equals(a, b);
    }

    private static void assertLoadReports(String report, int level) {
        // A failed load clears running and sets a message, so both are reset before each load and
        // each report is checked on its own.
        Moorhuhn.running = true;
        GameEngine.errorMessage = "";
        CLevel.loadLevel(level, 0);
        assertEquals(report, GameEngine.errorMessage);
    }

    @Test
    public void pauseForTextAndLoadFailuresAsTheScriptsMakeThem() throws Exception {
        // the level names the sprite bank, so its text is loaded too
        CLevel.levelResourceName = "sprites";
        try {
            controller = Robolectric.buildActivity(Moorhuhn.class).setup();
            waitFor(() -> CLevel.loadProgress == 101 && GameEngine.tickCounter > 2);
            // the engine's loop stands still while the test makes the scripts' calls
            controller.pause();
            // pauseFor runs on its own thread, as a script's call would. While it waits, the view
            // shows something other than the back buffer; after it ends, the view shows the back
            // buffer alone.
            Thread script = new Thread(() -> CLevel.pauseFor(1500, "PLEASE WAIT"));
            script.start();
            waitFor(() -> !viewShowsBackBuffer());
            script.join(10000);
            assertTrue(viewShowsBackBuffer());

            // each failed load reports once and throws nothing
            CLevel.tilesetName = "tileset";
            CLevel.mapName = "nosuchmap";
            // Each report names the failing file or step and the loading stage reached: 11 for the
            // map, 5 for the text and 3 for the script data.
            assertLoadReports("Unable to load level data: nosuchmap.bin\nloading stage: 11", 0);
            CLevel.mapName = null;
            CLevel.defaultTextFile = "nosuchtext.txt";
            assertLoadReports("Failed creating text nosuchtext.txt\nloading stage: 5", 0);
            CLevel.defaultTextFile = "text.txt";
            // a level past the script table
            assertLoadReports("reading script data failed.\nloading stage: 3", 99);
            // Resumes the engine loop before the activity is torn down.
            controller.resume();
        } finally {
            CLevel.levelResourceName = null;
            CLevel.defaultTextFile = "text.txt";
        }
    }

    @Test
    public void secondStartInTheSameProcessLoadsTheLevelText() throws Exception {
        CLevel.levelResourceName = "sprites";
        try {
            for (int start = 0; start < 2; start++) {
                if (controller != null) {
                    // Back ends the first start
                    controller.pause().stop().destroy();
                }
                // Reset so the wait below sees this start's own loading reach 101.
                CLevel.loadProgress = 0;
                controller = Robolectric.buildActivity(Moorhuhn.class).setup();
                waitFor(() -> CLevel.loadProgress == 101 && GameEngine.tickCounter > 2);
                // Text 0 of the level is "Hello" after the second start, just as after the first.
                assertEquals("Hello", CLevel.getString(0));
            }
        } finally {
            CLevel.levelResourceName = null;
        }
    }
}
