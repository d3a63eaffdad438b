/*
 * Opens the app's SQLite database through the active-record library and migrates older schemas in
 * place. onUpgrade compares the stored version with fixed thresholds. Below 1000 it drops and
 * recreates every table. Otherwise it applies each later column change with ALTER TABLE, or with a
 * table rebuild where SQLite cannot alter an existing column. A rebuild reads the table's CREATE
 * statement from sqlite_master and parses it into a column-to-definition map, then writes a new
 * CREATE statement under a temporary name, copies the rows across, drops the old table and renames
 * the new one into place.
 */
package com.lordetra.android.presentain.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.entities.ShowcaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kroz.activerecord.CamelNotationHelper;
import org.kroz.activerecord.DatabaseBuilder;
import org.kroz.activerecord.DatabaseOpenHelper;

public class PresentainDatabaseOpenHelper extends DatabaseOpenHelper {

    /**
     * The builder is kept in _builder because onUpgrade takes the table list and the drop
     * statements from it.
     */
    public PresentainDatabaseOpenHelper(Context ctx, String dbPath, int dbVersion, DatabaseBuilder builder) {
        super(ctx, dbPath, dbVersion, builder);
        this._builder = builder;
        this._version = dbVersion;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Database", String.format("upgrading db from %d to %d", oldVersion, newVersion));
        // Steps are plain ifs, not else-ifs, so a database from 1000 on runs every later step in
        // order.
        // New steps must be appended with a higher threshold.
        if (oldVersion < 1000) {
            // Below 1000 the schema is discarded: all tables and their rows are dropped and
            // rebuilt by onCreate, which already has the columns of every later step.
            for (String tableName : _builder.getTables()) {
                // The drop statement comes from the same builder that onCreate uses, so the
                // dropped tables and the recreated tables match.
                String sqlDrop = _builder.getSQLDrop(tableName);
                db.execSQL(sqlDrop);
            }
            onCreate(db);
            return;
        }
        if (oldVersion < 1001) {
            String tableName = CamelNotationHelper.toSQLName(ShowcaseEntity.class.getSimpleName());
            String columnName = "SHOWCASE_QUESTIONS";
            // The default is the text 'null', not SQL NULL. Existing rows therefore satisfy NOT
            // NULL and read back as the four-character string "null".
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT " + "NOT NULL DEFAULT 'null'");
        }
        if (oldVersion < 1004) {
            String tableName = CamelNotationHelper.toSQLName(PollEntity.class.getSimpleName());
            String columnName = "USER_ID";
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT " + "NOT NULL DEFAULT 'null'");
            // Every stored poll row is deleted right after the column is added, so no earlier row
            // is left holding the placeholder user id.
            db.execSQL("DELETE FROM " + tableName);
        }
        if (oldVersion < 1005) {
            String tableName = CamelNotationHelper.toSQLName(ShowcaseEntity.class.getSimpleName());
            String columnName = "ALL_QUESTIONS";
            // Added without NOT NULL, so rows present at this step hold SQL NULL until the 1007
            // step fills them.
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT");
        }
        // The UPDATE must run before changeColumn. The rebuild copies rows into a NOT NULL column,
        // and a NULL value there would abort the copy.
        if (oldVersion < 1007) {
            String tableName = CamelNotationHelper.toSQLName(ShowcaseEntity.class.getSimpleName());
            String allQuestionsName = "ALL_QUESTIONS";
            String pollsIdsName = "POLLS_IDS";
            // replace null values in the old all questions column
            db.execSQL(String.format("UPDATE %s SET %s=%s WHERE %s IS NULL", tableName, allQuestionsName, "'null'",
                    allQuestionsName));
            // and add not null constraint to all questions column
            changeColumn(db, tableName, allQuestionsName, allQuestionsName, "TEXT NOT NULL DEFAULT 'null'");
            // add pollsids column
            addColumn(db, tableName, pollsIdsName, "TEXT NOT NULL DEFAULT 'null'");
        }
    }

