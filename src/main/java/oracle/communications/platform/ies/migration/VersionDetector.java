package oracle.communications.platform.ies.migration;

import java.io.IOException;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * A Version detector provides implementation to detect the version
 * an object or set of objects within a stage.
 */
public interface VersionDetector {

    /**
     * Returns the current version.
     * @param stage the stage
     * @param stageObject the stage Object
     * @return a version as a string
     * @throws IOException if there is an IO exception
     */
	public String detectVersion(Stage stage, StageObject stageObject)
            throws IOException;
}
