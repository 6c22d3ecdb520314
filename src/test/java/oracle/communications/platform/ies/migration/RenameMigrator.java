package oracle.communications.platform.ies.migration;

import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * Test migrator named in the test migrator.txt: renames the object and sets its new version.
 */
public class RenameMigrator implements Migrator {

    public void migrate(Stage stage, StageObject stageObject, String sourceVersion, String destinationVersion) {
        stageObject.setFieldValue("name", new FundamentalFieldValue("migrated"));
        stageObject.setMetadata(MetadataKeys.METADATA_VERSION_KEY, destinationVersion);
    }
}
