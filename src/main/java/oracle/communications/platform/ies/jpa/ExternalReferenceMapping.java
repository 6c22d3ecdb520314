package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;

import oracle.communications.platform.ies.ExternalReferenceKey;

/**
 * An External Reference Mapping is a unique relationships between a external reference key
 * and object. This mapping then is stored in the database by JPA. 
 */
@Entity
@IdClass(ExternalReferenceMappingKey.class)
public class ExternalReferenceMapping {

    @Id
    private String referenceKeyClassName = null;

    @Id
    private String referenceKeyString = null;

    /**
     * the class name of the object instance of this mapping.
     */
    public String className = null;
    
    /**
     * the key to this object in it underlying repository.
     */
    public Serializable objectKey = null;

    /**
     * Constructor for creating an ExternalReferenceMapping. In order to persist/store this mapping
     * you must call EntityManager's persist. 
     */
    public ExternalReferenceMapping() {
    }

    /**
     * Constructor that creates an ExternalReferenceMapping with the given key data
     * It pairs the user defined reference keys with an object. 
     * @param referenceKeyClassName the class name of the reference key
     * @param referenceKeyString the externalization string of the external reference key.
     * @param className the class name of the object to pair with the key.
     * @param objectKey the key the object in its underlying repository.
     */
    public ExternalReferenceMapping(String referenceKeyClassName,
                                    String referenceKeyString,
                                    String className,
                                    Serializable objectKey) {
        this.referenceKeyClassName = referenceKeyClassName;
        this.referenceKeyString = referenceKeyString;
        this.className = className;
        // In JPAExternalReferenceResolver, objectKey is the id from EntityIdResolver and className
        // is the object's class name.
        this.objectKey = objectKey;
    }

    /**
     * Get the ExternalReferenceKey this this mappings holds.
     * @return key
     * @throws IOException if unable to reflect this class to load an ExternalReferenceKey. 
     */
    public ExternalReferenceKey getReferenceKey() throws IOException {
        Class clazz;
        try {
            // The key class must be loadable here and must have a public constructor taking a
            // String. The key is rebuilt from the string stored for it, so getAsString and that
            // constructor must round-trip.
            clazz = Class.forName(this.referenceKeyClassName);
        } catch (ClassNotFoundException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        Constructor constructor;
        try {
            constructor = clazz.getConstructor(String.class);
        } catch (NoSuchMethodException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        try {
            return (ExternalReferenceKey) constructor.newInstance(this.referenceKeyString);
        } catch (IllegalAccessException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InstantiationException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the key constructor itself threw; it is
            // kept as the cause.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
