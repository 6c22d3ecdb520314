package oracle.communications.platform.ies.migration;

import java.io.IOException;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * A default VersionDetector that inspects the object's map
 * for a version indicated by <code>MetadataKeys.METADATA_VERSION_KEY</code>.
 */
public class DefaultVersionDetector
        implements VersionDetector {
    
    /**
     * Returns the version as a string of the given object in the given stage.
     * The version is indicated by the object's map <code>MetadataKeys.METADATA_VERSION_KEY</code>.
     * @param stage the stage
     * @param stageObject the stage object
     * @throws IOException if there is an IO exception
     * @return a version
     */
    public String detectVersion(Stage stage, StageObject stageObject)
            throws IOException {
        // The metadata value must be a String. Any other type throws ClassCastException.
        String version = (String) stageObject.getMetadata(
            MetadataKeys.METADATA_VERSION_KEY);
        // A missing version throws instead of returning null. In MigrationSH this stops the whole
        // stage rather than skipping the object.
        if (version == null) {
            throw new IOException();
        }
        return version;
    }
}
