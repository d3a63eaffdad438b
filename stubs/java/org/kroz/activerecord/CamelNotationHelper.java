// Stand-in for CamelNotationHelper of ActiveRecord for Android (org.kroz.activerecord, never
// published to a registry): turns Java names into the SQL names of tables and columns.
package org.kroz.activerecord;

public class CamelNotationHelper {

    /**
     * An underscore goes before each capital that follows a small letter or digit, then all is
     * upper case: "ShowcaseEntity" gives "SHOWCASE_ENTITY", "pollsIds" "POLLS_IDS", "seminarID"
     * "SEMINAR_ID".
     */
    public static String toSQLName(String javaName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(javaName.charAt(i - 1)))
                sb.append('_');
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
