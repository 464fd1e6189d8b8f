package coroutines;

/**
 * Where a suspended call goes on once it resumes.
 */
public interface Continuation {
}
