/*
 * Stand-in for Realm's DynamicRealm (the Realm database is not served for the JVM): the stored
 * records of an old file, by class name, handed to a RealmMigration.
 */
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Map<String, List<Map<String, Object>>> tables) {
        schema = new RealmSchema(tables);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
