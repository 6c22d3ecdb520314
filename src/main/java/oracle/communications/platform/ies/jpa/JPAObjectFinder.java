package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.util.Collection;

import javax.persistence.Entity;

import oracle.communications.platform.ies.ObjectFinder;

/**
 * Implements an ObjectFinder that tests JPA entity equality by their primary db key.
 */
public class JPAObjectFinder implements ObjectFinder {
    
    /**
     * Method to get the Object.
     * @see oracle.communications.platform.ies.ObjectFinder#getObject(Collection, Object).
     * @param collection to search through
     * @param object the object to search for
     * @return the object
     * @throws IOException if an entity id cannot be resolved
     */
    @Override
    public Object getObject(Collection collection, Object object)
                    throws IOException {
        // Non-entities match by equals, and the first equal element is returned.
        Object key;
        if (!object.getClass().isAnnotationPresent(Entity.class)) {
            for (Object dobject : collection) {
                if (object.equals(dobject)) {
                    return dobject;
                }
            }
            return null;
        } else {
            key = EntityIdResolver.resolveId(object);
        }

        for (Object dobject : collection) {
            // Every element is resolved, so one without an id makes the lookup throw. Only id
            // values are compared, not classes.
            Object dkey = EntityIdResolver.resolveId(dobject);

            if (key.equals(dkey)) {
                return dobject;
            }
        }
        return null;
    }
}
