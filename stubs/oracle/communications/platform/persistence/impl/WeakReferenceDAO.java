/*
 * Stand-in for the persistence platform's weak reference holder, which no package registry serves.
 */
package oracle.communications.platform.persistence.impl;

/**
 * Holds the target of a weak reference.
 */
public class WeakReferenceDAO {

    private Object object;

    public WeakReferenceDAO(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
