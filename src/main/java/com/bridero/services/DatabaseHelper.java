package com.bridero.services;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Opens the app database "mobilecodes_db", the same file other classes open by name. A new file
 * is filled from assets/mobilecodes_db.sql: service_codes, mobile_codes, stdcodes, iata_codes,
 * all_sources and an empty notifications table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "mobilecodes_db";
    private static final String SCRIPT = "mobilecodes_db.sql";
    private static DatabaseHelper instance;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, 1);
        this.context = context.getApplicationContext();
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Opens the database, which builds a new file. A file without the service_codes table is
     * deleted and built again.
     */
    public void createDatabase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = ? and name = ?",
                new String[]{"table", "service_codes"});
        boolean built = cursor.moveToFirst();
        cursor.close();
        if (!built) {
            close();
            context.deleteDatabase(DATABASE_NAME);
            getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            runScript(db);
        } catch (IOException e) {
            throw new SQLException("cannot read assets/" + SCRIPT, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // A statement ends with the line that ends in ';'. Lines starting with "--" are skipped.
    private void runScript(SQLiteDatabase db) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(SCRIPT), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        }
    }
}
