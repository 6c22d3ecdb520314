package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import oracle.communications.platform.annotations.IESWeakRefIdentifier;

/**
 * A meta-data object is a snapshot of a persistent java object. It store the field 
 * values of the java object being represented by this object. The field values include 
 * the real values of a field of the represented java object as well as the indexes 
 * referencing to other meta-data objects. The indexes objects representing the relationship
 * between the objects. 
 */
public class StageObject
{
    /**
     * The key for the field meta-data.
     */
    private static final NameKey FIELD_METADATA_KEY = 
        new NameKey("oracle.communications.platform.ies.FIELD_METADATA_KEY");

    /**
     * The class name of the java object corresponding to this object.
     */
    private String className = null;

    /**
     * Meta-data map.
     */
    private Map<Object, Object> valueXMetadataKey = new HashMap<Object, Object>();
    
    /**
     * The field values of the java object corresponding to this object. 
     */
    private Map<String, FieldValue> valueXFieldName = new HashMap<String, FieldValue>();
    
    /**
     * The operation enforced on the stage object.
     */
    private StageObjectOperation operation = null;
    
    /**
     * Instance last built by instantiateStageObject. Every setter clears isRealObjectAccurate, so
     * the next call builds a fresh instance.
     */
    private Object realObject = null;
    
    private boolean isRealObjectAccurate = false;
    
    /**
     * True only while copyStageObject fills realObject. It lets a reference cycle back to this
     * object get the partly filled instance.
     */
    private boolean isRealObjectBuilding = false;
    
    /**
     * Set the class name of the java object corresponding to this object.
     * 
     * @param className
     *     The class name of the java object corresponding to this object.
     * 
     * @see #getClassName()
     */
    public void setClassName(String className)
    {
        this.className = className;
        isRealObjectAccurate = false;
    }

    /**
     * Set the meta-data.
     * 
     * @param key
     *     The key.
     * @param value
     *     The value.
     * 
     * @see #getMetadata(Object)
     */
    public void setMetadata(Object key, Object value)
    {
        valueXMetadataKey.put(key, value);
        isRealObjectAccurate = false;
    }

    /**
     * Set the meta-data for a field.
     * 
     * @param fieldName
     *     The field name.
     * @param key
     *     The key.
     * @param value
     *     The value.
     * 
     * @see #getFieldMetadata(String, Object)
     */
    public void setFieldMetadata(String fieldName, Object key, Object value)
    {
        // Field metadata lives in the general metadata map as a nested map under
        // FIELD_METADATA_KEY, created on first use.
        Map<String, Map<Object, Object>> fieldMetadataXFieldName = 
            (Map<String, Map<Object, Object>>)valueXMetadataKey.get(FIELD_METADATA_KEY);
        
        if (fieldMetadataXFieldName == null)
        {
            fieldMetadataXFieldName = new HashMap<String, Map<Object,Object>>();
            valueXMetadataKey.put(FIELD_METADATA_KEY, fieldMetadataXFieldName);
        }

        Map<Object, Object> fieldMetadata = 
            fieldMetadataXFieldName.get(fieldName);
        
        if (fieldMetadata == null)
        {
            fieldMetadata = new HashMap<Object, Object>();
            fieldMetadataXFieldName.put(fieldName, fieldMetadata);
        }
        
        fieldMetadata.put(key, value);
        isRealObjectAccurate = false;
    }

    /**
     * Get the class name of the object being represented by this meta-data object. 
     * 
     * @return
     *     The class name of the object being represented by this meta-data object.
     * 
     * @see #setClassName(String)
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Get the meta-data for a field.
     * 
     * @param fieldName
     *     The field name.
     * @param key
     *     The key.
     * @return
     *     The meta-data value.
     * 
     * @see #setFieldMetadata(String, Object, Object)
     */
    public Object getFieldMetadata(String fieldName, Object key)
    {
        Map<String, Map<Object, Object>> fieldMetadataXFieldName = 
            (Map<String, Map<Object, Object>>)valueXMetadataKey.get(FIELD_METADATA_KEY);

        if (fieldMetadataXFieldName == null)
        {
            return null;
        }

        Map<Object, Object> fieldMetadata = fieldMetadataXFieldName.get(fieldName);

        if (fieldMetadata == null)
        {
            return null;
        }

        return fieldMetadata.get(key);
    }

