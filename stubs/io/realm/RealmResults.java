// Stand-in for Realm's RealmResults (Realm is served only as Android native code): the objects a
// query found, still tied to the store.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, Collection<E> found) {
        super(found);
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        realm.remove(this);
        clear();
        return any;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> byField = Comparator.comparing(o -> (Comparable) o.value(fieldName, null),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(realm, this);
        sorted.sort(sortOrder == Sort.ASCENDING ? byField : byField.reversed());
        return sorted;
    }
}
