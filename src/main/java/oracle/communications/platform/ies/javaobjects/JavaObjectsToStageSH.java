package oracle.communications.platform.ies.javaobjects;

import java.io.IOException;
import java.util.Collection;

import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.ModelMetadata;
import oracle.communications.platform.ies.ObjectKeyFactory;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StagingContext;

/**
 * Implements a Stage handler that writes objects to to a stage.
 */
public class JavaObjectsToStageSH implements StageHandler {

    private Collection objects;
    private ObjectKeyFactory okf;
    private ModelMetadata mmd;
    private ExternalReferenceResolver err;

    /**
     * Constructs a stage handler that comes loaded with target objects
     * and creates objects in the stage using staging objects out of 
     * the collection.
     * @param objects target objects to map out to the stage
     * @param okf ObjectKeyFactory implementation that generates a key for a given object.
     * @param mmd ModelMetadata implementation that determines the target objects model fields
     * @param err ExternalReferenceResolver implementation that associates external references with
     * the target objects.
     */
    public JavaObjectsToStageSH(Collection objects,
                                ObjectKeyFactory okf,
                                ModelMetadata mmd,
                                ExternalReferenceResolver err) {
        this.objects = objects;
        this.okf = okf;
        this.mmd = mmd;
        this.err = err;
    }

    /**
     * Writes the entire java object collection entities to a stage.
     * @param stage representation of an io source
     * @param listener io source listener.
     */
    @Override
    public void processStage(Stage stage, StageProcessingListener listener) {
        // The context is built from the same collection being written, so isTargetObject is true
        // for every object staged here. It is built once per call and reflects the collection as
        // it was at that moment.
        StagingContext context = new JavaObjectsStagingContext(this.objects, this.okf, this.mmd, this.err);

        for (Object entity : this.objects) {
            try {
                // The first failure is reported and writing stops. Objects already staged stay in
                // the stage.
                stage.stageObject(context, entity);
            } catch (IOException e) {
                listener.exceptionOccurred(e);
                return;
            }
        }
    }
}
