/*
 * Stand-in for the persistence platform's factory of managers, finders and entities, which no
 * package registry serves.
 */
package oracle.communications.platform.persistence;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.communications.platform.persistence.impl.PersistentBaseImpl;

/**
 * Makes persistence managers and finders over the persistence unit named by the system property
 * oracle.communications.platform.persistence.unit (by default "poms").
 */
public class PersistenceHelper {

    public static final String UNIT_PROPERTY = "oracle.communications.platform.persistence.unit";

    private static EntityManagerFactory emf;

    private static synchronized EntityManagerFactory getFactory() {
        if (emf == null) {
            emf = Persistence.createEntityManagerFactory(System.getProperty(UNIT_PROPERTY, "poms"));
        }
        return emf;
    }

    public static PersistenceManager makePersistenceManager() {
        return new PersistenceManager(getFactory().createEntityManager());
    }

    public static Finder makeFinder() {
        PersistentBaseImpl finder = new PersistentBaseImpl();
        finder.setPersistenceManager(getFactory().createEntityManager());
        return finder;
    }

    public static Object makeEntity(Class<?> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