    /**
     * Wraps a single ALTER TABLE ADD COLUMN. columnConstraints is appended verbatim after the
     * name, e.g. "POLLS_IDS TEXT NOT NULL DEFAULT 'null'".
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnConstraints) {
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnConstraints));
    }

    /**
     * Rebuilds tableName with oldColumnName's definition replaced by newColumnConstraints under
     * newColumnName. The moved column is appended last to both the insert list and the select
     * list, so the positions line up. In the one call here both names are equal, so both lists
     * name the same columns. When the table or the column is absent, the map lacks the key and the
     * column is simply added.
     */
    private void changeColumn(SQLiteDatabase db, String tableName, String oldColumnName, String newColumnName,
            String newColumnConstraints) {

        String newTableName = tableName + "_nt0";
        Map<String, String> columnsMap = getColumnCreateInfo(db, tableName);
        if (columnsMap.containsKey(oldColumnName)) {
            columnsMap.remove(oldColumnName);
            List<String> columns = new ArrayList<String>(columnsMap.keySet());
            // reuse other columns
            String oldColumnsString = TextUtils.join(",", columns) + "," + oldColumnName;
            String newColumnsString = TextUtils.join(",", columns) + "," + newColumnName;

            // Added only after both copy lists are built, so the new column appears once in each
            // list (appended by hand) and also gets its new definition in the CREATE statement.
            columnsMap.put(newColumnName, newColumnConstraints);
            // columnsMap is a HashMap, so column order in the rebuilt table follows the map's
            // iteration order rather than the original table's order.
            String newTableStatement = makeCreateTableStatement(newTableName, columnsMap);

            db.execSQL(newTableStatement);
            db.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM %s", newTableName, oldColumnsString,
                    newColumnsString, tableName));
            // The old table is dropped only after its rows have been copied; the copy then takes
            // over its name.
            db.execSQL(String.format("DROP TABLE %s", tableName));
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", newTableName, tableName));
        } else {
            // if old doesn't exists just add new
            addColumn(db, tableName, newColumnName, newColumnConstraints);
        }
    }

    /**
     * Same rebuild as changeColumn, except the column is left out of the new table and out of the
     * copy lists. A missing column leaves the table untouched.
     */
    private void removeColumn(SQLiteDatabase db, String tableName, String columnName) {
        String newTableName = tableName + "_nt0";
        Map<String, String> columnsMap = getColumnCreateInfo(db, tableName);
        if (columnsMap.containsKey(columnName)) {
            columnsMap.remove(columnName);
            // reuse other columns
            List<String> columns = new ArrayList<String>(columnsMap.keySet());
            String columnsString = TextUtils.join(",", columns);

            String newTableStatement = makeCreateTableStatement(newTableName, columnsMap);

            db.execSQL(newTableStatement);
            db.execSQL(String.format("INSERT INTO %s(%s) SELECT %s FROM %s", newTableName, columnsString, columnsString,
                    tableName));
            db.execSQL(String.format("DROP TABLE %s", tableName));
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", newTableName, tableName));
        }
    }

    /**
     * Returns the CREATE TABLE text that SQLite stored for the table, or null when no such table
     * exists. The cursor is closed in both cases.
     */
    private String getTableCreateStatement(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select sql from sqlite_master where type=? AND name=?", new String[] { "table",
                tableName });
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Parses the stored CREATE statement into a map from column name to the rest of its
     * definition. Example: "CREATE TABLE T(ID INTEGER PRIMARY KEY, TITLE TEXT)" matches "(ID
     * INTEGER PRIMARY KEY, TITLE TEXT)". Stripped of its parentheses and split on commas, this
     * yields ID → "INTEGER PRIMARY KEY" and TITLE → "TEXT". A missing table gives an empty map.
     */
    private Map<String, String> getColumnCreateInfo(SQLiteDatabase db, String tableName) {
        Map<String, String> map = new HashMap<String, String>();
        String createStatement = getTableCreateStatement(db, tableName);
        if (createStatement == null)
            return map;

        // The pattern is non-greedy, so the match ends at the first closing parenthesis after the
        // first opening one.
        Pattern pattern = Pattern.compile("\\(.*?\\)");
        Matcher matcher = pattern.matcher(createStatement);
        String allColumnsString = null;
        if (matcher.find()) {
            allColumnsString = matcher.group();
        }
        if (allColumnsString != null) {
            allColumnsString = allColumnsString.substring(1, allColumnsString.length() - 1);
            List<String> list = new ArrayList<String>(Arrays.asList(TextUtils.split(allColumnsString,
                    Pattern.compile(",\\s*"))));
            for (String string : list) {
                int index = string.indexOf(" ");
                if (index >= 0) {
                    String name = string.substring(0, index);
                    String constraint = string.substring(index, string.length());
                    constraint = constraint.trim();
                    map.put(name, constraint);
                } else {
                    // A bare column name with no type gets an empty definition.
                    map.put(string, "");
                }
            }
        }
        return map;
    }

    /**
     * Builds "CREATE TABLE name(col def, col def)" with one "key value" pair per map entry, in map
     * iteration order.
     */
    private String makeCreateTableStatement(String tableName, Map<String, String> columnsMap) {
        List<String> list = new ArrayList<String>();
        for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
            list.add(String.format("%s %s", entry.getKey(), entry.getValue()));
        }
        String columnsString = TextUtils.join(", ", list);
        return String.format("CREATE TABLE %s(%s)", tableName, columnsString);
    }
}
