package oracle.communications.platform.ies.poms;

import java.util.Set;
import java.util.logging.Logger;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.exceptions.IESException;
import oracle.communications.platform.persistence.Identifier;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.Persistent;

/**
 * This is the base class for POMS export/import handlers.
 * It is intended that the user of this base class will extend and implement ONLY those methods required for the
 * applicable business logic, and will accept the default implementation for others.
 */
public class POMSExportImportDefaultHandler {

    /**
     * Protected so that subclasses log under the same logger name as the rest of the import/export
     * code.
     */
    protected static final Logger LOG = Logger.getLogger("oracle.communications.platform.ies");

    /**
     * Stage that is being processed by this handler.
     */
    protected Stage stage;
    protected StageProcessingListener listener;
    /**
     * Raw set supplied by the caller; this class only stores the reference.
     */
    protected Set resolvedEntities;

    /**
     * stageHandler that contains this handler
     */
    protected StageHandler stageHandler;

    /**
     * StageHandlerContext
     */
    protected StageHandlerContext context;


    /**
     * PersistenceManager
     */
    protected PersistenceManager persistenceManager;

    /**
     * set the stage being processed by this handler
     *
     * @param stage
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setContext(StageHandlerContext context) {
        this.context = context;
    }

    public void setStageProcessingListener(StageProcessingListener stageProcessingListener) {
        this.listener = stageProcessingListener;
    }


    public void setResolvedEntities(Set resolvedEntities) {
        this.resolvedEntities = resolvedEntities;
    }


    public void setStageHandler(StageHandler stageHandler) {
        this.stageHandler = stageHandler;
    }

    /**
     * Set PersistenceManager.  This should be set before any methods are invoked.
     *
     * @param persistenceManager PersistenceManager to use
     */
     public void setPersistenceManager(PersistenceManager persistenceManager) {
         // Nothing in this base class reads it; it is held for subclasses.
         this.persistenceManager = persistenceManager;
     }

    /**
     * Find the entity that matches the one passed.
     *
     * @param persistent    the entity to find
     * @return              the matching entity, or null if no match exists
     * @throws IESException
     */
    public Object findEntity(Persistent persistent) throws IESException {
        // By default nothing is found, so every entity counts as unmatched unless a subclass
        // overrides this.
        return null;
    }

    /**
     * Import the persistent entity into JPOMS.
     *
     * @param persistent the persistent entity
     * @param stageObject the stage object containing the persistent entity
     *
     * @return true if successful, false otherwise
     * @throws IESException
     */
    public boolean importEntity(Persistent persistent, StageObject stageObject) throws IESException {
        // The default reports failure. A subclass that actually imports must override this and
        // return true.
        return false;
    }

    /**
     * Post process stage into JPOMS after all stage objects have been imported.
     *
     * @param stage            to process
     * @param listener         for informative reporting
     * @param resolvedEntities the resolved entities
     * @throws IESException
     */
    public void postProcessStoreFromStage(Stage stage, StageProcessingListener listener, Set resolvedEntities) throws IESException {
    }

    /**
     * Get customised identifier necessary to find an entity that matches the one passed.
     *
     * @param persistent the entity to get matching identifier for
     * @return           an Identifier for a matching entity, or null if no matching identifier can be built
     * @throws IESException
     */
    public Identifier getCustomizedIdentifier(Persistent persistent) throws IESException {
        // Null means no customised identifier is offered.
        return null;
    }

    /**
     * Validate the properties of the entity before it is saved.
     *
     * @param persistent an entity to validate
     *
     * @return POMSValidationResult
     * @throws IESException
     */
    public POMSValidationResult entitiesExtendedValidations(Persistent persistent) throws IESException {
        // Null means no extended validation result, so callers must handle null.
        return null;
    }

    /**
     * Validate the properties of the entity before it is updated.
     *
     * @param persistent an entity to validate
     *
     * @return POMSValidationResult
     * @throws IESException
     */
    public POMSValidationResult entitiesPreUpdateExtendedValidations(Persistent persistent) throws IESException {
        // Same default as the save-time validation: null, meaning no result.
        return null;
    }
}
