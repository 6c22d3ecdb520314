/*
 * Stand-in for the persistence platform's entity interface, which no package registry serves.
 */
package oracle.communications.platform.persistence;

/**
 * A platform entity: an object id, a generated entity id, and the business key it is found by.
 */
public interface Persistent {

    String getOid();

    long getEntityId();

    Identifier makeIdentifier();
}
