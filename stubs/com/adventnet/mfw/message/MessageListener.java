/*
 * Stand-in for the maker's module framework's messenger (a host, not rebuilt): what subscribes to a
 * topic (Messenger.subscribe) and is handed each message published on it.
 */
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
