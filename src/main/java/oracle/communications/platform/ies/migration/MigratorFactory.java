package oracle.communications.platform.ies.migration;

import java.io.IOException;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * MigratorFactory creates Migrators given a source and destination versions.
 */
public interface MigratorFactory {

    /**
     * Returns a Migrator for the given parameters.
     * @param stage the stage
     * @param stageObject the stage object
     * @param sourceVersion the source version
     * @param destinationVersion the destination version
     * @return a Migrator
     * @throws IOException if there is an IO exception
     */
    public Migrator getMigrator(Stage stage, StageObject stageObject,
            String sourceVersion, String destinationVersion)
            throws IOException;
}
