/*
 * Stand-in for the persistence platform's attribute metadata, which no package registry serves.
 */
package oracle.communications.platform.persistence;

/**
 * One persistent attribute of an entity class.
 */
public class AttributeMetadata {

    private String name;

    public AttributeMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
