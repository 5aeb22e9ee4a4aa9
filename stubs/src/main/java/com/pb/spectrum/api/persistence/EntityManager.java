/* Stand-in for the host platform's entity store: an in-memory store of registered entity types that
   keeps serialized copies keyed by each entity's @Id field, so a caller's change is seen only after
   it persists again. */
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Select;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityManager {

    private final Map<Class<?>, Map<Object, byte[]>> tables = new ConcurrentHashMap<>();

    public void registerEntity(Class<?> type) {
        tables.putIfAbsent(type, new LinkedHashMap<>());
    }

    /** A copy of the stored entity, or null when absent. */
    public synchronized <T> T find(Class<T> type, Object id) {
        byte[] row = table(type).get(id);
        return row == null ? null : type.cast(read(row));
    }

    /** Stores a copy (replacing any with the same id) and returns a copy of what was stored. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T persist(T entity) {
        Map<Object, byte[]> table = table(entity.getClass());
        byte[] row = write(entity);
        table.put(idOf(entity), row);
        return (T) read(row);
    }

    public synchronized void remove(Class<?> type, Object id) {
        table(type).remove(id);
    }

    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder();
    }

    public <T> Query<T> createQuery(Select select) {
        table(select.getEntityType());
        return () -> {
            List<T> rows = list(select.getEntityType());
            return () -> rows;
        };
    }

    /** Builds the statements that createQuery runs. */
    public static class StatementBuilder {

        public Select select(Class<?> type) {
            return new Select(type);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> list(Class<?> type) {
        List<T> rows = new ArrayList<>();
        for (byte[] row : table(type).values()) {
            rows.add((T) read(row));
        }
        return rows;
    }

    private Map<Object, byte[]> table(Class<?> type) {
        Map<Object, byte[]> table = tables.get(type);
        if (table == null) {
            throw new PersistenceException("Entity type not registered: " + type.getName());
        }
        return table;
    }

    /** The value of the @Id field, declared on the class or a superclass. */
    private static Object idOf(Object entity) {
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    try {
                        field.setAccessible(true);
                        Object id = field.get(entity);
                        if (id != null) {
                            return id;
                        }
                    } catch (IllegalAccessException e) {
                        throw new PersistenceException("Cannot read the id of " + entity.getClass().getName(), e);
                    }
                    throw new PersistenceException("Null id in " + entity.getClass().getName());
                }
            }
        }
        throw new PersistenceException("No @Id field in " + entity.getClass().getName());
    }

    private static byte[] write(Object entity) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(entity);
        } catch (IOException e) {
            throw new PersistenceException("Cannot store " + entity.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] row) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(row))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new PersistenceException("Cannot read a stored entity", e);
        }
    }
}
