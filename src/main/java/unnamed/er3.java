package unnamed;

/** A marker annotation that the SDK's files use under this name; it has no members. */
public @interface er3 {
}
