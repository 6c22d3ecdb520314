package oracle.communications.platform.ies.javaobjects;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.ModelMetadata;
import oracle.communications.platform.ies.ObjectKeyFactory;
import oracle.communications.platform.ies.StagingContext;

/**
 * Implements a java object stage context. It is used to resolve relationships 
 * between objects in the stage and ones that are in the target collection,
 * and also to resolve external references to outside objects. It  also indicates whether 
 * given field is in the object model.
 */
public class JavaObjectsStagingContext implements StagingContext {

    /**
     * Maps each target's key to the target. It is filled only in the constructor, so later changes
     * to the collection are not seen.
     */
    private Map<Object, Object> targetXKey = new HashMap<Object, Object>();
    private ObjectKeyFactory okf;
    private ModelMetadata mmd;
    private ExternalReferenceResolver err;

    /**
     * Creates a JavaObjectsStagingContext object.
     * @param targetObjects target objects 
     * @param okf The ObjectKeyFactory implementations to use to resolve staging references.
     * @param mmd The ModelMetadata implementations that indicated what fields and class
     * are in the object model.
     * @param err The ExternalReferenceResolver implementations to resolve 
     * external references with.
     */
    public JavaObjectsStagingContext(Collection targetObjects,
                                     ObjectKeyFactory okf,
                                     ModelMetadata mmd,
                                     ExternalReferenceResolver err) {
        // A null key falls back to the object itself, the same rule isTargetObject applies. If two
        // targets share a key the later one replaces the earlier in the map; only membership is
        // ever tested.
        for (Object target : targetObjects) {
            Object key = okf.getKey(target);
            if (key == null) {
                key = target;
            }

            this.targetXKey.put(key, target);
        }

        this.okf = okf;
        this.mmd = mmd;
        this.err = err;
    }

    /**
     * Resolves whether given object is part of the target collection.
     * @param object to test.
     * @see oracle.communications.platform.ies.StagingContext#isTargetObject(Object).
     * @return boolean 
     */
    @Override
    public boolean isTargetObject(Object object) {
        // This must use the same fallback as the constructor, or target objects whose key is null
        // would no longer be found.
        Object key = this.okf.getKey(object);

        if (key == null) {
            key = object;
        }

        return this.targetXKey.containsKey(key);
    }
    /**
     * Method that returns the key to the given object in the stage.
     * @param object to return key of.
     * @return the key
     * @throws IOException if unable to resolve the key.
     * @see oracle.communications.platform.ies.StagingContext#resolveStageIndex(Object).
     */
    @Override
    public Object resolveStageIndex(Object object) throws IOException {
        // Unlike isTargetObject, there is no fallback here: a null from the key factory is
        // returned as is.
        return this.okf.getKey(object);
    }

    /**
     * Determines if a field is in the model or not.
     * @param object to test
     * @param field to test
     * @return T/F if in model or not.
     * @see oracle.communications.platform.ies.StagingContext#isFieldInModel(Object,
     *                                                                    Field).
     */
    @Override
    public boolean isFieldInModel(Object object, Field field) {
        // Delegates to the ModelMetadata given at construction.
        return this.mmd.isFieldInModel(object, field);
    }

    /**
     * Determines if a class is in the model.
     * @param value the value to test
     * @return T/F if in model or not.
     * @see oracle.communications.platform.ies.StagingContext#isInModel(Object).
     */
    @Override
    public boolean isInModel(Object value) {
        return this.mmd.isInModel(value);
    }

    /**
     * Determines the external reference key for a given object.
     * @param value object to resolve to.
     * @return  ExternalReferenceKey
     * @throws IOException if problem looking up key.
     * @see oracle.communications.platform.ies.StagingContext#resolveExternalReferenceKey(Object).
     */
    @Override
    public ExternalReferenceKey resolveExternalReferenceKey(Object value)
                    throws IOException {
        // Delegates to the resolver. With JPAExternalReferenceResolver, null means no mapping
        // exists for the object.
        return this.err.getKey(value);
    }
}
