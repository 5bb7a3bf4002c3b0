package bk;

/** A marker annotation that the SDK's files use under this name; it has no members. */
public @interface g_2 {
}
