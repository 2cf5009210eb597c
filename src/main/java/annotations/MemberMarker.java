/*
 * Field, method or parameter annotation holding one MemberValue, defaulting to @MemberValue; it
 * defaults to class retention.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
public @interface MemberMarker {
    MemberValue value() default @MemberValue;
}
