/*
 * Stand-in for the persistence platform's annotation, which no package registry serves.
 */
package oracle.communications.platform.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is the target of the WeakReferenceDAO held by another field of the same
 * object, named by fieldName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IESWeakRefIdentifier {

    String fieldName();
}
