package oracle.communications.platform.ies.javaobjects;

import java.io.IOException;
import java.util.Collection;

import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.MetadataKeys;
import oracle.communications.platform.ies.ObjectFinder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageProcessingListener;

/**
 * Implements a stage handler that reads in objects from a java stage 
 * and stores their data to java objects.
 */
public class JavaObjectsFromStageSH implements StageHandler {
    /**
     * The objects to write to.
     */
    public Collection objects;
    private ObjectFinder objectFinder;
    private ExternalReferenceResolver err;

    /**
     * Creates a java objects from stage stage handler.
     * @param objects The objects to write to
     * @param objectFinder ObjectFinder implementation that determines
     * if the object being read from the stage already exists in the target collection.
     * @param err ExternalReferenceResolver implementations that associates
     * application defined external reference keys with objects.
     */
    public JavaObjectsFromStageSH(Collection objects, ObjectFinder objectFinder, ExternalReferenceResolver err) {
        this.objects = objects;
        this.objectFinder = objectFinder;
        this.err = err;
    }

    /**
     * implementation of the processStage method. Iterates thru the stage's
     * objects instantiates a stage objects it already is in the target collection and updates it, otherwise
     * if it is not in the target, then it creates a new object and uses the stage object to create it 
     * and then stores it in the target collection. 
     * @param stage representation of a io source
     * @param listener the io listeners
     */
    @Override
    public void processStage(Stage stage, StageProcessingListener listener) {
        // The context hands the resolver and the finder to each stage object while it is
        // instantiated or copied.
        StageHandlerContext context = new StageHandlerContext();
        context.set(MetadataKeys.EXTERNAL_REFERENCE_RESOLVER_KEY, this.err);
        context.set(MetadataKeys.OBJECT_FINDER_KEY, this.objectFinder);

        // The first IOException is reported and processing stops. Changes already made to the
        // collection for earlier stage objects are kept.
        for (StageObject stageObject : stage.getStageObjects()) {
            Object object;
            try {
                object = stageObject.instantiateStageObject(context);
            } catch (IOException e) {
                listener.exceptionOccurred(e);
                return;
            }
            Object dobject;
            try {
                // The stage object is instantiated first so the finder has a value to match
                // against the collection.
                dobject = this.objectFinder.getObject(this.objects, object);
            } catch (IOException e) {
                listener.exceptionOccurred(e);
                return;
            }

            StageObjectOperation op = stageObject.getOperation();
            // A null operation counts as create. Create replaces a matching element with the new
            // instance rather than merging into it.
            if ((op == null) || (op == StageObjectOperation.create)) {
                if (dobject != null) {
                    this.objects.remove(dobject);
                }
                this.objects.add(object);
            } else if (op == StageObjectOperation.update) {
                if (dobject != null) {
                    try {
                        // The stage data is copied into the existing element, so code holding a
                        // reference to it sees the change. With no match, the new instance is
                        // added, as for create.
                        stageObject.copyStageObject(context, dobject);
                    } catch (IOException e) {
                        listener.exceptionOccurred(e);
                        return;
                    }
                } else {
                    this.objects.add(object);
                }
            } else if (op == StageObjectOperation.delete) {
                // Deleting an absent object does nothing, and any other operation value is
                // ignored.
                if (dobject != null) {
                    this.objects.remove(dobject);
                }
            }
        }
    }
}
