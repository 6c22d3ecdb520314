/*
 * Callbacks that Stage uses to pick the fields to stage, to key each object, and to classify a
 * field's value.
 */
package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Field;

public interface StagingContext
{
    /**
     * Consulted only for values for which isInModel returned true.
     */
    public boolean isTargetObject(Object object)
        throws IOException;

    public Object resolveStageIndex(Object object) 
        throws IOException;
    
    public boolean isFieldInModel(Object object, Field field) 
        throws IOException;
    
    public boolean isInModel(Object value) 
        throws IOException;
    
    public ExternalReferenceKey resolveExternalReferenceKey(Object value)
        throws IOException;
}
