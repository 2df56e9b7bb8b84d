// Part of the stand-in for Realm (io.realm): the in-memory store behind one Realm file path. It holds the
// managed objects, one instance per row, in a table per class, and serialises write transactions.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every thread shares one Java instance per row, so a change shows at once on all threads, unlike
 * Realm, whose managed objects belong to the thread that read them and change only when that
 * thread refreshes.
 */
final class RealmStore {

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Field values of every row at beginWrite, restored by cancelWrite. */
    private Map<RealmObject, Object[]> rollback;
    private Map<RealmList<?>, List<?>> rollbackLists;
    private Map<Class<?>, List<RealmObject>> rollbackTables;
    /** Changes on every commit, rollback, insert and delete; RealmResults re-run their query when it does. */
    volatile long version;

    /** The persisted fields of a model class: every non-static, non-transient field below RealmObject. */
    static synchronized List<Field> fields(Class<?> cls) {
        // Fields marked @Ignore count as persisted here, unlike Realm, which skips them.
        List<Field> list = FIELDS.get(cls);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            FIELDS.put(cls, list);
        }
        return list;
    }

    static Field field(Class<?> cls, String name) {
        for (Field f : fields(cls)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> cls) {
        for (Field f : fields(cls)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> cls) {
        try {
            java.lang.reflect.Constructor<E> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + cls.getName() + " needs a no-argument constructor", e);
        }
    }

    // ---- transactions ----

    boolean isInWrite() {
        return writeLock.isHeldByCurrentThread();
    }

    void beginWrite() {
        if (isInWrite()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            rollback = new IdentityHashMap<>();
            rollbackLists = new IdentityHashMap<>();
            rollbackTables = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                rollbackTables.put(e.getKey(), new ArrayList<>(e.getValue()));
                List<Field> fs = fields(e.getKey());
                for (RealmObject o : e.getValue()) {
                    Object[] values = new Object[fs.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = get(fs.get(i), o);
                        if (values[i] instanceof RealmList) {
                            rollbackLists.put((RealmList<?>) values[i], new ArrayList<>((RealmList<?>) values[i]));
                        }
                    }
                    rollback.put(o, values);
                }
            }
        }
    }

    void commitWrite() {
        checkInWrite();
        synchronized (this) {
            rollback = null;
            rollbackLists = null;
            rollbackTables = null;
            version++;
        }
        writeLock.unlock();
    }

    @SuppressWarnings("unchecked")
    void cancelWrite() {
        checkInWrite();
        synchronized (this) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject o : table) {
                    o.realmDeleted = true;
                }
            }
            tables.clear();
            tables.putAll(rollbackTables);
            for (Map.Entry<RealmObject, Object[]> e : rollback.entrySet()) {
                List<Field> fs = fields(e.getKey().getClass());
                for (int i = 0; i < fs.size(); i++) {
                    set(fs.get(i), e.getKey(), e.getValue()[i]);
                }
                e.getKey().realmDeleted = false;
            }
            for (Map.Entry<RealmList<?>, List<?>> e : rollbackLists.entrySet()) {
                e.getKey().clear();
                ((RealmList<Object>) e.getKey()).addAll(e.getValue());
            }
            rollback = null;
            rollbackLists = null;
            rollbackTables = null;
            version++;
        }
        writeLock.unlock();
    }

    void checkInWrite() {
        if (!isInWrite()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- rows ----

    /** A copy of the class's rows, in insertion order. */
    synchronized List<RealmObject> rows(Class<?> cls) {
        List<RealmObject> table = tables.get(cls);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized RealmObject findByPrimaryKey(Class<?> cls, Field pk, Object key) {
        List<RealmObject> table = tables.get(cls);
        if (table != null) {
            for (RealmObject o : table) {
                if (Objects.equals(get(pk, o), key)) {
                    return o;
                }
            }
        }
        return null;
    }

    synchronized void insert(RealmObject o) {
        checkInWrite();
        List<RealmObject> table = tables.get(o.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(o.getClass(), table);
        }
        o.realmStore = this;
        o.realmDeleted = false;
        for (Field f : fields(o.getClass())) {
            if (f.getType() == RealmList.class && get(f, o) == null) {
                set(f, o, new RealmList<>()); // a stored object's list is never null
            }
        }
        table.add(o);
        version++;
    }

    synchronized void delete(RealmObject o) {
        checkInWrite();
        List<RealmObject> table = tables.get(o.getClass());
        int index = -1;
        for (int i = 0; table != null && i < table.size(); i++) {
            if (table.get(i) == o) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalStateException("Object is no longer managed by Realm. Has it been deleted?");
        }
        table.remove(index);
        o.realmDeleted = true;
        // Links to the deleted object become null and lists drop it.
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                for (Field f : fields(row.getClass())) {
                    Object value = get(f, row);
                    if (value == o) {
                        set(f, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(item -> item == o);
                    }
                }
            }
        }
        version++;
    }

    synchronized void deleteAll() {
        checkInWrite();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                o.realmDeleted = true;
            }
        }
        tables.clear();
        version++;
    }
}
