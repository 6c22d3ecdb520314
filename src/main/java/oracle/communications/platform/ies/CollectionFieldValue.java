package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class CollectionFieldValue represents the composite implementation
 * for objects of type Collection, Set and List.
 * 
 */
public class CollectionFieldValue extends AbstractFieldValue {
	
	/** The values. */
	private List<FieldValue> values = new ArrayList<>();

	/** The field operation.*/
	private FieldOperation fieldOperation = null;

	/**
	 * Adds the value.
	 *
	 * @param value - the value
	 */
	public void add(FieldValue value) {
		values.add(value);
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
	 * @return the values list.
	 */
	public List<FieldValue> getValues() {
		return values;
	}

	/* (non-Javadoc)
	 * @see oracle.communications.platform.ies.FieldValue#getValue(oracle.communications.platform.ies.StageHandlerContext, java.lang.Object, java.lang.reflect.Type)
	 */
	@Override
	public Object getValue(StageHandlerContext context, Object contextValue,
			Type type) throws IOException {
		// Only a parameterized type such as List<String> is accepted, because each child needs the
		// element type. A raw class throws IllegalArgumentException.
		if(!(type instanceof ParameterizedType)) {
			throw new IllegalArgumentException();
		}
		ParameterizedType dtype = (ParameterizedType) type;
		Type rawType = dtype.getRawType();
		if(!(rawType instanceof Class)) {
			throw new IllegalArgumentException();
		}
		Class<?> drawType = (Class<?>) rawType;
		Collection value = null;
		// With update and an existing collection, children are applied to that same instance, so
		// the caller's collection changes in place. Otherwise contextValue is ignored and a new
		// collection is built.
		if (fieldOperation == FieldOperation.update && contextValue != null) {
			value = (Collection) contextValue;
		} else {
			if(drawType.equals(Collection.class)) {
				value = new ArrayList();
			} else if(drawType.equals(Set.class)) {
				// Keeps insertion order; an added value equal to one already present is dropped.
				value = new LinkedHashSet();
			} else if(drawType.equals(List.class)) {
				value = new ArrayList();
			} else {
				throw new IllegalArgumentException();
			}
		}
		Type[] actualTypes = dtype.getActualTypeArguments();
		// Exactly one type argument is required; it is the type passed to every child.
		if(actualTypes.length != 1) {
			throw new IllegalArgumentException();
		}
		Type actualType = actualTypes[0];
		for (FieldValue dvalue : values) {
			if (dvalue.getOperation() == FieldValueOperation.remove) {
				Object obj = dvalue.getValue(context, null, actualType);
				// With a finder, the element removed is the one the finder matches by its
				// uniqueness rule, and no match removes nothing. Without one, remove relies on the
				// element's equals.
				final ObjectFinder finder = (ObjectFinder) context.get(MetadataKeys.OBJECT_FINDER_KEY);
				if (finder != null) {
					final Object dobj = finder.getObject(value, obj);
					if (dobj != null) {
						value.remove(dobj);
					}
				} else {
					value.remove(obj);
				}
			} else {
				// Children are applied in list order, so a remove placed before the add of the
				// same value leaves that value present.
				value.add(dvalue.getValue(context, null, actualType));
			}
		}
		return value;
	}

}
