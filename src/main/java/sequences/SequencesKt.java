/*
 * Static entry points for sequences; each of the seven methods forwards its arguments unchanged to
 * IterableSequences, IteratorSequences or SequenceOps and returns that result, adding no logic of
 * its own.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

import functions.Function1;

public abstract class SequencesKt extends SequenceOps {
    public static Sequence asSequence(Iterable source) {
        return IterableSequences.asSequence(source);
    }

    public static Sequence asSequence(Iterator iterator) {
        return IteratorSequences.asSequence(iterator);
    }

    /**
     * seed and seedFunction go to IteratorSequences.generateSequence as given.
     */
    public static Sequence generateSequence(Object seed, Function1 seedFunction) {
        return IteratorSequences.generateSequence(seed, seedFunction);
    }

    public static Object first(Sequence sequence) {
        return SequenceOps.first(sequence);
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequenceOps.map(sequence, transform);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return SequenceOps.filter(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
