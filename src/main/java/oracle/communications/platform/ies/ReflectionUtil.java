package oracle.communications.platform.ies;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class ReflectionUtil.
 * 
 */
public class ReflectionUtil {

	/**
	 * Convert primitive type.
	 * 
	 * @param type
	 *            - the type
	 * @return the class
	 */
	public static Class<?> convertPrimitiveType(Class<?> type) {
		// Maps a primitive class to its wrapper. For primitives, isAssignableFrom holds only for
		// the same class, so int maps only to Integer. Void and non-primitive classes throw
		// IllegalArgumentException.
		if (boolean.class.isAssignableFrom(type)) {
			return Boolean.class;
		}
		if (char.class.isAssignableFrom(type)) {
			return Character.class;
		}
		if (long.class.isAssignableFrom(type)) {
			return Long.class;
		}
		if (int.class.isAssignableFrom(type)) {
			return Integer.class;
		}
		if (short.class.isAssignableFrom(type)) {
			return Short.class;
		}
		if (byte.class.isAssignableFrom(type)) {
			return Byte.class;
		}
		if (double.class.isAssignableFrom(type)) {
			return Double.class;
		}
		if (float.class.isAssignableFrom(type)) {
			return Float.class;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Cast type.
	 * 
	 * @param type
	 *            - the type
	 * @param value
	 *            - the value
	 * @return the object
	 * @throws ClassCastException
	 *             the class cast exception
	 */
	public static Object castType(Type type, Object value)
			throws ClassCastException {
		// Only a plain Class is accepted. Because this check comes first, a parameterized type
		// throws even for a null value.
		if (!(type instanceof Class<?>)) {
			throw new IllegalArgumentException();
		}
		Class<?> dtype = (Class<?>) type;
		// Null passes for any target, including primitives, so callers get null rather than 0 or
		// false.
		if (value == null) {
			return null;
		}

		// int.class.cast(Integer.valueOf(5)) would throw, so primitive targets are checked against
		// their wrapper. No widening is done: an int target rejects a Long.
		if (dtype.isPrimitive()) {
			dtype = convertPrimitiveType(dtype);
		}

		return dtype.cast(value);
	}

	/**
	 * Gets the fields.
	 * 
	 * @param clazz
	 *            - the class for which the fields need to be identified
	 * @return the fields
	 */
	public static Field[] getFields(Class<?> clazz) {
		// Walks from the class up to Object, subclass fields first. getField therefore finds a
		// subclass field before a same-named superclass field.
		List<Field> fields = new ArrayList<Field>();
		while (clazz != null) {
			fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
			removeTrans_Static(fields, clazz);
			clazz = clazz.getSuperclass();
		}
		return fields.toArray(new Field[0]);
	}

	/**
	 * Removes the trans static fields.
	 * 
	 * @param fields
	 *            - the fields
	 * @param clazz
	 *            - the clazz
	 */
	public static void removeTrans_Static(List<Field> fields, Class<?> clazz) {
		// Removal uses Field equality, so only fields declared by clazz are dropped. Fields added
		// earlier for subclasses stay.
		Field[] flds = clazz.getDeclaredFields();
		int foundMods, searchMods = 0;
		searchMods |= modifierFromString("static");

		for (Field f : flds) {
			foundMods = f.getModifiers();
			// True when every bit of the mask is set on the field. With a zero mask it is true for
			// every field.
			if ((foundMods & searchMods) == searchMods) {
				fields.remove(f);
			}
		}

		// Second pass for transient fields; a field that is both static and transient is already
		// gone, and removing it again has no effect.
		flds = clazz.getDeclaredFields();
		searchMods = 0;
		searchMods |= modifierFromString("transient");

		for (Field f : flds) {
			foundMods = f.getModifiers();
			if ((foundMods & searchMods) == searchMods) {
				fields.remove(f);
			}
			// the populated-field map is never treated as a model field
			if (f.getName().equals("_populatedFieldMap")) {
				fields.remove(f);
			}
		}
	}

	// API to help convert String to int modifier
	/**
	 * Modifier from string.
	 * 
	 * @param s
	 *            - the string representation of the modifier
	 * @return the int modifier
	 */
	private static int modifierFromString(String s) {
		// Only "static", "transient" and "protected" are recognized; any other string yields 0.
		int m = 0;
		if ("static".equals(s)) {
			m |= Modifier.STATIC;
		} else if ("transient".equals(s)) {
			m |= Modifier.TRANSIENT;
		} else if ("protected".equals(s)) {
			m |= Modifier.PROTECTED;
		}
		return m;
	}

	/**
	 * Gets the methods.
	 * 
	 * @param clazz
	 *            - the clazz
	 * @return the methods
	 */
	public static Method[] getMethods(Class<?> clazz) {
		// Collects declared methods of any visibility from every class up to Object, overridden
		// ones included, most derived first.
		List<Method> methods = new ArrayList<Method>();
		while (clazz != null) {
			methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
			clazz = clazz.getSuperclass();
		}
		return methods.toArray(new Method[0]);
	}

	/**
	 * Gets the field.
	 * 
	 * @param clazz
	 *            - the class for which the field needs to be identified
	 * @param fieldName
	 *            - the field name
	 * @return the field
	 */
	public static Field getField(Class<?> clazz, String fieldName) {
		// Returns the first match, the most derived declaration, or null if none. Static,
		// transient and _populatedFieldMap fields are never found.
		Field[] fields = getFields(clazz);

		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Sets the field value.
	 * 
	 * @param object
	 *            - the object to set the field value to
	 * @param field
	 *            - the field
	 * @param value
	 *            - the new field value
	 * @throws IllegalAccessException
	 *             - IllegalAccess Exception
	 */
	public static void setFieldValue(Object object, Field field, Object value)
			throws IllegalAccessException {
		// Lets private fields be written. The previous flag is restored only if set returns
		// normally.
		boolean acc = field.isAccessible();
		field.setAccessible(true);
		field.set(object, value);
		field.setAccessible(acc);
	}

	/**
	 * Gets the field value.
	 * 
	 * @param object
	 *            - the object to get the field value from
	 * @param field
	 *            - the field
	 * @return the field value
	 * @throws IllegalAccessException
	 *             - IllegalAccess Exception
	 */
	public static Object getFieldValue(Object object, Field field)
			throws IllegalAccessException {
		// Lets private fields be read; the previous flag is restored after a successful read.
		boolean acc = field.isAccessible();
		field.setAccessible(true);
		Object value = field.get(object);
		field.setAccessible(acc);
		return value;
	}

	/**
	 * Sets the property.
	 * 
	 * @param object
	 *            - the object to set the property value to
	 * @param prop
	 *            - the property
	 * @param value
	 *            - the new property value
	 * @throws IllegalAccessException
	 *             - IllegalAccess Exception
	 * @throws InvocationTargetException
	 *             - InvocationTarget Exception
	 */
	public static void setProperty(Object object, String prop, Object value)
			throws IllegalAccessException, InvocationTargetException {
		// A field of that name is written directly, so a setter with the same name is bypassed.
		// Otherwise a method named like setName for prop "name" is invoked. If neither exists,
		// IllegalArgumentException is thrown.
		Field field = getField(object.getClass(), prop);

		if (field != null) {
			setFieldValue(object, field, value);
			return;
		} else {
			Method[] methods = getMethods(object.getClass());

			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (method.getName().equals(
						"set" + Character.toUpperCase(prop.charAt(0))
								+ prop.substring(1))) {
					boolean acc = method.isAccessible();
					method.setAccessible(true);
					method.invoke(object, value);
					method.setAccessible(acc);
					return;
				}
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Gets the fieldValue through method named by Getter naming convention.
	 * 
	 * @param object
	 *            - the object
	 * @param fieldName
	 *            - the field name
	 * @return the field value through getter
	 * @throws IllegalAccessException
	 *             - the illegal access exception
	 * @throws InvocationTargetException
	 *             - the invocation target exception
	 * @throws NoSuchMethodException
	 *             - the no such method exception
	 */
	public static Object getFieldValueThroughGetter(Object object,
			String fieldName) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		Object returnObject = null;
		StringBuilder methodName = new StringBuilder();
		methodName.append("get");
		methodName.append(Character.toUpperCase(fieldName.charAt(0)));
		methodName.append(fieldName.substring(1));

		// getMethod finds only public methods, inherited ones included. For "status" it looks up
		// getStatus(); if absent, NoSuchMethodException is thrown, which the Field overload uses
		// to fall back.
		Method method = object.getClass().getMethod(methodName.toString());
		returnObject = method.invoke(object);

		return returnObject;
	}

	/**
	 * Gets the fieldValue through method named by Getter naming convention if a
	 * getter exists otherwise get the field value directly.
	 *
	 * @param object
	 *            - the object
	 * @param field
	 *            - the field representing the modifiable field on the object
	 * @return the field value through getter
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws InvocationTargetException
	 *             the invocation target exception
	 */
	public static Object getFieldValueThroughGetter(Object object, Field field)
			throws IllegalAccessException, InvocationTargetException {

		Object returnValue = null;
		try {
			// A public getter wins over reading the field, so any logic in the getter runs. Only a
			// missing getter falls back to direct field access.
			returnValue = getFieldValueThroughGetter(object, field.getName());
		} catch (NoSuchMethodException nsme) {
			returnValue = getFieldValue(object, field);
		}
		return returnValue;
	}

	/**
	 * Sets the fieldValue through method named by Setter naming convention if a
	 * setter exists; otherwise does nothing. Failures are reported as
	 * IllegalArgumentException.
	 *
	 * @param object
	 *            - the object
	 * @param fieldName
	 *            - the field name
	 * @param value
	 *            - the value
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws InvocationTargetException
	 *             the invocation target exception
	 */
	public static void setFieldValueThroughSetter(Object object,
			String fieldName, Object value) throws IllegalAccessException,
			InvocationTargetException {

		java.lang.reflect.Method[] methods = null;
		try {
			// Unlike setProperty there is no field fallback: without a matching setter this
			// returns silently. Every failure, including one thrown by the setter, leaves as
			// IllegalArgumentException.
			methods = ReflectionUtil.getMethods(object.getClass());
			if (methods.length == 0)
				return;

			for (int i = 0; i < methods.length; i++) {
				java.lang.reflect.Method method = methods[i];
				if (method.getName().equals(
						"set" + Character.toUpperCase(fieldName.charAt(0))
								+ fieldName.substring(1))) {

					// Methods of that name taking two or more parameters are skipped; the first
					// one with at most one parameter in most-derived order is used.
					if (method.getParameterTypes().length <= 1) {

						boolean acc = method.isAccessible();
						method.setAccessible(true);
						method.invoke(object, value);
						method.setAccessible(acc);
						return;
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}

	}
}
