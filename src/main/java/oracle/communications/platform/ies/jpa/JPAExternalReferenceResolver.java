package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;

import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.ExternalReferenceResolver;

/**
 * Implements a JPA external reference resolver by storing the external mapping
 * pairs into a JPA database.
 */
public class JPAExternalReferenceResolver implements ExternalReferenceResolver {

    private String persistenceUnitName;

    /**
     * Creates a JPAExternalReferenceResolver object.
     * @param persistenceUnitName the persistent unit name of the 
     * JPA database
     */
    public JPAExternalReferenceResolver(String persistenceUnitName) {
        // Only the unit name is kept. Each call builds its own factory and entity manager from it
        // and closes both before it returns.
        this.persistenceUnitName = persistenceUnitName;
    }

    /**
     * Gets the object this external reference key refers to.
     * @param key ExternalReferneceKey to resolve.
     * @return Object or null if no mapping exists
     * @throws IOException unable to resolve key because an unknown exception.
     */
    @Override
    public Object getObject(ExternalReferenceKey key) throws IOException {
        EntityManagerFactory emf = Persistence
                        .createEntityManagerFactory(this.persistenceUnitName);
        EntityManager em = emf.createEntityManager();

        // Looks up by primary key (key class name, getAsString()), the same pair relate stores, so
        // getAsString must give the same string for equal keys.
        ExternalReferenceMapping mapping = (ExternalReferenceMapping) em
                        .find(ExternalReferenceMapping.class,
                              new ExternalReferenceMappingKey(key.getClass()
                                                                 .getName(),
                                                              key.getAsString()));

        if (mapping == null) {
            em.close();
            emf.close();
            return null;
        }

        Object value;
        try {
            // The stored class must be loadable. The entity is loaded by the stored class and id
            // while the entity manager is still open.
            value = em
            .find(Class.forName(mapping.className), mapping.objectKey);
        } catch (ClassNotFoundException e) {
            em.close();
            emf.close();
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
     
        em.close();
        emf.close();
        return value;
    }


    /**
     * The external reference key for a given Object. (Reverses getObject,
     * provides object -> key resolving)
     * @param object to resolve key for.
     * @return ExternalReferenceKey or null if not found
     * @throws IOException if unable to resolve key because an unknown exception.
     */
    @Override
    public ExternalReferenceKey getKey(Object object) throws IOException {
        EntityManagerFactory emf = Persistence
                        .createEntityManagerFactory(this.persistenceUnitName);
        EntityManager em = emf.createEntityManager();

        // Reverse lookup by the object's class name and resolved id. An object without a
        // resolvable id throws IOException before the query runs.
        Query query = em
                        .createQuery("SELECT m FROM ExternalReferenceMapping m WHERE m.className = :className AND m.objectKey = :objectKey");
        query.setParameter("className", object.getClass().getName());
        query.setParameter("objectKey", EntityIdResolver.resolveId(object));

        ExternalReferenceMapping emap;
        try {
            // relate checks only the key side, so one object can be related to several keys. Here
            // that case surfaces as IOException.
            emap = (ExternalReferenceMapping) query.getSingleResult();
        } catch (NoResultException e) {
            em.close();
            emf.close();
            return null;
        } catch (NonUniqueResultException e) {
            em.close();
            emf.close();
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }

        em.close();
        emf.close();

        // Rebuilds the key from its stored class name and string.
        return emap.getReferenceKey();
    }


    /**
     * Creates an association between an object and an external reference
     * key.
     * @param referenceKey key to make the association
     * @param object to make the association
     * @throws IOException if there is an error with JPA, or the key is
     * already related to a different object.
     */
    @Override
    public void relate(ExternalReferenceKey referenceKey, Object object)
                    throws IOException {
        // Resolved before any transaction opens. The id must be Serializable or the cast fails.
        Serializable key = (Serializable) EntityIdResolver.resolveId(object);

        EntityManagerFactory emf = Persistence
                        .createEntityManagerFactory(this.persistenceUnitName);
        EntityManager em = emf.createEntityManager();

        EntityTransaction x = em.getTransaction();
        x.begin();

        ExternalReferenceMapping emap = (ExternalReferenceMapping) em
                        .find(ExternalReferenceMapping.class,
                              new ExternalReferenceMappingKey(referenceKey.getClass()
                                                                          .getName(),
                                                              referenceKey.getAsString()));

        // No mapping exists yet for this key, so a new one is persisted and committed.
        if (emap == null) {
            emap = new ExternalReferenceMapping(referenceKey.getClass()
                                                            .getName(),
                                                referenceKey.getAsString(),
                                                object.getClass().getName(),
                                                key);
            em.persist(emap);

            x.commit();

            em.close();
            emf.close();
        } else {
            em.close();
            emf.close();

            // Relating a key again to the same class and id does nothing. Relating it to a
            // different object raises IOException.
            if ((!object.getClass().getName().equals(emap.className))
                || (!key.equals(emap.objectKey))) {
                throw new IOException();
            }
        }
    }
}
