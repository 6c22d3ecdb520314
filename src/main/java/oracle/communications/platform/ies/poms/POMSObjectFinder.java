/*
 * Finds the member of a collection that matches a given object. Classes without @Entity are
 * matched with equals. Entities are matched by comparing primary keys from EntityIdResolver, so a
 * different instance with the same key finds the stored one. The first match in iteration order is
 * returned, or null if none matches.
 */
package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.Entity;

import oracle.communications.platform.ies.ObjectFinder;

public class POMSObjectFinder implements ObjectFinder {

    public POMSObjectFinder() {
    }

    public Object getObject(Collection collection, Object object) throws IOException {
        if (object.getClass().isAnnotationPresent(Entity.class) == false) {
            for (Iterator i = collection.iterator(); i.hasNext(); ) {
                Object dobject = i.next();
                if (object.equals(dobject)) {
                    return dobject;
                }
            }

            return null;
        }

        // Every element's key is resolved as well, so one element without a resolvable id makes
        // the whole lookup fail with IOException.
        Object key = EntityIdResolver.resolveId(object);
        for (Iterator i = collection.iterator(); i.hasNext(); ) {
            Object dobject = i.next();
            Object dkey = EntityIdResolver.resolveId(dobject);
            if (key.equals(dkey)) {
                return dobject;
            }
        }

        return null;
    }
}
