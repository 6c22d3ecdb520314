/*
 * Composite key made of two strings, a reference key's class name and its string form. equals and
 * hashCode compare by value, so two keys built from the same pair match in hash-based collections.
 */
package oracle.communications.platform.ies.poms;

import java.io.Serializable;

public class ExternalReferenceMappingKey implements Serializable {
    private String referenceKeyClassName;
    private String referenceKeyString;

    public ExternalReferenceMappingKey() {
        referenceKeyClassName = null;
        referenceKeyString = null;
    }

    public ExternalReferenceMappingKey(String referenceKeyClassName,
                                       String referenceKeyString) {
        this.referenceKeyClassName = referenceKeyClassName;
        this.referenceKeyString = referenceKeyString;
    }

    /**
     * Both fields must be non-null, because equals and hashCode dereference this object's fields
     * directly.
     */
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(false == (o instanceof ExternalReferenceMappingKey)) {
            return false;
        }
        ExternalReferenceMappingKey that = (ExternalReferenceMappingKey)o;
        if(false == referenceKeyClassName.equals(that.referenceKeyClassName)) {
            return false;
        } else if(false ==referenceKeyString.equals(that.referenceKeyString)) {
            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {
        // XOR keeps equal pairs on equal hashes. Swapping the two strings between the fields gives
        // the same hash, and equals still tells those keys apart.
        return referenceKeyClassName.hashCode() ^ referenceKeyString.hashCode();
    }

    public String toString() {
        return "<EXT REF MAP KEY (" + referenceKeyClassName + ") " + referenceKeyString + ">";
    }
}
