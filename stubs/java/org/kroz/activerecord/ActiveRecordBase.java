// Stand-in for ActiveRecordBase of ActiveRecord for Android (org.kroz.activerecord, never published
// to a registry). Entities extend it: each public field is a column of the entity's table (names
// from CamelNotationHelper.toSQLName), with a row id "_id". The object open() returns is the
// connection: it finds, saves and deletes entities with bound values.
package org.kroz.activerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ActiveRecordBase {

    static final String ID = "_id";

    /**
     * The row id, 0 until the entity is first saved.
     */
    protected long _id;

    /**
     * Set only on a connection made by open.
     */
    protected Database _db;

    /**
     * Opens the database with the stock helper and the builder given to Database.setBuilder.
     */
    public static ActiveRecordBase open(Context context, String dbName, int dbVersion) throws ActiveRecordException {
        return open(new DatabaseOpenHelper(context, dbName, dbVersion, Database.getBuilder()));
    }

    /**
     * Opens the database through the given helper, so that its onCreate/onUpgrade run.
     */
    protected static ActiveRecordBase open(DatabaseOpenHelper helper) throws ActiveRecordException {
        Database db = new Database(helper);
        try {
            db.open();
        } catch (SQLException e) {
            throw new ActiveRecordException("cannot open database " + helper.getDatabaseName(), e);
        }
        ActiveRecordBase connection = new ActiveRecordBase();
        connection._db = db;
        return connection;
    }

    public long getID() {
        return _id;
    }

    /**
     * Rows of the type's table in row id order (oldest first), as a list the caller may change.
     * where uses the SQL column names with ? for each of whereArgs, e.g.
     * find(ShowcaseEntity.class, "LOCAL_ID=?", localId); a null where gives every row.
     */
    public <T extends ActiveRecordBase> List<T> find(Class<T> type, String where, String... whereArgs) {
        List<Field> fields = columnFields(type);
        List<T> result = new ArrayList<>();
        Cursor cursor = _db.getDB().query(tableName(type), null, where, whereArgs, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                T entity = type.getDeclaredConstructor().newInstance();
                entity._id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(CamelNotationHelper.toSQLName(field.getName()));
                    if (column >= 0)
                        read(cursor, column, field, entity);
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Inserts the entity (and sets its row id) if it has none yet, else updates its row. Returns
     * the row id.
     */
    public long save(ActiveRecordBase entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(entity.getClass()))
                write(values, CamelNotationHelper.toSQLName(field.getName()), field, entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(entity.getClass());
        if (entity._id == 0)
            entity._id = _db.getDB().insertOrThrow(table, null, values);
        else
            _db.getDB().update(table, values, ID + "=?", new String[] { String.valueOf(entity._id) });
        return entity._id;
    }

    /**
     * Deletes the rows of the type's table that match where (as in find); returns how many.
     */
    public int delete(Class<? extends ActiveRecordBase> type, String where, String... whereArgs) {
        return _db.getDB().delete(tableName(type), where, whereArgs);
    }

    static String tableName(Class<?> type) {
        return CamelNotationHelper.toSQLName(type.getSimpleName());
    }

    /**
     * The public instance fields the entity class and its superclasses below this one declare.
     */
    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != ActiveRecordBase.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m))
                    fields.add(field);
            }
        }
        return fields;
    }

    private static void read(Cursor cursor, int column, Field field, Object entity) throws IllegalAccessException {
        Class<?> t = field.getType();
        if (t == boolean.class)
            field.setBoolean(entity, cursor.getInt(column) != 0);
        else if (t == int.class)
            field.setInt(entity, cursor.getInt(column));
        else if (t == long.class)
            field.setLong(entity, cursor.getLong(column));
        else
            field.set(entity, cursor.isNull(column) ? null : cursor.getString(column));
    }

    private static void write(ContentValues values, String column, Field field, Object entity)
            throws IllegalAccessException {
        Class<?> t = field.getType();
        if (t == boolean.class)
            values.put(column, field.getBoolean(entity) ? 1 : 0);
        else if (t == int.class)
            values.put(column, field.getInt(entity));
        else if (t == long.class)
            values.put(column, field.getLong(entity));
        else
            values.put(column, (String) field.get(entity));
    }
}
