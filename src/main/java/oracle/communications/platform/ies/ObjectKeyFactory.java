package oracle.communications.platform.ies;

/**
 * The Interface ObjectKeyFactory.
 *
 */
public interface ObjectKeyFactory {
	
	/**
	 * Gets the key for the object.
	 *
	 * @param object - the object for which the key needs to be identified
	 * @return the key
	 */
	public Object getKey(Object object);

}
