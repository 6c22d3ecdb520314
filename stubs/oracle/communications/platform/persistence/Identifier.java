/*
 * Stand-in for the persistence platform's business identifier, which no package registry serves.
 */
package oracle.communications.platform.persistence;

import java.lang.reflect.Field;

/**
 * The business key of an entity: the names of its key fields, each entity class naming its own,
 * and their values read from the entity.
 */
public class Identifier {

    private Object entity;

    private String[] keyFieldNames;

    public Identifier(Object entity, String... keyFieldNames) {
        this.entity = entity;
        this.keyFieldNames = keyFieldNames;
    }

    public String[] getKeyFieldNames() {
        return keyFieldNames;
    }

    public Object getKeyFieldValue(String fieldName) {
        for (Class<?> clazz = entity.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(entity);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No key field " + fieldName + " in " + entity.getClass().getName());
    }
}
