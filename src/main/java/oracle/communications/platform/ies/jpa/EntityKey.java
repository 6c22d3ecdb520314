package oracle.communications.platform.ies.jpa;

/**
 * Identifies an entity in a stage by its class name and its id; keys with equal class names and
 * equal ids are equal.
 */
public class EntityKey {

    private String className;

    private Object id;

    /**
     * Creates an EntityKey.
     * @param className the class name of the entity
     * @param id the id of the entity, as EntityIdResolver resolves it
     */
    public EntityKey(String className, Object id) {
        this.className = className;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey that = (EntityKey) o;
        return this.className.equals(that.className) && this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.className.hashCode() ^ this.id.hashCode();
    }
}
