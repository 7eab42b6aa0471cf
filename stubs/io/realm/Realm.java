/*
 * Stand-in for Realm's Realm class (the Realm database is not served for the JVM). Every instance
 * of a configuration reads and writes the same live objects (RealmStore); a transaction's changes
 * are saved to the store file and reach the live results of every instance.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Realm {
    static Context context;
    private static RealmConfiguration defaultConfiguration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Called once as the app starts: stores are read from their files again.
     */
    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
        RealmStore.forgetAll();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(RealmStore.get(defaultConfiguration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue);
    }

    public void executeTransaction(Transaction transaction) {
        // A block that throws leaves its edits on the live objects here, while Realm cancels the
        // whole transaction.
        store.transaction(() -> transaction.execute(this));
    }

    /**
     * Runs the transaction on a thread of its own with its own instance; the result is reported
     * on the calling thread's looper.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            Realm realm = new Realm(store);
            try {
                realm.executeTransaction(transaction);
                handler.post(onSuccess::onSuccess);
            } catch (Throwable error) {
                handler.post(() -> onError.onError(error));
            } finally {
                realm.close();
            }
        }, "realm-transaction").start();
    }

    public void close() {
        // This only sets the flag: the instance keeps working, while Realm throws
        // IllegalStateException on a closed instance.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
