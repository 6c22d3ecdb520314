/*
 * Runs the POMS export and import end to end as a console program. It seeds the database with
 * POMSTest.fill and exports order A with its lines to a stage. That stage goes into a temporary
 * zip, the tables are emptied, and the zip is read into a fresh stage and imported in a
 * transaction. The restored order is printed along with a count of reported problems.
 */
package oracle.communications.platform.ies.example;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.ies.poms.OrderLine;
import oracle.communications.platform.ies.poms.POMSStoreFromStageSH;
import oracle.communications.platform.ies.poms.POMSStoreToStageSH;
import oracle.communications.platform.ies.poms.POMSTest;
import oracle.communications.platform.ies.poms.PomsOrder;
import oracle.communications.platform.ies.xfile.ExtentFilesFromStageSH;
import oracle.communications.platform.ies.xfile.ExtentFilesToStageSH;

/**
 * The main round trip on H2 in memory: entities in the database, exported to a stage, written to
 * a zip of extent files, rows removed, the zip read back and imported, the same entities back.
 */
public class RoundTripExample {

    public static void main(String[] args) throws Exception {
        // Only warnings and above are logged for the ies package, so the printed summary is not
        // buried in log output.
        Logger.getLogger("oracle.communications.platform.ies").setLevel(Level.WARNING);
        POMSTest.fill();
        Recorder listener = new Recorder();

        // EXPORT_EXCLUDE with a null list excludes nothing, so the order and both of its lines are
        // staged (three objects, as POMSTest expects).
        Stage exported = POMSTest.export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, listener);
        File zip = File.createTempFile("extent", ".zip");
        new ExtentFilesFromStageSH(zip).processStage(exported, listener);
        System.out.println("exported " + exported.getStageObjects().size() + " objects to " + zip);
        for (StageObject stageObject : exported.getStageObjects()) {
            System.out.println("  " + stageObject.getClassName() + " " + stageObject.getFieldValues().keySet());
        }

        // The tables are emptied before the import, so every entity must be recreated from the
        // zip.
        POMSTest.clear();
        Stage read = new Stage();
        new ExtentFilesToStageSH(zip).processStage(read, listener);
        // The import runs inside an explicit transaction and is committed only after processStage
        // returns.
        Object transaction = TransactionHelper.getTransaction();
        TransactionHelper.beginTransaction(transaction);
        new POMSStoreFromStageSH(POMSTest.UNIT).processStage(read, listener);
        TransactionHelper.commitTransaction(transaction);

        // The order is read back through POMSTest.order, which clears the context and cache so the
        // values come from the database.
        PomsOrder order = POMSTest.order("A");
        System.out.println("imported order " + order.getCode() + ": quantity " + order.getQuantity() + ", created "
            + order.getCreated().getTime() + ", " + order.getStatus() + ", " + order.getLocale() + ", primary line "
            + order.getPrimaryLine().getLineNo());
        for (OrderLine line : order.getLines()) {
            System.out.println("  line " + line.getLineNo() + ": " + line.getProduct() + " at " + line.getPrice()
                + " of order " + line.getOrder().getCode());
        }
        // Errors and warnings are added up because the listener keeps them in separate lists.
        System.out.println("problems reported: " + (listener.errors.size() + listener.warnings.size()));
        // The temporary zip is removed once the imported order has been printed.
        zip.delete();
    }
}
