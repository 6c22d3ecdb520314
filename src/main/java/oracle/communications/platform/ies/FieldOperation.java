package oracle.communications.platform.ies;

/**
 * The Enum FieldOperation determines if update or creation operation needs to
 * be executed when interpreting an object.
 * 
 */
public enum FieldOperation {
	
	/** field value creation operation . */
	create, 
	
	/** field value update operation. */
	update
}
