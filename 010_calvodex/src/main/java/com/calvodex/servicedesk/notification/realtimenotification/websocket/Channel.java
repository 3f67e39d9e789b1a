package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A page that users have open, such as a request (module "request", its id): who is on it and with
 * which sessions (NotificationUtil's active channels, kept under "module##id").
 */
public class Channel {

    private final String module;
    private final String id;
    private final HashMap<String, ArrayList<String>> listeners = new HashMap<String, ArrayList<String>>();

    public Channel(String module, String id) {
        this.module = module;
        this.id = id;
    }

    public synchronized void addListener(String userId, String sessionId) {
        ArrayList<String> sessions = listeners.computeIfAbsent(userId, u -> new ArrayList<String>());
        if (!sessions.contains(sessionId)) {
            sessions.add(sessionId);
        }
    }

    /** Drops the user's session from the page (and the user with their last one); the number of users left. */
    public synchronized int removeListener(String userId, String sessionId) {
        ArrayList<String> sessions = listeners.get(userId);
        if (sessions != null) {
            sessions.remove(sessionId);
            if (sessions.isEmpty()) {
                listeners.remove(userId);
            }
        }
        return listeners.size();
    }

    /** The user's sessions on the page, or null when the user is not on it. */
    public synchronized ArrayList getUsersList(String userId) {
        ArrayList<String> sessions = listeners.get(userId);
        return sessions == null ? null : new ArrayList<String>(sessions);
    }

    public synchronized int getChannelUsersCount() {
        return listeners.size();
    }

    public synchronized Object[] getUsers() {
        return listeners.keySet().toArray();
    }

    /** Each user on the page with their sessions on it. */
    public synchronized HashMap getPageUsersMap() {
        HashMap<String, ArrayList<String>> copy = new HashMap<String, ArrayList<String>>();
        for (String userId : listeners.keySet()) {
            copy.put(userId, new ArrayList<String>(listeners.get(userId)));
        }
        return copy;
    }
}
