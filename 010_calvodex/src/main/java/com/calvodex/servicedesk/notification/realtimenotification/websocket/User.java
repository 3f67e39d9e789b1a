package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * A signed-in user as the real-time notifications know them (NotificationUtil's active users): the
 * user's id, the sessions the user is signed in with and, for a session of the mobile app, its
 * device.
 */
public class User {

    private String id;
    private String sessionId;
    private final List<String> sessions = new ArrayList<String>();
    private final Map<String, String> mobileDevices = new HashMap<String, String>();

    public User(String id, String sessionId) {
        this.id = id;
        this.sessionId = sessionId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Adds the session once; a session of the mobile app names its device. */
    public synchronized void addUserSession(String sessionId, String mobileDeviceId) {
        if (!sessions.contains(sessionId)) {
            sessions.add(sessionId);
        }
        if (mobileDeviceId != null) {
            mobileDevices.put(sessionId, mobileDeviceId);
        }
    }

    public synchronized boolean isUserSessionExists(String sessionId) {
        return sessions.contains(sessionId);
    }

    public synchronized void removeSessionId(String sessionId) {
        sessions.remove(sessionId);
        mobileDevices.remove(sessionId);
    }

    /** A copy of the user's sessions. */
    public synchronized List getUserSessions() {
        return new ArrayList<String>(sessions);
    }

    /** The mobile devices on which the user has a session (and so a socket) open. */
    public synchronized JSONArray getUserWebSocketOpenedMobileDevices() {
        JSONArray devices = new JSONArray();
        for (String s : sessions) {
            if (mobileDevices.containsKey(s)) {
                devices.put(mobileDevices.get(s));
            }
        }
        return devices;
    }
}
