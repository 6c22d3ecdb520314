/*
 * Reflectively derives an identity object for a JPA-annotated entity, which the object finders,
 * the key factory and the JPA external reference resolver use for matching and lookup. Without an
 * IdClass, the value of the first Id or EmbeddedId field is used; if that is null, annotated
 * methods are tried. With an IdClass, a new instance of that class is built and each annotated
 * field and getter value is copied into it by property name. Reflection failures surface as an
 * IOException whose cause is the original exception.
 */
package oracle.communications.platform.ies.jpa;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.IdClass;

import oracle.communications.platform.ies.ReflectionUtil;

/**
 * Resolves the Id or EmbeddedId fields or getters of a JPA object and returns
 * an object that overrides hashCode and equals to define equality between
 * JPA objects of the same type.
 */
public class EntityIdResolver {

  /**
   * Reflectively examine the id of the entity and use its value as the key.
   * @param object an object
   * @return Object id Object with id overrides hashCode and equals, so can
   * be used as an index
   * @throws IOException if the id cannot be resolved
   */
    public static Object resolveId(Object object) throws IOException {
        Object key = null;
        Class<?> clazz = object.getClass();

        try {
            IdClass idClass = clazz.getAnnotation(IdClass.class);

            if (idClass == null) {
                Field[] fields = ReflectionUtil.getFields(clazz);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];

                    if (field.isAnnotationPresent(Id.class)
                        || field.isAnnotationPresent(EmbeddedId.class)) {
                        // The accessible flag is restored after reading so that the field object
                        // is left as it was found.
                        boolean wasAccessible = field.isAccessible();

                        field.setAccessible(true);
                        key = field.get(object);
                        field.setAccessible(wasAccessible);
                        // Only the first annotated field counts, even if a later field is also
                        // annotated.
                        break;
                    }
                }

                // Methods are consulted when no field is annotated or the annotated field holds
                // null.
                if (key == null) {
                    Method[] methods = ReflectionUtil.getMethods(clazz);

                    // There is no break, so when several methods are annotated, the last invoked
                    // one whose result is non-null decides the key.
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];

                        if (method.isAnnotationPresent(Id.class)
                            || method.isAnnotationPresent(EmbeddedId.class)) {
                            boolean wasAccessible = method.isAccessible();

                            method.setAccessible(true);
                            key = method.invoke(object, new Object[0]);
                            method.setAccessible(wasAccessible);
                        }
                    }
                }

                // An entity with no annotated member, or only null id values, cannot be matched,
                // so callers receive an IOException.
                if (key == null) {
                    throw new IOException();
                }

                return key;
            }

            // composite id: copy each id field and getter into a new IdClass instance
            Class idClassType = idClass.value();
            // The IdClass type needs an accessible no-argument constructor; otherwise the
            // reflective exception is wrapped below.
            key = idClassType.newInstance();

            Field[] fields = ReflectionUtil.getFields(clazz);

            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];

                if (field.isAnnotationPresent(Id.class)
                    || field.isAnnotationPresent(EmbeddedId.class)) {
                    boolean wasAccessible = field.isAccessible();

                    field.setAccessible(true);
                    Object value = field.get(object);
                    field.setAccessible(wasAccessible);
                    // The property is set under the field's own name, for example a field "code"
                    // sets property "code".
                    ReflectionUtil.setProperty(key, field.getName(), value);
                }
            }

            Method[] methods = ReflectionUtil.getMethods(clazz);

            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];

                if (method.isAnnotationPresent(Id.class)
                    || method.isAnnotationPresent(EmbeddedId.class)) {
                    String methodName = method.getName();

                    // Only getter-style names can be mapped to a property, so an annotated
                    // "isActive" method fails here.
                    if (!methodName.startsWith("get")) {
                        throw new IOException();
                    }

                    boolean wasAccessible = method.isAccessible();

                    method.setAccessible(true);
                    Object value = method.invoke(object, new Object[0]);
                    method.setAccessible(wasAccessible);

                    // For example, "getCode" yields "Code"; the first character is uppercased in
                    // case the remainder starts lowercase.
                    String propName = methodName.substring(3);
                    propName = Character.toUpperCase(propName.charAt(0))
                               + propName.substring(1);
                    ReflectionUtil.setProperty(key, propName, value);
                }
            }

            return key;
        } catch (InstantiationException e) {
            // The cause is attached with initCause because the message-less IOException
            // constructor is used.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (IllegalAccessException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InvocationTargetException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
