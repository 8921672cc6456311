/*
 * Stores a number and an amount as a pending row in the private SQLite database "mobilecodes_db",
 * creating the table on first use. Each call opens the database, inserts one row, closes it and
 * reports whether the insert succeeded.
 */
package com.bridero.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

final class TransactionLogger {
    private SQLiteDatabase database = null;
    private final Context context;

    public TransactionLogger(Context context) {
        this.context = context;
    }

    public boolean savePendingEntry(String number, String amt)  {
        try {
            Log.i("data to inse", number + " - " + amt);
            database = context.openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
            database.execSQL("create table if not exists dbase_1 (time INTEGER PRIMARY KEY, num TEXT,amt TEXT)");
            ContentValues values = new ContentValues();
            // The time is the primary key, so a second entry saved in the same millisecond
            // conflicts; insert then returns -1 and the method returns false.
            Long time = System.currentTimeMillis() + 300000;// five minutes ahead of now
            values.put("time", time);
            values.put("num", number);
            values.put("amt", amt);
            Log.e("time is ", time.toString());
            long committed = database.insert("dbase_1", null, values);
            Log.e("confirmation is ", String.valueOf(committed));
            database.close();
            // insert returns -1 on failure and the new row id otherwise; exceptions also end in
            // false.
            return committed != -1;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database"
                    + "\n" + e.toString());
            e.printStackTrace();
        }
        return false;
    }
}
