/*
 * Stand-in for Realm's DynamicRealmObject (the Realm database is not served for the JVM): one
 * stored record, by field name, while a migration runs.
 */
package io.realm;

import java.util.Map;

public class DynamicRealmObject {
    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public void setInt(String fieldName, long value) {
        row.put(fieldName, value);
    }
}
