/*
 * Stand-in for Realm's RealmObjectSchema (the Realm database is not served for the JVM): edits the
 * records of one class while a migration runs.
 */
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmObjectSchema {
    private final List<Map<String, Object>> rows;

    RealmObjectSchema(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /**
     * The store looks records up by scanning, so an index changes no result.
     */
    public RealmObjectSchema addIndex(String fieldName) {
        return this;
    }

    /**
     * Adds the field to every record with the default value of its type.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        Object value = fieldType == boolean.class ? false : fieldType.isPrimitive() ? (Object) 0 : null;
        // An existing field is overwritten here, while Realm throws IllegalArgumentException.
        for (Map<String, Object> row : rows) {
            row.put(fieldName, value);
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Map<String, Object> row : rows) {
            function.apply(new DynamicRealmObject(row));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
