/*
 * Robolectric tests that drive the Moorhuhn activity through its static fields and calls, then
 * check what the platform shadows record. They cover sensor events, the input dialog and browser
 * views on rootLayout, and the options menu built from MenuTable and ObjectTable. They also cover
 * wake locks and window flags, the requested orientation, the user agent, resource lookup and
 * launch intents. Most of this state lives in statics of Moorhuhn and CLevel, so each test sets
 * what it needs, and restore puts back the locale and CLevel.hasSprites. Work posted to the main
 * thread runs only when a test idles the main looper, so checks on views come after idle().
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import unnamed.GameEngine;
import unnamed.MenuTable;
import unnamed.ObjectTable;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * JUnit builds a new instance for each test, so this holds the default locale from before that
     * test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        // In this file only the menu test sets hasSprites to true; clearing it here means later
        // tests start with it false.
        CLevel.hasSprites = false;
    }

    private static void idle() {
        // Runs the main looper tasks due within the next 50 ms of fake time, so dialog, browser
        // and wake-lock changes posted there take effect before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean shown(android.view.View v) {
        // A view counts as shown only when it hangs directly on Moorhuhn.rootLayout; a null view
        // or a detached one gives false.
        return v != null && v.getParent() == Moorhuhn.rootLayout;
    }

    @Test
    public void accelerometerSetsTilt() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        // The shadow has no accelerometer until one is added, and it is added before setup so it
        // exists when the activity registers for it.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(Moorhuhn.class).setup();
        // the activity registered for the accelerometer, which delivers the event
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {3f, 0f, -4f}).build());
        // Each expected value is the reading times -20: 3 gives -60, 0 gives 0 and -4 gives 80.
        assertEquals(-60, Moorhuhn.tiltX);
        assertEquals(0, Moorhuhn.tiltY);
        assertEquals(80, Moorhuhn.tiltZ);
    }

    @Test
    public void inputDialogOkStoresTextCancelDropsIt() {
        Moorhuhn activity = Robolectric.buildActivity(Moorhuhn.class).setup().get();
        // The dialog for slot -7 opens with text 7 minus its trailing '|', so the field shows
        // "42".
        MenuTable.setText(7, "42|");
        // A pending URL with resetPending set is what makes OK open the browser further down.
        CLevel.pendingUrl = "http://127.0.0.1:9/after";
        CLevel.resetPending = true;
        // OK stores into slot -7, where CLevel.getString(-7) reads it back, and style 2 admits
        // digits only.
        Moorhuhn.requestDialog(-7, 2, 0);
        idle();
        assertTrue(shown(Moorhuhn.titleButton) && shown(Moorhuhn.inputField) && shown(Moorhuhn.headerBar));
        assertTrue(shown(Moorhuhn.okButton) && shown(Moorhuhn.cancelButton));
        assertEquals("Ok", Moorhuhn.okButton.getText().toString());
        assertEquals("Cancel", Moorhuhn.cancelButton.getText().toString());
        // Ok sits to the left of Cancel: its right edge is not past Cancel's left edge.
        assertTrue(Moorhuhn.okButton.getRight() <= Moorhuhn.cancelButton.getLeft());
        assertEquals("42", Moorhuhn.inputField.getText().toString());
        // style 2 takes digits only
        Moorhuhn.inputField.setText("");
        // Keys go through dispatchKeyEvent as a keyboard sends them, so the digit filter applies:
        // A is dropped and 5 then 1 give "51".
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_1}) {
            Moorhuhn.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            Moorhuhn.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("51", Moorhuhn.inputField.getText().toString());
        Moorhuhn.okButton.performClick();
        idle();
        assertEquals("51", CLevel.getString(-7));
        assertFalse(Moorhuhn.dialogShowing || shown(Moorhuhn.inputField) || shown(Moorhuhn.cancelButton));
        // the pending page opened
        assertTrue(Moorhuhn.browserOpen && shown(Moorhuhn.webView));
        assertEquals("http://127.0.0.1:9/after", shadowOf(Moorhuhn.webView).getLastLoadedUrl());
        // Closes the browser so the Cancel half starts with no web view shown.
        activity.closeBrowser();
        idle();

        // Same slot with style 0; Cancel must leave the stored "51" as it is and throw away what
        // was typed.
        Moorhuhn.requestDialog(-7, 0, 0);
        idle();
        Moorhuhn.inputField.setText("dropped");
        Moorhuhn.cancelButton.performClick();
        idle();
        assertEquals("51", CLevel.getString(-7));
        assertFalse(Moorhuhn.dialogShowing || shown(Moorhuhn.inputField) || shown(Moorhuhn.okButton));
        // no page pending: no browser
        assertFalse(Moorhuhn.browserOpen);
    }

    @Test
    public void inputDialogFieldReadableHidesPasswordKeepsPackagedLetters() throws Exception {
        ActivityController<Moorhuhn> controller = Robolectric.buildActivity(Moorhuhn.class).setup();
        // the engine thread ends after loading level 0, so it loads no text over ours
        controller.pause();
        // a packaged text as loadText reads it: length, count, offsets, code page bytes
        String codes = CLevel.convertCyrillic("\u0104 \u017c \u0142|");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Header: total length and entry count 1 via writeInt32, then the single entry's offset 0
        // and length via writeInt2.
        CLevel.writeInt32(text, codes.length());
        CLevel.writeInt32(text, 1);
        CLevel.writeInt2(text, 0);
        CLevel.writeInt2(text, codes.length());
        // ISO-8859-1 maps each char below 256 to exactly one byte, so the codes are written
        // unchanged.
        text.write(codes.getBytes("ISO-8859-1"));
        // Installs the package for the current CLevel.levelId; loadText then reads pl.txt from it.
        assertTrue(StoreTest.install(CLevel.levelId, StoreTest.pkg(0, CLevel.levelId, 1, "pl", "pl.txt",
                new String(text.toByteArray(), "ISO-8859-1")), false));
        assertTrue(CLevel.loadText("pl.txt"));
        // Slot 0 shows text 0, the only entry, and 0x10000 is style bit 16.
        Moorhuhn.requestDialog(0, 0x10000, 0);
        idle();
        EditText field = Moorhuhn.inputField;
        assertEquals("\u0104 \u017c \u0142", field.getText().toString());
        // the field's text contrasts with its background, or with the black game behind it
        Drawable back = field.getBackground();
        double fg = Color.luminance(field.getCurrentTextColor());
        double bg = Color.luminance(back instanceof ColorDrawable ? ((ColorDrawable) back).getColor() : Color.BLACK);
        // The contrast ratio of relative luminances, (lighter + 0.05) / (darker + 0.05), must
        // reach 4.5; a background that is not a plain colour counts as black.
        assertTrue((Math.max(fg, bg) + 0.05) / (Math.min(fg, bg) + 0.05) >= 4.5);
        // style bit 16 hides what is typed
        field.setText("");
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // Password fields show the last typed character briefly. Two seconds of fake time lets it
        // turn into a bullet as well, so the layout shows two U+2022 while the text stays "ab".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("ab", field.getText().toString());
        assertEquals("\u2022\u2022", field.getLayout().getText().toString());
    }

    @Test
    public void browserShowsBackGoesToItMenuCancelCloses() {
        ActivityController<Moorhuhn> controller = Robolectric.buildActivity(Moorhuhn.class).setup();
        Moorhuhn activity = controller.get();
        // openBrowser shows Moorhuhn.webView on rootLayout and sets browserOpen once the main
        // looper has run.
        activity.openBrowser("http://127.0.0.1:9/a");
        idle();
        android.webkit.WebView web = Moorhuhn.webView;
        assertTrue(Moorhuhn.browserOpen && shown(web));
        web.loadUrl("http://127.0.0.1:9/b");
        // With history to go back to, Back steps the web view back once and does not finish the
        // activity.
        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // While the browser is open, the options menu holds a single Cancel item.
        assertEquals(1, menu.size());
        assertEquals("Cancel", menu.getItem(0).getTitle().toString());
        // Selecting Cancel returns true and, after idling, detaches the web view and clears
        // browserOpen.
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        idle();
        assertFalse(Moorhuhn.browserOpen);
        assertNull(web.getParent());
        // a URL for the system browser goes out as a view intent
        CLevel.openUrl("http://127.0.0.1:9/c");
        // The application shadow records started activities; the next one is the view intent that
        // openUrl sent.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("http://127.0.0.1:9/c", sent.getDataString());
    }

    @Test
    public void menuTableGivesEntriesAndSelectionReachesGame() {
        Moorhuhn activity = Robolectric.buildActivity(Moorhuhn.class).setup().get();
        // objects 1 top menu, 2 its menu, 3 item array, 4 and 5 items, 6 and 7 names, 8 an icon
        int[] table = new int[91];
        table[86] = 0; table[87] = 0; table[85] = 1; table[84] = 2;
        table[88] = 3; table[89] = 4; table[90] = 5; table[14] = 6;
        table[3] = 1; table[4] = 2;
        // Each object i owns a ten-slot record in data that starts at index[i] = 10 * i, so object
        // 4 occupies data[40..49].
        int[] data = new int[90];
        int[] index = new int[9];
        for (int i = 0; i < index.length; i++) {
            index[i] = 10 * i;
        }
        data[0] = 1;
        data[10] = 2;
        data[21] = 2; data[22] = 3;
        data[30] = 4; data[31] = 5;
        // Item 4 has name object 6 at offset 3 and id 17 at offset 5; item 5 on the next line adds
        // icon object 8 at offset 4 and value 23 at offset 5.
        data[43] = 6; data[45] = 17;
        data[53] = 7; data[54] = 8; data[55] = 23;
        // Names 6 and 7 hold -11 and -12 at offset 6, which select texts 11 and 12 set below; the
        // menu shows those texts without '|'.
        data[66] = -11; data[76] = -12;
        data[81] = 6; data[82] = 4;
        // These tables are static fields, so assigning them replaces whatever an earlier test left
        // there.
        MenuTable.table = table;
        ObjectTable.data = data;
        ObjectTable.index = index;
        MenuTable.setText(11, "Help|");
        MenuTable.setText(12, "About|");
        CLevel.hasSprites = true;
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertEquals("Help", menu.getItem(0).getTitle().toString());
        assertEquals(17, menu.getItem(0).getItemId());
        assertEquals("About", menu.getItem(1).getTitle().toString());
        assertNotNull(menu.getItem(1).getIcon());
        // Selecting item 5 returns false and hands 23, the value at offset 5 of its record, to
        // CLevel.selectedItem.
        assertFalse(activity.onOptionsItemSelected(menu.getItem(1)));
        assertEquals(23, CLevel.selectedItem);
    }

    @Test
    public void screenDimBrightAndFullScreen() throws Exception {
        ActivityController<Moorhuhn> controller = Robolectric.buildActivity(Moorhuhn.class).setup();
        // the game starts full screen
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The effect on the locks is checked only after idle() has let the main looper run.
        Moorhuhn.setScreenDimmed(true);
        idle();
        // held once while in front, so pausing lets the screen go
        controller.pause();
        // Pausing releases the held dim lock, and resuming takes it again.
        assertFalse(Moorhuhn.dimWakeLock.isHeld());
        controller.resume();
        assertTrue(Moorhuhn.dimWakeLock.isHeld());
        Moorhuhn.setScreenDimmed(false);
        idle();
        // Undimming sets keepScreenOn on the engine view and swaps the dim lock for the bright
        // one.
        assertTrue(Moorhuhn.gameEngine.getKeepScreenOn());
        assertTrue(Moorhuhn.brightWakeLock.isHeld() && !Moorhuhn.dimWakeLock.isHeld());
        // dimmed from the engine thread, only the dim lock stays held
        Thread engine = new Thread(() -> Moorhuhn.setScreenDimmed(true));
        engine.start();
        engine.join();
        idle();
        assertTrue(Moorhuhn.dimWakeLock.isHeld() && !Moorhuhn.brightWakeLock.isHeld());
        assertFalse(Moorhuhn.gameEngine.getKeepScreenOn());
        // onCreate's setWindowed(false) is what sets the flag
        Moorhuhn.setWindowed(true);
        flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Moorhuhn.setWindowed(false);
        flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void setOrientationRequestsWhatItsCommentSays() {
        Moorhuhn activity = Robolectric.buildActivity(Moorhuhn.class).setup().get();
        Moorhuhn.setOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Moorhuhn.setOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // With sensorOrientation set, landscape becomes SENSOR_LANDSCAPE; the flag is cleared
        // before the assert so it is false for later tests even if the check fails.
        CLevel.sensorOrientation = true;
        Moorhuhn.setOrientation(true);
        CLevel.sensorOrientation = false;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void userAgentCarriesReleaseLanguageModel() {
        // Only create is needed, since getUserAgent is called directly.
        Robolectric.buildActivity(Moorhuhn.class).create();
        ShadowBuild.setModel("Tablet T1");
        Locale.setDefault(Locale.GERMANY);
        // userAgent is nulled before and after each call, so every call builds the string from the
        // current locale and model.
        Moorhuhn.userAgent = null;
        String ua = Moorhuhn.getUserAgent();
        Moorhuhn.userAgent = null;
        // Locale.GERMANY appears as "de-de": language and country in lower case, joined by '-'.
        assertTrue(ua, ua.contains("Android " + Build.VERSION.RELEASE + "; de-de; Tablet T1"));
        // a language without a country
        Locale.setDefault(Locale.FRENCH);
        ua = Moorhuhn.getUserAgent();
        Moorhuhn.userAgent = null;
        assertTrue(ua, ua.contains("; fr; Tablet T1"));
    }

    @Test
    public void openResourceStreamNameSchemeFallbacksAndFiles() throws Exception {
        Moorhuhn activity = Robolectric.buildActivity(Moorhuhn.class).create().get();
        // a shipped raw resource by the name scheme
        InputStream header = activity.openResourceStream("/cemask.bin");
        assertNotNull(header);
        header.close();
        // "'" is dropped also from a name with a suffix
        assertNotNull(activity.openResourceStream("/te'xt.txt"));
        // language, then "en", from resources that hold only those
        final Map<String, String> raw = new HashMap<String, String>();
        // The keys show the name scheme: "r", then the base name, the language, and the extension
        // without its dot. For example, "/level.dat" in German gives rlevel_dedat.
        raw.put("com.Lanberia.Moorhuhn:raw/rlevel_dedat", "de");
        raw.put("com.Lanberia.Moorhuhn:raw/rhelp_entxt", "en");
        raw.put("com.Lanberia.Moorhuhn:raw/rpre_xbin", "asset");
        final String[] names = raw.keySet().toArray(new String[0]);
        Resources real = GameEngine.resources;
        GameEngine.resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // An unknown name gives indexOf -1 plus 1, that is 0, which openRawResource turns
                // into NotFoundException.
                return java.util.Arrays.asList(names).indexOf(name) + 1;
            }

            @Override
            public InputStream openRawResource(int id) {
                if (id == 0) {
                    throw new Resources.NotFoundException();
                }
                return new ByteArrayInputStream(raw.get(names[id - 1]).getBytes());
            }
        };
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", new String(activity.openResourceStream("/level.dat").readAllBytes()));
            assertEquals("en", new String(activity.openResourceStream("/help.txt").readAllBytes()));
            // There is no entry for "none" in de or en, so the result is null and no exception is
            // thrown.
            assertNull(activity.openResourceStream("/none.txt"));
            Moorhuhn.assetPrefix = "pre_";
            // openAssetStream puts assetPrefix after the "r" and adds no language, so "/x.bin"
            // becomes rpre_xbin.
            assertEquals("asset", new String(activity.openAssetStream("/x.bin").readAllBytes()));
        } finally {
            // Both values are static, so finally restores them even when an assert fails.
            Moorhuhn.assetPrefix = "";
            GameEngine.resources = real;
        }
        // '#' reads a file path
        File file = File.createTempFile("res", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("file".getBytes());
        }
        assertEquals("file", new String(activity.openResourceStream("#" + file.getPath()).readAllBytes()));
        // A path with no file behind it also gives null.
        assertNull(activity.openResourceStream("#" + file.getPath() + ".missing"));
        file.delete();
    }

    @Test
    public void intentDataBecomesLaunchUrl() {
        ActivityController<Moorhuhn> controller = Robolectric.buildActivity(Moorhuhn.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/start"))).create();
        assertEquals("http://127.0.0.1:9/start", Moorhuhn.launchUrl);
        // A later intent delivered through onNewIntent replaces launchUrl.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/next")));
        assertEquals("http://127.0.0.1:9/next", Moorhuhn.launchUrl);
    }

    @Test
    public void exitAppFinishesAndEndsTheProcess() {
        Moorhuhn activity = Robolectric.buildActivity(Moorhuhn.class).create().get();
        SecurityManager old = System.getSecurityManager();
        // checkExit throws, which turns System.exit into a SecurityException that carries the
        // status; checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Moorhuhn.exitApp();
            // Getting here would mean exitApp returned without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Puts the previous manager back so the test process can exit normally.
            System.setSecurityManager(old);
        }
        // finish ran before the exit attempt, and instance still points at this activity.
        assertTrue(activity.isFinishing());
        assertSame(activity, Moorhuhn.instance);
    }
}
