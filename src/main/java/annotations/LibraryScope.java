package annotations;

/**
 * Five library scopes, of which GROUP_ID is marked deprecated.
 */
public enum LibraryScope {
    LIBRARY,
    LIBRARY_GROUP,
    @Deprecated
    GROUP_ID,
    TESTS,
    SUBCLASSES;
}
