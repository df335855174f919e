/*
 * Exercises TUDBUtilityFunctions against a real SQLite file holding a Segment table and a Session
 * table. File size checks grow the database file on disk and count the local broadcasts they send:
 * the soft limit returns true and is reported once, while the hard limit returns false and is
 * reported on every call. Limit setters must reject out-of-range values and keep the old limit.
 * The remaining tests cover row insertion, reading, counting, deletion, clearing and renumbering,
 * using explicit ids so results can be checked exactly.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TUDBUtilityFunctionsTest {

    /**
     * Sizes below are whole mebibytes; the defaults the tests expect are 5 * MB soft and 8 * MB
     * hard.
     */
    private static final long MB = 1024L * 1024L;
    private static final String DB_NAME = "test.db";

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The flag is static and outlives a test, so it is cleared here; otherwise an earlier
        // soft-limit warning would suppress the one softLimitIsBroadcastOnce expects.
        TUDBUtilityFunctions.setPrewarnedOfFileSize(false);
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE Segment (_id INTEGER PRIMARY KEY AUTOINCREMENT, AID INTEGER, SG0 INTEGER,"
                + " SG1 REAL, SG2 INTEGER, SG3 REAL, SG4 INTEGER, SG5 INTEGER, SG6 REAL, SG7 REAL)");
        db.execSQL("CREATE TABLE Session (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    private long insertSegment(final int assetId) {
        // Maps assetId to AID and 1000 * assetId to SG0, then fills SG1 to SG7 in order, so asset
        // 9 gets SG0 9000, as checked for row 3.
        return TUDBUtilityFunctions.insertTitle(db, TUDBUtilityFunctions.createContentValues(assetId, 1000L * assetId,
                1.5, 2, 3.5, 4, 5, 6.5, 7.5), "Segment", TUDBUtilityFunctions.TAG);
    }

    /**
     * Uses an explicit _id so tests can place rows out of order or with gaps.
     */
    private void insertRow(final String table, final long id) {
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        db.insertOrThrow(table, null, values);
    }

    private String ids(final String table) {
        final StringBuilder ids = new StringBuilder();
        final Cursor cursor = db.rawQuery("SELECT _id FROM " + table + " ORDER BY _id", null);
        while (cursor.moveToNext()) {
            // Builds a comma-joined list in ascending id order, such as "1,2", or "" for an empty
            // table.
            ids.append(ids.length() == 0 ? "" : ",").append(cursor.getLong(0));
        }
        cursor.close();
        return ids.toString();
    }

    // File size limits

    private List<Boolean> listenForLimitBroadcasts() {
        final List<Boolean> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context receiverContext, final Intent intent) {
                // Records false when the extra is absent, so a soft-limit broadcast and a missing
                // extra look the same here.
                received.add(intent.getBooleanExtra(TUSDKCallbacks.getMaximumDBFileSizeLimitExceeded_Extra(), false));
            }
        }, new IntentFilter(TUSDKCallbacks.getMaximumDBFileSizeLimitExceeded_Action()));
        return received;
    }

    private boolean checkWithFileOf(final long size) throws Exception {
        final RandomAccessFile file = new RandomAccessFile(context.getDatabasePath(DB_NAME), "rw");
        // Grows or shrinks the database file to exactly the given length so the check sees that
        // size.
        file.setLength(size);
        file.close();
        final boolean result = TUDBUtilityFunctions.checkFileSizeLimitReached(context, DB_NAME, new TUDBUtilityFunctions());
        // LocalBroadcastManager delivers through the main looper, so it is drained before the
        // caller inspects the received list.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void softLimitIsBroadcastOnce() throws Exception {
        final List<Boolean> received = listenForLimitBroadcasts();
        // 6 MB lies between the default soft (5 MB) and hard (8 MB) limits, so the call returns
        // true and broadcasts false.
        assertTrue(checkWithFileOf(6 * MB));
        assertEquals(List.of(false), received);
        // The repeat returns true again but adds no broadcast, because the warning was already
        // given.
        assertTrue(checkWithFileOf(6 * MB));
        assertEquals(List.of(false), received);
    }

    @Test
    public void hardLimitIsBroadcastOnEveryCall() throws Exception {
        final List<Boolean> received = listenForLimitBroadcasts();
        // At 8 MB the hard limit is already reached, so the check returns false and broadcasts
        // true on each call.
        assertFalse(checkWithFileOf(8 * MB));
        assertFalse(checkWithFileOf(9 * MB));
        assertEquals(List.of(true, true), received);
    }

    @Test
    public void limitSettersRejectValuesOutOfBoundsAndKeepTheOldValue() throws Exception {
        final TUDBUtilityFunctions limits = new TUDBUtilityFunctions();
        // Both values lie outside the range the setter accepts; after each rejection the default 8
        // MB must remain.
        for (final long hard : new long[]{7 * MB, 17 * MB}) {
            try {
                limits.setHardFileSizeLimitation(hard);
                fail("hard limit " + hard);
            } catch (final TUException expected) {
                assertEquals(8 * MB, limits.getHardFileSizeLimitation());
            }
        }
        // 4 MB is below the accepted soft range and 9 MB is above the default hard limit; the
        // default 5 MB must remain.
        for (final long soft : new long[]{4 * MB, 9 * MB}) {
            try {
                limits.setSoftFileSizeLimitation(soft);
                fail("soft limit " + soft);
            } catch (final TUException expected) {
                assertEquals(5 * MB, limits.getSoftFileSizeLimitation());
            }
        }
        limits.setHardFileSizeLimitation(12 * MB);
        limits.setSoftFileSizeLimitation(10 * MB);
        try {
            // With soft at 10 MB, a hard limit of 9 MB would fall under it, so it is refused and
            // 12 MB stays.
            limits.setHardFileSizeLimitation(9 * MB);
            fail("hard limit under the soft one");
        } catch (final TUException expected) {
            assertEquals(12 * MB, limits.getHardFileSizeLimitation());
        }
    }

    // Database jobs

    @Test
    public void insertTitleGivesIdsInTurnAndZeroForAMissingTable() {
        assertEquals(1, insertSegment(7));
        final TUDBUtilityFunctions functions = new TUDBUtilityFunctions();
        // The instance overload takes its arguments in a different order but draws on the same
        // AUTOINCREMENT sequence, so it gets id 2.
        assertEquals(2, functions.insertTitle(TUDBUtilityFunctions.createContentValues(8, 1L, 0, 0, 0, 0, 0, 0, 0), db, "Segment"));
        assertEquals(3, insertSegment(9));

        final Cursor row = db.rawQuery("SELECT AID, SG0, SG1, SG2, SG3, SG4, SG5, SG6, SG7 FROM Segment WHERE _id = 3", null);
        row.moveToFirst();
        assertEquals(9, row.getInt(0));
        assertEquals(9000L, row.getLong(1));
        assertEquals(1.5, row.getDouble(2), 0);
        assertEquals(2, row.getInt(3));
        assertEquals(3.5, row.getDouble(4), 0);
        assertEquals(4, row.getInt(5));
        assertEquals(5, row.getInt(6));
        assertEquals(6.5, row.getDouble(7), 0);
        assertEquals(7.5, row.getDouble(8), 0);
        row.close();

        // Both overloads report a failed insert into a table that does not exist as 0 rather than
        // throwing.
        assertEquals(0, TUDBUtilityFunctions.insertTitle(db, new ContentValues(), "Missing", TUDBUtilityFunctions.TAG));
        assertEquals(0, functions.insertTitle(new ContentValues(), db, "Missing"));
    }

    @Test
    public void readsRowsInIdOrderAndRangesWithBothEnds() {
        // Rows are inserted out of id order so the reads below prove they come back sorted by _id.
        insertRow("Session", 3);
        insertRow("Session", 1);
        insertRow("Session", 2);
        insertRow("Session", 4);

        final String[][] all = TUDBUtilityFunctions.getCursorData(TUDBUtilityFunctions.getAllData(db, "Session"));
        // The unset name column comes back as null in each row's second slot.
        assertArrayEquals(new String[][]{{"1", null}, {"2", null}, {"3", null}, {"4", null}}, all);
        assertNull(TUDBUtilityFunctions.getAllData(db, "Missing"));

        // Bounds 2 and 3 are both included, giving two rows.
        final String[][] range = TUDBUtilityFunctions.getCursorData(TUDBUtilityFunctions.getCursorBasedOnIdRange(db, "Session", 2, 3));
        assertArrayEquals(new String[][]{{"2", null}, {"3", null}}, range);

        assertArrayEquals(new String[]{"_id", "name"}, TUDBUtilityFunctions.getColumnNames(db, "Session"));
    }

    @Test
    public void countsRowsAndIdsAndTellsAnEmptyDatabase() {
        // 1 means tables exist but hold no rows, 0 means some row exists, and -1 (checked below)
        // means there are no tables.
        assertEquals(1, TUDBUtilityFunctions.isDbEmpty(db));
        for (int i = 1; i <= 5; i++) {
            insertSegment(i);
        }
        assertEquals(0, TUDBUtilityFunctions.isDbEmpty(db));
        // Removing ids 3 and 4 leaves three rows while the highest id stays 5, separating the row
        // count from the id-based count.
        db.delete("Segment", "_id IN (3, 4)", null);
        assertEquals(3, TUDBUtilityFunctions.getTotalCount(db, "Segment"));
        assertEquals(5, TUDBUtilityFunctions.getTotalCountBasedOnId(db, "Segment"));
        assertEquals(5, TUDBUtilityFunctions.getLastRecordPkey(db, "Segment"));

        final SQLiteDatabase noTables = SQLiteDatabase.openDatabase(context.getDatabasePath("empty.db").getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        assertEquals(-1, TUDBUtilityFunctions.isDbEmpty(noTables));
        noTables.close();
    }

    @Test
    public void deleteLastTableRowRemovesOnlyTheHighestId() {
        insertSegment(1);
        insertSegment(2);
        insertSegment(3);
        // Only id 3, the highest, is removed; a missing table returns false.
        assertTrue(TUDBUtilityFunctions.deleteLastTableRow(db, "Segment"));
        assertEquals("1,2", ids("Segment"));
        assertFalse(TUDBUtilityFunctions.deleteLastTableRow(db, "Missing"));
    }

    @Test
    public void clearDatabaseEmptiesTablesKeepsTheNewestSessionAndResetsSequences() {
        for (int i = 1; i <= 3; i++) {
            insertSegment(i);
            insertRow("Session", i);
        }
        TUDBUtilityFunctions.clearDatabase(db, false, false);
        assertEquals("", ids("Segment"));
        assertEquals("", ids("Session"));
        // The next id is 4, so clearing with both flags false empties the tables but keeps the
        // sequence.
        assertEquals(4, insertSegment(4));

        insertRow("Session", 5);
        insertRow("Session", 6);
        // With both flags true, Session keeps only its highest id (6), and the Segment sequence
        // restarts so the next insert gets id 1.
        TUDBUtilityFunctions.clearDatabase(db, true, true);
        assertEquals("", ids("Segment"));
        assertEquals("6", ids("Session"));
        assertEquals(1, insertSegment(1));
    }

    @Test
    public void resetSqliteSequenceAndPkeyForTableRenumbersIds() {
        // Gapped ids 2, 5 and 9 are renumbered to 1, 2, 3, and the sequence is set so the
        // following insert gets 4.
        insertRow("Segment", 2);
        insertRow("Segment", 5);
        insertRow("Segment", 9);
        assertTrue(TUDBUtilityFunctions.resetSqliteSequenceAndPkeyForTable(db, "Segment"));
        assertEquals("1,2,3", ids("Segment"));
        assertEquals(4, insertSegment(4));
        assertFalse(TUDBUtilityFunctions.resetSqliteSequenceAndPkeyForTable(db, "Missing"));
    }
}
