package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

import com.adventnet.authentication.Credential;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.adventnet.authentication.util.AuthUtil;

/**
 * The messages pushed to signed-in users' browsers, held per user until the browser fetches them: a
 * GET answers the signed-in user's waiting messages as a JSON array and lets them go.
 */
public class NotificationServlet extends HttpServlet {

    private static final Map<String, ConcurrentLinkedQueue<Message>> WAITING = new ConcurrentHashMap<>();

    public static void sendUserMessage(String userId, Message message) {
        WAITING.computeIfAbsent(userId, id -> new ConcurrentLinkedQueue<>()).add(message);
    }

    /** The message to each of the users but the one who sends it. */
    public static void sendUserMessage(List userIds, Message message, String fromUserId) {
        for (Object userId : userIds) {
            if (userId != null && !userId.toString().equals(fromUserId)) {
                sendUserMessage(userId.toString(), message);
            }
        }
    }

    /**
     * The message to the other users who have the page (module, id) open, as NotificationUtil keeps
     * its channels (in the external cache under "ACTIVE_CHANNELS", keyed "module##id").
     */
    public static void sendUserPageMessage(String userId, Message message, String module, String moduleId) {
        Object channels = ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTIVE_CHANNELS");
        Channel page = channels instanceof Map ? (Channel) ((Map) channels).get(module + "##" + moduleId) : null;
        if (page != null) {
            sendUserMessage(Arrays.asList(page.getUsers()), message, userId);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        JSONArray messages = new JSONArray();
        ConcurrentLinkedQueue<Message> waiting = WAITING.get(String.valueOf(credential.getUserId()));
        for (Message message; waiting != null && (message = waiting.poll()) != null; ) {
            messages.put(message.toJSON());
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(messages.toString());
    }
}
