/*
 * Stand-in for the maker's data platform (persistence, internal): the operation that the thread is
 * writing. The platform lets a write carry message properties to its commit's listeners; this data
 * layer's writes set none, so a thread has none until a listener's filter attaches its own.
 */
package com.adventnet.persistence.internal;

import java.util.Map;

public class Operation {
    private static final ThreadLocal<Map> MESSAGE_PROPERTIES = new ThreadLocal<>();

    /** The message properties of the thread's write; null when it has none. */
    public static Map getMessageProperties() {
        return MESSAGE_PROPERTIES.get();
    }
}
