package renlalio.option;

import renlalio.option.function.Action0;

/**
 * An implementation of Unit type like in functional languages
 */
public enum Unit {
    DEFAULT;

    /**
     * Runs the action first. If it throws, the exception propagates and no Unit is returned.
     */
    public static Unit from(Action0 action) {
        action.call();
        return DEFAULT;
    }

    public static Unit asUnit(Object ignored){
        return DEFAULT;
    }
}
