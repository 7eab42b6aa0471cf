/*
 * Part of the Realm stand-in (the Realm database is not served for the JVM): the records of one
 * configuration. They are kept in a JSON file {"version": n, "tables": {class: [record...]}} and,
 * once a class is used, as its live objects, one per primary key, shared by every Realm
 * instance. A file of an older schema version goes through the configured migration when opened.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<>();

    private final File file;
    private final long version;
    /** Records of the classes not used yet, as read from the file. */
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    /**
     * These objects are shared by every instance and thread, so a write shows to other threads
     * before its transaction ends, unlike Realm, where an instance sees only committed versions.
     */
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> results = new ArrayList<>();
    private final Object writeLock = new Object();

    static synchronized RealmStore get(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.file.getPath());
        if (store == null) {
            store = new RealmStore(configuration);
            stores.put(configuration.file.getPath(), store);
        }
        return store;
    }

    static synchronized void forgetAll() {
        stores.clear();
    }

    private RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        version = configuration.schemaVersion;
        long storedVersion = version;
        try {
            if (file.exists()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                storedVersion = json.getLong("version");
                JSONObject stored = json.getJSONObject("tables");
                for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                    String name = names.next();
                    List<Map<String, Object>> rows = new ArrayList<>();
                    JSONArray array = stored.getJSONArray(name);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject row = array.getJSONObject(i);
                        Map<String, Object> values = new HashMap<>();
                        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            values.put(key, row.isNull(key) ? null : row.get(key));
                        }
                        rows.add(values);
                    }
                    records.put(name, rows);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        if (storedVersion > version) {
            throw new IllegalArgumentException("The file has schema version " + storedVersion + ", newer than " + version);
        }
        if (storedVersion < version) {
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required from version " + storedVersion + " to " + version);
            }
            configuration.migration.migrate(new DynamicRealm(records), storedVersion, version);
            save();
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    Object value(RealmObject object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }

    /** The live objects of a class, made from its stored records when it is first used. */
    private synchronized LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table != null) {
            return table;
        }
        table = new LinkedHashMap<>();
        List<Map<String, Object>> rows = records.remove(clazz.getSimpleName());
        try {
            // Every class used must have a @PrimaryKey field or this throws, unlike Realm, which
            // also stores classes without a primary key.
            Field key = primaryKey(clazz);
            for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows) {
                RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                for (Field field : fields(clazz)) {
                    if (row.containsKey(field.getName())) {
                        field.set(object, fromStored(field.getType(), row.get(field.getName())));
                    }
                }
                object.store = this;
                table.put(key.get(object), object);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        tables.put(clazz, table);
        return table;
    }

    private static Object fromStored(Class<?> type, Object value) {
        if (value == null) {
            return type == boolean.class ? false : type.isPrimitive() ? fromStored(type, 0) : null;
        }
        if (type == int.class) return ((Number) value).intValue();
        if (type == long.class) return ((Number) value).longValue();
        if (type == double.class) return ((Number) value).doubleValue();
        if (type == Date.class) return new Date(((Number) value).longValue());
        return value;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> all(Class<E> clazz) {
        return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
    }

    /**
     * No check that a write transaction is open, unlike Realm, which throws IllegalStateException
     * when an object is created outside one.
     */
    synchronized <E extends RealmObject> E create(Class<E> clazz, Object primaryKeyValue) {
        LinkedHashMap<Object, RealmObject> table = table(clazz);
        if (table.containsKey(primaryKeyValue)) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKey(clazz).set(object, primaryKeyValue);
            object.store = this;
            table.put(primaryKeyValue, object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No write transaction is required here, unlike Realm, which throws IllegalStateException when
     * deleting outside one.
     */
    synchronized void delete(RealmObject object) {
        try {
            table(object.getClass()).remove(primaryKey(object.getClass()).get(object));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        object.deleted = true;
    }

    synchronized void register(RealmResults<?> live) {
        results.add(new WeakReference<>(live));
    }

    /**
     * One writer at a time; once the block returns, the records are saved and every live result
     * is evaluated again. A block that throws saves nothing.
     */
    void transaction(Runnable block) {
        synchronized (writeLock) {
            // If the block throws, its edits to the live objects stay in memory although nothing
            // is saved, unlike Realm, which cancels the transaction and rolls the changes back.
            block.run();
            save();
        }
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (this) {
            for (Iterator<WeakReference<RealmResults<?>>> it = results.iterator(); it.hasNext(); ) {
                RealmResults<?> result = it.next().get();
                if (result == null) {
                    it.remove();
                } else {
                    live.add(result);
                }
            }
        }
        for (RealmResults<?> result : live) {
            result.storeChanged();
        }
    }

    private synchronized void save() {
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<String, List<Map<String, Object>>> entry : records.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Map<String, Object> row : entry.getValue()) {
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, Object> value : row.entrySet()) {
                        json.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
                    }
                    rows.put(json);
                }
                stored.put(entry.getKey(), rows);
            }
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue().values()) {
                    JSONObject json = new JSONObject();
                    for (Field field : fields(entry.getKey())) {
                        Object value = field.get(object);
                        json.put(field.getName(), value == null ? JSONObject.NULL
                                : value instanceof Date ? ((Date) value).getTime() : value);
                    }
                    rows.put(json);
                }
                stored.put(entry.getKey().getSimpleName(), rows);
            }
            File temp = new File(file.getPath() + ".tmp");
            Files.write(temp.toPath(), new JSONObject().put("version", version).put("tables", stored)
                    .toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
