package oracle.communications.platform.ies;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * The Class ExternalReferenceFieldValue.
 * 
 */
public class ExternalReferenceFieldValue extends AbstractFieldValue {

	/** The key. */
	private ExternalReferenceKey key;

	/**
	 * Instantiates a new external reference field value.
	 *
	 * @param key
	 *            the key
	 */
	public ExternalReferenceFieldValue(ExternalReferenceKey key) {
		this.key = key;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public ExternalReferenceKey getKey() {
		return key;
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
		// The resolver must be in the context, otherwise this throws IOException. A key that
		// resolves to nothing returns null rather than failing.
		ExternalReferenceResolver eres = (ExternalReferenceResolver) context
				.get(MetadataKeys.EXTERNAL_REFERENCE_RESOLVER_KEY);
		if (eres == null) {
			throw new IOException();
		}
		Object object = eres.getObject(key);
		if (object == null) {
			return null;
		}
		try {
			// A resolved object of the wrong type is reported as IllegalArgumentException. A
			// non-Class type, such as List<String>, also throws.
			return ReflectionUtil.castType(type, object);
		} catch (ClassCastException e) {
			throw new IllegalArgumentException();
		}
	}

}
