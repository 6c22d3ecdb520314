package oracle.communications.platform.ies;

/**
 * The Interface ExternalReferenceKey. Unique identifier for an object exported
 * or resolved through an external reference.
 *
 */
public interface ExternalReferenceKey {

	/**
	 * Gets the as string.
	 *
	 * @return the external reference key value formatted as a string
	 */
	public String getAsString();

}
