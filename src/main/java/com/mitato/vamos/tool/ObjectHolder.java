/*
 * A HashMap whose set refuses to overwrite a key holding a non-null value while setOrReplace
 * overwrites freely; both return the stored value typed as the caller's subtype.
 */
package com.mitato.vamos.tool;

import java.util.HashMap;

public class ObjectHolder<ParentType> extends HashMap<Object, ParentType> {
	@Override
	public ParentType get(Object key) {
		return super.get(key);
	}
	
	/**
	 * A key mapped to null counts as free, so set will fill it.
	 */
	public <ChildType extends ParentType> ChildType set(Object key, final ChildType value) {
		// The duplicate check comes before the write, so a failed set leaves the old value.
		if (super.get(key) != null) {
			throw new RuntimeException(String.format("Key `%s` exist", key));
		}
		super.put(key, value);
		
		return value;
	}
	
	public <ChildType extends ParentType> ChildType setOrReplace(Object key, final ChildType value) {
		super.put(key, value);
		return value;
	}
	
	/**
	 * Class.cast throws ClassCastException on a value of another type; a missing key yields null.
	 */
	public <ChildType extends ParentType> ChildType get(Object key, Class<ChildType> typeChildClass) {
		return typeChildClass.cast(get(key));
	}
}
