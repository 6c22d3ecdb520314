/*
 * Exports persistent entities into a stage. It runs a set of JPQL queries, then walks each
 * result's fields and collections by reflection to add related entities allowed by an include or
 * exclude list of class or interface names. Results are gathered in entitiesRetrieved, keyed by
 * oid, which also stops the walk from visiting an entity twice. Each collected entity is then
 * staged through a POMSStagingContext that marks the collected entities as targets and resolves
 * any recorded GUID, which is attached to the staged object as metadata. Export mode and entity
 * list are instance state, so their setters must run before processStage; the five-argument
 * overload does this in that order.
 */
package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.ReflectionUtil;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StagingContext;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.ies.exceptions.IesPersistenceException;
import oracle.communications.platform.ies.jpa.EntityKey;
import oracle.communications.platform.ies.xfile.GUID;
import oracle.communications.platform.ies.xfile.MetadataKeys;
import oracle.communications.platform.persistence.Finder;
import oracle.communications.platform.persistence.PersistenceHelper;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.Persistent;
import oracle.communications.platform.persistence.entity.Guids;

public class POMSStoreToStageSH implements StageHandler {
  /**
   * The two values exportMode is normalised to at the start of each run; any other setting is
   * treated as include.
   */
  public static final String EXPORT_INCLUDE = "include";
  public static final String EXPORT_EXCLUDE = "exclude";

  private String persistenceUnitName;

  /**
   * Maps each JPQL query string to its named parameters, name to value; a null parameter map runs
   * the query with no bindings.
   */
  private Map<String, Map<String, String>> jpaQueriesAndParameters;

  //These parameters help control which entities should be selected for export.
  private String exportMode = EXPORT_INCLUDE; //default is "include", the other option being "exclude"
  /**
   * Names loaded with Class.forName, which processStage assigns to includeList or excludeList
   * depending on the mode.
   */
  private List<String> entityList = new ArrayList<String>();
  /**
   * Entities collected in the current run, keyed by oid; for an entity reached through a
   * relationship, a present key means the walk has already visited it.
   */
  private Map<String, Persistent> entitiesRetrieved = new HashMap<String, Persistent>();
  /**
   * Set only in exclude mode with a null or empty entity list, which makes isEntityIncluded accept
   * every class.
   */
  private boolean exportAll = false;

  /**
   * Assigned, not copied, from entityList by processStage; a run assigns only the list that
   * matches its mode.
   */
  private List<String> includeList = new ArrayList<String>();
  private List<String> excludeList = new ArrayList<String>();

  private static final Logger LOG = Logger.getLogger("oracle.communications.platform.ies");

  public POMSStoreToStageSH(String persistenceUnitName, Map<String, Map<String, String>> jpaQueriesAndParameters) {
    this.persistenceUnitName = persistenceUnitName;
    this.jpaQueriesAndParameters = jpaQueriesAndParameters;
  }

