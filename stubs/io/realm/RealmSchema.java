/*
 * Stand-in for Realm's RealmSchema (the Realm database is not served for the JVM).
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealmSchema {
    private final Map<String, List<Map<String, Object>>> tables;

    RealmSchema(Map<String, List<Map<String, Object>>> tables) {
        this.tables = tables;
    }

    public RealmObjectSchema get(String className) {
        List<Map<String, Object>> rows = tables.get(className);
        // Realm returns null for an unknown class instead.
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(className, rows);
        }
        return new RealmObjectSchema(rows);
    }
}
