package sequences;

import functions.SequenceSource;

public final class IterableSequences {
    private IterableSequences() {
    }

    /**
     * Every pass asks the source for a new iterator, so the sequence can be walked again.
     */
    public static Sequence asSequence(SequenceSource source) {
        return source::iterator;
    }
}
