/*
 * Single shared empty ImmutableSetBase instance, reached through EMPTY.
 */
package unnamed;

public final class EmptyImmutableSet extends ImmutableSetBase {
    public static final EmptyImmutableSet EMPTY = new EmptyImmutableSet();
}
