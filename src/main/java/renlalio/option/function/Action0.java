package renlalio.option.function;

/**
 * An action with no argument and no result.
 */
@FunctionalInterface
public interface Action0 {
    /**
     * Has no throws clause, so an implementation can end abruptly only with an unchecked
     * exception.
     */
    void call();
}