    /**
     * Add the field value for a field of the java object being represented by this object.
     * 
     * @param fieldName
     *     The field name.
     * @param value
     *     The field value.
     * 
     * @see #getFieldValue(String)
     * @see #getFieldValues()
     */
    public void setFieldValue(String fieldName, FieldValue value)
    {
        valueXFieldName.put(fieldName, value);
        isRealObjectAccurate = false;
    }

    /**
     * Get the field value for a field of the java object being represented by this object..
     * 
     * @param fieldName
     *     The field name.
     * @return
     *     The field value or <code>null</code> if it isn't set.
     * 
     * @see #setFieldValue(String, FieldValue)
     * @see #getFieldValues()
     */
    public FieldValue getFieldValue(String fieldName)
    {
        return valueXFieldName.get(fieldName);
    }
    
    /**
     * Get the field values.
     * 
     * @return
     *     The field values.
     * 
     * @see #getFieldValue(String)
     * @see #setFieldValue(String, FieldValue)
     */
    public Map<String, FieldValue> getFieldValues()
    {
        return valueXFieldName;
    }
    
    /**
     * Get the meta-data value for the key.
     * 
     * @param key
     *     The key.
     * @return
     *     The meta-data value.
     * 
     * @see #setMetadata(Object, Object)
     */
    public Object getMetadata(Object key)
    {
        return valueXMetadataKey.get(key);
    }

    /**
     * Set the operation enforced on the stage object.
     * 
     * @param operation
     *     The operation.
     * 
     * @see #getOperation()
     */
    public void setOperation(StageObjectOperation operation)
    {
        this.operation = operation;
        isRealObjectAccurate = false;
    }
    
    /**
     * Get the operation enforced in the staged object.
     * 
     * @return
     *     The enforced operation.
     *     
     * @see #setOperation(StageObjectOperation)
     */
    public StageObjectOperation getOperation()
    {
        return operation;
    }
    
    /**
     * Writes each staged field to the same-named field of entity. A name the entity's class lacks
     * throws IOException. Weak-reference fields are read but never written.
     */
    public void copyStageObject(StageHandlerContext context, Object entity) 
        throws IOException
    {
        Class<?> clazz = entity.getClass();
        
        for (Entry<String, FieldValue> entry : valueXFieldName.entrySet())
        {
            String fieldName = entry.getKey();
            FieldValue fieldValue = entry.getValue();

            try
            {
                Field field = ReflectionUtil.getField(clazz, fieldName);

                if (field == null)
                {
                    throw new IOException();
                }

                // The entity's current field value is passed to the FieldValue along with the
                // declared generic type.
                Object contextObject = ReflectionUtil.getFieldValue(entity, field);

                if (field.getAnnotation(IESWeakRefIdentifier.class) == null)
                {
                    ReflectionUtil.setFieldValue(entity, field, fieldValue.getValue(context, contextObject, field.getGenericType()));
                }
            }
            catch (IllegalAccessException e)
            {
                IOException ex = new IOException();
                ex.initCause(e);
                throw ex;
            }
        }
    }

    /**
     * Builds the object this snapshot describes, or returns the cached one while no setter has
     * changed it. The class must load by name and allow newInstance through an accessible
     * no-argument constructor.
     */
    public Object instantiateStageObject(StageHandlerContext context) 
        throws IOException
    {
        if (realObject != null && isRealObjectAccurate)
        {
            return realObject;
        }

        // Reentry from a cycle, such as A to B back to A, returns A's instance being filled
        // instead of creating a second one.
        if (realObject != null && isRealObjectBuilding)
        {
            return realObject;
        }

        try
        {
            Class<?> clazz = Class.forName(getClassName());
            // Replaces any earlier instance; instances returned by earlier calls are not updated.
            realObject = clazz.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        catch (InstantiationException e)
        {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        catch (IllegalAccessException e)
        {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }

        // If the copy throws, accuracy stays false, so a later call builds a new instance.
        isRealObjectBuilding = true;
        try
        {
            copyStageObject(context, realObject);
        }
        finally
        {
            isRealObjectBuilding = false;
        }
        isRealObjectAccurate = true;
        
        return realObject;
    }
}
