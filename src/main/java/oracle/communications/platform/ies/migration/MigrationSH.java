package oracle.communications.platform.ies.migration;

import java.io.IOException;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;

/**
 * A StageHandler that iterates over stageObjects and attempts to migrate
 * their version to a destination.
 */
public class MigrationSH
        implements StageHandler {

	private VersionDetector detector;
    private MigratorFactory migratorFactory;
    private String destinationVersion;

    /**
     * Creates a new MigrationSH.
     * @param detector a VersionDetector
     * @param migratorFactory a MigratorFactory
     * @param destinationVersion the destination version
     */
    public MigrationSH(VersionDetector detector,
            MigratorFactory migratorFactory, String destinationVersion) {
        this.detector = detector;
        this.migratorFactory = migratorFactory;
        this.destinationVersion = destinationVersion;
    }

    /**
     * Iterates over each stage object in a given stage, and attempts to migrate
     * them to the destination version using the given version detector and
     * migrator factory.
     * @param stage the stage
     * @param listener the stage processing listener
     */
    public void processStage(Stage stage, StageProcessingListener listener) {
        for (StageObject stageObject : stage.getStageObjects()) {
            // detect version
            String sourceVersion;
            try {
                sourceVersion = detector.detectVersion(stage, stageObject);
            } catch (IOException e) {
                // A detection failure stops the loop. Objects already migrated keep their new
                // version.
                listener.exceptionOccurred(e);
                return;
            }
            
            // does this need to be migrated 
            if (sourceVersion == null
                    || sourceVersion.equals(destinationVersion)) {
                continue;
            }
            
            // get migrator
            Migrator migrator;
            try {
                migrator = migratorFactory.getMigrator(stage, stageObject,
                    sourceVersion, destinationVersion);
            } catch (IOException e) {
                listener.exceptionOccurred(e);
                return;
            }
            
            // skip
            if (migrator == null) {
                // Objects with no migrator for this version pair are skipped without notice.
                continue;
            }
            
            // migrate
            migrator.migrate(stage, stageObject, sourceVersion,
                destinationVersion);
        }
    }
}
