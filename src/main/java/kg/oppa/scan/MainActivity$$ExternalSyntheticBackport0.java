/*
 * Declares an empty public final class in this package; it has no members.
 */
package kg.oppa.scan;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
