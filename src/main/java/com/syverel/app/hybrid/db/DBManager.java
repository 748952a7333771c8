/*
 * Wraps the writable database from DBHelper to store, delete and list reminded goods. The database
 * opens in the constructor and must not be used after closeDB. query turns every row into an
 * AlarmGoods, which UpdateAlarm groups into alarms.
 */
package com.syverel.app.hybrid.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context){
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    public void add(List<AlarmGoods> alarmGoods){
        // The whole batch runs in one transaction: if any insert throws, endTransaction runs
        // without setTransactionSuccessful and every row of the batch is rolled back.
        db.beginTransaction();
        try{
            for(AlarmGoods alarmgoods:alarmGoods){
                // The leading null lets SQLite assign _id; the seven values must keep the table's
                // column order.
                db.execSQL("INSERT INTO AlarmGoods VALUES(null, ?, ?, ?, ?, ?, ?, ?)", new Object[]{alarmgoods.id, alarmgoods.title, alarmgoods.price, alarmgoods.start_time,alarmgoods.pic_url,alarmgoods.click_url,alarmgoods.end_time});
            }
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }
    }

    public void deleteOldAlarmGoods(AlarmGoods alarmgoods){
        // Removes every row carrying this goods id, duplicates included.
        db.delete("AlarmGoods","id = ?",new String[]{alarmgoods.id});
    }

    public List<AlarmGoods> query(){
        ArrayList<AlarmGoods> alarmGoods = new ArrayList<AlarmGoods>();
        Cursor c = queryTheCursor();
        // Columns are looked up by name, so the result does not depend on the column order of
        // SELECT *.
        while (c.moveToNext()) {
            AlarmGoods alarmgoods = new AlarmGoods();
            alarmgoods.id = c.getString(c.getColumnIndex("id"));
            alarmgoods.title = c.getString(c.getColumnIndex("title"));
            alarmgoods.price = c.getString(c.getColumnIndex("price"));
            alarmgoods.start_time = c.getString(c.getColumnIndex("start_time"));
            alarmgoods.pic_url = c.getString(c.getColumnIndex("pic_url"));
            alarmgoods.click_url = c.getString(c.getColumnIndex("click_url"));
            alarmgoods.end_time = c.getString(c.getColumnIndex("end_time"));
            alarmGoods.add(alarmgoods);
        }
        c.close();
        return alarmGoods;
    }

    public Cursor queryTheCursor()
    {
        return db.rawQuery("SELECT * FROM AlarmGoods", null);
    }

    /**
     * The caller owns the returned cursor and must close it, as query does.
     */
    public Cursor queryTheId(String id)
    {
        return db.rawQuery("SELECT * FROM AlarmGoods WHERE id=?", new String[]{id});
    }

    public void closeDB() {
        db.close();
    }
}
