/*
 * An ArrayList with chainable helpers that change it in place and return it: replace all contents,
 * drop entries that fail a test, sort, and run an action on each entry. A constructor can also
 * fill it by mapping another list's items, and the Model subclass looks entries up by id.
 */
package com.mitato.vamos.main;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class FastCollection<T> extends ArrayList<T> {
    public FastCollection() {
    }

    public FastCollection(final List<T> items) {
        addAll(items);
    }

    public <I> FastCollection(final List<I> items, final Replacer<I, T> filter) {
        for (final I item : items) {
            add(filter.replace(item));
        }
    }

    public FastCollection<T> replacedAll(Collection<T> collection) {
        clear();
        addAll(collection);
        return this;
    }

    public FastCollection<T> filtered(final Filter<T> filter) {
        // Walking from the end keeps the indexes of unvisited entries unchanged when one is
        // removed. For example, removing index 2 of 4 shifts only index 3, which was already
        // checked.
        for (int i = size() - 1; i >= 0; i--) {
            if (!filter.onCheck(get(i))) {
                remove(i);
            }
        }

        return this;
    }

    public FastCollection<T> sorted(final Comparator<T> comparator) {
        sort(comparator);
        return this;
    }

    public FastCollection<T> each(final Each<T> each) {
        for (T item : this) each.onEach(item);
        return this;
    }

    public interface Filter<T> {
        boolean onCheck(T value);
    }

    public interface Replacer<I, O> {
        O replace(final I value);
    }

    public interface Each<T> {
        void onEach(T value);
    }

    public static class Model<T extends MainModel> extends FastCollection<T> {
        /**
         * Returns the index of the first entry with this id, or -1 when no entry has it, including
         * on an empty list.
         */
        public int findPositionById(final int id) {
            for (int i = 0; i < size(); i++) {
                if (get(i).getId() == id) {
                    return i;
                }
            }

            return -1;
        }
    }
}
