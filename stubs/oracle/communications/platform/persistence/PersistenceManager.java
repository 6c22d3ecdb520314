/*
 * Stand-in for the persistence platform's persistence manager, which no package registry serves.
 * It hands every operation on to one JPA EntityManager.
 */
package oracle.communications.platform.persistence;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.Attribute;

/**
 * Creates, updates, deletes and finds entities through one EntityManager, in J2SE mode.
 */
public class PersistenceManager {

    private EntityManager em;

    public PersistenceManager(EntityManager em) {
        this.em = em;
    }

    /**
     * The EntityManager behind this manager.
     */
    public EntityManager getPersistenceManager() {
        return em;
    }

    /**
     * The stand-in runs outside an application server, with resource-local transactions.
     */
    public boolean isJTAManaged() {
        return false;
    }

    public void close() {
        em.close();
    }

    public Object createEntity(Object entity) {
        em.persist(entity);
        return entity;
    }

    public Object updateEntity(Object entity) {
        return em.merge(entity);
    }

    public void deleteEntity(Object entity) {
        em.remove(entity);
    }

    public Object getObjectById(Class<?> clazz, long id) {
        return em.find(clazz, id);
    }

    public boolean isDetached(Object entity) {
        return !em.contains(entity);
    }

    public <T> T connect(T entity) {
        return em.merge(entity);
    }

    public void detach(Object entity) {
        em.detach(entity);
    }

    public void flushOnly() {
        em.flush();
    }

    public EntityMetadata getEntityMetadata(Class<?> clazz) {
        List<AttributeMetadata> attributes = new ArrayList<AttributeMetadata>();
        for (Attribute<?, ?> attribute : em.getMetamodel().entity(clazz).getAttributes()) {
            attributes.add(new AttributeMetadata(attribute.getName()));
        }
        return new EntityMetadata(attributes.toArray(new AttributeMetadata[0]));
    }
}
