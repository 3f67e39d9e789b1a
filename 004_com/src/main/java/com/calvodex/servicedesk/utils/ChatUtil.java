package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * The chats held by the chat server. As the bridge (AeSdpBridgeImpl) says, this program reaches no chat server:
 * the collaborators' chat is off and no entity holds a chat.
 */
public class ChatUtil {
    private static final ChatUtil INSTANCE = new ChatUtil();

    protected ChatUtil() {
    }

    public static ChatUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCollaboratorsChatEnabled() throws Exception {
        return false;
    }

    /** The entity's chat of the given type: none (no chat server). */
    public JSONObject getEntityChatJSON(Long entityId, String chatType) throws Exception {
        return null;
    }
}
