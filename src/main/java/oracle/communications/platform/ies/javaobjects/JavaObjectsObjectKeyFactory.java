package oracle.communications.platform.ies.javaobjects;

import java.io.IOException;

import javax.persistence.Entity;

import oracle.communications.platform.ies.ObjectKeyFactory;
import oracle.communications.platform.ies.jpa.EntityIdResolver;
import oracle.communications.platform.ies.jpa.EntityKey;

/**
 * Implements an ObjectKeyFactory that creates an EntityKey 
 * for JPA Objects and the object itself is the key for non-JPA
 * objects. 
 */
public class JavaObjectsObjectKeyFactory implements ObjectKeyFactory {
   
    /**
     * implements the getKey method. Creates the EntityKey 
     * for a given Object. If object is not a JPA entity then it uses 
     * the object itself as its key.
     * @param object an Object
     * @return object key, or null if the entity id cannot be resolved
     */
    @Override
    public Object getKey(Object object) {
        // For entities the key carries the class name along with the id.
        if (object.getClass().isAnnotationPresent(Entity.class)) {
            try {
                return new EntityKey(object.getClass().getName(), EntityIdResolver
                                .resolveId(object));
            } catch (IOException ex) {
                // An entity whose id cannot be resolved gets null. JavaObjectsStagingContext then
                // falls back to using the object itself as the key.
                return null;
            }
        }
        return object;
    }

}
