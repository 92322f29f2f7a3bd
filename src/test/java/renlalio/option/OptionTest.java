/*
 * Checks AtomicOption's set-once and take-and-clear behaviour, and the Option helpers that unwrap
 * a value, throw a given exception when empty or fall back to a default.
 */
package renlalio.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class OptionTest {

    @Test
    public void setIfNoneSetsOnceAndGetAndClearEmpties() {
        final AtomicOption<String> option = new AtomicOption<>();
        assertTrue(option.setIfNone("first"));
        assertFalse(option.setIfNone("second"));
        // getAndClear returns the held value and leaves the option empty, so a later setIfNone
        // succeeds again.
        assertEquals("first", OptionUnsafe.getUnsafe(option.getAndClear()));
        assertFalse(option.get().isSome());
        assertTrue(option.setIfNone("third"));
    }

    @Test
    public void orThrowUnsafeThrowsTheCallersExceptionOnlyWhenEmpty() {
        final IllegalStateException exception = new IllegalStateException("empty");
        try {
            OptionUnsafe.orThrowUnsafe(Option.ofObj(null), exception);
            fail();
        } catch (IllegalStateException e) {
            // The exact instance passed in is thrown, not a new exception.
            assertSame(exception, e);
        }
        assertEquals("v", OptionUnsafe.orThrowUnsafe(Option.ofObj("v"), exception));
        // An empty Option takes its value from the supplier.
        assertEquals("d", Option.<String>ofObj(null).orDefault(() -> "d"));
    }
}
