/*
 * Static helpers that read an Option's value directly; orThrowUnsafe throws the given exception
 * when none.
 */
package renlalio.option;

/**
 * Implements hidden {@link Option} access
 */
public final class OptionUnsafe {
	OptionUnsafe(){
		throw new AssertionError("Must not create an instance");
	}
	
	public static <T> T getUnsafe(Option<T> option) {
		return option.getUnsafe();
	}
	
	public static<T> T orThrowUnsafe(Option<T> option, RuntimeException exception){
		if(! option.isSome()){
			throw exception;
		}
		return option.getUnsafe();
	}
}
