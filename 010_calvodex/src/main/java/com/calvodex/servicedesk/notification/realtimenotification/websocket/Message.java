package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

import org.json.JSONObject;

/** A message pushed to a signed-in user's browser: its content, when it was sent, from whom, on which channel, its type and id. */
public class Message {

    private final String content;
    private final Long sentTime;
    private final String from;
    private final String channel;
    private final String type;
    private final String id;

    public Message(String content, Long sentTime, String from, String channel, String type, String id) {
        this.content = content;
        this.sentTime = sentTime;
        this.from = from;
        this.channel = channel;
        this.type = type;
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    /** The second value the message was made with; NotificationUtil reads it as the time the message expires (0: never). */
    public long getExpiry() {
        return sentTime == null ? 0L : sentTime;
    }

    public String getFrom() {
        return from;
    }

    /** The channel the message was made for: its module, such as "request", "chat" or "GeneralNotifications". */
    public String getModule() {
        return channel;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /** A chat request's technicians, a transfer's user and the kind of chat: no message of the tree carries them yet. */
    public ArrayList getTechList() {
        return null;
    }

    public String getToUserId() {
        return null;
    }

    public String getChatType() {
        return null;
    }

    JSONObject toJSON() {
        return new JSONObject().put("content", content).put("sent_time", sentTime).put("from", from)
                .put("channel", channel).put("type", type).put("id", id);
    }
}
