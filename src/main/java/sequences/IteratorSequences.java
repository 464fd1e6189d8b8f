/*
 * Builds Sequence values from a single iterator or from a seed and a step function. asSequence
 * hands out its iterator at most once, through an atomic swap to null, so two passes can't both
 * get it. generateSequence makes a fresh iterator for each pass.
 */
package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReference;

import functions.Function1;

public final class IteratorSequences {
    private IteratorSequences() {
    }

    /**
     * The iterator's remaining items; a second pass throws IllegalStateException.
     */
    public static Sequence asSequence(Iterator iterator) {
        AtomicReference<Iterator> unused = new AtomicReference<>(iterator);
        return () -> {
            Iterator once = unused.getAndSet(null);
            if (once == null) {
                throw new IllegalStateException("This sequence can be walked only once.");
            }
            return once;
        };
    }

    /**
     * seed, seedFunction(seed), seedFunction(seedFunction(seed)) ... until seedFunction returns
     * null. Every pass starts again from the seed, so the sequence may be infinite.
     */
    public static Sequence generateSequence(Object seed, Function1 seedFunction) {
        // A null seed gives the shared empty sequence, not an iterator.
        if (seed == null) {
            return EmptySequence.INSTANCE;
        }
        return () -> new Iterator() {
            private Object nextItem = seed;

            @Override
            public boolean hasNext() {
                return nextItem != null;
            }

            @Override
            public Object next() {
                if (nextItem == null) {
                    throw new NoSuchElementException();
                }
                Object item = nextItem;
                // The following value is computed as soon as the current one is handed out, so the
                // function runs one step ahead. For seed 1 and x -> x < 3 ? x + 1 : null, the
                // sequence yields 1, 2 and 3, and it computes null while returning 3.
                nextItem = seedFunction.invoke(item);
                return item;
            }
        };
    }
}
