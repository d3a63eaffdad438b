// Stand-in for DatabaseOpenHelper of ActiveRecord for Android (org.kroz.activerecord, never
// published to a registry): creates the builder's tables; its stock upgrade drops and recreates
// them.
package org.kroz.activerecord;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    protected DatabaseBuilder _builder;
    protected int _version;

    public DatabaseOpenHelper(Context ctx, String dbPath, int dbVersion, DatabaseBuilder builder) {
        super(ctx, dbPath, null, dbVersion);
        _builder = builder;
        _version = dbVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : _builder.getTables())
            db.execSQL(_builder.getSQLCreate(table));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : _builder.getTables())
            db.execSQL(_builder.getSQLDrop(table));
        onCreate(db);
    }
}
