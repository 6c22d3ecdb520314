package oracle.communications.platform.ies;

import java.lang.reflect.Field;

/**
 * The Interface ModelMetadata. Tells whether objects and their fields
 * are part of the model.
 *
 */
public interface ModelMetadata {

	/**
	 * Whether the object as a whole belongs to the model; isFieldInModel asks the same question
	 * for each field.
	 */
	public boolean isInModel(Object object);

	public boolean isFieldInModel(Object object, Field field);

}
