package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;

import oracle.communications.platform.ies.ExternalReferenceKey;

/**
 * Reference resolution maps one or more reference keys (0 to N) or a Persistent (class name and ID) represents either the original Persistent or one of its duplicate entities.
 *
 */
@Entity
@IdClass(ExternalReferenceMappingKey.class)
public class ExternalReferenceMapping {

    /**
     * Fully qualified classname of the key object in the cartridge file format.
     */
    @Id
    @Column(name = "referenceKeyClassName", nullable = false, insertable = true, updatable = true)
    private String referenceKeyClassName = null;

    /**
     * String representation of the key object from the cartridge file format.
     */
    @Id
    @Column(name = "referenceKeyString", nullable = false, insertable = true, updatable = true)
    private String referenceKeyString = null;

    /**
     * Fully qualified classname of original Persistent object, or of one of its duplicate entities.
     */
    public String className = null;

    /**
     * ID of original Persistent object, or of one of its duplicate entities.
     */
    @Basic(fetch=FetchType.EAGER)
    @Lob
    public byte[] objectKey = null;

    /**
     * JPA needs a no-argument constructor to instantiate the entity.
     */
    public ExternalReferenceMapping() {
    }

    /**
     * No checks are made here. Both reference key parts map to non-nullable id columns.
     */
    public ExternalReferenceMapping(String referenceKeyClassName,
                                    String referenceKeyString,
                                    String className,
                                    byte[] objectKey) {
        this.referenceKeyClassName = referenceKeyClassName;
        this.referenceKeyString = referenceKeyString;
        this.className = className;
        this.objectKey = objectKey;
    }

    /**
     * Rebuilds the key object from the stored class name and string. The class must be loadable,
     * have a public constructor taking a single String, and implement ExternalReferenceKey. The
     * first three failures become IOException with the cause attached. A class of the wrong type
     * fails the cast with ClassCastException instead.
     */
    public ExternalReferenceKey getReferenceKey() throws IOException {
        Class clazz;
        try {
            // Class.forName resolves through this class's defining loader, not the thread context
            // loader.
            clazz = Class.forName(referenceKeyClassName);
        } catch (ClassNotFoundException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        Constructor cons;
        try {
            cons = clazz.getConstructor(new Class[] {String.class});
        } catch (NoSuchMethodException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }

        try {
            // The stored string is passed back unchanged, so the key class's constructor must
            // accept the form its own string representation produced.
            return (ExternalReferenceKey) cons.newInstance(new Object[] {referenceKeyString});
        } catch (IllegalAccessException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InstantiationException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InvocationTargetException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
