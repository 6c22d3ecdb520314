/*
 * Stores the objects of an import stage through a POMS persistence manager. processStage makes
 * several passes. It first instantiates each stage object and finds a stored match by its
 * identifier key fields (getEntity) or creates a new entity. It then records GUID links in the
 * Guids table (processGUIDs, relateIDs) and copies field values onto each entity through
 * resolveFieldValue, which turns stage references, GUID references, collections, maps and plain
 * values into Java objects. Elements dropped from collection fields build up in entitiesToDelete
 * for cleanUpReferences, and the import validators and a flush finish the stage. The
 * resolvedEntities and entitiesToDelete fields are renewed by each processStage call, while
 * pomsValidationResult is filled by getEntity and read back by processStage.
 */
package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

import oracle.communications.platform.annotations.IESWeakRefIdentifier;
import oracle.communications.platform.ies.CollectionFieldValue;
import oracle.communications.platform.ies.ExternalReferenceFieldValue;
import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.FieldValue;
import oracle.communications.platform.ies.ImportInstructions;
import oracle.communications.platform.ies.ImportValidator;
import oracle.communications.platform.ies.MapFieldValue;
import oracle.communications.platform.ies.ReflectionUtil;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageProcessingEventListener;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.ies.exceptions.IESException;
import oracle.communications.platform.ies.exceptions.IesPersistenceException;
import oracle.communications.platform.ies.xfile.GUID;
import oracle.communications.platform.ies.xfile.MetadataKeys;
import oracle.communications.platform.persistence.Finder;
import oracle.communications.platform.persistence.Identifier;
import oracle.communications.platform.persistence.PersistenceHelper;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.Persistent;
import oracle.communications.platform.persistence.entity.Guids;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * <p>
 * Implementation of the <code>StageHandler</code> interface to handle store
 * from stage processing with a POMS based persistence solution. Entities are
 * related to their GUIDs through the <code>Guids</code> table.
 * </p>
 * <p>
 * Entity lookup identifiers and extended entity validations can be customized
 * by plugging in a <code>POMSExportImportDefaultHandler</code> through
 * {@link #setPomsHandler(POMSExportImportDefaultHandler)}; a default handler is
 * used otherwise.
 * </p>
 */
public class POMSStoreFromStageSH implements StageHandler {

	/**
	 * Stored by the constructor; none of the methods shown here read it.
	 */
	private String persistenceUnitName;

	/**
	 * Carries the import instructions, whose duplicate action steers creation, copying and
	 * collection handling, and the validators run at the end of processStage; it is also passed to
	 * stage object instantiation and value conversion.
	 */
	private StageHandlerContext context;

	/**
	 * Entities created or updated in the current stage. processIgnoreStageObject writes fields
	 * only onto members of this set, and under the "Ignore" duplicate action every member is
	 * updated once more after the copy pass.
	 */
	private Set<Persistent> resolvedEntities;

	/**
	 * Delete candidates gathered by resolveFieldValue from collection fields. Only the keys
	 * matter, since every value put is null.
	 */
	private Map<Object, Object> entitiesToDelete;

	private POMSExportImportDefaultHandler pomsHandler;

	/**
	 * Extended validation results of stored entities found by getEntity, keyed by entity. Nothing
	 * here clears the map, so results stay for later processStage calls on the same handler.
	 */
	private Map<Persistent, POMSValidationResult> pomsValidationResult = new HashMap<Persistent, POMSValidationResult>();

	private static final Logger LOG = Logger
			.getLogger("oracle.communications.platform.ies");

	/**
	 * Constructs the Store From Stage Storage handler.
	 * 
	 * @param persistenceUnitName
	 *            name of the persistence unit name
	 */
	public POMSStoreFromStageSH(String persistenceUnitName) {
		// The context starts with default import instructions and an empty validator list, so
		// processStage can read the duplicate action without any setup by the caller.
		this.persistenceUnitName = persistenceUnitName;
		context = new StageHandlerContext();
		context.setImportInstructions(new ImportInstructions());
		context.setImportValidators(new ArrayList<ImportValidator>());
		resolvedEntities = new HashSet<Persistent>();
		// Identity map: two equal but distinct instances are tracked separately. processStage
		// renews it, so delete candidates build up across every collection field of one stage.
		entitiesToDelete = new IdentityHashMap<Object, Object>();
		// Used for custom identifiers and validations until setPomsHandler replaces it.
		pomsHandler = new POMSExportImportDefaultHandler();
	}

	public StageHandlerContext getContext() {
		return context;
	}

	/**
	 * Sets POMS Store Handler that Store From Stage Handler will use.
	 * 
	 * @param handler
	 *            handler supplying custom identifiers and validations
	 */
	public void setPomsHandler(POMSExportImportDefaultHandler handler) {
		pomsHandler = handler;
	}

	/**
	 * Processes stage for storage.
	 * 
	 * @param stage
	 *            one or more BSS entities to be stored in this stage
	 * @param listener
	 *            listener to determine processing response
	 */
	@Override
	public void processStage(Stage stage, StageProcessingListener listener)
			throws oracle.communications.platform.ies.exceptions.IesPersistenceException {
		LOG.entering(POMSStoreFromStageSH.class.getName(), "processStage",
				new Object[] { stage, listener });
		PersistenceManager imgr = null;
		// Both collections are renewed so that entities and delete candidates from a previous
		// stage do not carry over into this one.
		resolvedEntities = new HashSet<Persistent>();
		entitiesToDelete = new IdentityHashMap<Object, Object>();
		Finder finder = null;
		ImportInstructions importInstructions = context
				.getImportInstructions();

		try

		{
			// Both come from TransactionHelper, the route that the flush error message at the end
			// points callers to.
			finder = TransactionHelper.makeFinder();
			imgr = TransactionHelper.makePersistenceManager();

			// create the first pass on all objects that are in the stage
			// pre-instantiate all stage objects
			Map<Object, Persistent> entityXIndex = new HashMap<Object, Persistent>();
			// Several index keys can map to the same stage object, and a GUID can be one of them,
			// because processGUIDs looks entities up in entityXIndex by GUID.
			Map<Object, StageObject> stageObjectXIndex = stage
					.getStageObjectXIndex();
			// invert the index
			Map<StageObject, Collection<Object>> indexesXStageObject = new HashMap<StageObject, Collection<Object>>();
			// Inverting gives one entry per stage object. For example, if indexes A and B both map
			// to stage object S, the result is S -> {A, B}, so S is instantiated and persisted
			// once and its entity is then stored under both A and B.
			for (Entry<Object, StageObject> entry : stageObjectXIndex
					.entrySet()) {
				Object index = entry.getKey();
				StageObject stageObject = entry.getValue();
				Collection<Object> indexes = indexesXStageObject
						.get(stageObject);
				if (indexes == null) {
					indexes = new HashSet<Object>();
					indexesXStageObject.put(stageObject, indexes);
				}
				indexes.add(index);
			}

			for (Entry<StageObject, Collection<Object>> entry : indexesXStageObject
					.entrySet()) {
				StageObject stageObject = entry.getKey();
				Collection<Object> indexes = entry.getValue();
				// primary instantiation
				Object object;
				try {
					// On an IOException the listener gets a warning and the method returns at
					// once, skipping the remaining passes, the validators and the flush.
					object = stageObject.instantiateStageObject(context);
				} catch (IOException e) {
					listener.warningExceptionOccurred(e);
					return;
				}

				// A non-Persistent result gets no entity and no entry in entityXIndex.
				if (!(object instanceof Persistent)) {
					continue;
				}
				// do custom validations for an entity if any
				POMSValidationResult res = pomsHandler
						.entitiesPreUpdateExtendedValidations((Persistent) object);
				if (res != null && res.isExceptionOccured()) {
					if (res.isHaltExecution()) {
						throw res.getException();
					}
					// log the exception
					LOG.severe(res.getException().getMessage());
				}

				Persistent entity = null;

				try {
					// getEntity matches on the identifier's key fields and returns null when
					// nothing matches or when the identifier has no key fields.
					entity = (Persistent) getEntity(imgr, object);
					// A new entity is persisted at once. Under "Ignore" it is still marked ignore,
					// so the second pass sends it through processIgnoreStageObject, which sets
					// fields only on entities in resolvedEntities, as this one is.
					if (entity == null) {
						// entity doesn't exist, create it
						entity = createEntity(stageObject.getClassName());
						entity = (Persistent) imgr.createEntity(entity);
						stageObject.setOperation(StageObjectOperation.create);
						resolvedEntities.add(entity);
						if ("Ignore".equals(importInstructions
								.getDuplicateAction())) {
							stageObject
									.setOperation(StageObjectOperation.ignore);
						}
					} else {
						// A stored match is a duplicate. "Error" aborts the whole stage, "Ignore"
						// marks it so its stored data is not overwritten, and any other value lets
						// the second pass copy over it.
						stageObject.setOperation(StageObjectOperation.update);
						if (importInstructions == null) {
							throw new IesPersistenceException(
									"Import Instruction have not been initialized");
						}
						if ("Error".equals(importInstructions
								.getDuplicateAction())) {

							throw new IesPersistenceException(
									"Duplicate Encountered. The transactions is rolled back");
						} else if ("Ignore".equals(importInstructions
								.getDuplicateAction())) {
							stageObject
									.setOperation(StageObjectOperation.ignore);
							// If the listener implements StageProcessingEventListener
							// then call the object here
							if (listener instanceof StageProcessingEventListener) {
								// The event carries the first GUID reference key found for the
								// stored entity, or null when it has none.
								String guidAsString = null;
								List<Guids> guid = getEntityGUID(entity
										.getClass().getName(),
										entity.getEntityId());
								if (guid != null && guid.size() > 0) {
									Guids aGuid = guid.get(0);
									guidAsString = aGuid.getReferenceKey();
								}
								DuplicateEntityEvent aDuplicate = new DuplicateEntityEvent(
										entity, stageObject, guidAsString);
								aDuplicate.setImportFlag("Ignore");
								StageProcessingEventListener importListener = (StageProcessingEventListener) listener;
								importListener.eventOccured(aDuplicate);
							}

						}
					}
				} catch (IOException e) {
					listener.warningExceptionOccurred(e);
					return;
				}
				// index the entity with all known indexes
				for (Object index : indexes) {
					entityXIndex.put(index, entity);
				}
			}

			// then POMS based GUIDs for the entities from GUID Table
			try {
				// This runs only after the first pass has filled entityXIndex, because GUIDs are
				// related to the entities found there.
				processGUIDs(imgr, stage, context, entityXIndex);
			} catch (IOException e) {
				listener.warningExceptionOccurred(e);
				return;
			}

			// Now we have all the entities instantiated, we can now copy the
			// data over.
			for (Entry<StageObject, Collection<Object>> entry : indexesXStageObject
					.entrySet()) {
				StageObject stageObject = entry.getKey();
				Collection<Object> indexes = entry.getValue();

				// The first pass only sets create, update or ignore, so a delete operation must
				// already be on the stage object. A null operation is treated like create and
				// update.
				if (stageObject.getOperation() == null
						|| stageObject.getOperation() == StageObjectOperation.create
						|| stageObject.getOperation() == StageObjectOperation.update) {
					// get the instantiated entity
					Persistent entity = entityXIndex.get(indexes
							.toArray(new Object[0])[0]);

					// The entity is reattached before fields are set, so that the later
					// updateEntity call acts on a managed instance.
					if (imgr.isDetached(entity)) {
						entity = imgr.connect(entity);
					}
					// do essential validation here

					POMSValidationResult entityValidation = pomsValidationResult
							.get(entity);

					if (entityValidation != null
							&& entityValidation.isExceptionOccured()) {
						if (entityValidation.isHaltExecution()) {
							throw entityValidation.getException();
						}
						// log the exception
						LOG.severe(entityValidation.getException().getMessage());
					}

					// copy the data
					if (entityValidation == null
							|| entityValidation.isUpdateAllowed()) {
						try {
							copyStageObject(imgr, finder, stageObject, context,
									entity, entityXIndex);
						} catch (IOException e) {
							listener.warningExceptionOccurred(e);
							return;
						}
					}

					// finally update the entity in repository
					// update only if validation allows it
					if (entityValidation == null
							|| entityValidation.isUpdateAllowed()) {
						entity = (Persistent) imgr.updateEntity(entity);
					}

					resolvedEntities.add(entity);
				} else if (stageObject.getOperation() == StageObjectOperation.delete) {
					Persistent entity = entityXIndex.get(indexes
							.toArray(new Object[0])[0]);
					// The deleted entity is not added to resolvedEntities.
					imgr.deleteEntity(entity);
				} else if (stageObject.getOperation() == StageObjectOperation.ignore) {
					Persistent entity = entityXIndex.get(indexes
							.toArray(new Object[0])[0]);
					try {
						// Under "Ignore", fields are resolved but written only when the entity was
						// created in this stage.
						processIgnoreStageObject(imgr, finder, stageObject,
								entity, entityXIndex);
					} catch (IOException e) {
						listener.warningExceptionOccurred(e);
						return;
					}
				}
			}
			// Saves the fields set by processIgnoreStageObject. Reassigning the loop variable
			// leaves the set holding its earlier instances.
			if ("Ignore".equals(importInstructions.getDuplicateAction())) {
				for (Persistent entity : resolvedEntities) {
					entity = (Persistent) imgr.updateEntity(entity);
				}
			}
			try {
				// This must follow the copy pass, since resolveFieldValue fills entitiesToDelete
				// while copying. A missing clean-up rule becomes a warning rather than a failure.
				cleanUpReferences(imgr);
			} catch (IesCleanUpRuleMissingException ice) {
				listener.warningExceptionOccurred(ice);
			}
			// Building a set collapses the entity that appears under several indexes to a single
			// entry.
			Set<Persistent> updatableEntities = new HashSet<Persistent>(
					entityXIndex.values());

			// Finally process validators
			if (!processValidators(updatableEntities)) {
				throw new IESException("Validation on entities failed.");
			}
			// Runs only when all passes and validators succeed.
			postProcessStoreFromStage(stage, listener, resolvedEntities);

		} catch (
		Exception e)

		{
			// Every failure in the passes, including validation halts and the "Error" duplicate
			// case, ends up here. Only the message is passed on; the full stack trace goes only to
			// the log.
			LOG.log(Level.SEVERE, "Exception processing stage.", e);
			throw new IesPersistenceException(e.getMessage());
		}
		try {

			// The flush runs only after a successful pass, and it needs an active transaction,
			// hence the dedicated message when none exists.
			imgr.flushOnly();
		} catch (TransactionRequiredException txnReqEx) {
			StringBuilder errorMessage = new StringBuilder(
					"Transaction flush failed.");
			errorMessage
					.append("Potential causes are that IES is running in a J2SE environment and:\n\t");
			errorMessage
					.append("a) oracle.communications.platform.persistence.Finder is not created in the recommended way.  ");
			errorMessage
					.append("Correct way to get an instance of a finder is: oracle.communications.platform.ies.TransactionHelper.makeFinder();\n\t");
			errorMessage
					.append("b) oracle.communications.platform.persistence.PersistenceManager is not created in the recommended way.  ");
			errorMessage
					.append("Correct way to get an instance of PersistenceManager is: oracle.communications.platform.ies.TransactionHelper.makePersistenceManager();");
			throw new IesPersistenceException(errorMessage.toString());

		}
	}

	/*
	 * Process import validators
	 */
	private boolean processValidators(Set<Persistent> updatableEntities)
			throws IESException {
		// Validators run in list order and the first one to return false stops the loop; an empty
		// list yields true.
		for (ImportValidator validator : context.getImportValidators()) {
			if (!validator.validate(updatableEntities)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hook called at the end of a successful processStage with the entities created or updated; it
	 * does nothing here, so subclasses can override it.
	 */
	public void postProcessStoreFromStage(Stage stage,
			StageProcessingListener listener, Set resolvedEntities) {
	}

	/**
	 * The named class needs an accessible no-argument constructor. Each reflection failure is
	 * wrapped as an IOException with its cause, which processStage reports to the listener as a
	 * warning.
	 */
	private Persistent createEntity(String className) throws IOException {
		LOG.info("enter createEntity");
		try {
			Class clazz = Class.forName(className);
			return (Persistent) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		} catch (InstantiationException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		} catch (IllegalAccessException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		}

	}

	/**
	 * Handles objects marked ignore. Every field value is resolved, but it is written only onto
	 * entities created in this stage; stored duplicates keep their data. A private-owned child
	 * that was newly created for a stored duplicate is dropped from resolvedEntities and detached,
	 * so the final "Ignore" update does not store it.
	 */
	private void processIgnoreStageObject(PersistenceManager pm,
			Finder finder, StageObject stageObject, Object entity,
			Map<Object, Persistent> entityXIndex) throws IOException {
		Class<?> clazz = entity.getClass();
		for (Entry<String, FieldValue> entry : stageObject.getFieldValues()
				.entrySet()) {
			String fieldName = entry.getKey();
			FieldValue fieldValue = entry.getValue();
			Object fentity = resolveFieldValue(pm, finder, entity, clazz,
					fieldName, fieldValue, entityXIndex, null);
			// resolveFieldValue has already thrown when the field is absent, so field is non-null
			// here.
			Field field = ReflectionUtil.getField(clazz, fieldName);
			boolean setField = true;
			if (field.getAnnotation(PrivateOwned.class) != null
					&& fentity != null) {

				if (fentity instanceof Persistent) {
					if (resolvedEntities.contains(fentity)
							&& !resolvedEntities.contains(entity)) {
						resolvedEntities.remove(fentity);
						pm.detach((Persistent) fentity);
						setField = false;
					}
				} else if (fentity instanceof Collection) {
					// Every element created in this stage is dropped when its owner is a stored
					// duplicate. If any element was dropped, the owner itself is detached as well.
					for (Iterator iter = ((Collection) fentity).iterator(); iter
							.hasNext();) {
						Object obj = iter.next();
						if (obj instanceof Persistent
								&& resolvedEntities.contains(obj)
								&& !resolvedEntities.contains(entity)) {
							resolvedEntities.remove(obj);
							setField = false;
							pm.detach((Persistent) obj);
						}
					}
					if (!setField) {
						pm.detach((Persistent) entity);
					}
				}
			}
			// Entities outside resolvedEntities, such as stored duplicates, are never written to
			// here.
			if (setField && resolvedEntities.contains(entity)) {
				try {
					ReflectionUtil.setFieldValueThroughSetter(entity,
							fieldName, fentity);
				} catch (IllegalAccessException e) {
					IOException ex = new IOException();
					ex.initCause(e);
					throw ex;
				} catch (InvocationTargetException e) {
					IOException ex = new IOException();
					ex.initCause(e);
					throw ex;
				}
			}
		}
	}

	/**
	 * Copies each staged field onto the entity through its setter. Values are resolved first, so
	 * references point to entities from entityXIndex or the Guids table. The first failure aborts
	 * the copy as an IOException.
	 */
	private void copyStageObject(PersistenceManager pm, Finder finder,
			StageObject stageObject, StageHandlerContext context,
			Object entity, Map<Object, Persistent> entityXIndex)
			throws IOException {
		Class<?> clazz = entity.getClass();
		for (Entry<String, FieldValue> entry : stageObject.getFieldValues()
				.entrySet()) {
			String fieldName = entry.getKey();

			// Skipped so that the entity keeps its own version value rather than the staged one.
			if ("entityVersion".equals(fieldName)) {
				continue;
			}
			
			FieldValue fieldValue = entry.getValue();
			try {
				// resolve the entity
				Object dentity = resolveFieldValue(pm, finder, entity, clazz,
						fieldName, fieldValue, entityXIndex, null);


				// set the field
				Field aField = ReflectionUtil.getField(clazz, fieldName);
				// An IESWeakRefIdentifier field sends the resolved value to the setter of the
				// field named in the annotation, while resolution still uses the declared field's
				// type.
				if (aField != null
						&& aField
								.getAnnotation(IESWeakRefIdentifier.class) != null) {
					fieldName = aField.getAnnotation(IESWeakRefIdentifier.class)
							.fieldName();
				}
				ReflectionUtil.setFieldValueThroughSetter(entity, fieldName,
						dentity);
			} catch (IllegalAccessException e) {
				IOException ex = new IOException();
				ex.initCause(e);
				throw ex;
			} catch (InvocationTargetException e) {
				IOException ex = new IOException();
				ex.initCause(e);
				throw ex;
			}
		}
	}

	
	/**
	 * Instantiates the stage object anew and looks up its stored counterpart.
	 */
	private Object getEntity(PersistenceManager imgr, StageObject stageObject)
			throws IOException, oracle.communications.platform.ies.exceptions.IesPersistenceException {
		Object object = stageObject.instantiateStageObject(context);
		return getEntity(imgr, object);
	}

	/**
	 * Finds the stored entity that matches the identifier's key fields. For keys name="x" and
	 * parent=null the clause is "o.name = :var0 AND o.parent is null", with only var0 bound. A
	 * Persistent key value is replaced by its own stored match, found recursively, so the query
	 * binds the managed instance. Parameter names follow the key position, so keys a=null and
	 * b="y" give "o.a is null  AND o.b = :var1".
	 */
	private Object getEntity(PersistenceManager imgr, Object object)
			throws IOException, IesPersistenceException {
		
		
		boolean recur = false;
		if (object instanceof Persistent) {
			// Try to get identifier from custom handler.
			Identifier id = pomsHandler
					.getCustomizedIdentifier((Persistent) object);
			if (id == null) {
				id = ((Persistent) object).makeIdentifier();
			}			
			//Return at this point if no key field names. No sense processing a query
			//that we will not execute anyway
			if (id.getKeyFieldNames() == null || id.getKeyFieldNames().length == 0) {
				return null;
				}
				
			StringBuilder exp = new StringBuilder();
			List<String> keys = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			if (id.getKeyFieldNames() != null
					&& id.getKeyFieldNames().length > 0) {
				for (int i = 0; i < id.getKeyFieldNames().length; i++) {

					if (i > 0) {
						exp.append(" AND ");
					}
					exp.append("o.");
					exp.append(id.getKeyFieldNames()[i]);
					{
						Object anObject = id.getKeyFieldValue(id
								.getKeyFieldNames()[i]);
						if (anObject == null) {
							exp.append(" is null ");
						} else {
							exp.append(" = :var");
							exp.append(i);
							keys.add("var" + i);
							if (anObject instanceof Persistent) {
								recur = true;
								values.add(getEntity(imgr, anObject));
							} else
								values.add(anObject);
						}
					}
				}
			}

			// construct the query
			Class<?> clazz = object.getClass();
			// The JPQL entity name comes from the @Entity annotation, so the class must carry it.
			Entity ent = clazz.getAnnotation(Entity.class);
			Query query = null;

			query = imgr.getPersistenceManager().createQuery(
					"SELECT o FROM " + ent.name() + " o WHERE "
							+ exp.toString());
			
			for (int i = 0; i < keys.size(); i++) {
				query.setParameter(keys.get(i), values.get(i));
				
			}
			
			List<Object> objs = new ArrayList<Object>();

			try {

				objs = (List<Object>) query.getResultList();
			} catch (NoResultException e) {
			}

			Object entityCol = null;
			for (Iterator<Object> i = objs.iterator(); i.hasNext();) {
				Object obj = i.next();
				Class entityClz = obj.getClass();
				Method[] methArry = entityClz.getMethods();
				for (Method methCol : methArry) {
					if (methCol.getName().startsWith("get")) {
						Class cls = methCol.getReturnType();
						if (cls.getCanonicalName().equals("java.util.Set")
								&& methCol.getParameterTypes().length == 0) {
							try {
								entityCol = methCol.invoke(obj);

							} catch (Exception e) {
								LOG.log(Level.SEVERE,
										"Exception clearing Set.", e);
							}
						}
						if (cls.getCanonicalName().equals("java.util.Map")
								&& methCol.getParameterTypes().length == 0) {
							try {
								entityCol = methCol.invoke(obj);

							} catch (Exception e) {
								LOG.log(Level.SEVERE,
										"Exception clearing Map.", e);
							}
						}

					}

				}

			}
			// When several rows match, only the first is used. Its extended validation result is
			// stored for the second pass of processStage.
			if (objs.isEmpty()) {
				return null;
			} else {

				Object obj = objs.toArray(new Persistent[0])[0];
				// do custom validations for an entity if any
				POMSValidationResult result = pomsHandler
						.entitiesExtendedValidations((Persistent) obj);
				if (result != null) {
					pomsValidationResult.put((Persistent) obj, result);

				}
				return obj;
			}

		} else {
			// Objects that are not Persistent are looked up by the primary key that
			// EntityIdResolver derives from them.
			Object obj = null;
			Class<?> clazz = null;
			clazz = object.getClass();
			Object key = EntityIdResolver.resolveId(object);

			try {
				obj = imgr.getPersistenceManager().find(clazz,
						key);

				return obj;
			} catch (ClassCastException e) {
				throw new ClassCastException(e.getMessage());

			}

		}
	}

	/**
	 * Walks the stage objects again and links each entity that carries GUID metadata and is
	 * indexed under that GUID to the GUID through relateIDs. Objects with no GUID, or whose GUID
	 * is not an index, are skipped.
	 */
	private void processGUIDs(PersistenceManager imgr, Stage stage,
			StageHandlerContext context, Map<Object, Persistent> entityXIndex)
			throws IOException {
		LOG.entering(POMSStoreFromStageSH.class.getName(), "processGUIDs");
		for (StageObject stageObject : stage.getStageObjects()) {
			// primary instantiation
			Object object = stageObject.instantiateStageObject(context);

			if (!(object instanceof Persistent)) {
				continue;
			}
			GUID guid = (GUID) stageObject.getMetadata(MetadataKeys.GUID_KEY);
			if (guid == null) {
				continue;
			}
			Persistent entity = entityXIndex.get(guid);
			if (entity == null) {
				continue;
			} else {
				relateIDs(imgr, entity.getEntityId(), entity.getClass()
						.getName(), guid.getAsString());
			}
		}

	}

	/**
	 * Queries the Guids table by example on class name and entity id, with the id stored as a
	 * decimal string. Any failure is logged and yields the empty list, so the result is never
	 * null.
	 */
	private List<Guids> getEntityGUID(String className, long eid) {
		Finder finder = TransactionHelper.makeFinder();
		List<Guids> guids = new ArrayList<Guids>();
		String[] fields = { "eClass", "eid" };
		try {
			Guids aGuid = (Guids) PersistenceHelper.makeEntity(Guids.class);
			aGuid.setEClass(className);
			aGuid.setEid(new Long(eid).toString());
			Collection<Guids> guidsReturned = finder.findByEntity(aGuid,
					fields);
			for (Iterator<Guids> iter = guidsReturned.iterator(); iter
					.hasNext();) {
				guids.add(iter.next());
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception relating ids table", e);
		}

		return guids;

	}

	/**
	 * Adds a Guids row linking the entity to the GUID unless one with the same reference key
	 * already exists. For example, class X with id 42 that already has a row keyed g gets nothing
	 * new, while a different key adds a second row for the same entity.
	 */
	private void relateIDs(PersistenceManager imgr, long eid, String className,
			String guid) {
		LOG.entering(POMSStoreFromStageSH.class.getName(), "relateIDs",
				new Object[] { new Long(eid), className, guid });
		List<Guids> guidsReturned = getEntityGUID(className, eid);

		if (guidsReturned != null) {

			for (Iterator<Guids> iter = guidsReturned.iterator(); iter
					.hasNext();) {
				Guids aGuid = iter.next();
				if (aGuid.getReferenceKey().equals(guid))
					return;
			}
		}

		Guids guids = (Guids) PersistenceHelper.makeEntity(Guids.class);
		guids.setEClass(className);
		guids.setReferenceKey(guid);
		guids.setEid(new Long(eid).toString());
		// This marks the reference key as an xfile GUID string.
		guids.setReferenceKeyClassName("oracle.communications.platform.ies.xfile.GUID");
		imgr.createEntity(guids);
	}

	/**
	 * Turns a staged FieldValue into the Java object to set on the field, dispatching on the
	 * value's kind. type is null for a top-level field and is the element, key or value type when
	 * called for items of a collection or map.
	 */
	private Object resolveFieldValue(PersistenceManager pm, Finder finder,
			Object entity, Class<?> clazz, String fieldName,
			FieldValue fieldValue, Map<Object, Persistent> entityXIndex,
			Type type) throws IOException {

		LOG.entering(getClass().getName(), "resolveFieldValue", new Object[] {
				entity, clazz, fieldName, fieldValue });
		Object dentity;
		try {

			Field field = ReflectionUtil.getField(clazz, fieldName);
			// A missing field raises an IOException with no message, which processStage reports as
			// a warning before returning.
			if (field == null) {
				throw new IOException();
			}
			if (fieldValue instanceof StageReferenceFieldValue) {
				StageReferenceFieldValue stageReferenceFieldValue = (StageReferenceFieldValue) fieldValue;
				Object index = stageReferenceFieldValue.getIndex();
				dentity = entityXIndex.get(index);
				// A stage reference must name an entity of this same stage; otherwise the stage
				// stops.
				if (dentity == null) {
					// the referenced entity is not part of this stage
					throw new IOException();
				}
				return dentity;
			} else if (fieldValue instanceof ExternalReferenceFieldValue) {
				ExternalReferenceFieldValue externalReferenceFieldValue = (ExternalReferenceFieldValue) fieldValue;
				ExternalReferenceKey index = externalReferenceFieldValue
						.getKey();

				dentity = entityXIndex.get(index);

				// The key "dummy" resolves to null even when an entity is indexed under it.
				if ("dummy".equalsIgnoreCase(index.getAsString())) {
					return null;
				} else if (dentity == null) {

					// Lookup by reference key in the Guids table. Rows are tried in order, and the
					// first one whose class loads and whose id finds a stored object wins.
					Guids guids = (Guids) PersistenceHelper
							.makeEntity(Guids.class);
					guids.setReferenceKey(index.getAsString());
					String[] fields = { "referenceKey" };
					Collection<Guids> rs = finder.findByEntity(guids, fields);
					Iterator<Guids> iter = rs.iterator();
					guids = null;
					while (iter.hasNext()) {
						guids = iter.next();
						// The entity id is stored as text. A non-numeric value throws an unchecked
						// exception that ends up in the outer catch of processStage.
						long eid = Long.parseLong(guids.getEid());
						Class<?> dclazz;
						try {
							dclazz = Class.forName(guids.getEClass());
						} catch (ClassNotFoundException e) {
							IOException ex = new IOException();
							ex.initCause(e);
							throw ex;
						}
						dentity = pm.getObjectById(
								dclazz, eid);
						if (dentity != null) {
							break;
						}
					}
				}

				if (dentity == null)

				{
					// The message names the unresolved GUID and the class of the entity that
					// refers to it.
					throw new IOException(MessageFormat
							.format("GUID: {0} corresponding to class: {1} is not mapped correctly. ",
									index.getAsString(), entity.getClass()));
				} else {
					return dentity;
				}

			} else if (fieldValue instanceof CollectionFieldValue) {
				// The field's current collection is read through its getter, and a new collection
				// is built for the result: an ArrayList for List fields and a HashSet for all
				// others.
				Class dclazz = field.getType();
				Collection coll = null;
				Collection temp = null;
				Collection returnValue = null;
				Object obj = null;

				try {
					obj = ReflectionUtil.getFieldValueThroughGetter(entity,
							field);
				} catch (IllegalAccessException e) {
					throw new IOException(e);
				} catch (InvocationTargetException ite) {
					throw new IOException(ite);
				}

				if (obj instanceof Collection) {
					if (List.class.isAssignableFrom(dclazz)) {
						returnValue = new ArrayList<Object>();
						temp = new ArrayList<Object>();
					} else {
						returnValue = new HashSet<Object>();
						temp = new HashSet<Object>();
					}
					coll = (Collection) obj;
				} else {
					throw new IOException(MessageFormat.format(
							"Collection expected for field: {0} ",
							field.getName()));
				}

				// Create a temp return collection
				Type itemType = ((ParameterizedType) field.getGenericType())
						.getActualTypeArguments()[0];
				for (FieldValue dfieldValue : ((CollectionFieldValue) fieldValue)
						.getValues()) {
					Object collectionItem = resolveFieldValue(pm, finder,
							entity, clazz, fieldName, dfieldValue, entityXIndex,
							itemType);
					// Items that resolve to null, such as "dummy" references, are left out.
					if (collectionItem != null)
						returnValue.add(collectionItem);
				}
				temp.addAll(returnValue);

				// Under "Ignore" only the staged items are returned; the current collection and
				// the delete candidates are left alone.
				if ("Ignore".equals(context.getImportInstructions()
						.getDuplicateAction())) {
					return returnValue;
				}

				// 1. copy any existing elements on the entity to the
				// entitiesToDelete map.
				// 2. iterate through the stage and remove from entities
				// to delete if the entity is found in both the stage
				// and the Map.
				for (Object o : coll) {
					// Every element now in the field becomes a delete candidate. The map keeps
					// growing across all collection fields of the stage.
					entitiesToDelete.put(o, null);
				}

				// This case covers a private-owned one-to-many with an empty mappedBy. The current
				// collection is emptied and the method returns before staged items are taken out
				// of the candidates, so every prior element of such a field stays a delete
				// candidate.
				if (field.getAnnotation(PrivateOwned.class) != null
						&& field.getAnnotation(OneToMany.class) != null
						&& field.getAnnotation(OneToMany.class).mappedBy() != null
						&& field.getAnnotation(OneToMany.class).mappedBy()
								.length() == 0) {
					coll.clear();
					return returnValue;
				}
				// Every candidate gathered so far in the stage is removed from this collection;
				// candidates from other fields match only if they are also present here.
				for (Object o : entitiesToDelete.keySet()) {
					// remove existing objects from collection.
					coll.remove(o);
				}

				// removed the objects that are in stage from
				// entitiesToDelete
				for (Object anObj : temp) {
					entitiesToDelete.remove(anObj);
				}

				return returnValue;

			} else if (fieldValue instanceof MapFieldValue) {
				// Each key and value is resolved on its own, using the map field's first and
				// second type arguments.
				Map map = new HashMap();
				Type[] types = ((ParameterizedType) field.getGenericType())
						.getActualTypeArguments();
				for (Entry<FieldValue, FieldValue> entry : ((MapFieldValue) fieldValue)
						.getValues().entrySet()) {
					Object key = resolveFieldValue(pm, finder, entity, clazz,
							fieldName, entry.getKey(), entityXIndex, types[0]);
					Object value = resolveFieldValue(pm, finder, entity, clazz,
							fieldName, entry.getValue(), entityXIndex, types[1]);
					map.put(key, value);
				}
				return map;
			} else {
				// Plain values are converted using the field's current value and the given type:
				// the field's generic type when null, its type argument for a collection or map item.
				Object contextObject = ReflectionUtil.getFieldValue(entity,
						field);
				dentity = fieldValue.getValue(context, contextObject,
						type == null ? field.getGenericType() : type);
				return dentity;
			}
		} catch (IllegalAccessException e) {
			// Only IllegalAccessException reaches here, and it is wrapped with its cause like the
			// other reflection failures.
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		}

	}

	/**
	 * Clears references to the collected delete candidates and then deletes them. Rules from
	 * CleanUpRuleDOMHandler are applied to each Persistent candidate whose class is the rule's
	 * class or a subclass of it. The rule's referrer getter on the candidate yields a referring
	 * object, and the reference getter on that object yields a collection, from which the
	 * candidate is removed, or a single reference equal to the candidate, which the setter clears
	 * to null. The first reflection failure throws and leaves the remaining candidates
	 * unprocessed.
	 */
	private void cleanUpReferences(PersistenceManager pm)throws IesCleanUpRuleMissingException{

		StringBuilder errorMessage = new StringBuilder();

		CleanUpRuleDOMHandler ruleHandler = new CleanUpRuleDOMHandler();
		HashMap<String, CleanUpRule> ruleSet = ruleHandler
				.populateRuleSet();
		HashMap<Class, CleanUpRule> ruleSetClasses = new HashMap<Class, CleanUpRule>();

		// get the class names present in the DOM representation of the
		// processing_rule.xml
		for (String className : ruleSet.keySet()) {
			Class aClass = null;
			try {
				// Rules naming classes that cannot be loaded are skipped without notice.
				aClass = Class.forName(className);
				ruleSetClasses
						.put(aClass, ruleSet.get(className));

			} catch (ClassNotFoundException cnfe) {
				continue;
			}
		}

		// Parse through the entities which need to be deleted to determine if
		// there any references that might need to be cleared
		for (Map.Entry<Object, Object> anEntity : entitiesToDelete.entrySet()) {
			Object pObj = anEntity.getKey();
			boolean needsDelete = false;

			// no sense pre-processing non persistent objects
			Class pObjClass = pObj.getClass();
			// Candidates that are not Persistent get no rule and are never deleted.
			if (Persistent.class.isAssignableFrom(pObjClass)) {

				// determine if there are any rules related to the associated
				// class of the Persistent object
				for (Map.Entry<Class, CleanUpRule> aRuleClass : ruleSetClasses
						.entrySet()) {
					// determine if the Object (Persistent Object) class is the
					// same or a derivative of the class for which there exists
					// rules
					if (aRuleClass.getKey().isAssignableFrom(pObjClass)) {
						// there are rules which might apply
						// iterate through the rule set to determine which rules
						// apply

						List<Referrer> rList = aRuleClass.getValue()
								.getReferrers();
						// hoping to find the getter
						for (Referrer aRule : rList) {

							Method getterMethod = null;
							Object callingPersistentObject = null;

							try {
								// extract the referrer getter method
								getterMethod = pObjClass.getMethod(aRule
										.getReferrerGetter());
								callingPersistentObject = getterMethod
										.invoke(pObj);
							} catch (NoSuchMethodException ne) {
								throw new IesCleanUpRuleMissingException(
										MessageFormat
												.format("Database cleanup might not be complete. Method: {0} not found in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
														aRule.getReferrerGetter(),
														pObjClass));
							} catch (IllegalAccessException ie) {
								throw new IesCleanUpRuleMissingException(
										MessageFormat
												.format("Database cleanup might not be complete. Method: {0} cannot be invoked in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
														aRule.getReferrerGetter(),
														pObjClass));
							} catch (InvocationTargetException ite) {
								throw new IesCleanUpRuleMissingException(
										MessageFormat
												.format("Database cleanup might not be complete. Method: {0} threw the exception: {2} when invoked on class: {1} ",
														aRule.getReferrerGetter(),
														pObjClass,
														ite.getMessage()));
							}
							if (callingPersistentObject != null) {
								// almost there, lets determine if the
								// referenceGetter, getter for the list has a
								// value.
								Object returnedValue = null;
								Class callingPersistentObjectClass = callingPersistentObject
										.getClass();

								try {
									returnedValue = callingPersistentObject
											.getClass()
											.getMethod(
													aRule.getReferenceGetter())
											.invoke(callingPersistentObject);
								} catch (NoSuchMethodException ne) {
									throw new IesCleanUpRuleMissingException(
											MessageFormat
													.format("Database cleanup might not be complete. Method: {0} not found in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
															aRule.getReferenceGetter(),
															callingPersistentObjectClass));
								} catch (IllegalAccessException ie) {
									throw new IesCleanUpRuleMissingException(
											MessageFormat
													.format("Database cleanup might not be complete. Method: {0} cannot be invoked in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
															aRule.getReferenceGetter(),
															callingPersistentObjectClass));
								} catch (InvocationTargetException ite) {
									throw new IesCleanUpRuleMissingException(
											MessageFormat
													.format("Database cleanup might not be complete. Method: {0} threw the exception: {2} when invoked on class: {1} ",
															aRule.getReferenceGetter(),
															callingPersistentObjectClass,
															ite.getMessage()));
								}

								// If there is an object returned there is a
								// reference to clear
								if (returnedValue != null) {

									// The object is either a collection or an
									// entity
									if (Collection.class
											.isAssignableFrom(returnedValue
													.getClass())) {
										((Collection) returnedValue)
												.remove(pObj);
										// Set after any remove call on a collection reference,
										// whether or not the candidate was in it.
										needsDelete = true;
									} else if (pObj.equals(returnedValue)) {
										// otherwise, a singleton reference to
										// the deleted object is cleared by
										// calling the setter and setting it
										// to null.
										Method setterMethod = null;
										String ruleReferenceSetterString = aRule
												.getReferenceSetter();
										try {
											if (ruleReferenceSetterString != null) {

												// The setter takes the rule's reference class.
												setterMethod = callingPersistentObjectClass
														.getMethod(ruleReferenceSetterString, aRuleClass.getKey());

												setterMethod
														.invoke(callingPersistentObject,
																new Object[] { null });

												needsDelete = true;
											} else {
												throw new IesCleanUpRuleMissingException(
														MessageFormat
																.format("Database cleanup might not be complete. Set Method not found in processing rules for class: {0}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
																		callingPersistentObjectClass));
											}
										} catch (NoSuchMethodException ne) {
											throw new IesCleanUpRuleMissingException(
													MessageFormat
															.format("Database cleanup might not be complete. Set Method: {0} not found in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
																	aRule.getReferenceSetter(),
																	callingPersistentObjectClass));
										} catch (IllegalAccessException ie) {
											throw new IesCleanUpRuleMissingException(
													MessageFormat
															.format("Database cleanup might not be complete. Set Method: {0} cannot be invoked in class: {1}. Please correct the processing rules xml (e.g. META-INF/processing_rule.xml). ",
																	aRule.getReferenceSetter(),
																	callingPersistentObjectClass));
										} catch (InvocationTargetException ite) {
											throw new IesCleanUpRuleMissingException(
													MessageFormat
															.format("Database cleanup might not be complete. Set Method: {0} threw the exception: {2} when invoked on class:  {1} ",
																	aRule.getReferenceSetter(),
																	callingPersistentObjectClass,
																	ite.getMessage()));
										}
									}
								}

							}
						}
					}
				}
				// Candidates that no rule reached are only dropped from their collection, not
				// deleted.
				if (needsDelete) {
					pm.deleteEntity((Persistent) pObj);
				}
			}
		}
		//at the end we check if any errors were collected
		if(errorMessage.length()>0){
			IesCleanUpRuleMissingException ie = new IesCleanUpRuleMissingException(errorMessage.toString());
		}
	}

}
