/*
 * Opens a downloaded SQLite price database read-only from a path set at run time and queries its
 * single table, turning each matching row into a multi-line text block for display. The path lives
 * in static fields, so setDB_PATH affects every instance. openDatabase must run before findByItem
 * or getItemList. The column order of ALL_KEYS fixes the cursor indexes used by displayRecordSet.
 */
package com.elraria.panhui.pricebook;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

    public static String DB_PATH;
    public static String DB_NAME = "labeltag.sqlite";
    public static String DB_TABLE = "sqliteBatchTag_nj";
    public static String REMOTE_DB_FILE = "http://www.pricebook.example/anapp/pricebook/" + DB_NAME;
    /**
     * Recomputed by setDB_PATH; openDatabase reads this full file path directly rather than the
     * helper's own database location.
     */
    public static String DB_FULLNAME = DB_PATH + DB_NAME;

    public static final String KEY_RFID = "RFID";
    public static final String KEY_BatchId = "BatchId";
    public static final String KEY_ItemId = "ItemId";
    public static final String KEY_CodePrice = "CodePrice";
    public static final String KEY_Info1 = "Info1";
    public static final String KEY_Info2 = "Info2";
    public static final String KEY_Info3 = "Info3";
    public static final String KEY_Info4 = "Info4";
    public static final String KEY_Info5 = "Info5";
    public static final String KEY_LastUpdated = "LastUpdatedTag";
    public static final String KEY_LastUpdatedDb = "LastUpdatedDb";
    public static final String KEY_OnHandLocation = "OnHandLocation";
    public static final String KEY_OnHandQty = "OnHand";

    /**
     * This order, not declaration order, sets cursor indexes: 0 RFID, 1 BatchId, 2 ItemId, 3
     * CodePrice, 4 to 8 Info1 to Info5, 9 LastUpdatedTag, 10 OnHandLocation, 11 LastUpdatedDb, 12
     * OnHand; displayRecordSet depends on these positions.
     */
    public static final String[] ALL_KEYS = new String[]{
            KEY_RFID,
            KEY_BatchId,
            KEY_ItemId,
            KEY_CodePrice,
            KEY_Info1,
            KEY_Info2,
            KEY_Info3,
            KEY_Info4,
            KEY_Info5,
            KEY_LastUpdated,
            KEY_OnHandLocation,
            KEY_LastUpdatedDb,
            KEY_OnHandQty};

    public void setDB_PATH(String _path) {
        DB_PATH = _path;
        DB_FULLNAME = DB_PATH + DB_NAME;
    }

    private SQLiteDatabase myDataBase;
    private final Context myContext;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.myContext = context;
    }

    /**
     * Open the database
     *
     * @throws SQLException
     */
    public void openDatabase() throws SQLException {
        // Closing any earlier handle lets each search reopen the file, picking up a freshly
        // downloaded copy without leaving the old connection open.
        if (myDataBase != null) myDataBase.close();
        myDataBase = SQLiteDatabase.openDatabase(DB_FULLNAME, null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Select a particular item search
     *
     * @param _searchStr text matched against batch id, item id and RFID
     * @param _limit maximum number of rows
     */
    public Cursor findByItem(String _searchStr, String _limit) {
        // BatchId and ItemId match anywhere in their text, RFID only exactly; _limit goes into the
        // LIMIT clause, so at most that many rows come back.
        String where = "BatchId like ? or ItemId like ? or RFID = ?";
        String[] whereArgs = new String[]{"%" + _searchStr + "%", "%" + _searchStr + "%", _searchStr};
        return myDataBase.query(false, DB_TABLE, ALL_KEYS, where, whereArgs, null, null, null, _limit);
    }

    /**
     * Select all item list
     */
    public Cursor getItemList() {
        // Returns distinct ItemId values grouped by ItemId, with an empty selection so every row
        // is considered.
        return myDataBase.query(true, DB_TABLE, new String[]{KEY_ItemId}, "", null, KEY_ItemId, null, null, null);
    }

    /**
     * Writes the cursor's current row as seven lines in padded columns, inserts it at index _i of
     * the given list and returns that same list. The item id line starts with a backslash and is
     * padded to 11 characters, which CustomPagerAdapter relies on to extract the id.
     */
    public static ArrayList<String> displayRecordSet(Cursor _cursor, int _i, ArrayList<String> _arrayList) {
        String str = String.format("%-12s   %-12s", "", _cursor.getString(4));
        str += String.format("\n%-12s   %-12s", _cursor.getString(1), _cursor.getString(5));
        str += String.format("\n\\%-11s   %-12s", _cursor.getString(2), _cursor.getString(6));
        str += String.format("\n%-12s   %-12s", _cursor.getString(3), _cursor.getString(7));
        str += String.format("\n%-12s   %-12s", _cursor.getString(9), _cursor.getString(8));
        str += String.format("\nupdated %-12s", _cursor.getString(11));
        str += String.format("\nQty %-5s at %-20s", _cursor.getString(12), _cursor.getString(10));
        _arrayList.add(_i, str);
        return _arrayList;
    }

}
