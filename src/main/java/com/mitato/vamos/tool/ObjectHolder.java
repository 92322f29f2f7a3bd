package com.mitato.vamos.tool;

import java.util.HashMap;

public class ObjectHolder<ParentType> extends HashMap<Object, ParentType> {
	@Override
	public ParentType get(Object key) {
		return super.get(key);
	}
	
	public <ChildType extends ParentType> ChildType set(Object key, final ChildType value) {
		// The entry is written before the duplicate check, so a failed set still leaves the new
		// value replacing the old one.
		if (super.put(key, value) != null) {
			throw new RuntimeException(String.format("Key `%s` exist", key));
		}
		
		return value;
	}
	
	public <ChildType extends ParentType> ChildType setOrReplace(Object key, final ChildType value) {
		super.put(key, value);
		return value;
	}
	
	public <ChildType extends ParentType> ChildType get(Object key, Class<ChildType> typeChildClass) {
		return typeChildClass.cast(get(key));
	}
}
