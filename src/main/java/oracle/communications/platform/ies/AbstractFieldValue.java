package oracle.communications.platform.ies;

/**
 * The Class AbstractFieldValue represents an implementation of elements part of
 * FieldValue nested/composite tree.
 * 
 */
abstract public class AbstractFieldValue implements FieldValue {

	/** The operation. */
	private FieldValueOperation operation = null;

	/* (non-Javadoc)
	 * @see oracle.communications.platform.ies.FieldValue#getOperation()
	 */
	@Override
	public FieldValueOperation getOperation() {
		// Null until setOperation is called. The composite values only test for remove, so a null
		// operation is treated the same as add.
		return operation;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.platform.ies.FieldValue#setOperation(oracle.communications.platform.ies.FieldValueOperation)
	 */
	@Override
	public void setOperation(FieldValueOperation operation) {
		this.operation = operation;
	}

}
