package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import oracle.communications.platform.annotations.IESWeakRefIdentifier;
import oracle.communications.platform.persistence.impl.WeakReferenceDAO;

/**
 * A collection of {@link StageObject} objects and a list of importing queries. A 
 * {@link StageObject} object is a meta-data of the java object being represented by this
 * meta-data object. The collection of the {@link StageObject} object is a image of the 
 * contents of system contents.
 */
public class Stage
{
    /**
     * The colleciton of objects in the stage.
     */
    private Collection<StageObject> stageObjects;

    /**
     * An index to speed up the lookup of an object for a given index.
     */
    private Map<Object, StageObject> stageObjectXIndex;

    /**
     * The importing queries.
     */
    private Collection<String> queries = new HashSet<String>();
    
    /**
     * Constructs an empty stage.
     */
    public Stage()
    {
        // Identity-based set: StageObject does not override equals or hashCode, so every created
        // StageObject is kept, even ones with equal contents.
        stageObjects = new HashSet<StageObject>();
        stageObjectXIndex = new HashMap<Object, StageObject>();
    }
    
    /**
     * Get the index of the stage objects.
     * 
     * @return
     *     The index.
     */
    public Map<Object, StageObject> getStageObjectXIndex()
    {
        // Returns the live index, so changes through this map affect getObject and the duplicate
        // check in stageObject.
        return stageObjectXIndex;
    }

    /**
     * Added a {@link StageObject} to the stage.
     * 
     * @param stageObject
     *     The stage object.
     */
    public void addObject(StageObject stageObject)
    {
        stageObjects.add(stageObject);
    }
    
    /**
     * Added an index for a corresponding stage object.
     * 
     * @param index
     *     The index.
     * @param stageObject
     *     The corresponding stage object.
     */
    public void addIndex(Object index, StageObject stageObject)
    {
        // Replaces any earlier mapping for an equal index; the StageObject it replaces stays in
        // stageObjects.
        stageObjectXIndex.put(index, stageObject);
    }
    
    /**
     * Get the stage object corresponding to the given index.
     * 
     * @param index
     *     The index.
     * @return
     *     The corresponding stage object. <code>null</code> is returned if there 
     *     isn't one for the given index.
     */
    public StageObject getObject(Object index)
    {
        return stageObjectXIndex.get(index);
    }

    /**
     * Get the stage objects.
     * 
     * @return
     *     The stage objects.
     */
    public Collection<StageObject> getStageObjects()
    {
        return stageObjects;
    }
    
    /**
     * Stage an object.
     * 
     * @param context
     *     The staging context. 
     * @param object
     *     The object to be staged.
     * @throws IOException
     */
    public void stageObject(StagingContext context, Object object) 
        throws IOException
    {
        // The context's key identifies an object in this stage; an object that resolves to an
        // existing key is staged only once.
        Object key = context.resolveStageIndex(object);
        StageObject stageObject = getObject(key);

        // this object was already staged
        if (stageObject != null)
        {
            return;
        }

        // The object is registered under its key before its fields are walked. A field pointing
        // back to it, directly or through a cycle, then finds it and becomes a reference instead
        // of recursing without end.
        stageObject = new StageObject();
        addObject(stageObject);
        addIndex(key, stageObject);
        stageObject.setClassName(object.getClass().getName());
        Field[] fields = ReflectionUtil.getFields(object.getClass());

        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];

            // Fields the context leaves out of the model get no entry in the StageObject at all.
            if (!context.isFieldInModel(object, field))
            {
                continue;
            }
            
            // Generated identifiers are not staged. An @Id without @GeneratedValue is still
            // staged.
            if (field.getAnnotation(GeneratedValue.class) != null 
                && field.getAnnotation(Id.class) != null
            )
            {
                continue;
            }

            String weakFieldName = null;

            // A weak-reference field names another field of the same object. That field holds a
            // WeakReferenceDAO whose target is the value staged here.
            if (field.getAnnotation(IESWeakRefIdentifier.class) != null)
            {
                weakFieldName = field.getAnnotation(IESWeakRefIdentifier.class).fieldName();
            }

            Object value = null;
            Field fromField = null;
            Type type = null;

            try
            {
                // not a weak link
                if (weakFieldName == null)
                {
                    fromField = field;
                    value = ReflectionUtil.getFieldValue(object, fromField);
                    type = fromField.getGenericType();
                }
                else
                {
                    // this is a weak link and the referenced field is the actual value
                    fromField = ReflectionUtil.getField(object.getClass(), weakFieldName);
                    // The named field must exist and hold a non-null WeakReferenceDAO.
                    value = ((WeakReferenceDAO)ReflectionUtil.getFieldValue(object, fromField)).getObject();

                    if (value != null)
                    {
                        // The type comes from the runtime class, so no generic type arguments are
                        // available for a weak target.
                        type = value.getClass();
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                // Reflection access failures surface as the IOException this method declares,
                // keeping the original as cause.
                IOException ex = new IOException();
                ex.initCause(e);
                throw ex;
            }

            // Stored under the annotated field's own name, not under the name of the field it
            // reads from.
            stageObject.setFieldValue(field.getName(), getFieldValue(context, value, type));
        }
    }

