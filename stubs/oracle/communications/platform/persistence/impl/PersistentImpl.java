/*
 * Stand-in for the persistence platform's entity base class, which no package registry serves.
 */
package oracle.communications.platform.persistence.impl;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import oracle.communications.platform.persistence.Persistent;

/**
 * The mapped superclass of platform entities: a generated entity id, and an object id made of the
 * class name and that id. Each entity class names its business key in makeIdentifier.
 */
@MappedSuperclass
public abstract class PersistentImpl implements Persistent {

    @Id
    @GeneratedValue
    private long entityId;

    @Override
    public long getEntityId() {
        return entityId;
    }

    @Override
    public String getOid() {
        return getClass().getName() + ":" + entityId;
    }
}
