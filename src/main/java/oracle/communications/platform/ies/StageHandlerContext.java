/*
 * Carries the state shared while a stage is processed: a key/value map plus import instructions
 * and validators. StageObject passes it to each field value's getValue when it builds an instance.
 */
package oracle.communications.platform.ies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StageHandlerContext
{
    /**
     * Backed by a HashMap, so set replaces any earlier value for an equal key, and get returns
     * null for an absent key.
     */
    private Map<Object, Object> valueXKey = new HashMap<Object, Object>();
    
    private ImportInstructions importInstructions;
    private List<ImportValidator> importValidators;
    
    public Object get(Object key)
    {
        return valueXKey.get(key);
    }
    
    public void set(Object key, Object value)
    {
        valueXKey.put(key, value);
    }
    
    public void setImportInstructions(ImportInstructions importInstructions)
    {
        this.importInstructions = importInstructions;
    }

    public ImportInstructions getImportInstructions()
    {
        return importInstructions;
    }

    public void setImportValidators(List<ImportValidator> importValidators)
    {
        this.importValidators = importValidators;
    }

    public List<ImportValidator> getImportValidators()
    {
        return importValidators;
    }
}
