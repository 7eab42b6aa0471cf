/*
 * Stand-in for Realm's RealmQuery (the Realm database is not served for the JVM): conditions on
 * field values, evaluated over the live objects of the store.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private String sortField;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        // An unknown field name throws only when the query is evaluated, not here, unlike Realm,
        // which rejects it as the condition is added.
        conditions.add(o -> Objects.equals(store.value(o, fieldName), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        conditions.add(o -> !Objects.equals(store.value(o, fieldName), value));
        return this;
    }

    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /**
     * Sorted ascending, nulls first.
     */
    public RealmResults<E> findAllSortedAsync(String fieldName) {
        // The query is evaluated at once on the calling thread, unlike Realm, where an async query
        // returns results that are loaded in the background.
        sortField = fieldName;
        return new RealmResults<>(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        for (E object : store.all(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                found.add(object);
            }
        }
        if (sortField != null) {
            found.sort(Comparator.comparing(o -> (Comparable) store.value(o, sortField),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return found;
    }
}
