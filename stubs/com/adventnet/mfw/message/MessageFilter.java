/*
 * Stand-in for the maker's module framework's messenger (a host, not rebuilt): which of a topic's
 * messages a subscriber is handed (Messenger.subscribe).
 */
package com.adventnet.mfw.message;

public interface MessageFilter {

    boolean matches(Object message);
}