  /**
   * Export all entities matching at least one JPA query.
   */
  @Override
  public void processStage(Stage stage, StageProcessingListener listener) throws IesPersistenceException {
    // Logs the call and its inputs at the entering (FINER) level.
    LOG.entering(POMSStoreToStageSH.class.getName(), "processStage",
            new Object[]{stage, listener, jpaQueriesAndParameters, entityList, exportMode});

    Collection<EntityKey> targetKeys = new HashSet<EntityKey>();
    Collection<Object> entities = new HashSet<Object>();

    // Every query below runs through the EntityManager taken from a persistence manager created by
    // TransactionHelper.
    PersistenceManager imgr = TransactionHelper.makePersistenceManager();
    EntityManager em = imgr.getPersistenceManager();

    List<Persistent> persistentObjs = new ArrayList<Persistent>();


    //Processing the queries and the parameters
    Iterator it = jpaQueriesAndParameters.entrySet().iterator();
    // Any value other than "exclude" in any letter case, including null, falls back to "include".
    // "exclude" in any letter case becomes the constant, which the checks below compare with.
    if(!EXPORT_EXCLUDE.equalsIgnoreCase(exportMode)){
      exportMode = EXPORT_INCLUDE;
    }else{
      exportMode = EXPORT_EXCLUDE;
    }
    // Each run starts from its own settings and collects its own entities.
    exportAll = false;
    entitiesRetrieved.clear();
    // Example: mode "exclude" with an empty list sets exportAll, so every related entity is
    // followed; mode "include" with a null or empty list accepts no class, so only the queried
    // entities are exported.
    if(exportMode.equals(EXPORT_EXCLUDE) && (entityList == null || entityList.isEmpty())){
      exportAll = true;
    }else if(exportMode.equals(EXPORT_EXCLUDE)){//we need to further filter the results that we return based on the exclude list
      // This is the same list object as entityList, so the removeAll after the queries also
      // removes those names from the list the caller supplied.
      excludeList = entityList;
    }else{//include all entities in the list
      includeList = entityList;
    }

    while (it.hasNext()) {
      Map.Entry<String, Map<String, String>> aJPQLQuery = (Map.Entry<String, Map<String, String>>) it.next();

      String selectedQuery = aJPQLQuery.getKey();

      //get the parameter map
      Map<String, String> parameters = aJPQLQuery.getValue();

      //Preparing and executing the query
      Query query = em.createQuery(selectedQuery);

      if (parameters != null) {
        Iterator itPar = parameters.entrySet().iterator();

        while (itPar.hasNext()) {
          Map.Entry<String, String> aParMap = (Map.Entry<String, String>) itPar.next();
          try {
            query.setParameter(aParMap.getKey(), aParMap.getValue());
          } catch (IllegalArgumentException iae) {
            // A parameter name that the query does not declare aborts the whole run before
            // anything is staged.
            throw new IesPersistenceException(MessageFormat.format("Query parameter name: {0} does not correspond to parameter in query string: {1} ", aParMap.getKey(), selectedQuery));
          }
        }
      }
      List dataReturned ;
      try {

        dataReturned = query.getResultList();
        // An empty result is only a warning: the listener receives an IOException and the loop
        // moves on to the next query.
        if(dataReturned == null || dataReturned.size() == 0){
          listener.warningExceptionOccurred(new IOException(MessageFormat.format("Query: ''{0}'' did not return any results. ", selectedQuery)));
           continue;
        }
        // The raw result list is added unchecked; the loops below treat each element as
        // Persistent.
        persistentObjs.addAll(dataReturned);
      }catch(IllegalStateException e){
        // A query that fails with IllegalStateException is reported to the listener and skipped,
        // while results of the other queries are kept.
        LOG.info(MessageFormat.format("Illegal state Exception while executing Query: {0} ", selectedQuery));
        listener.exceptionOccurred(e);
      }
    }
    //Interfaces of the exclude list that are implemented by at least one queried entity are dropped from the exclude list
    List<String> interfaceToRemove = new ArrayList<String>();

    // Example: with excludeList [a.Customer] and a queried entity implementing a.Customer, that
    // name is removed, so customers reached through relationships are then followed. Names that
    // Class.forName cannot load are logged and stay in the list.
    for(Persistent anObject: persistentObjs){
      for(String anInterface: excludeList){
        Class thisClass=null;
        try{
          thisClass = Class.forName(anInterface);
        }catch(ClassNotFoundException e){
          LOG.info(MessageFormat.format("Interface: {0} not found.", anInterface));
        }
        if(thisClass != null && thisClass.isAssignableFrom(anObject.getClass())){
          interfaceToRemove.add(anInterface);
        }
      }
    }
    excludeList.removeAll(interfaceToRemove);

    //1. persistentObjs --- main entities that are returned to us by the jpaQuery
    //2. We have exportAll, includeList and exclude List that tell us which of these entities we need to remove from the list
    //be implementing the isEntityIncluded() method, we have encapsulated the logic for determining whether an entity is to
    //be removed or included from the list.


    for(Persistent p: persistentObjs){
      // Queried entities go in whatever the lists say, and an entity returned by several queries
      // collapses onto one oid.
      entitiesRetrieved.put(p.getOid(),p);
    }

    // Walks the relationships of each queried entity, adding included related entities to
    // entitiesRetrieved.
    populateEntities(persistentObjs);


    // Each collected entity becomes a target key made of its runtime class name and entity id; the
    // context built next reports an object as a target only when its key is in this set.
    Iterator iter = entitiesRetrieved.entrySet().iterator();
    while(iter.hasNext()){

          Map.Entry<String,Persistent> anElement = (Map.Entry<String,Persistent>) iter.next();
          Class entityClass = anElement.getValue().getClass();
          targetKeys.add(new EntityKey(entityClass.getName(), anElement.getValue().getEntityId()));
          entities.add(anElement.getValue());
    }


    StagingContext context = new POMSStagingContext(targetKeys);

    Iterator it2 = entities.iterator();
    while (it2.hasNext()) {
      Object entity = it2.next();

      try {
        stage.stageObject(context, entity);

        //attach the entity's GUID, if one is recorded, to the staged object
        ExternalReferenceKey aGUID = context.resolveExternalReferenceKey(entity);
        // resolveExternalReferenceKey returns a GUID holding "dummy" when no GUID record exists,
        // so only entities with a recorded reference get GUID metadata. The staged object is
        // looked up by the same EntityKey index that the context produces.
        if (!aGUID.getAsString().equals("dummy")) {
          StageObject sObject = stage.getObject(context.resolveStageIndex(entity));
          sObject.setMetadata(MetadataKeys.GUID_KEY, new GUID(aGUID.getAsString()));
        }
      } catch (IOException e) {
        // The first IOException is reported and ends the run, so the remaining entities are not
        // staged.
        listener.exceptionOccurred(e);
        return;
      }
    }
  }

