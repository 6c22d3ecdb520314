package oracle.communications.platform.ies;

/**
 * The Class NameKey. Key of the metadata maps (stage objects, handler contexts and the
 * MetadataKeys classes); keys with equal names are equal.
 */
public class NameKey {

	/** The name. */
	private final String name;

	/**
	 * Instantiates a new name key.
	 *
	 * @param name - the name
	 */
	public NameKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof NameKey) && name.equals(((NameKey) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
