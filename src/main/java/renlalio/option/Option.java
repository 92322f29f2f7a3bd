package renlalio.option;

import java.util.function.Supplier;

/**
 * A value that may be absent, in place of a null reference.
 */
public final class Option<T> {
    /**
     * The one empty option: {@link AtomicOption#setIfNone} compares by reference.
     */
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    /**
     * Some value, or {@link #none()} for null.
     */
    public static <T> Option<T> ofObj(T value) {
        return value == null ? none() : new Option<>(value);
    }

    public boolean isSome() {
        // Holds because ofObj never wraps null and the constructor is private, so NONE is the only
        // option with a null value.
        return this != NONE;
    }

    /**
     * The value without a check: null when none.
     */
    T getUnsafe() {
        return value;
    }

    public T orDefault(Supplier<T> supplier) {
        // The supplier runs only when the option is none.
        return isSome() ? value : supplier.get();
    }
}
