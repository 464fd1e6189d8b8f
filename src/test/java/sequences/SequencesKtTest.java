/*
 * Checks a sequence library written in Java. The tests cover whether a sequence can be walked more
 * than once, that generateSequence stops at the first null, that map and filter do no work until a
 * terminal call, and how SequenceBuilder.yieldAll turns the result of yieldAllIterator into its
 * own return value.
 */
package sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import core.Unit;
import coroutines.Continuation;
import intrinsics.IntrinsicsKt;
import org.junit.Test;

public class SequencesKtTest {
    private final List<Integer> items = Arrays.asList(1, 2, 3);

    @Test
    public void iterableSequenceCanBeWalkedAgainIteratorSequenceOnlyOnce() {
        Sequence fromIterable = SequencesKt.asSequence(items);
        assertEquals(items, SequencesKt.toList(fromIterable));
        assertEquals(items, SequencesKt.toList(fromIterable));

        Iterator<Integer> iterator = items.iterator();
        iterator.next();
        // One next() has already been taken, so the sequence sees only 2 and 3, and a second walk
        // throws IllegalStateException because the iterator is used up.
        Sequence fromIterator = SequencesKt.asSequence(iterator);
        assertEquals(Arrays.asList(2, 3), SequencesKt.toList(fromIterator));
        assertThrows(IllegalStateException.class, () -> SequencesKt.toList(fromIterator));
    }

    @Test
    public void generateSequenceRunsUntilNullAndANullSeedIsEmpty() {
        // Starting from the seed 3, the function gives 2, then 1, then null because 1 is not
        // greater than 1, so the result is [3, 2, 1].
        Sequence countdown = SequencesKt.generateSequence(3, n -> (Integer) n > 1 ? (Integer) n - 1 : null);
        assertEquals(Arrays.asList(3, 2, 1), SequencesKt.toList(countdown));
        // A null seed returns the shared empty singleton without calling the function.
        assertSame(EmptySequence.INSTANCE, SequencesKt.generateSequence(null, n -> n));
        assertThrows(NoSuchElementException.class, () -> SequencesKt.first(EmptySequence.INSTANCE));
        assertThrows(NoSuchElementException.class, () -> EmptySequence.INSTANCE.iterator().next());
    }

    @Test
    public void mapAndFilterAreLazy() {
        List<Object> seen = new ArrayList<>();
        // This sequence never ends, so the test finishes only because first stops pulling.
        Sequence naturals = SequencesKt.generateSequence(1, n -> (Integer) n + 1);
        Sequence evenSquares = SequencesKt.filter(
                SequencesKt.map(naturals, n -> {
                    seen.add(n);
                    return (Integer) n * (Integer) n;
                }),
                n -> (Integer) n % 2 == 0);
        assertEquals(0, seen.size());
        assertEquals(4, SequencesKt.first(evenSquares));
        // first pulls 1 (square 1, odd, dropped) and then 2 (square 4, kept), so map runs exactly
        // twice and nothing after that is computed.
        assertEquals(Arrays.asList(1, 2), seen);
    }

    @Test
    public void yieldAllPassesTheSuspensionMarkerBackAndTurnsOtherResultsIntoUnit() {
        List<Object> yielded = new ArrayList<>();
        SequenceBuilder builder = new SequenceBuilder() {
            @Override
            public Object yieldValue(Object value, Continuation continuation) {
                return null;
            }

            @Override
            public Object yieldAllIterator(Iterator iterator, Continuation continuation) {
                iterator.forEachRemaining(yielded::add);
                // This marks a suspension once more than two elements have been recorded in total,
                // and otherwise returns a plain value.
                return yielded.size() > 2 ? IntrinsicsKt.getCOROUTINE_SUSPENDED() : "done";
            }
        };
        // Only 1 and 2 are recorded here, 2 in total, so "done" comes back and yieldAll turns it
        // into Unit.INSTANCE.
        assertSame(Unit.INSTANCE, builder.yieldAll(SequencesKt.asSequence(Arrays.asList(1, 2).iterator()), null));
        // This adds 1, 2 and 3 for 5 in total, so the suspension marker comes back and yieldAll
        // passes the same object on.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), builder.yieldAll(SequencesKt.asSequence(items), null));
        assertEquals(Arrays.asList(1, 2, 1, 2, 3), yielded);
    }
}
