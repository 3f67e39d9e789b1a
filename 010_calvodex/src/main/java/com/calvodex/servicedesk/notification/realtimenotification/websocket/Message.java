package com.calvodex.servicedesk.notification.realtimenotification.websocket;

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

    JSONObject toJSON() {
        return new JSONObject().put("content", content).put("sent_time", sentTime).put("from", from)
                .put("channel", channel).put("type", type).put("id", id);
    }
}
