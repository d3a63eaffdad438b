// Stand-in for Database of ActiveRecord for Android (org.kroz.activerecord, never published to a
// registry): the builder the next open uses, and one open SQLite database.
package org.kroz.activerecord;

import android.database.sqlite.SQLiteDatabase;

public class Database {

    private static DatabaseBuilder sBuilder;

    private final DatabaseOpenHelper mHelper;
    private SQLiteDatabase mDb;

    public static void setBuilder(DatabaseBuilder builder) {
        sBuilder = builder;
    }

    public static DatabaseBuilder getBuilder() {
        return sBuilder;
    }

    public Database(DatabaseOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * Creates or upgrades the file through the helper. Throws android.database.SQLException if it
     * cannot be opened.
     */
    public void open() {
        mDb = mHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDB() {
        return mDb;
    }
}
