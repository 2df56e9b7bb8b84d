// Stand-in for Realm's io.realm.RealmObject: base of the stored model classes of the in-memory store (Realm).
package io.realm;

public abstract class RealmObject {

    /** The store holding this object; null while the object is unmanaged. Transient: Gson skips it. */
    transient RealmStore realmStore;
    transient boolean realmDeleted;

    /** Unmanaged objects are valid; a managed one until it is deleted. */
    public final boolean isValid() {
        return !realmDeleted;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realmStore.delete(this);
    }
}
