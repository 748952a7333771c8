/*
 * Opens the local SQLite database and creates its single AlarmGoods table. The autoincrement _id
 * is the row key, while id holds the goods identifier and is not unique.
 */
package com.syverel.app.hybrid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "KQTX.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AlarmGoods(_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR, title VARCHAR,price VARCHAR,start_time VARCHAR ,pic_url VARCHAR,click_url VARCHAR,end_time VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored version is lower than DATABASE_VERSION, adding an "other" column to
        // the table.
        db.execSQL("ALTER TABLE AlarmGoods ADD COLUMN other STRING");
    }
}
