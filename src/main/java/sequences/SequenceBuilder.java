package sequences;

import java.util.Iterator;

import core.Unit;
import coroutines.Continuation;
import intrinsics.IntrinsicsKt;

public abstract class SequenceBuilder {
    /**
     * A suspension marker is passed back unchanged so the caller suspends; any other result
     * becomes Unit.
     */
    public final Object yieldAll(Sequence elements, Continuation continuation) {
        Object result = this.yieldAllIterator(elements.iterator(), continuation);

        Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return result == COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    public abstract Object yieldValue(Object obj, Continuation continuation);

    public abstract Object yieldAllIterator(Iterator iterator, Continuation continuation);
}