  /**
   * Export all entities matching at least one JPA query.
   */
  public void processStage(Stage stage, StageProcessingListener listener, Map<String, Map<String, String>> queries, List<String> entityList, String controlParam) throws IesPersistenceException {

    // These assignments replace the stored settings for this run and for later calls of the
    // two-argument processStage.
    jpaQueriesAndParameters = queries;
    setEntityList(entityList);
    setExportMode(controlParam);
    processStage(stage, listener);
  }

  public void setExportMode(String exportMode) {
    this.exportMode = exportMode;
  }

  public String getExportMode() {
    return exportMode;
  }

  public void setEntityList(List<String> entityList) {
    this.entityList = entityList;
  }

  public List<String> getEntityList() {
    return entityList;
  }

  private void populateEntities(List<Persistent> objects) {
    Iterator iterator = objects.iterator();

    while(iterator.hasNext()) {
      Persistent obj = (Persistent)iterator.next();
      populateRelationships(obj);
    }
  }

  /**
   * Matching uses assignability, so a listed name covers the class itself, its subclasses and its
   * implementors. Example: includeList [a.Order] accepts an OrderImpl implementing a.Order and
   * rejects a Customer; in exclude mode the same list rejects OrderImpl and accepts Customer. Each
   * call reloads every name with Class.forName.
   */
  private boolean isEntityIncluded(Class className){
      boolean isExcluded;

      if (exportAll) return true;
      if(exportMode.equalsIgnoreCase(EXPORT_INCLUDE)){
        // In include mode, a null or empty list accepts no class.
        if(includeList == null || includeList.size() == 0) return false;

        for(String anInterface: includeList){
          Class thisClass=null;
          try{
            thisClass = Class.forName(anInterface);
          }catch(ClassNotFoundException e){
            LOG.info(MessageFormat.format("Interface: {0} not found.", anInterface));
          }
          if(thisClass != null && thisClass.isAssignableFrom(className)){
            return true;
          }
        }
        return false;
      }

      //process the exclude list
      isExcluded = false;
      // In exclude mode, a null or empty list, including one emptied by the removeAll in
      // processStage, excludes nothing.
      if(excludeList != null && excludeList.size() > 0){
        for(String anInterface: excludeList){
          Class thisClass=null;
          try{
            thisClass = Class.forName(anInterface);
          }catch(ClassNotFoundException e){
            LOG.info(MessageFormat.format("Interface: {0} not found.", anInterface));
          }
          if(thisClass != null && thisClass.isAssignableFrom(className)){
            isExcluded = true;
          }
        }
      }
      return !isExcluded;
  }

  /**
   * Stores the entity when its own class is included, then reads every field through its getter
   * and recurses into related entities not yet collected. Because an included entity is stored
   * before its fields are read, a cycle that leads back to it stops at the oid check.
   */
  private void populateRelationships(Persistent object) {

    Class entityClz = object.getClass();
    Field[] fields = ReflectionUtil.getFields(entityClz);

    if(isEntityIncluded(entityClz)){
      entitiesRetrieved.put(object.getOid(), object);
    }
    for (Field aField : fields) {
      Object obj = null;

      try {
        obj = ReflectionUtil.getFieldValueThroughGetter(object, aField);
      } catch (IllegalAccessException e) {
        // A getter that cannot be called is logged; obj stays null, so that field is skipped.
        LOG.info(MessageFormat.format("Could not access field: {0} for entity identified by: {1}.", aField, object.makeIdentifier()));
      } catch (InvocationTargetException e) {
        LOG.info(MessageFormat.format("Could not read from field while processing entity identified by: {0}.", object.makeIdentifier()));
      }
      // A single related entity is followed only when its class is included and its oid is not yet
      // collected.
      if(obj instanceof Persistent && isEntityIncluded(obj.getClass())){

        Persistent pObj = (Persistent) obj;
        //checking if this one has already been populated or if it will
          if (entitiesRetrieved.get(pObj.getOid()) == null) {
            //time to populate this entity
            populateRelationships(pObj);
          }
      } else if (obj instanceof Collection) {

        Collection returnedCollection = (Collection) obj;
        if (returnedCollection.size() > 0) {
          //only the first element is checked to decide whether the collection holds included entities
          Iterator iter = returnedCollection.iterator();
          Object anItem = iter.next();
          // Example: for a List of three OrderItems whose first item is included, every element is
          // cast to Persistent and walked, and each is stored only if its own class passes the
          // check at the top of this method; if the first element is excluded or not Persistent,
          // none are walked.
          if (anItem instanceof Persistent && isEntityIncluded(anItem.getClass())) {
            Iterator it2 = returnedCollection.iterator();

            while (it2.hasNext()) {
              Object anElement = it2.next();
              Persistent pObj = (Persistent) anElement;
              if (entitiesRetrieved.get(pObj.getOid()) == null) {

                populateRelationships((Persistent)anElement);
              }
            }
          }
        }
      }
    }
  }



