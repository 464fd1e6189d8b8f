package intrinsics;

public final class IntrinsicsKt {
    private static final Object COROUTINE_SUSPENDED = new Object();

    private IntrinsicsKt() {
    }

    /**
     * The one marker that a call returns when it has suspended instead of finishing.
     */
    public static Object getCOROUTINE_SUSPENDED() {
        return COROUTINE_SUSPENDED;
    }
}
