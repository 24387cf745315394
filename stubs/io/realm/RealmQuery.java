// Stand-in for Realm's RealmQuery (Realm is served only as Android native code): conditions on
// field values, all of which must hold.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // Realm rejects an unknown field name at this call. This stub throws, from
        // RealmObject.value, only once findAll meets a stored object of this type.
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : realm.stored(type)) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++) {
                matches = Objects.equals(object.value(fields.get(i), null), values.get(i));
            }
            if (matches) {
                found.add(object);
            }
        }
        return new RealmResults<>(realm, found);
    }
}
