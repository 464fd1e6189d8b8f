package sequences;

import java.util.Iterator;

/**
 * A lazily evaluated series of items; each call of iterator starts a pass over them.
 */
public interface Sequence {
    Iterator iterator();
}
