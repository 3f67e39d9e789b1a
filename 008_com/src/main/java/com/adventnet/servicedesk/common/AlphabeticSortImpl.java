package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.Comparator;

/** Orders names alphabetically, ignoring case: two names that differ only in case are one key. */
public class AlphabeticSortImpl implements Comparator<Object>, Serializable {

    @Override
    public int compare(Object a, Object b) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a), String.valueOf(b));
    }
}
