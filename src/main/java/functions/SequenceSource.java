package functions;

import java.util.Iterator;

/**
 * Hands out a fresh iterator over its items each time it is asked.
 */
public interface SequenceSource {
    Iterator iterator();
}
