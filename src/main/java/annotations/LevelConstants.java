/*
 * Class-retained annotation with an otherwise value whose default 2 equals MINIMAL_LEVEL, plus
 * level constants rising from 2 to 5.
 */
package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Level constants annotation definition. */
@Retention(RetentionPolicy.CLASS)
public @interface LevelConstants {
  int otherwise() default 2;

  int MINIMAL_LEVEL = 2;

  int BASIC_LEVEL = 3;

  int STANDARD_LEVEL = 4;

  int FULL_LEVEL = 5;
}
