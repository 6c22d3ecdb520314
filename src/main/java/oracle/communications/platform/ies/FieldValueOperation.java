package oracle.communications.platform.ies;

/**
 * The Enum FieldValueOperation determines if the FieldValue operation
 * needs to be added or removed.
 * 
 */
public enum FieldValueOperation {
	
	/** The add operation. */
	add, 
	
	/** The remove operation. */
	remove
}
