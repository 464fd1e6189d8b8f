package sequences;

import java.util.Iterator;
import java.util.List;

import functions.Function1;
import functions.SequenceSource;

/**
 * Static facade: each method forwards unchanged to IterableSequences, IteratorSequences or
 * SequenceOps, so behaviour on empty or infinite sequences is theirs.
 */
public abstract class SequencesKt extends SequenceOps {
    public static Sequence asSequence(SequenceSource source) {
        return IterableSequences.asSequence(source);
    }

    public static Sequence asSequence(Iterator iterator) {
        return IteratorSequences.asSequence(iterator);
    }

    public static Sequence generateSequence(Object obj, Function1 seedFunction) {
        return IteratorSequences.generateSequence(obj, seedFunction);
    }

    public static Object first(Sequence sequence) {
        return SequenceOps.first(sequence);
    }

    public static Sequence map(Sequence sequence, Function1 vararg) {
        return SequenceOps.map(sequence, vararg);
    }

    public static Sequence filter(Sequence sequence, Function1 vararg) {
        return SequenceOps.filter(sequence, vararg);
    }

    public static List toList(Sequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
