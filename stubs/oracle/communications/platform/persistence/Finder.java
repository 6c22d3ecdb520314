/*
 * Stand-in for the persistence platform's finder, which no package registry serves.
 */
package oracle.communications.platform.persistence;

import java.util.Collection;

/**
 * Finds stored entities by example.
 */
public interface Finder {

    /**
     * The stored entities of the probe's class whose named fields equal the probe's; with no names,
     * whose every attribute set on the probe (not null, not the id) equals the probe's.
     */
    Collection findByEntity(Object probe, String[] fieldNames);
}
