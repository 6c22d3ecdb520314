package oracle.communications.platform.ies;

import java.lang.reflect.Type;

/**
 * The Class FundamentalFieldValue.
 * 
 */
public class FundamentalFieldValue extends AbstractFieldValue {

	/** The value. */
	private Object value;

	/**
	 * Instantiates a new fundamental field value.
	 *
	 * @param value - the value
	 */
	public FundamentalFieldValue(Object value) {
		this.value = value;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.platform.ies.FieldValue#getValue(oracle.communications.platform.ies.StageHandlerContext, java.lang.Object, java.lang.reflect.Type)
	 */
	@Override
	public Object getValue(StageHandlerContext context, Object contextValue,
			Type type) {
		try {
			// Context and contextValue are ignored. A value of the wrong type, or a parameterized
			// target type, ends in IllegalArgumentException; a null value returns null.
			return ReflectionUtil.castType(type, value);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException();
		}
	}

}
