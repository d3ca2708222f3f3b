/* Stand-in for Realm's RealmQuery (Realm does not run on the JVM): filters the stored objects of one class by field values. */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    /**
     * A snapshot taken when where() ran, whereas Realm runs the query at findAll or findFirst, so
     * objects added in between are missed here.
     */
    private final List<E> items;

    RealmQuery(List<E> items) {
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        List<E> kept = new ArrayList<>();
        for (E item : items) {
            Object fieldValue = Realm.readField(item, fieldName);
            if (fieldValue instanceof Number && value != null) {
                if (((Number) fieldValue).longValue() == value) {
                    kept.add(item);
                }
            } else if (Objects.equals(fieldValue, value)) {
                kept.add(item);
            }
        }
        return new RealmQuery<>(kept);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(items));
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }
}
