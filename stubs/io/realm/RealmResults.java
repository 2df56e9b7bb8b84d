// Stand-in for Realm's io.realm.RealmResults: the live result of a RealmQuery over the in-memory store (Realm);
// it runs its query again whenever the store has changed.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final RealmStore store;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, RealmStore store) {
        this.query = query;
        this.store = store;
    }

    private List<E> rows() {
        long now = store.version;
        if (rows == null || version != now) {
            rows = query.run();
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they are now, so deleting while iterating skips none. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E o : all) {
            o.deleteFromRealm();
        }
        return !all.isEmpty();
    }
}
