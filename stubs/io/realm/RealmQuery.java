// Stand-in for Realm's io.realm.RealmQuery: conditions on the fields of one class's stored objects (Realm),
// evaluated over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Field distinctField;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Unlike Realm, which throws IllegalArgumentException on a value whose type doesn't suit the
     * field, a non-null mismatched value here never matches.
     */
    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        Field f = RealmStore.field(clazz, fieldName);
        conditions.add(o -> test.test(RealmStore.get(f, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, v -> value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value);
    }

    /** Matches a value in the array; an empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return where(fieldName, list::contains);
    }

    /** Keeps the first object for each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        distinctField = RealmStore.field(clazz, fieldName);
        return this;
    }

    public RealmResults<E> findAll() {
        // Unlike Realm's, which wait for a looper pass or refresh(), these results re-run on any
        // store change from any thread.
        return new RealmResults<>(this, realm.store);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> found = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (RealmObject o : realm.store.rows(clazz)) {
            boolean match = true;
            for (Predicate<Object> c : conditions) {
                match &= c.test(o);
            }
            if (match && (distinctField == null || seen.add(RealmStore.get(distinctField, o)))) {
                found.add((E) o);
            }
        }
        return found;
    }
}
