/*
 * Static list-iterator mutators for ImmutableList iterators. Each of add, remove and set ignores
 * its arguments and throws UnsupportedOperationException, so a list cannot be changed through its
 * iterator.
 */
package app.mqtt.list;

import com.hivemq.client.internal.util.collections.ImmutableList;

/**
 * Mutating list iterator operations, which immutable lists do not support.
 */
public final class UnsupportedListIteratorOps<E> {

    /**
     * Deprecated so that every call site gets a compiler warning; the method never returns
     * normally.
     */
    @Deprecated
    public static void unsupportedAdd(final ImmutableList.ImmutableListIterator listIterator, final Object item) {

        throw new UnsupportedOperationException();
    }

    @Deprecated
    public static void unsupportedRemove(final ImmutableList.ImmutableListIterator listIterator) {

        throw new UnsupportedOperationException();
    }

    @Deprecated
    public static void unsupportedSet(final ImmutableList.ImmutableListIterator listIterator, final Object item) {

        throw new UnsupportedOperationException();
    }
}
