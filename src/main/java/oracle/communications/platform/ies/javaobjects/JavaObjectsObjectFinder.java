package oracle.communications.platform.ies.javaobjects;

import java.io.IOException;
import java.util.Collection;

import javax.persistence.Entity;

import oracle.communications.platform.ies.ObjectFinder;
import oracle.communications.platform.ies.jpa.EntityIdResolver;

/**
 * Implements a ObjectFinder that uses equals or the JPA entity id to find
 * objects. 
 */
public class JavaObjectsObjectFinder implements ObjectFinder {
    
    /**
     * Implements the getObject method. Attempts to find an object in a given collection
     * that is equal to a given object.
     * @param collection The collection to find the object in.
     * @param object The object to lookup.
     * @return dobject Resolved dobject
     * @throws IOException identifies if issue with ObjectFinder.
     */
    @Override
    public Object getObject(Collection collection, Object object)
                    throws IOException {
        Object key;
        // Non-entities match by equals, and the first equal element is returned. Entities match by
        // their resolved id.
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
            // Every element's id is resolved, so an element without a resolvable id makes the
            // whole lookup throw. An element matches only with the same class and id.
            Object dkey = EntityIdResolver.resolveId(dobject);

            if (key.equals(dkey) && object.getClass().equals(dobject.getClass())) {
                return dobject;
            }
        }
        return null;
    }
}
