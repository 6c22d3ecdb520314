package oracle.communications.platform.ies;

import java.util.Set;

import oracle.communications.platform.ies.exceptions.IESException;
import oracle.communications.platform.persistence.Persistent;

/**
 * The Interface ImportValidator.
 *
 */
public interface ImportValidator {
	
	/**
	 * Validate.
	 *
	 * @param persistentObjects - the set of persitent objects to validate
	 * @return true, if successful
	 * @throws IESException - IES exception
	 */
	public boolean validate(Set<Persistent> persistentObjects) throws IESException;

}
