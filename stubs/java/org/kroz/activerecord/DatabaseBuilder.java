// Stand-in for DatabaseBuilder of ActiveRecord for Android (org.kroz.activerecord, never published
// to a registry): the entity classes of a database and the SQL that creates and drops their tables.
package org.kroz.activerecord;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseBuilder {

    private final Map<String, Class<? extends ActiveRecordBase>> mClasses = new LinkedHashMap<>();

    /**
     * The file name is given again to ActiveRecordBase.open, which opens the file.
     */
    public DatabaseBuilder(String dbName) {
    }

    public void addClass(Class<? extends ActiveRecordBase> type) {
        mClasses.put(ActiveRecordBase.tableName(type), type);
    }

    public String[] getTables() {
        return mClasses.keySet().toArray(new String[0]);
    }

    /**
     * A row id column "_id", then one column per public field: boolean, int and long fields are
     * INTEGER, the others TEXT. Example: "CREATE TABLE SEMINAR_ENTITY (_id INTEGER PRIMARY KEY,
     * SEMINAR_ID TEXT, SLIDES_COUNT INTEGER, ...)".
     */
    public String getSQLCreate(String table) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table)
                .append(" (").append(ActiveRecordBase.ID).append(" INTEGER PRIMARY KEY");
        for (Field field : ActiveRecordBase.columnFields(mClasses.get(table))) {
            Class<?> t = field.getType();
            boolean integer = t == boolean.class || t == int.class || t == long.class;
            sb.append(", ").append(CamelNotationHelper.toSQLName(field.getName()))
                    .append(integer ? " INTEGER" : " TEXT");
        }
        return sb.append(')').toString();
    }

    public String getSQLDrop(String table) {
        return "DROP TABLE IF EXISTS " + table;
    }
}
