/*
 * Static helpers over Sequence. first and toList each open a pass and consume it at once. map and
 * filter return sequences whose every pass opens a new pass of the source and works on items only
 * as they are pulled.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import functions.Function1;

/**
 * map and filter are lazy: nothing is computed until the sequence they return is walked.
 */
public abstract class SequenceOps {
    public static Object first(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        return iterator.next();
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return () -> new Iterator() {
            // Opened once for each call of the returned sequence's iterator, so every pass of the
            // result walks the source afresh.
            private final Iterator source = sequence.iterator();

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public Object next() {
                return transform.invoke(source.next());
            }
        };
    }

    /**
     * Keeps the items for which predicate returns Boolean.TRUE.
     */
    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return () -> new Iterator() {
            private final Iterator source = sequence.iterator();
            private Object nextItem;
            // found marks that nextItem holds a match not yet returned. This lets hasNext be
            // called repeatedly without skipping items.
            private boolean found;

            @Override
            public boolean hasNext() {
                while (!found && source.hasNext()) {
                    nextItem = source.next();
                    // Only an exact Boolean.TRUE keeps an item. False, null or any other object
                    // drops it.
                    found = Boolean.TRUE.equals(predicate.invoke(nextItem));
                }
                return found;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing the flag makes the next hasNext search for the following match.
                found = false;
                return nextItem;
            }
        };
    }

    public static List toList(Sequence sequence) {
        List list = new ArrayList();
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
