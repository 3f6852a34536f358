/*
 * Declares an annotation for fields that carries one FieldMetadata value and is retained at
 * runtime for reflection.
 */
package app.epsilon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldTag {
    FieldMetadata value();
}
