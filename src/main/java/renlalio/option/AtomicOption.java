package renlalio.option;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An option like {@link java.util.concurrent.atomic.AtomicReference}
 */
public final class AtomicOption<T> extends AtomicReference<Option<T>> {

     /**
      * Starts empty rather than holding a null reference.
      */
     public AtomicOption() {
        super(Option.<T>none());
    }

    public AtomicOption(T init) {
        super(Option.ofObj(init));
    }
    
    /**
     * Atomically reads the current option and resets it to none.
     */
    public Option<T> getAndClear(){
        return getAndSet(Option.<T>none());
    }
    
    /**
     * @param value
     * @return <code> true</code> if Option has changed from none to some.
     *         <code> false</code> otherwise
     */
    public boolean setIfNone(T value){
        // compareAndSet compares references, so this succeeds only if the stored option is the
        // same instance that none() returns.
        return compareAndSet(Option.<T>none(), Option.ofObj(value));
    }
}
