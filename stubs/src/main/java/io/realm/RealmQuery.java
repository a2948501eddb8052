// Part of the Realm stand-in (see Realm.kt): queries filter and sort the stored objects by the
// values of their fields. Written in Java, so that results are platform types as in Realm's API.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private List<E> items;

    RealmQuery(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> found = new ArrayList<>();
        for (E item : items) if (Objects.equals(valueOf(item, fieldName), value)) found.add(item);
        items = found;
        return this;
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        List<E> found = new ArrayList<>();
        for (E item : items) {
            Object v = valueOf(item, fieldName);
            // A field that holds something other than a String matches nothing here, whereas Realm
            // rejects a field of the wrong type.
            if (v instanceof String && ((String) v).startsWith(value)) found.add(item);
        }
        items = found;
        return this;
    }

    /**
     * Unlike Realm's live results, this list is fixed when the query runs, so objects written
     * later do not appear in it.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        Comparator<E> order = Comparator.comparing(item -> (Comparable) valueOf(item, fieldName), Comparator.nullsFirst(Comparator.naturalOrder()));
        sorted.sort(order);
        if (sortOrder == Sort.DESCENDING) Collections.reverse(sorted);
        return new RealmResults<>(sorted);
    }

    public E findFirst() {
        return items.isEmpty() ? null : items.get(0);
    }

    public long count() {
        return items.size();
    }

    private Object valueOf(E item, String fieldName) {
        for (Field field : RealmStoreKt.fieldsOf(clazz)) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(item);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName() + ".");
    }
}
