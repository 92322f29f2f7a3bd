/*
 * Serializable base for data models, with a reflection-based check that no field is null and
 * conversion to JSON through the shared Gson.
 */
package com.mitato.vamos.main;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class MainModel implements Serializable {

    /**
     * Stops at the first model that fails. An empty array returns true, and a null element throws
     * NullPointerException.
     */
    public static <T extends MainModel> boolean verifyAll(T[] models) {
        for(MainModel model : models)
            if (!model.verify())
                return false;
        return true;
    }

    public int getId() {
        return 0;
    }

    public interface Self<T> {
        void onSelf(T self) throws Throwable;
    }

    /**
     * Hands this object, typed as T, to the callback and then returns it, so setup can be chained
     * inline. The cast is unchecked.
     */
    public final <T extends MainModel> T self(Self<T> self) throws Throwable {
        self.onSelf((T) this);
        return (T) this;
    }

    public final boolean verify() {
        // Only fields declared in the concrete class are checked, not inherited ones, and static
        // fields are included. An inaccessible private field makes get throw, which yields false.
        // Primitive fields are boxed and so never count as null.
        for(Field f : this.getClass().getDeclaredFields()) {
            Object v;
            try {
                v = f.get(this);
            } catch (Exception e) {
                return false;
            }
            if (v == null)
                return false;
        }
        return true;
    }

    public final String toJson() {
        return MainTool.Json.toString(this);
    }
}
