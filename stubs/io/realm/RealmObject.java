/*
 * Stand-in for Realm's RealmObject (the Realm database is not served for the JVM). A managed
 * object is the one live copy of its record, shared by every Realm instance; see RealmStore.
 */
package io.realm;

public abstract class RealmObject {
    transient RealmStore store;
    transient boolean deleted;

    public final boolean isManaged() {
        return store != null;
    }

    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final void deleteFromRealm() {
        // No write transaction is required here, though Realm throws outside one.
        store.delete(this);
    }
}
