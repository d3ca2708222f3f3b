/* Stand-in for Realm's RealmObject (Realm does not run on the JVM): a plain object that knows the store it was created in. */
package io.realm;

public abstract class RealmObject {

    Realm realm;

    public void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
        // The object stays readable after this, whereas a deleted Realm object is no longer valid
        // and reading it throws.
        realm = null;
    }
}
