/*
 * Source-only meta-annotation for annotation types, carrying a boolean flag (default false) and a
 * long array (default empty).
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface FlagAnnotation {
    boolean flag() default false;
    long[] value() default {};
}
