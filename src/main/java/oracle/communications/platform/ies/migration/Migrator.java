package oracle.communications.platform.ies.migration;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * A Migrator that does the work of migrating an existing stageObject from
 * a source version to a destination version. 
 */
public interface Migrator {
    
    /**
     * Migrates a stageObject from the source version to the destination version.
     * @param stage the stage
     * @param stageObject the stage object
     * @param sourceVersion the source version
     * @param destinationVersion the destination version
     */
    public void migrate(Stage stage, StageObject stageObject,
            String sourceVersion, String destinationVersion);

}