    /**
     * Converts a value into a FieldValue, using its declared type. Null gives a null fundamental
     * value. Simple types, enums, arrays and atomics are stored as they are. The listed collection
     * and map types are converted entry by entry. Model objects become stage or external
     * references, and anything else is stored as it is. A type that is neither a Class nor a
     * ParameterizedType, such as a type variable, throws IOException.
     */
    private FieldValue getFieldValue(StagingContext context, Object value, Type type) 
        throws IOException
    {
        if (value == null)
        {
            return new FundamentalFieldValue(null);
        }
        
        // Dispatch is on the declared type, not the value's runtime class. A field declared as
        // Object that holds a String skips every check below and reaches the model test.
        Class clazz = null;

        if (type instanceof Class)
        {
            clazz = (Class)type;
        }
        else  if (type instanceof ParameterizedType)
        {
            clazz = (Class)((ParameterizedType)type).getRawType();
        }
        else
        {
            throw new IOException();
        }
        
        if (String.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Long.class.equals(clazz) || long.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Integer.class.equals(clazz) || int.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Short.class.equals(clazz) || short.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Byte.class.equals(clazz) || byte.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Double.class.equals(clazz) || double.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Float.class.equals(clazz) || float.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Character.class.equals(clazz) || char.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Boolean.class.equals(clazz) || boolean.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Number.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (BigDecimal.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (BigInteger.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Date.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (Locale.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (clazz.isEnum())
        {
            return new FundamentalFieldValue(value);
        }

        // byte array
        if (clazz.isArray() &&
            (
                byte.class.equals(clazz.getComponentType()) ||
                Byte.class.equals(clazz.getComponentType())
            )
           )
        {
            return new FundamentalFieldValue(value);
        }

        // Other arrays, object arrays included, are stored whole; their elements are not converted
        // or staged.
        if (clazz.isArray())
        {
            return new FundamentalFieldValue(value);
        }
        if (AtomicInteger.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        if (AtomicLong.class.equals(clazz))
        {
            return new FundamentalFieldValue(value);
        }
        // a map or collection
        if (Collection.class.equals(clazz) ||
            List.class.equals(clazz) ||
            ArrayList.class.equals(clazz) ||
            LinkedList.class.equals(clazz) ||
            HashSet.class.equals(clazz) ||
            TreeSet.class.equals(clazz) ||
            Set.class.equals(clazz)
           )
        {
            CollectionFieldValue fieldValue = new CollectionFieldValue();
            Collection collection = (Collection)value;
            for (Object element : collection)
            {
                fieldValue.add(getFieldValue(context, element, ((ParameterizedType)type).getActualTypeArguments()[0]));
            }
            return fieldValue;
        }
        // Map, HashMap and TreeMap are handled alike. Keys use type argument 0 and values use
        // argument 1, so a raw declaration cannot be converted here.
        if (Map.class.equals(clazz))
        {
            MapFieldValue fieldValue = new MapFieldValue();
            Map<Object, Object> map = (Map<Object, Object>)value;
            for (Entry entry : map.entrySet())
            {
                fieldValue.put(
                        getFieldValue(context, entry.getKey(), ((ParameterizedType)type).getActualTypeArguments()[0]),
                        getFieldValue(context, entry.getValue(), ((ParameterizedType)type).getActualTypeArguments()[1])
                              );
            }
            return fieldValue;
        }
        if (HashMap.class.equals(clazz))
        {
            MapFieldValue fieldValue = new MapFieldValue();
            Map<Object, Object> map = (Map<Object, Object>)value;
            for (Entry entry : map.entrySet())
            {
                fieldValue.put(
                        getFieldValue(context, entry.getKey(), ((ParameterizedType)type).getActualTypeArguments()[0]),
                        getFieldValue(context, entry.getValue(), ((ParameterizedType)type).getActualTypeArguments()[1])
                              );
            }
            return fieldValue;
        }
        if (TreeMap.class.equals(clazz))
        {
            MapFieldValue fieldValue = new MapFieldValue();
            Map<Object, Object> map = (Map<Object, Object>)value;
            for (Entry entry : map.entrySet())
            {
                fieldValue.put(
                        getFieldValue(context, entry.getKey(), ((ParameterizedType)type).getActualTypeArguments()[0]),
                        getFieldValue(context, entry.getValue(), ((ParameterizedType)type).getActualTypeArguments()[1])
                              );
            }
            return fieldValue;
        }

        // not in staging
        if (!context.isInModel(value))
        {
            return new FundamentalFieldValue(value);
        }
        // some object being staged
        else
        {
            // Target objects are staged into this stage and referenced by key. Other model objects
            // are referred to by a key the context resolves.
            if (context.isTargetObject(value))
            {
                // create the object in stage if not already exists
                Object key = context.resolveStageIndex(value);
                StageObject stageObject = getObject(key);

                if (stageObject == null)
                {
                    stageObject(context, value);
                }

                return new StageReferenceFieldValue(this, key);
            }
            else
            {
                return new ExternalReferenceFieldValue(context.resolveExternalReferenceKey(value));
            }
        }
    }
    
    /**
     * Get the importing queries.
     * 
     * @return
     *     The queries.
     */
    public Collection<String> getQueries()
    {
        return queries;
    }

    /**
     * Set the importing queries.
     * 
     * @param queries
     *     The importing queries.
     */
    public void setQueries(Collection<String> queries)
    {
        // The given collection is used directly, not copied.
        this.queries = queries;
    }
}
