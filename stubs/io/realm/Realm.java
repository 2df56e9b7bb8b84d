// Stand-in for Realm's io.realm.Realm (its native library is Android-only and it needs a Gradle-only
// transformer): an in-memory object store, one per configuration file path, with one reference-counted
// instance per thread, write transactions, primary-key upserts, detached copies and queries.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };
    private static final ExecutorService ASYNC_WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RealmAsyncTransaction");
        t.setDaemon(true);
        return t;
    });

    private final RealmConfiguration configuration;
    final RealmStore store;
    private int references;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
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

    /** Sets the default configuration (default.realm in the app's files dir) once per application. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Realm sets itself up only on the first init and ignores later calls; here a call with
        // another application context replaces the default configuration, even one given to
        // setDefaultConfiguration.
        if (applicationContext != app) {
            applicationContext = app;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    private static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> open = INSTANCES.get();
        Realm realm = open.get(configuration.path);
        if (realm == null) {
            RealmStore store;
            synchronized (Realm.class) {
                store = STORES.get(configuration.path);
                if (store == null) {
                    store = new RealmStore();
                    STORES.put(configuration.path, store);
                }
            }
            realm = new Realm(configuration, store);
            open.put(configuration.path, realm);
        }
        realm.references++;
        return realm;
    }

    /** Releases one getDefaultInstance(); the thread's instance closes when the last one is released. */
    @Override
    public void close() {
        // Any thread can release this instance here, unlike Realm, which throws when an instance
        // is closed from a thread other than its own.
        if (references > 0 && --references == 0) {
            if (store.isInWrite()) {
                store.cancelWrite();
            }
            INSTANCES.get().remove(configuration.path);
        }
    }

    public boolean isClosed() {
        return references <= 0;
    }

    private void checkOpen() {
        // Only the closed state is checked; Realm also throws when an instance is used from a
        // thread other than the one that opened it.
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.beginWrite();
    }

    public void commitTransaction() {
        checkOpen();
        store.commitWrite();
    }

    /** Ends the open write transaction, restoring every row as it was at beginTransaction. */
    public void cancelTransaction() {
        checkOpen();
        store.cancelWrite();
    }

    public boolean isInTransaction() {
        return !isClosed() && store.isInWrite();
    }

    /**
     * Runs the transaction on a background thread with its own instance; a throw rolls it back. The callbacks
     * come on this thread's looper (the main looper when this thread has none).
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess, final Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        // Realm refuses an async transaction on a thread without a looper; here the callbacks fall
        // back to the main looper instead.
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        ASYNC_WRITER.execute(() -> {
            Realm bgRealm = getInstance(configuration);
            Throwable failure = null;
            bgRealm.beginTransaction();
            try {
                transaction.execute(bgRealm);
                bgRealm.commitTransaction();
            } catch (Throwable e) {
                failure = e;
                if (bgRealm.store.isInWrite()) {
                    bgRealm.store.cancelWrite();
                }
            } finally {
                bgRealm.close();
            }
            final Throwable error = failure;
            if (error == null && onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            } else if (error != null && onError != null) {
                handler.post(() -> onError.onError(error));
            }
        });
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    /**
     * Stores the object by its @PrimaryKey: the row with that key takes every field of the object, or a new row
     * is made. Linked objects and lists are stored the same way. The given object stays unmanaged; the stored
     * (managed) object is returned. A stored object's list is never null.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkInWrite();
        return copyOrUpdate(object, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOrUpdate(E object, IdentityHashMap<Object, Object> done) {
        if (object.realmStore == store && !object.realmDeleted) {
            return object;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        Class<E> cls = (Class<E>) object.getClass();
        Field pk = RealmStore.primaryKey(cls);
        if (pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + cls);
        }
        E target = (E) store.findByPrimaryKey(cls, pk, RealmStore.get(pk, object));
        if (target == null) {
            target = RealmStore.newInstance(cls);
            RealmStore.set(pk, target, RealmStore.get(pk, object));
            store.insert(target);
        }
        done.put(object, target);
        for (Field f : RealmStore.fields(cls)) {
            Object value = toManaged(RealmStore.get(f, object), done);
            RealmStore.set(f, target, value == null && f.getType() == RealmList.class ? new RealmList<>() : value);
        }
        return target;
    }

    private Object toManaged(Object value, IdentityHashMap<Object, Object> done) {
        if (value instanceof RealmObject) {
            return copyOrUpdate((RealmObject) value, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(toManaged(item, done));
            }
            return list;
        }
        return value;
    }

    /** A detached copy of a stored object, with its linked objects and lists copied too. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        return copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        if (objects == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyOut(object, done));
        }
        return copies;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copyOut(E object, IdentityHashMap<Object, Object> done) {
        if (object == null || object.realmStore == null || object.realmDeleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        E copy = RealmStore.newInstance((Class<E>) object.getClass());
        done.put(object, copy);
        for (Field f : RealmStore.fields(object.getClass())) {
            Object value = RealmStore.get(f, object);
            if (value instanceof RealmObject) {
                value = copyOut((RealmObject) value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmObject ? copyOut((RealmObject) item, done) : item);
                }
                value = list;
            }
            RealmStore.set(f, copy, value);
        }
        return copy;
    }

    /**
     * Sets the fields named in the JSON on the stored object with the JSON's primary key (a new one when there
     * is none); fields the JSON doesn't name keep their values. Keys that name no field are ignored.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        checkOpen();
        store.checkInWrite();
        try {
            return (E) fromJson(clazz, new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create Json object from string", e);
        }
    }

    private RealmObject fromJson(Class<?> cls, JSONObject json) throws JSONException {
        Field pk = RealmStore.primaryKey(cls);
        if (pk == null) {
            throw new IllegalArgumentException(cls.getSimpleName() + " has no @PrimaryKey");
        }
        if (!json.has(pk.getName())) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field '" + pk.getName() + "'.");
        }
        Object key = jsonValue(pk, json);
        RealmObject target = store.findByPrimaryKey(cls, pk, key);
        if (target == null) {
            target = (RealmObject) RealmStore.newInstance(cls);
            RealmStore.set(pk, target, key);
            store.insert(target);
        }
        for (Field f : RealmStore.fields(cls)) {
            if (f != pk && json.has(f.getName())) {
                RealmStore.set(f, target, jsonValue(f, json));
            }
        }
        return target;
    }

    private Object jsonValue(Field f, JSONObject json) throws JSONException {
        String name = f.getName();
        Class<?> type = f.getType();
        if (json.isNull(name)) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Trying to set non-nullable field '" + name + "' to null.");
            }
            return null;
        }
        if (type == String.class) {
            return json.getString(name);
        } else if (type == boolean.class || type == Boolean.class) {
            return json.getBoolean(name);
        } else if (type == int.class || type == Integer.class) {
            return json.getInt(name);
        } else if (type == long.class || type == Long.class) {
            return json.getLong(name);
        }
        // Only strings, booleans, ints and longs are read; Realm also reads other numbers, dates,
        // byte arrays, linked objects and lists from JSON, which throw here.
        throw new IllegalArgumentException("Field '" + name + "' of type " + type.getName() + " can't be read from JSON.");
    }
}
