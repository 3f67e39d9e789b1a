package com.calvodex.servicedesk.ziabot.util;

import org.json.JSONObject;

/** The chat bot's replies as the chat window shows them. */
public class MessageFormatter {

    private MessageFormatter() {
    }

    /** A reply of the bot (a node: its sections, node_id, the chat's ids): the same reply, sent by the bot. */
    public static JSONObject botJSONObject(JSONObject reply) {
        return new JSONObject(reply.toString()).put("sender", "zia").put("from", "zia_bot");
    }
}
