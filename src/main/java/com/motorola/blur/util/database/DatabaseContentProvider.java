/*
 * Base for a content provider backed by one SQLite database opened through SQLiteOpenHelper.
 * onCreate only builds the helper, and the database is opened lazily on the first query, insert,
 * update or delete. At that point the helper calls bootstrapDatabase for a new file, or
 * upgradeDatabase when the stored version is older than the one passed to the constructor. Each
 * public call then hands the open database to its matching Internal method: reads go through a
 * readable database and writes through a writable one.
 */
package com.motorola.blur.util.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: subclasses create and upgrade the schema and do
 * the work of each call on the open database.
 */
public abstract class DatabaseContentProvider extends ContentProvider {
    private final String mDbName;
    private final int mDbVersion;
    private SQLiteOpenHelper mOpenHelper;

    public DatabaseContentProvider(String dbName, int dbVersion) {
        mDbName = dbName;
        mDbVersion = dbVersion;
    }

    @Override
    public boolean onCreate() {
        // The helper is built here rather than in the constructor because getContext() returns
        // null until the system attaches the provider.
        mOpenHelper = new SQLiteOpenHelper(getContext(), mDbName, null, mDbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                bootstrapDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Example: a database stored at version 1, opened by a subclass constructed with
                // version 2, arrives here as upgradeDatabase(db, 1, 2).
                upgradeDatabase(db, oldVersion, newVersion);
            }
        };
        // Returns true without opening the database, so a failure to create or upgrade the schema
        // surfaces as an exception from the first query or write rather than at provider start.
        return true;
    }

    /** Creates the schema in a new database. */
    public abstract void bootstrapDatabase(SQLiteDatabase db);

    /** Brings an older schema up to date; returns whether it did. */
    protected abstract boolean upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract Cursor queryInternal(SQLiteDatabase db, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    protected abstract Uri insertInternal(SQLiteDatabase db, Uri uri, ContentValues values);

    protected abstract int updateInternal(SQLiteDatabase db, Uri uri, ContentValues values,
            String selection, String[] selectionArgs);

    protected abstract int deleteInternal(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return queryInternal(mOpenHelper.getReadableDatabase(), uri, projection, selection,
                selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertInternal(mOpenHelper.getWritableDatabase(), uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateInternal(mOpenHelper.getWritableDatabase(), uri, values, selection,
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteInternal(mOpenHelper.getWritableDatabase(), uri, selection, selectionArgs);
    }
}
