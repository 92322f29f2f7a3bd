/*
 * Base fragment whose subclasses must supply their own view. It gives them a typed host activity,
 * a preferences store per class and a tag built from a random UUID.
 */
package com.mitato.vamos.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class MainFragment<ActivityType extends Activity> extends Fragment {

    private static final List<String> tags = Collections.synchronizedList(new ArrayList<>());

    /**
     * Draws fresh random UUIDs for as long as the shared list already contains the candidate.
     * Synchronized so concurrent callers don't interleave the check and the replacement.
     */
    private static synchronized String generateUniqueTag(String tag) {
        while(tags.contains(tag))
            tag = UUID.randomUUID().toString();
        return tag;
    }

    /**
     * Returns the string of target, or of initial when target is null. For example, orElse(null,
     * 5) gives "5", and when both are null the result is "null".
     */
    public static String orElse(Object target, Object initial) {
        return String.valueOf(
            target == null ? initial : target
        );
    }

    private final String tag = generateUniqueTag(UUID.randomUUID().toString());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every subclass must override this, or creating its view throws.
        throw new RuntimeException("Method `onCreateView` not implemented in " + this.getClass().getSimpleName());
    }

    public final SharedPreferences getSharedPreferences() {
        // The preferences file is named after the concrete subclass, so each fragment class has
        // its own store. It needs the fragment to be attached to an activity.
        return getTypedActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    public final ActivityType getTypedActivity() {
        // The cast is unchecked, so a host of a different type fails with ClassCastException only
        // where the result is used as ActivityType.
        return (ActivityType) getActivity();
    }

    public String getCustomTag() {
        return tag;
    }


}
