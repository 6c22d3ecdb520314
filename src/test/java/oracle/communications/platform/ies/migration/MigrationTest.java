/*
 * Checks the migration handler on stages read from extent files. MigrationSH is given a version
 * detector, a migrator factory and target version "2". The first test expects object m-1 to be
 * renamed and marked with version 2, while m-2's name stays null. The second test expects a stage
 * object with no version to stop the run with one IOException.
 */
package oracle.communications.platform.ies.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.xfile.ExtentFilesTest;
import oracle.communications.platform.ies.xfile.OID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MigrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void objectsReadAtAnOldVersionAreMigrated() throws Exception {
        Recorder listener = new Recorder();
        // The test material is written to a temporary file and read into a stage, with objects
        // indexed by their OID.
        Stage stage = ExtentFilesTest.read(folder.newFile("material.xml"), ExtentFilesTest.MATERIAL, listener);

        new MigrationSH(new DefaultVersionDetector(), new DefaultMigratorFactory(), "2").processStage(stage, listener);

        assertTrue(listener.errors.isEmpty());
        StageObject old = stage.getObject(new OID("m-1"));
        // RenameMigrator sets exactly these values: the name "migrated" and the destination
        // version in the metadata.
        assertEquals("migrated", ((FundamentalFieldValue) old.getFieldValue("name")).getValue());
        assertEquals("2", old.getMetadata(MetadataKeys.METADATA_VERSION_KEY));
        // m-2's name stays null, so that object was left as read.
        assertNull(((FundamentalFieldValue) stage.getObject(new OID("m-2")).getFieldValue("name")).getValue());
    }

    @Test
    public void objectWithoutVersionStopsTheRun() {
        Stage stage = new Stage();
        // A blank StageObject carries no version metadata.
        stage.addObject(new StageObject());
        Recorder listener = new Recorder();

        new MigrationSH(new DefaultVersionDetector(), new DefaultMigratorFactory(), "2").processStage(stage, listener);

        assertEquals(1, listener.errors.size());
        assertTrue(listener.errors.get(0) instanceof IOException);
    }
}
