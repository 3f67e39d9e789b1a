/*
 * Stand-in for the chat bot builder framework's memory of a bot (com.zlabs.ziabb, not served by any registry; the
 * chat bot service is not rebuilt): each user's remembered values, by key.
 */
package com.zlabs.ziabb;

import java.util.Map;

public interface BotMemory {

    /** The user's remembered values (a map the caller may change). */
    Map<String, String> load(String userId);

    void save(String userId, String key, String value);
}
