package oracle.communications.platform.ies.jpa;

import java.io.Serializable;

/**
 * Used by ExternalReferenceMapping as the composite key of the mapping.
 */
public class ExternalReferenceMappingKey implements Serializable {
    
  /**
   * The class name of the ExternalReferenceKey part of this mapping.
   */
  private String referenceKeyClassName;
    
    /**
     * The externalized string of the ExternalReferenceKey part of this mapping.
     */
    private String referenceKeyString;

    /**
     * Creates a ExternalReferenceMappingKey object.
     */
    public ExternalReferenceMappingKey() {
        // JPA requires the no-arg constructor. equals and hashCode dereference both fields, so
        // they must be set before a key is compared or hashed.
        this.referenceKeyClassName = null;
        this.referenceKeyString = null;
    }

    /**
     * Creates a ExternalReferenceMappingKey with the given key data.
     * @param referenceKeyClassName class name of the ExternalReferenceKey
     * @param referenceKeyString externalized string of the ExternalReferenceKey
     */
    public ExternalReferenceMappingKey(String referenceKeyClassName,
                                       String referenceKeyString) {
        this.referenceKeyClassName = referenceKeyClassName;
        this.referenceKeyString = referenceKeyString;
    }
    
    /**
     * Overrides the equality of an ExternalReferenceMappingKey. 
     * @param o to winess if this object refers to the same thing as this. 
     * @return T/F If they are equal or not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExternalReferenceMappingKey)) {
            return false;
        }

        ExternalReferenceMappingKey that = (ExternalReferenceMappingKey) o;

        // Both parts must be equal, matching the two parts combined in hashCode.
        if (!(this.referenceKeyClassName.equals(that.referenceKeyClassName))) {
            return false;
        }
        if (!(this.referenceKeyString.equals(that.referenceKeyString))) {
            return false;
        }
        return true;
    }


    /**
     * returns the hashcode of the object computed by taking its xor.
     * @return a hash code for this object
     */
    @Override
    public int hashCode() {
        // XOR is order-blind: ("A","B") and ("B","A") hash alike but are unequal. That is only a
        // collision, never wrong equality.
        return this.referenceKeyClassName.hashCode() ^ this.referenceKeyString.hashCode();
    }


    /**
     * String representation of this Object its class and then string.
     * @return a String represntation of this object
     */
    @Override
    public String toString() {
        return "<EXT REF MAP KEY (" + this.referenceKeyClassName + ") "
               + this.referenceKeyString + ">";
    }
}
