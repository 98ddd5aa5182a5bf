/*
 * Wraps one SQLite database whose single Student table is created on first open; callers pass raw
 * SQL, table names and where clauses as text.
 */
package io.belrero.faithmontessorischool.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The local cache of the students shown on the home screen, for use offline.
 */
public class MyDb extends SQLiteOpenHelper {

    public MyDb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column but the autoincrement Id is TEXT, ids included, so values are stored and
        // compared as strings.
        db.execSQL("CREATE TABLE Student (Id INTEGER PRIMARY KEY AUTOINCREMENT, User_Id TEXT, First_Name TEXT,"
                + " Middle_Name TEXT, Last_Name TEXT, Gender TEXT, Student_ID TEXT, Image TEXT, School_NAME TEXT,"
                + " School_ID TEXT, Sch_Gen_ID TEXT, Class_Name TEXT, Class_ID TEXT, Created_Date TEXT)");
    }

    /**
     * The empty upgrade leaves the existing table as it is when the version number rises.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getData(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void deleteData(String table, String where) {
        // A null where clause deletes every row of the table.
        getWritableDatabase().delete(table, where, null);
    }

    /** Inserts one row; columns and values pair up by position. */
    public void insertData(Context context, String table, List<String> columns, List<String> values) {
        ContentValues row = new ContentValues();
        // values needs at least as many entries as columns, else get throws; extra values are
        // ignored.
        for (int i = 0; i < columns.size(); i++) {
            row.put(columns.get(i), values.get(i));
        }
        getWritableDatabase().insert(table, null, row);
    }
}
