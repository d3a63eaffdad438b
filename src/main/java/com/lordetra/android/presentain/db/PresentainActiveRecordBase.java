package com.lordetra.android.presentain.db;

import android.content.Context;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;

/**
 * Opens the app database through PresentainDatabaseOpenHelper, so that an existing database is
 * upgraded step by step instead of being dropped by the library's stock helper.
 */
public class PresentainActiveRecordBase extends ActiveRecordBase {

    /**
     * Database.setBuilder must have been called with the entity classes first.
     */
    public static ActiveRecordBase open(Context context, String dbName, int dbVersion) throws ActiveRecordException {
        return open(new PresentainDatabaseOpenHelper(context, dbName, dbVersion, Database.getBuilder()));
    }
}
