package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Where each user's conversation with the chat bot is ("<bot id>:::<node id>"), kept while the program runs. */
public class InMemoryState implements BotState {

    private final Map<String, String> states = new ConcurrentHashMap<>();

    @Override
    public String getState(String userId) {
        return states.get(userId);
    }

    @Override
    public void setState(String userId, String state) {
        states.put(userId, state);
    }
}
