/*
 * Registers each staged object that carries a GUID with the external reference resolver. The
 * constructor stores the resolver and the object finder in a StageHandlerContext. processStage
 * reads the resolver back, instantiates each object that has a GUID through that context, and
 * relates the GUID to the instance; objects without a GUID are skipped.
 */
package oracle.communications.platform.ies.xfile;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.ObjectFinder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;

public class ExtentFilesGUIDToStoreSH implements StageHandler {

	private static final Logger log = Logger.getLogger("oracle.communications.platform.ies");

	private StageHandlerContext context = new StageHandlerContext();

	public ExtentFilesGUIDToStoreSH(ExternalReferenceResolver eres, ObjectFinder ofinder) {
		context.set(oracle.communications.platform.ies.MetadataKeys.EXTERNAL_REFERENCE_RESOLVER_KEY, eres);	
		context.set(oracle.communications.platform.ies.MetadataKeys.OBJECT_FINDER_KEY, ofinder);	
	}

	@Override
	public void processStage(Stage stage, StageProcessingListener listener) {
		ExternalReferenceResolver eres = (ExternalReferenceResolver) context.get(oracle.communications.platform.ies.MetadataKeys.EXTERNAL_REFERENCE_RESOLVER_KEY);
	
		for(StageObject stageObject : stage.getStageObjects()) {
			GUID guid = (GUID)stageObject.getMetadata(MetadataKeys.GUID_KEY);
			if(guid == null) {
				continue;
			}
			log.info("GUID IS"+guid.getAsString());
			// The first IOException is passed to the listener and ends the loop, so later objects
			// are not related.
			try {
				eres.relate(guid, stageObject.instantiateStageObject(context));
			} catch (IOException e) {
				listener.exceptionOccurred(e);
				log.severe("IOException thrown when GUID refers to a different entity in the database. Guid entered: "+guid.getAsString());
				return;
			}
		}
	}
}
