/*
 * Stand-in for Realm's RealmChangeListener (the Realm database is not served for the JVM).
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