  /**
   * Identifies each object by an EntityKey of its runtime class name and the id from
   * EntityIdResolver, and uses that key both as the target test and as the stage index.
   */
  private static class POMSStagingContext implements StagingContext {

    private Collection<EntityKey> targetKeys;

    public POMSStagingContext(Collection<EntityKey> targetKeys) {
      this.targetKeys = targetKeys;
    }

    @Override
    public boolean isTargetObject(Object object) throws IOException {
      EntityKey key = new EntityKey(object.getClass().getName(), EntityIdResolver.resolveId(object));
      return this.targetKeys.contains(key);
    }

    @Override
    public Object resolveStageIndex(Object object) throws IOException {
      return new EntityKey(object.getClass().getName(), EntityIdResolver.resolveId(object));
    }


    @Override
    public boolean isFieldInModel(Object object, Field field) {
      // Every field that is not declared transient, static or not, counts as part of the model.
      return !Modifier.isTransient(field.getModifiers());
    }


    @Override
    public boolean isInModel(Object value) {
      // Only objects whose runtime class carries the JPA @Entity annotation count as model
      // objects.
      return value.getClass().isAnnotationPresent(Entity.class);
    }


    @Override
    public ExternalReferenceKey resolveExternalReferenceKey(Object value)
            throws IOException {


      //Try finding the entity's GUID record using its class name and id
      Finder finder = TransactionHelper.makeFinder();

      // This Guids instance serves as a query-by-example template holding the class name and id as
      // a string.
      Guids guids = (Guids) PersistenceHelper.makeEntity(Guids.class);
      guids.setEClass(value.getClass().getName());
      guids.setEid(EntityIdResolver.resolveId(value).toString());


      try {
        Collection col = finder.findByEntity(guids, new String[]{});
        if (col.size() == 0) {
          //no GUID recorded for this entity
          GUID guidObj = new GUID("dummy");
          return guidObj;
        } else {
          // When several records match, the last one the iterator returns supplies the reference
          // key.
          Iterator iter = col.iterator();
          while (iter.hasNext()) {
            guids = (Guids) iter.next();
          }
          return getReferenceKey(guids.getReferenceKeyClassName(), guids.getReferenceKey());
        }
      } catch (NoResultException e) {
        // NoResultException yields null rather than a key.
        return null;
      } catch (NonUniqueResultException e) {
        // NonUniqueResultException is rethrown as an IOException with the original as its cause.
        IOException ex = new IOException();
        ex.initCause(e);
        throw ex;
      }
    }

    /**
     * Rebuilds the stored key by loading its class by name and calling its public constructor that
     * takes a single String. Every reflective failure, including an exception thrown inside that
     * constructor (which arrives wrapped in InvocationTargetException), is rethrown as an
     * IOException with the caught exception as its cause.
     */
    private ExternalReferenceKey getReferenceKey(String referenceKeyClassName, String referenceKeyString)
            throws IOException {

      Class clazz;
      try {
        clazz = Class.forName(referenceKeyClassName);
      } catch (ClassNotFoundException e) {
        IOException ex = new IOException();
        ex.initCause(e);
        throw ex;
      }


      Constructor cons;
      try {
        cons = clazz.getConstructor(new Class[]{String.class});
      } catch (NoSuchMethodException e) {
        IOException ex = new IOException();
        ex.initCause(e);
        throw ex;
      }

      try {
        return (ExternalReferenceKey) cons.newInstance(referenceKeyString);
      } catch (IllegalAccessException e) {
        IOException ex = new IOException();
        ex.initCause(e);
        throw ex;
      } catch (InstantiationException e) {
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
