/*
 * Stand-in for the persistence platform's entity metadata, which no package registry serves.
 */
package oracle.communications.platform.persistence;

/**
 * The persistent attributes of an entity class, as the JPA metamodel lists them.
 */
public class EntityMetadata {

    private AttributeMetadata[] attributes;

    public EntityMetadata(AttributeMetadata[] attributes) {
        this.attributes = attributes;
    }

    public AttributeMetadata[] getAttributes() {
        return attributes;
    }
}
