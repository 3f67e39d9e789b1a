package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

import com.adventnet.authentication.Credential;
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
