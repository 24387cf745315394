// Stand-in for Realm (Realm is served only as Android native code): one in-memory store shared by
// every instance. Transactions run at once, one at a time, on the calling thread, and their
// callbacks follow them there.
package io.realm;

import android.content.Context;
import io.realm.annotations.PrimaryKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Realm {
    private static final List<RealmObject> STORE = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        try {
            synchronized (STORE) {
                transaction.execute(this);
            }
        } catch (RuntimeException e) {
            if (onError == null) {
                throw e;
            }
            onError.onError(e);
            return;
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            @SuppressWarnings("unchecked")
            E copy = (E) object.copy();
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Realm throws when insert is called outside a write transaction or with a primary key that is
     * already stored. This stub checks neither, so it takes the object anywhere and keeps a second
     * copy beside any stored object with the same key.
     */
    public void insert(RealmObject object) {
        synchronized (STORE) {
            STORE.add(object.copy());
        }
    }

    public void insert(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insert(object);
        }
    }

    /** Replaces the stored object of the same class with the same primary key, if there is one. */
    public void insertOrUpdate(RealmObject object) {
        Object key = object.value(null, PrimaryKey.class);
        synchronized (STORE) {
            STORE.removeIf(stored -> stored.getClass() == object.getClass()
                    && Objects.equals(stored.value(null, PrimaryKey.class), key));
            STORE.add(object.copy());
        }
    }

    public void deleteAll() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    /**
     * The body is empty here. In Realm, a closed instance throws IllegalStateException on later
     * calls.
     */
    public void close() {
    }

    <E extends RealmObject> List<E> stored(Class<E> type) {
        List<E> found = new ArrayList<>();
        synchronized (STORE) {
            for (RealmObject object : STORE) {
                if (type.isInstance(object)) {
                    found.add(type.cast(object));
                }
            }
        }
        return found;
    }

    void remove(Collection<? extends RealmObject> objects) {
        synchronized (STORE) {
            STORE.removeIf(stored -> objects.stream().anyMatch(o -> o == stored));
        }
    }
}
