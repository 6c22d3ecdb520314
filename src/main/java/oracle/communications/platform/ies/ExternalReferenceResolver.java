package oracle.communications.platform.ies;

import java.io.IOException;

/**
 * The Interface ExternalReferenceResolver Resolves external references
 * to objects.
 *
 */
public interface ExternalReferenceResolver {

	/**
	 * Gets the object.
	 *
	 * @param key - the key for the object
	 * @return the object for the key
	 * @throws IOException 
	 */
	public Object getObject(ExternalReferenceKey key) throws IOException;

	/**
	 * Relate the object with the key attribute.
	 *
	 * @param key - the attribute key for the object
	 * @param object - the object to relate the the key
	 * @throws IOException 
	 */
	public void relate(ExternalReferenceKey key, Object object) throws IOException;

	/**
	 * Gets the key.
	 *
	 * @param object - the object used to identify the key
	 * @return the external reference key object used to identify a unique object instance
	 * @throws IOException 
	 */
	public ExternalReferenceKey getKey(Object object) throws IOException;

}
