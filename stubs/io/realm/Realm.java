/*
 * Stand-in for Realm (its native database does not run on the JVM): an in-memory object store kept per
 * configuration name for the life of the process, with write transactions, createObject, queries and deletes.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();

    private final Map<Class<?>, List<RealmObject>> store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(Map<Class<?>, List<RealmObject>> store) {
        this.store = store;
    }

    /**
     * Does nothing, whereas the library's Realm.init loads the native code and must run before any
     * RealmConfiguration can be built.
     */
    public static void init(Context context) {
    }

    /**
     * Gives a new instance over the shared store on every call, whereas Realm hands back a
     * reference-counted instance per thread and configuration.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Map<Class<?>, List<RealmObject>> store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new HashMap<>();
            STORES.put(configuration.getRealmFileName(), store);
        }
        return new Realm(store);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changes are not in a write transaction");
        }
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        List<E> items = new ArrayList<>();
        synchronized (store) {
            List<RealmObject> stored = store.get(clazz);
            if (stored != null) {
                for (RealmObject object : stored) {
                    object.realm = this;
                    items.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(items);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return createObject(clazz, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWritable();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        if (primaryKeyValue != null) {
            Field key = primaryKeyField(clazz);
            if (key == null) {
                throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
            }
            // Casts the key to Number, so a String primary key, which Realm accepts, fails here; a
            // duplicate key throws IllegalArgumentException, where Realm throws
            // RealmPrimaryKeyConstraintException.
            if (!where(clazz).equalTo(key.getName(), ((Number) primaryKeyValue).longValue()).findAll().isEmpty()) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
            try {
                key.set(object, primaryKeyValue);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        object.realm = this;
        synchronized (store) {
            List<RealmObject> stored = store.get(clazz);
            if (stored == null) {
                stored = new ArrayList<>();
                store.put(clazz, stored);
            }
            stored.add(object);
        }
        return object;
    }

    void remove(RealmObject object) {
        checkWritable();
        synchronized (store) {
            List<RealmObject> stored = store.get(object.getClass());
            if (stored != null) {
                stored.remove(object);
            }
        }
    }

    @Override
    public void close() {
        // Only marks this instance closed and keeps every stored object, whereas Realm frees the
        // native resources when the last instance on the thread closes.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkWritable() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    static Object readField(Object object, String fieldName) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("Unknown field: " + fieldName);
    }
}
