/*
 * Registers a fake contacts provider, creates the game activity and gives CLevel four text slots,
 * then checks CLevel's contact lists, HMAC, string replacement and vibration. Each test sets the
 * static PhoneContacts.people table before loadContacts sorts the contacts into groups by name.
 * The group, match, copy and search calls then read those groups and write into the text slots,
 * which getString reads back.
 */
package com.Lanberia.Moorhuhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Player;

/** Key/value lists from the phone's contacts, computeHmac, vibrate and replaceAll. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Stands for the phone's contacts: people and, under people/<id>/phones, their numbers. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Static so the provider instance that Robolectric creates sees what a test sets; the
         * empty default answers every query with no rows.
         */
        static String[][] people = {};

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Rows are added whole, so a query must ask for as many columns as a row holds.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] p : people) {
                boolean phones = uri.getPath().endsWith("/phones");
                // Without /phones every person is listed; with it, path segment 1 is the person's
                // id, so people/3/phones yields only the row whose first value is 3.
                if (!phones || uri.getPathSegments().get(1).equals(p[0])) {
                    cursor.addRow(p);
                }
            }
            return cursor;
        }

        /**
         * Only query is used: onCreate reports success and the other methods do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PhoneContacts.class, "contacts");
        Robolectric.buildActivity(Moorhuhn.class).create();
        // four text slots of 19 characters for the results
        CLevel.textBuffer = new char[80];
        CLevel.textEntryOffsets = new int[] {0, 20, 40, 60, 80};
        CLevel.entryWidths = new short[4];
    }

    @Test
    public void contactsAreSortedGroupedFoundAndCounted() {
        PhoneContacts.people = new String[][] {
            {"1", "Anna Berg", "111"}, {"2", "Carl Dahl", "333"}, {"3", "Anna Berg", "222"}};
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Three contacts but two distinct names give two groups.
        assertEquals(2, CLevel.loadContacts(0, 115));
        // the loading screen's thread has ended with the load
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t instanceof Player && !before.contains(t));
        }
        assertEquals(2, CLevel.countGroup(0));
        assertEquals(1, CLevel.countGroup(1));
        assertEquals(-1, CLevel.countGroup(2));
        // Anna Berg's two entries come first in name order, so group 1 starts at entry 2.
        assertEquals(2, CLevel.findGroupStart(1));

        assertTrue(CLevel.findMatch(0, 0, 0));
        assertTrue(CLevel.findMatch(0, 1, 1));
        // The order of values inside a group is not fixed, so both are compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("111", "222")),
                new HashSet<>(Arrays.asList(CLevel.getString(0), CLevel.getString(1))));
        // the group has two values: a third occurrence is not taken from the next group
        assertFalse(CLevel.findMatch(0, 2, 2));
        assertTrue(CLevel.findMatch(1, 0, 2));
        assertEquals("333", CLevel.getString(2));

        // two distinct names from the first group on, with their first values
        assertTrue(CLevel.copyRange(0, 2, 0, 2));
        assertEquals("Anna Berg", CLevel.getString(0));
        assertEquals("Carl Dahl", CLevel.getString(1));
        // Carl has a single value, so his is the one slot with a fixed answer.
        assertEquals("333", CLevel.getString(3));

        // prefix search matches word starts only, case-insensitively on the names
        assertEquals(0, CLevel.countLevelMatches("nna"));
        assertEquals(1, CLevel.countLevelMatches("berg"));
        // After the search only the Anna Berg group is left, still with both values, so there is
        // no group 1.
        assertEquals(2, CLevel.countGroup(0));
        assertEquals(-1, CLevel.findGroupStart(1));
    }

    @Test
    public void emptyContactListGivesNoGroups() {
        PhoneContacts.people = new String[0][];
        assertEquals(0, CLevel.loadContacts(0, 115));
        assertEquals(-1, CLevel.findGroupStart(0));
        assertEquals(-1, CLevel.countGroup(0));
        assertFalse(CLevel.copyRange(0, 1, 0, -1));
    }

    @Test
    public void hmacVibrationAndReplace() {
        // RFC 2104 / RFC 2202 test case 2
        assertEquals("750c783e6ab0b503eaa86e310a5db738",
                CLevel.computeHmac("Jefe", "what do ya want for nothing?"));
        assertEquals("a+b+c", CLevel.replaceAll("a-b-c", "-", "+"));

        Moorhuhn.visible = true;
        assertTrue(CLevel.vibrate(0, 40));
        Vibrator vibrator = (Vibrator) Moorhuhn.instance.getSystemService("vibrator");
        // Asked for 40 ms, the vibrator was started for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Moorhuhn.visible = false;
        assertFalse(CLevel.vibrate(0, 300));
        // visible is static, so it is set back for later tests.
        Moorhuhn.visible = true;
    }
}
