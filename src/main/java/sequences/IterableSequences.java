package sequences;

public final class IterableSequences {
    private IterableSequences() {
    }

    /**
     * Every pass asks the source for a new iterator, so the sequence can be walked again.
     */
    public static Sequence asSequence(Iterable source) {
        return source::iterator;
    }
}
