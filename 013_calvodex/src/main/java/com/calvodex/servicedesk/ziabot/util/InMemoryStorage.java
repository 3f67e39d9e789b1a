package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotMemory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The chat bot's memory of its users, kept while the program runs: each user's values by key. */
public class InMemoryStorage implements BotMemory {

    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> load(String userId) {
        return users.computeIfAbsent(userId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public void save(String userId, String key, String value) {
        load(userId).put(key, value);
    }
}
