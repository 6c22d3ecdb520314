/*
 * Runs a fixed set of JPA query strings against a named persistence unit and hands every returned
 * entity to a Stage. processStage first gathers the results of all queries into one set and keys
 * each entity by its runtime class name plus the id that EntityIdResolver finds. It then stages
 * the entities through a private StagingContext that holds those keys. The context reports whether
 * an object was a query result, gives its key as the stage index, and limits the model to @Entity
 * classes and non-transient fields. A fresh EntityManagerFactory is opened and closed on every
 * call.
 */
package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StagingContext;

/**
 * A Stage Handler that executes a collection of JPA queries 
 * and stages the results.
 */
public class JPAStoreToStageSH
        implements StageHandler {
    
    private final static Logger log = Logger.getLogger("oracle.communications.platform.ies");

    /**
     * Passed to Persistence.createEntityManagerFactory on every processStage call.
     */
    private String persistenceUnitName;

    /**
     * Run in iteration order; the results of all queries are merged before any staging starts.
     */
    private Collection<String> jpaQueries;

    /**
     * Creates a StageHandler that executes a collection of JPA queries
     * and stages the results.
     * @param persistenceUnitName the JPA persistence unit name
     * @param jpaQueries the JPA queries
     */
    public JPAStoreToStageSH(String persistenceUnitName,
            Collection<String> jpaQueries) {
        this.persistenceUnitName = persistenceUnitName;
        this.jpaQueries = jpaQueries;
    }

    /**
     * Executes the JPA queries and stores the resulting entities into the
     * given stage. Notifies the given listener of errors in resolving or
     * staging entities.
     * @param stage the stage
     * @param listener the stage processing listener
     */
    public void processStage(Stage stage, StageProcessingListener listener) {
        // Keys of every entity returned by any query, handed to the staging context so
        // isTargetObject can test membership.
        Collection<EntityKey> targetKeys = new HashSet();

        // A HashSet, so an entity returned by two queries is staged once, as far as its equals and
        // hashCode treat the two results as equal.
        Collection<Object> entities = new HashSet();

        EntityManagerFactory emf =
            Persistence.createEntityManagerFactory(persistenceUnitName);

        EntityManager em = emf.createEntityManager();
        log.info("In processStage of JPAStoreToStageSH");
        
        // solve for targetKeys
        for (String jpaQuery : jpaQueries) {
            Query query = em.createQuery(jpaQuery);
            entities.addAll(query.getResultList());

            // Walks the whole accumulated set, not only this query's results, so entities from
            // earlier queries are keyed again; the key set absorbs the repeats.
            for (Object entity : entities) {
                try {
                    targetKeys.add(new EntityKey(entity.getClass().getName(),
                        EntityIdResolver.resolveId(entity)));
                } catch (IOException e) {
                    // On the first id that cannot be resolved the listener is told, both JPA
                    // resources are closed and nothing is staged.
                    listener.exceptionOccurred(e);
                    log.severe("InstantiationException, IllegalAccessException, or InvocationTargetException was thrown when attempting to resolve an entity. ");
                    em.close();
                    emf.close();
                    return;
                }
            }
        }

        // Built only after all queries finish, so the context sees the full key set during
        // staging.
        StagingContext context = new MyStagingContext(targetKeys);

        for (Object entity : entities) {
            try {
                stage.stageObject(context, entity);
            } catch (IOException e) {
                // A staging failure stops the loop; entities staged before it remain in the stage.
                listener.exceptionOccurred(e);
                log.severe("IllegalAccessException was thrown when attempting to populate the entity. ");
                em.close();
                emf.close();
                return;
            }
        }
        
        em.close();
        emf.close();
    }

    /**
     * Shared by all stageObject calls of one processStage run; it keeps the key collection by
     * reference.
     */
    private static class MyStagingContext
            implements StagingContext {
        
        private Collection<EntityKey> targetKeys;

        public MyStagingContext(Collection<EntityKey> targetKeys) {
            this.targetKeys = targetKeys;
        }

        /**
         * True only when the object's runtime class name and resolved id match a key built from a
         * query result, so the same id under another class name gives false.
         */
        public boolean isTargetObject(Object object)
                throws IOException {
            EntityKey key = new EntityKey(object.getClass().getName(),
                EntityIdResolver.resolveId(object));

            return targetKeys.contains(key);
        }

        /**
         * Same key form as isTargetObject, so an object's stage index equals its membership key.
         */
        public Object resolveStageIndex(Object object)
                throws IOException {
            return new EntityKey(object.getClass().getName(),
                EntityIdResolver.resolveId(object));
        }

        /**
         * Only the Java transient modifier is checked; static fields are not excluded here.
         */
        public boolean isFieldInModel(Object object, Field field) {
            return !Modifier.isTransient(field.getModifiers());
        }
        
        public boolean isInModel(Object value) {
            return value.getClass().isAnnotationPresent(Entity.class);
        }

        /**
         * Always null, so no external reference keys are produced.
         */
        public ExternalReferenceKey resolveExternalReferenceKey(Object value) {
            return null;
        }
    }
}
