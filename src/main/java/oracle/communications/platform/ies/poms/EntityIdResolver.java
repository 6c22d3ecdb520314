/*
 * Reads the primary key of a JPA-annotated object by reflection. Without @IdClass, it returns the
 * value of the first @Id or @EmbeddedId field and falls back to annotated methods when that gives
 * null. With @IdClass, it creates a fresh key instance and copies every annotated field value and
 * getter result into it through ReflectionUtil.setProperty. Reflection failures and a missing key
 * all surface as IOException, which the object finder and the reference resolver pass on to their
 * callers.
 */
package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.IdClass;

import oracle.communications.platform.ies.ReflectionUtil;

/**
 * Utility for resolving entity primary keys, including compound keys.
 *
 */
public class EntityIdResolver {

    /**
     * object must not be null, because its runtime class is read before anything else.
     */
    public static Object resolveId(Object object) throws IOException {
        Object key = null;
        Class<?> clazz = object.getClass();

        try {
            IdClass idClass = clazz.getAnnotation(IdClass.class);
            if (idClass == null) {
                // entity's key is not a compound; fields are checked first,
                // then methods
                Field[] fields = ReflectionUtil.getFields(clazz);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if (field.isAnnotationPresent(Id.class) ||
                        field.isAnnotationPresent(EmbeddedId.class)) {
                        boolean acc = field.isAccessible();
                        field.setAccessible(true);
                        key = field.get(object);
                        field.setAccessible(acc);
                        break; // only use the first one
                    }
                }

                // A first annotated field holding null also sends the search on to methods, so it
                // is treated the same as having no annotated field.
                if (key == null) {
                    Method[] methods = ReflectionUtil.getMethods(clazz);
                    // Unlike the field loop, this loop has no break. Every annotated method is
                    // invoked, and the result of the last one in array order is kept, even if that
                    // result is null.
                    for (int i = 0; i < methods.length; i++) {
                        Method method = methods[i];
                        if (method.isAnnotationPresent(Id.class) ||
                            method.isAnnotationPresent(EmbeddedId.class)) {
                            boolean acc = method.isAccessible();
                            method.setAccessible(true);
                            key = method.invoke(object);
                            method.setAccessible(acc);
                        }
                    }
                }

                // Neither fields nor methods gave a non-null key, so the caller receives an
                // IOException with no message.
                if (key == null) {
                    throw new IOException();
                }
            } else {
                Class keyClass = idClass.value();
                // The key class needs an accessible no-argument constructor. Otherwise
                // InstantiationException or IllegalAccessException is raised and wrapped below.
                key = keyClass.newInstance();

                Field[] fields = ReflectionUtil.getFields(clazz);
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    if (field.isAnnotationPresent(Id.class) ||
                        field.isAnnotationPresent(EmbeddedId.class)) {
                        boolean acc = field.isAccessible();
                        field.setAccessible(true);
                        Object value = field.get(object);
                        field.setAccessible(acc);
                        // The property name is the field name unchanged, so a field named code
                        // sets the property code on the key.
                        ReflectionUtil.setProperty(key,
                                                   field.getName(),
                                                   value);
                    }
                }

                Method[] methods = ReflectionUtil.getMethods(clazz);
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.isAnnotationPresent(Id.class) ||
                        method.isAnnotationPresent(EmbeddedId.class)) {
                        String methodName = method.getName();
                        // In an @IdClass entity, annotated methods must be named get-something;
                        // any other name aborts with IOException.
                        if (!methodName.startsWith("get")) {
                            throw new IOException();
                        }
                        boolean acc = method.isAccessible();
                        method.setAccessible(true);
                        Object value = method.invoke(object);
                        method.setAccessible(acc);
                        String propName = methodName.substring(3);
                        // The name after get has its first letter upper-cased: getAccountId gives
                        // AccountId, and getaccountId also gives AccountId.
                        propName = Character.toUpperCase(propName.charAt(0)) + propName.substring(1);
                        ReflectionUtil.setProperty(key, propName, value);
                    }
                }
            }
        } catch (InstantiationException e) {
            // Each of the three reflection exceptions is wrapped as an IOException with the
            // original set as cause, so callers need only handle IOException. An
            // InvocationTargetException carries whatever the annotated getter threw.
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

        return key;
    }
}
