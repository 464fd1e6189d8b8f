package core;

/**
 * The one value of a call that has no result of its own.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}
