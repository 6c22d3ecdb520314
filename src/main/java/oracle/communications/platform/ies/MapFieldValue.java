package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class MapFieldValue represents the composite implementation
 * for objects of type Map.
 * 
 */
public class MapFieldValue extends AbstractFieldValue {

	/** The map. */
	private Map<FieldValue, FieldValue> valueXKey = new LinkedHashMap<>();

	/** The field operation.*/
	private FieldOperation fieldOperation = null;

	/**
	 * Put.
	 *
	 * @param key - the key
	 * @param value - the value
	 */
	public void put(FieldValue key, FieldValue value) {
		valueXKey.put(key, value);
	}

	/**
	 * Sets the field operation.
	 *
	 * @param fieldOperation - the field operation
	 */
	public void setFieldOperation(final FieldOperation fieldOperation) {
		this.fieldOperation = fieldOperation;
	}

	/**
	 * Gets the field operation.
	 *
	 * @return the field operation
	 */
	public FieldOperation getFieldOperation() {
		return fieldOperation;
	}

	/**
	 * Gets the values.
	 *
	 * @return the map values
	 */
	public Map<FieldValue, FieldValue> getValues() {
		return valueXKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.communications.platform.ies.FieldValue#getValue(oracle.
	 * communications.platform.ies.StageHandlerContext, java.lang.Object,
	 * java.lang.reflect.Type)
	 */
	@Override
	public Object getValue(StageHandlerContext context, Object contextValue,
			Type type) throws IOException {
		// A parameterized type with a raw class and exactly two type arguments is required. Only
		// when a new map is built must the raw type be exactly Map.
		if(!(type instanceof ParameterizedType)) {
			throw new IllegalArgumentException();
		}
		ParameterizedType dtype = (ParameterizedType) type;
		Type rawType = dtype.getRawType();
		if(!(rawType instanceof Class)) {
			throw new IllegalArgumentException();
		}
		Class<?> drawType = (Class<?>) rawType;
		Map value = null;
		// With update and an existing map, entries are applied to that same instance, so the
		// caller's map changes in place.
		if (fieldOperation == FieldOperation.update && contextValue != null) {
			value = (Map) contextValue;
		} else {
			if(drawType.equals(Map.class)) {
				// Keeps entries in the order they are put.
				value = new LinkedHashMap();
			} else {
				throw new IllegalArgumentException();
			}
		}
		Type[] actualTypes = dtype.getActualTypeArguments();
		if(actualTypes.length != 2) {
			throw new IllegalArgumentException();
		}
		Type actualKeyType = actualTypes[0];
		Type actualValueType = actualTypes[1];
		// Entries are applied in the order they were put, so a remove listed after an add of the
		// same key deletes it.
		for (Map.Entry<FieldValue, FieldValue> entry : valueXKey.entrySet()) {
			FieldValue dkey = entry.getKey();
			// The key is converted before the operation check because removal also needs the key
			// object. The paired value is only converted for non-remove entries.
			Object keyObj = dkey.getValue(context, null, actualKeyType);
			if (dkey.getOperation() == FieldValueOperation.remove) {
				// With a finder, the key removed is the one the finder matches among the existing
				// keys, and no match removes nothing. Without one, Map.remove relies on the key's
				// equals and hashCode.
				final ObjectFinder finder = (ObjectFinder) context.get(MetadataKeys.OBJECT_FINDER_KEY);
				if (finder != null) {
					final Object dkeyObj = finder.getObject(value.keySet(), keyObj);
					if (dkeyObj != null) {
						value.remove(dkeyObj);
					}
				} else {
					value.remove(keyObj);
				}
			} else {
				FieldValue dvalue = entry.getValue();
				value.put(keyObj, dvalue.getValue(context, null, actualValueType));
			}
		}
		return value;
	}

}
