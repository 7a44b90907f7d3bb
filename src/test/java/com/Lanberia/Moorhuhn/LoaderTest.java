/*
 * Starts the loader activity Main and checks the status codes ChartboostActivity reports as
 * interstitials and more-apps screens are shown and dismissed with Back. It then checks
 * FontStuff's font slots: measuring and drawing white text into a pixel array, bad slots giving 0,
 * a full table giving -1 and a size search that must end.
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes Robolectric draw real pixels, which the text pixel and ink checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {

    @Test
    public void startCachesHomeScreenAndBackDismissesInterstitial() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ChartboostActivity.showInterstitial("Home Screen");
        // Status 0 right after setup: the home screen location was already cached when the
        // activity started.
        assertEquals(0, ChartboostActivity.getStatus());
        controller.get().onBackPressed();
        assertEquals(-1, ChartboostActivity.getStatus());
        // Back closes the ad and gives -1 but leaves the activity running.
        assertTrue(!controller.get().isFinishing());
        // dismissal cached the location again
        ChartboostActivity.showInterstitial("Home Screen");
        assertEquals(0, ChartboostActivity.getStatus());
    }

    @Test
    public void moreAppsReportThroughDelegate() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ChartboostActivity.showMoreApps("Level End");
        // Level End was never cached, so the status is 2, unlike Home Screen's 0.
        assertEquals(2, ChartboostActivity.getStatus());
        ChartboostActivity.showMoreApps("Home Screen");
        assertEquals(0, ChartboostActivity.getStatus());
        controller.get().onBackPressed();
        assertEquals(-2, ChartboostActivity.getStatus());
        // no ad on screen: Back finishes the activity
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void fontStuffMeasuresAndDrawsText() throws Exception {
        int slot = FontStuff.createFont(20, false, false);
        assertTrue(slot >= 0);
        int shortWidth = FontStuff.getTextWidth(slot, "ab");
        assertTrue(shortWidth > 0 && FontStuff.getTextWidth(slot, "abcdef") > shortWidth);
        int[] pixels = new int[64 * 24];
        // The call returns 64, the width passed in.
        assertEquals(64, FontStuff.getTextPixels(slot, "HH", pixels, 64, 24));
        boolean white = false;
        for (int p : pixels) {
            white |= p == Color.WHITE;
        }
        assertTrue(white);
        assertEquals(0, FontStuff.getTextWidth(99, "ab"));
        assertEquals(0, FontStuff.getTextPixels(99, "ab", pixels, 64, 24));
        // a bold font draws more ink than a plain one
        int[] bold = new int[64 * 24];
        FontStuff.getTextPixels(FontStuff.createFont(20, true, false), "HH", bold, 64, 24);
        assertTrue(ink(bold) > ink(pixels));
        for (int i = 0; i < 100; i++) {
            FontStuff.createFont(12, false, false);
        }
        // Two 20-point fonts plus a hundred more fill the table, so the next create gives -1.
        assertEquals(-1, FontStuff.createFont(12, false, false));
        for (int i = 0; i < 100; i++) {
            FontStuff.releaseSystemFont(i);
        }
        // a size that no text size gives ends the search
        Thread search = new Thread(() -> FontStuff.releaseSystemFont(FontStuff.createFont(-1, false, false)));
        search.start();
        search.join(10000);
        assertFalse(search.isAlive());
    }

    /**
     * Total alpha over all pixels, a measure of how much was drawn.
     */
    private static int ink(int[] pixels) {
        int sum = 0;
        for (int p : pixels) {
            sum += Color.alpha(p);
        }
        return sum;
    }
}
