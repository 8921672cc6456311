/*
 * Exposes two SQLite tables, service_codes and notifications, through a ContentProvider under the
 * com.bridero.services.provider authority. The static UriMatcher maps each table path, and its
 * numeric /# form, to a code that query switches on. Query then builds a strict SQLiteQueryBuilder
 * over the matched table and registers the cursor for change notifications. Insert writes only to
 * service_codes, replacing on conflict, and announces the new row's URI, while delete and update
 * change nothing and return 0. Both paths use the DatabaseHelper created in onCreate.
 */
package com.bridero.services;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class BrideroContentProvider extends ContentProvider {
    static final Uri CONTENT_URI = Uri.parse("content://com.bridero.services.provider");
    /**
     * Match codes returned by uriMatcher; they only need to differ from each other and from
     * NO_MATCH.
     */
    private static final int services = 10;
    private static final int notifications = 50;
    private static final int notifications_id = 70;
    private static final int services_id = 30;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" matches one numeric path segment, so service_codes/12 yields services_id while plain
        // service_codes yields services; any other path gives NO_MATCH, and query throws.
        uriMatcher.addURI("com.bridero.services.provider", "service_codes", services);
        uriMatcher.addURI("com.bridero.services.provider", "service_codes/#", services_id);
        uriMatcher.addURI("com.bridero.services.provider", "notifications", notifications);
        uriMatcher.addURI("com.bridero.services.provider", "notifications/#", notifications_id);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {

        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        Log.i("contentprovider", "oncreate");
        return false;
    }

    @Override
    public String getType(Uri uri) {
        Log.i("content", "gettype");

        return "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.i("query uri isss", uri.toString());
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode makes the builder validate the caller's selection before running the query.
        queryBuilder.setStrict(true);

        switch (uriMatcher.match(uri)) {
            case services:
                queryBuilder.setTables(
                        "service_codes");
                break;
            case notifications:
                queryBuilder.setTables(
                        "notifications");
                break;
            // The /# forms read the one row whose _id is the trailing id.
            case services_id:
                queryBuilder.setTables(
                        "service_codes");
                // parseId reads the last path segment as a long, so notifications/7 adds _id=7;
                // the caller's selection is then ANDed onto this clause.
                queryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case notifications_id:
                queryBuilder.setTables(
                        "notifications");
                queryBuilder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);


        }
        // Reads use the same writable handle that insert uses.
        SQLiteDatabase db =
                dbHelper.getWritableDatabase();

        // groupBy and having are null; the caller's projection, selection, arguments and sort
        // order pass straight through.
        Cursor c = queryBuilder.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
 /**
  * register to watch a content URI for changes
  */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The caller receives the cursor still open and must close it.
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String tableName = "service_codes";

        // The uri argument is not consulted, so every row lands in service_codes. CONFLICT_REPLACE
        // deletes any existing row that clashes on a unique key before inserting, and the call
        // returns -1 on failure.
        long rowID = db.insertWithOnConflict(tableName, "", values, SQLiteDatabase.CONFLICT_REPLACE);
         /**
          * If record is added successfully
          */
        if (rowID > 0) {
            // The returned URI is CONTENT_URI with the row id appended as the last segment, e.g.
            // row 42 gives .../42, and observers of that URI are notified.
            Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }

        // Null tells the caller that no row was inserted.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
