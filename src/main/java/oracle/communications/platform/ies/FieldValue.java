package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Type;

/*
 * The FieldValue interface represents an implementation of elements part of
 * FieldValue nested/composite tree.
 * 
 */
public interface FieldValue {

	/**
	 * Gets the value.
	 *
	 * @param context - the context
	 * @param contextValue - the context value
	 * @param type - the FieldValue type
	 * @return the value
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Object getValue(StageHandlerContext context, Object contextValue,
			Type type) throws IOException;
	
	/**
	 * Gets the operation.
	 *
	 * @return the field value operation
	 */
	public FieldValueOperation getOperation();
	
	/**
	 * Sets the field value operation.
	 *
	 * @param operation - the operation of the field value
	 */
	public void setOperation(FieldValueOperation operation);
}
