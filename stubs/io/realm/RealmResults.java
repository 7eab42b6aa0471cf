/*
 * Stand-in for Realm's RealmResults (the Realm database is not served for the JVM): the live
 * answer to a query. After each transaction it is evaluated again on the looper of the thread that
 * made it, and its change listeners are told.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> query;
    private final Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        this.handler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
        this.rows = query.evaluate();
        query.store.register(this);
    }

    void storeChanged() {
        if (handler == null) {
            rows = query.evaluate();
            return;
        }
        handler.post(() -> {
            rows = query.evaluate();
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        });
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public boolean deleteAllFromRealm() {
        // No write transaction is required here, unlike Realm, which throws outside one.
        List<E> deleted = rows;
        rows = new ArrayList<>();
        for (E object : deleted) {
            object.deleteFromRealm();
        }
        return !deleted.isEmpty();
    }
}
