/*
 * Stand-in for Realm's RealmMigration (the Realm database is not served for the JVM).
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
