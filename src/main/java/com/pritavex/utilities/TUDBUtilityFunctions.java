/*
 * Wraps routine SQLite work for the app's database: inserting rows, reading tables into cursors or
 * string grids, counting and deleting rows, clearing tables and renumbering _id keys. Size checks
 * compare the database file's length with a soft and a hard threshold held per instance and report
 * each crossing as a local broadcast. The flag that keeps the soft warning to a single broadcast
 * is static, so all instances share it until setPrewarnedOfFileSize resets it. Most helpers are
 * static and take an open SQLiteDatabase; a TUDBUtilityFunctions instance is needed only where the
 * thresholds are read or set.
 */
package com.pritavex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class TUDBUtilityFunctions {

    private static final String ASSET_ID = "AID";
    protected static final String DATABASE_TABLE = "Segment";
    /**
     * Column keys of the Segment table; createContentValues writes one value under each of them.
     */
    private static final String DURATION_WATCHED = "SG6";
    private static final String INDICATED_BITRATE = "SG1";
    private static final String KEY_ROWID = "_id";
    private static final String NUMBER_OF_DROPPED_FRAMES = "SG5";
    private static final String NUMBER_OF_SEGMENTS = "SG2";
    private static final String NUMBER_OF_STALLS = "SG4";
    private static final String OBSERVED_BITRATE = "SG7";
    private static final String SEGMENT_DURATION = "SG3";
    private static final String SEQField = "SEQ";
    protected static final String TAG = "TM_DBTABLE_Segment";
    private static final String TIMESTAMP = "SG0";
    private static final String sequenceTable = "SQLITE_SEQUENCE";
    private static final String LIMITATION_OUT_OF_BOUNDS = "Specified value is below minimum or above maximum threshold. See the Documentation for help.";

    /**
     * Shared by every instance, so once any check has sent the soft warning, no later check sends
     * it again until this is set back to false.
     */
    private static boolean prewarnedOfFileSize=false;
    // 5 MB
    private final long minSoftFileLimitation=5242880L;
    // 8 MB
    private final long minHardFileLimitation=8388608L;
    // 10 MB
    private final long maxSoftFileLimitation=10485760L;
    // 16 MB
    private final long maxHardFileLimitation=16777216L;
    /**
     * The working thresholds start at the lower bounds: 5242880 bytes (5 MB) soft and 8388608
     * bytes (8 MB) hard.
     */
    private long softFileLimitation=minSoftFileLimitation;
    private long hardFileLimitation=minHardFileLimitation;


//Constructor
    public TUDBUtilityFunctions() {
        softFileLimitation=minSoftFileLimitation;
        hardFileLimitation=minHardFileLimitation;
    }
    /**
     * Local broadcasts reach only receivers registered in this app's process; the boolean extra is
     * true for the hard limit and false for the soft one.
     */
    private static void broadcastFileLimitReached(final Context context, final boolean isHardFileLimit){
        final Intent intent = new Intent();
        intent.setAction(TUSDKCallbacks.getMaximumDBFileSizeLimitExceeded_Action());
        intent.putExtra(TUSDKCallbacks.getMaximumDBFileSizeLimitExceeded_Extra(),isHardFileLimit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * Returns false only when the hard limit is reached, and true otherwise. With the default
     * limits, a 9 MB file broadcasts the hard warning and returns false on every call. A 6 MB file
     * broadcasts the soft warning on the first call only and returns true each time.
     */
    public static boolean checkFileSizeLimitReached(final Context context, final String dbFileName, final TUDBUtilityFunctions utilityFunctions){
    	
        // A missing database file has length 0, so it never trips either limit.
        final long fileSize=returnFileSize(context, dbFileName);
        //if the file size exceeds the hard file size limitation, broadcast it and return false
        boolean returnValue=true;
        // The hard limit is tested first, so a file above both limits produces only the hard
        // broadcast.
        if(fileSize>=utilityFunctions.getHardFileSizeLimitation()){
            broadcastFileLimitReached(context, true);
            returnValue=false;
        }
        //the soft limitation is only broadcast once
        else if((fileSize>=utilityFunctions.getSoftFileSizeLimitation()) && !prewarnedOfFileSize ){
            broadcastFileLimitReached(context, false);
            // Setting the flag after the broadcast keeps later soft crossings silent.
            setPrewarnedOfFileSize(true);
            returnValue=true;
        }
        return returnValue;
    }
    
   /**
    * Clears the tables and optionally your **Session** table.
    * 
    * @param clearSequence Clears the sequence.
    * @param keepSession Clears your session table with the exception of the most recent entry.
    */
    public static void clearDatabase(final SQLiteDatabase db, final boolean clearSequence, final boolean keepSession){
        // The list of tables is read before any deletion, and the cursor is closed only after the
        // loop has run.
        final Cursor tables=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // Deleting from sqlite_sequence restarts AUTOINCREMENT numbering. The table exists only
        // once an AUTOINCREMENT table has been created, so the exception from a missing table is
        // ignored.
        if(clearSequence){
            try{
                db.delete("sqlite_sequence", null, null);
            }catch(final Exception sqLiteSequenceDoesntExist){
                //Do nothing
            }
        }
        if(tables.moveToFirst()){
            while(!tables.isAfterLast()){
                
                final String name=tables.getString(0);
                // With keepSession, the Session table keeps only its row with the highest _id. The
                // name is matched without regard to case.
                if (keepSession && name.equalsIgnoreCase("Session")) {
                    final Cursor countOfRows = db.rawQuery("SELECT MAX("+KEY_ROWID+") FROM " + name, null);
                    countOfRows.moveToNext();
                    final int lastIdForSessionTable = countOfRows.getInt(0);
                    countOfRows.close();
                    db.delete(name, KEY_ROWID+" != "+lastIdForSessionTable, null);
                    Log.v("Session table", "cleared");
                } else if(!name.equals("android_metadata") && !name.equals("sqlite_sequence")){

                    // android_metadata and sqlite_sequence are left alone here; sqlite_sequence is
                    // cleared only through clearSequence.
                    db.delete(name, null, null);
                }
                tables.moveToNext();
                
            }
        }
        tables.close();
    }

    /**
     * Builds the values of a single segment row.
     */
    static protected ContentValues createContentValues(final int assetId, final long timestamp,
        final double indicatedBitrate,
        final int segmentCount,
        final double segmentDuration,

        final int stallCount,
        final int droppedFrames,
        final double watchDuration,
        final double observedBitrate) {
        final ContentValues values=new ContentValues();
        values.put(ASSET_ID, assetId);
        values.put(TIMESTAMP, timestamp);
        values.put(INDICATED_BITRATE, indicatedBitrate);
        values.put(NUMBER_OF_SEGMENTS, segmentCount);
        values.put(SEGMENT_DURATION, segmentDuration);
        values.put(NUMBER_OF_STALLS, stallCount);
        values.put(NUMBER_OF_DROPPED_FRAMES, droppedFrames);
        values.put(DURATION_WATCHED, watchDuration);
        values.put(OBSERVED_BITRATE, observedBitrate);
        
        return values;
    }
    /**
     * Removes the row with the highest _id. On an empty table the subquery is NULL, nothing is
     * deleted, and the method still returns true; it returns false only if execSQL throws.
     */
    public static boolean deleteLastTableRow(final SQLiteDatabase db, final String tableName) {
        String sql = "DELETE FROM " + tableName
                + " WHERE _id = (SELECT MAX(_id) FROM " + tableName + ")" ;
        boolean success = false;
        try{
            db.execSQL(sql);
            success = true;
        }catch(final Exception e){
            
        }
        return success;

    }
    /**
     * The row for the table is removed from sqlite_sequence. SQLite then numbers the next
     * AUTOINCREMENT insert from the largest _id still present, plus one.
     */
    private static void deleteSqliteSequenceEntry(final SQLiteDatabase db, final String tableName, final int newSequenceValue) {

        try{
            db.delete(sequenceTable, "NAME = ?", new String[]{tableName});
        }catch(final SQLException sqLiteSequenceDoesntExist){
            // No AUTOINCREMENT table has created sqlite_sequence yet, so there is no entry to drop.
        }

    }
    /**
     * Returns null instead of throwing when the query fails, so callers must check the result
     * before they use it.
     */
    public static Cursor getAllData(final SQLiteDatabase db,final String tablename) throws SQLException  {
    
        final String selectQuery="SELECT "+tablename+".* FROM "+tablename+" ORDER BY _id";
        Cursor cursor = null;
        try {

            cursor=db.rawQuery(selectQuery, null);
        } catch (final SQLException sqllE) {

            Log.w(tablename, "Error Message: " + sqllE.getMessage() + " Cause: " + sqllE.getCause());

        }
        
        return cursor;
        
    }
    
   /**
    * @param db SQLite database
    * @param tableName Table name
    * @return The column names for the specified table
    */
    public static String[] getColumnNames(final SQLiteDatabase db,final String tableName) { 
        
        String[] columnNames=null;
            final Cursor ptrToRow = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 1", null);
            
            columnNames = ptrToRow.getColumnNames(); 
            
            ptrToRow.close();
            
            return columnNames;
            
    }
    /**
     * BETWEEN includes both ends, so startingId 3 and endingId 5 select ids 3, 4 and 5 in
     * ascending order. The result is null if the query fails.
     */
    public static Cursor getCursorBasedOnIdRange(final SQLiteDatabase db, final String tablename, final int startingId, final int endingId) {
        final String selectQuery="SELECT "+tablename+".* FROM "+tablename+" WHERE _id BETWEEN "+startingId+" AND "+endingId+"  ORDER BY _id";
        Cursor cursor = null;
        try {

            cursor=db.rawQuery(selectQuery, null);
        } catch (final SQLException sqllE) {

            Log.w(tablename, "Error Message: " + sqllE.getMessage() + " Cause: " + sqllE.getCause());

        }
        return cursor;
    }

    /**
     * Copies each cell as a string into a rows × columns grid and then closes the cursor. Reading
     * starts from the first row whatever the cursor's position was on entry.
     */
    public static String[][] getCursorData(final Cursor cursor){
        String[][] data=null;
        try {
            final int columns = cursor.getColumnCount();
            final int rows = cursor.getCount();
            cursor.moveToFirst();
            data = new String[rows][columns];
            for(int i=0;i<rows;i++){
                for(int j=0;j<columns;j++){

                    data[i][j]=cursor.getString(j);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }catch(final Exception e){
            Log.w("Error", "Error Message: " + e.getMessage() + " Cause: " + e.getCause());
        }
        return data;
    }

    /**
     * Returns the highest _id, which is not a row count. The MAX of an empty table is NULL.
     */
    public static int getLastRecordPkey(final SQLiteDatabase db, final String tableName) {
        String SQL = "SELECT MAX("+KEY_ROWID+") FROM " + tableName;
        final Cursor countOfRows = db.rawQuery(SQL, null);
        countOfRows.moveToNext();
        final int lastId = countOfRows.getInt(0);
        countOfRows.close();
        return lastId;
    }

    /**
     * Counts the rows with COUNT(*). After deletions this differs from getTotalCountBasedOnId:
     * rows with ids 1, 2 and 5 give 3 here and 5 there.
     */
    public static int getTotalCount(final SQLiteDatabase db, final String tableName) {
        String SQL = "SELECT COUNT(*) FROM "+tableName;
        final Cursor countOfRows=db.rawQuery(SQL, null);
        countOfRows.moveToNext();
        final int rowCount=countOfRows.getInt(0);
        countOfRows.close();
        return rowCount;
    }
    public static int getTotalCountBasedOnId(final SQLiteDatabase db, final String tableName) {
        String SQL = "SELECT MAX("+KEY_ROWID+") FROM "+tableName;
        final Cursor countOfRows=db.rawQuery(SQL, null);
        countOfRows.moveToFirst();
        final int rowCount=countOfRows.getInt(0);
        countOfRows.close();
        return rowCount;
    }

    public static boolean hasBeenPrewarnedOfFileSize(){
        return prewarnedOfFileSize;
    }
    
    /**
     * Returns the new row id, or 0 when insertOrThrow throws an SQLException. The TAG argument is
     * not read.
     */
    protected static synchronized long insertTitle(final SQLiteDatabase db, final ContentValues initialValues, final String tableName, final String TAG) {
        long rowId = 0;
        try{    
            rowId = db.insertOrThrow(tableName, null, initialValues);
        }catch(final SQLException throwable){ 
        }

        return rowId;
    }

    //-1 represents no tables found, 0 represents DB is not empty, 1 represents DB is empty
    public static int isDbEmpty(final SQLiteDatabase db) {

        // Returns -1 when sqlite_master lists no tables, and 0 as soon as any user table has a
        // row. It returns 1 when every user table is empty, which includes a database whose only
        // table is android_metadata.
        final Cursor tables=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {
            if (tables.moveToFirst()) {
                while (!tables.isAfterLast()) {

                    final String name = tables.getString(0);
                    if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {

                        if (getTotalCount(db, name) > 0) {
                            return 0;
                        }
                    }
                    tables.moveToNext();
                }
            } else {
                // The early returns still pass through the finally block, so the cursor is closed
                // on every path.
                return -1;
            }


        } finally {
            tables.close();
        }
        return 1;

    }

    /**
     * Renumbers rows to 1..n in _id order, so ids 3, 7 and 9 become 1, 2 and 3. Ascending order is
     * what prevents key clashes: the k-th row has an id of at least k, and every smaller id is
     * already taken by an earlier, renumbered row, so k is free when that row is updated. The
     * method returns false if anything throws, including the failure caused by getAllData
     * returning null.
     */
    public static boolean resetSqliteSequenceAndPkeyForTable(final SQLiteDatabase db, final String table) {
        boolean resetFailed=true;
        Cursor allData = null;
        try{
            allData = getAllData(db, table);
            allData.moveToFirst();
            int currentId = 1;
            while (!allData.isAfterLast()) {
                final long rowId = allData.getLong(allData.getColumnIndex(KEY_ROWID));
                final ContentValues values = new ContentValues();
                values.put(KEY_ROWID, currentId);
                db.update(table, values, KEY_ROWID + "=" + rowId, null);
                currentId=currentId+1;
                allData.moveToNext();
            }
            final int newSequenceValue = currentId - 1;
            // Dropping the sequence entry makes the next insert continue from n + 1 rather than
            // from the old maximum id.
            deleteSqliteSequenceEntry(db, table, newSequenceValue);
            resetFailed=false;
        }catch(final Exception sqllE){
            Log.e("TUDBUtilityFunctions",sqllE.getMessage());
        }finally{
            if(allData!=null){
                allData.close();
            }
        }
        return !resetFailed;
    }

    public static long returnFileSize(final Context context, final String dbName) {
       
        // File.length gives 0 when the database file does not exist.
        return context.getDatabasePath(dbName).length();
        
    }
    
    public static void setPrewarnedOfFileSize(final boolean value){
        prewarnedOfFileSize=value;
    }

	public long getHardFileSizeLimitation(){
		return hardFileLimitation;
		
	}
	
	public long getSoftFileSizeLimitation(){
		return softFileLimitation;
		
	}

	/**
	 * Instance form of the static insertTitle, with the same rule: 0 is returned when the insert
	 * throws.
	 */
	public long insertTitle(final ContentValues initialValues, final SQLiteDatabase db, final String tableName) {
		long rowId=0;
		try{
		    rowId=db.insertOrThrow(tableName, null, initialValues);
		}catch(final SQLException sqllE){
		}
		return rowId;
	}
	
	public void setHardFileSizeLimitation(final long hardLim) throws TUException{
		// The hard limit must lie between 8 MB and 16 MB and must not fall below the current soft
		// limit. For example, 12582912 (12 MB) is accepted while the soft limit is still 5 MB.
		if(((hardLim>=minHardFileLimitation)&&(hardLim>=this.softFileLimitation))&&(hardLim<=this.maxHardFileLimitation)){
			this.hardFileLimitation=hardLim;
		}else{
			
			throw new TUException(LIMITATION_OUT_OF_BOUNDS);
		}
		
	}

	public void setSoftFileSizeLimitation(final long softLim) throws TUException {
		
		// The soft limit must lie between 5 MB and 10 MB and must not exceed the current hard
		// limit. With the hard limit at its default of 8 MB, a soft limit of 9 MB is rejected, so
		// raise the hard limit first.
		if(((softLim>=this.minSoftFileLimitation)&&(softLim<=this.hardFileLimitation))&&(softLim<=this.maxSoftFileLimitation)){
			this.softFileLimitation=softLim;
		}else{
		
			throw new TUException(LIMITATION_OUT_OF_BOUNDS);
		}
		
	}
}
