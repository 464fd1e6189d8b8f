/*
 * Singleton Sequence: the private constructor leaves INSTANCE as the only one, and iterator
 * returns the shared EmptyIterator.INSTANCE.
 */
package sequences;

import java.util.Iterator;

import collections.EmptyIterator;

final class EmptySequence implements Sequence {
    public static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence() {
    }

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }
}
