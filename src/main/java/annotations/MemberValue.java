package annotations;

/**
 * The value type of MemberAnnotation and MemberMarker; it carries no elements.
 */
public @interface MemberValue {
}
