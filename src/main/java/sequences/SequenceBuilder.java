/*
 * yieldAll hands the sequence's iterator to yieldAllIterator and passes COROUTINE_SUSPENDED
 * through unchanged, returning Unit.INSTANCE for any other result; subclasses supply both abstract
 * methods.
 */
package sequences;

import java.util.Iterator;

import core.Unit;
import coroutines.Continuation;
import intrinsics.IntrinsicsKt;

public abstract class SequenceBuilder {
    public final Object yieldAll(Sequence elements, Continuation continuation) {
        Object result = this.yieldAllIterator(elements.iterator(), continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public abstract Object yieldValue(Object value, Continuation continuation);

    public abstract Object yieldAllIterator(Iterator iterator, Continuation continuation);
}
