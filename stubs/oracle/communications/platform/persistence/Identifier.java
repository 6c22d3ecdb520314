/*
 * Stand-in for the persistence platform's business identifier, which no package registry serves.
 */
package oracle.communications.platform.persistence;

import oracle.communications.platform.persistence.impl.PersistentBaseImpl;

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
        return PersistentBaseImpl.read(entity, fieldName);
    }
}
