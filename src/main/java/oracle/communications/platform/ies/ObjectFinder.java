package oracle.communications.platform.ies;

import java.io.IOException;
import java.util.Collection;

/**
 * The Interface ObjectFinder.
 *
 */
public interface ObjectFinder {

	/**
	 * Gets an object from the collection that has the same uniqueness value
	 * as the object parameter.
	 *
	 * @param collection the collection
	 * @param object the object
	 * @return the object
	 * @throws IOException 
	 */
	public Object getObject(Collection collection, Object object) throws IOException;

}
