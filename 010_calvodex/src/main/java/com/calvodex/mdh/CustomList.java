package com.calvodex.mdh;

import java.util.ArrayList;
import java.util.Collection;

/** A list of cached ids that a cache entry can grow and shrink in place. */
public class CustomList<E> extends ArrayList<E> {

    /** Adds the value once. */
    public void insert(E value) {
        if (!contains(value)) {
            add(value);
        }
    }

    public void erase(E value) {
        remove(value);
    }

    public void eraseAll(Collection<? extends E> values) {
        removeAll(values);
    }
}
