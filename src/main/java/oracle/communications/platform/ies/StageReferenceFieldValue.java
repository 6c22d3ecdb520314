/*
 * A field value that points to another staged object through its stage index. Stage.getFieldValue
 * creates it for target objects, and getValue turns it back into a built instance.
 */
package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Type;

public class StageReferenceFieldValue extends AbstractFieldValue
{
    private Stage stage;
    private Object index;
    
    public StageReferenceFieldValue(Stage stage, Object index)
    {
        this.stage = stage;
        this.index = index;
    }
    
    public Object getIndex()
    {
        return index;
    }
    
    @Override
    public Object getValue(StageHandlerContext context, Object contextValue, Type type)
    {
        StageObject stageObject = stage.getObject(index);
        
        // An index missing from the stage's index map leaves nothing to build.
        if (stageObject == null)
        {
            throw new IllegalArgumentException();
        }
        
        try
        {
            // Returns the instance still under construction when references loop back, so cycles
            // end.
            return stageObject.instantiateStageObject(context);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
