/*
 * An iterator with no items: hasNext always answers false and next always throws
 * NoSuchElementException, so one shared instance serves every caller.
 */
package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stateless singleton iterator that is already exhausted.
 */
public final class EmptyIterator implements Iterator {
    public static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
