package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.exceptions.IesPersistenceException;
import oracle.communications.platform.persistence.Persistent;

/**
 * Implements a stage handler that writes stage data to a JPA object.
 */
public class JPAStoreFromStageSH implements StageHandler {
	/**
	 * The Logger for this implementation of the stage handler.
	 */
	private static final Logger log = Logger
			.getLogger("oracle.communications.platform.ies");

	private String persistenceUnitName;
	/**
	 * One context is kept for the handler's lifetime. getContext lets callers put entries into it
	 * before processStage.
	 */
	private StageHandlerContext context;

	/**
	 * Creates the JPAStoreFromStageSH object.
	 * 
	 * @param persistenceUnitName
	 *            the persistent unit name of the JPA database
	 */
	public JPAStoreFromStageSH(String persistenceUnitName) {
		this.persistenceUnitName = persistenceUnitName;
		this.context = new StageHandlerContext();
	}

	/**
	 * Getter for the StageHandlerContext
	 * 
	 * @return context StageHandlerContext
	 */
	public StageHandlerContext getContext() {
		return this.context;
	}

	/**
	 * Reads data from a io source (the stage) and stores the objects to a
	 * JPA DB. Objects whose class implements Persistent are skipped.
	 * 
	 * @see oracle.communications.platform.ies.StageHandler#processStage(Stage,
	 *      StageProcessingListener)
	 * @param stage
	 *            representation of an io source
	 * @param listener
	 *            the io listeners
	 * @throws IesPersistenceException
	 *             if storing the objects or committing the transaction fails.
	 */
	@Override
	public void processStage(Stage stage, StageProcessingListener listener)
			throws IesPersistenceException {
		// All stage objects share one transaction: it is committed once after the loop, and any
		// failure rolls back every change.
		EntityManagerFactory emf = Persistence
				.createEntityManagerFactory(this.persistenceUnitName);
		EntityManager em = emf.createEntityManager();
		EntityTransaction x = em.getTransaction();
		x.begin();
		log.info("IN JPA STORE");
		Class clazz;
		Object realObject = null;

		for (StageObject stageObject : stage.getStageObjects()) {
			try {
				// The instance is created only to test for Persistent, so the class needs a public
				// no-arg constructor. Persistent classes are skipped entirely.
				clazz = Class.forName(stageObject.getClassName());
				realObject = clazz.newInstance();

				if (!(realObject instanceof Persistent)) {
					// A null operation counts as create. Create hands the new instance to any stored
					// entity with the same id, so the row takes every field of the new instance
					// rather than keeping stored values; otherwise the new instance is persisted.
					if ((stageObject.getOperation() == null)
							|| (stageObject.getOperation() == StageObjectOperation.create)) {
						Object entity = getEntity(em, stageObject);
						log.info("CREATE ");
						Object entityNew = stageObject.instantiateStageObject(this.context);

						if (entity != null) {
							em.merge(entityNew);
						} else {
							em.persist(entityNew);
						}
					} else if (stageObject.getOperation() == StageObjectOperation.delete) {
						log.info("DELETE");
						Object entity = getEntity(em, stageObject);

						if (entity != null) {
							em.remove(entity);
						}
					} else if (stageObject.getOperation() == StageObjectOperation.update) {
						Object entity = getEntity(em, stageObject);

						// Update copies the stage data onto the managed entity; if none is stored,
						// a new one is persisted.
						if (entity != null) {
							log.info("UPDATE in copyStageObject");
							stageObject.copyStageObject(this.context, entity);

							em.merge(entity);
						} else {
							log.info("UPDATE in instantiateStageObject");
							Object entityNew = stageObject.instantiateStageObject(context);

							em.persist(entityNew);
						}
						log.config("UPDATE ENDS");
					}
				}
			} catch (IOException e) {
				// An IOException is reported to the listener and the method returns normally. Any
				// other Throwable is rethrown below as IesPersistenceException without the
				// listener being told.
				listener.exceptionOccurred(e);
				x.rollback();
				em.close();
				emf.close();
				log.severe("ClassNotFoundException,  InstantiationException, or  IllegalAccessException was thrown when attempting to create an entity.");
				return;
			} catch (Throwable e) {
				x.rollback();
				em.close();
				emf.close();

				log.severe("ClassNotFoundException, or InstantiationException was thrown when attempting to create an entity class. ");
				throw new IesPersistenceException(e.getMessage(), e);
			}
		}
		try {
			x.commit();
		} catch (Throwable e) {
			// Commit failure surfaces as IesPersistenceException. The manager and factory are
			// closed either way.
			log.severe("Transaction Commit failed.");
			throw new IesPersistenceException(e.getMessage(), e);
		} finally {
			em.close();
			emf.close();
		}
	}

	private Object getEntity(EntityManager em, StageObject stageObject)
			throws IOException {
		// A separate instance is built only to resolve its id; the result is the stored entity
		// with that id, or null.
		Object object = stageObject.instantiateStageObject(this.context);
		Class<?> clazz = object.getClass();
		log.info("CLAZZ  " + clazz.toString());
		Object key = EntityIdResolver.resolveId(object);
		log.info("KEY  " + key.toString());
		log.info("OBJRET " + em.find(clazz, key));
		return em.find(clazz, key);
	}
}
