package com.calvodex.servicedesk.notification.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the notifications just added (their UserNotifications and DynamicNotifications rows), and the chat
 * messages' notifications, to the notification plugins; the program registers none, so the lists stay empty.
 */
public class NotificationActionInvoker {

    private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

    private final List<Consumer<DataObject>> plugins = new ArrayList<>();
    private final List<Consumer<JSONObject>> chatPlugins = new ArrayList<>();

    public static NotificationActionInvoker getInstance() {
        return INSTANCE;
    }

    public void pushNotification(DataObject addedNotifications) {
        for (Consumer<DataObject> plugin : plugins) {
            plugin.accept(addedNotifications);
        }
    }

    /**
     * A chat message's notification for a user's mobile devices (module "chat", the chat's id, the
     * text, the user, the devices to leave out) to the chat plugins (each a Consumer of that JSON).
     */
    public void pushChatNotification(JSONObject chatNotification) {
        for (Consumer<JSONObject> plugin : chatPlugins) {
            plugin.accept(chatNotification);
        }
    }

    /** A notification added (its DynamicNotifications row) with the ids of the users it is for ("USERS"); null when none has that id. */
    public JSONObject getNotificationJSON(Long dynamicNotificationId) throws Exception {
        Criteria byId = new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotificationId, 0);
        Row notification = DBUtilities.getInstance().getTheFirstRow("DynamicNotifications", byId);
        if (notification == null) {
            return null;
        }
        JSONArray users = new JSONArray();
        Iterator<?> rows = DBUtilities.getInstance().getRows("UserNotifications",
                new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), dynamicNotificationId, 0)).getRows("UserNotifications");
        while (rows.hasNext()) {
            users.put(((Row) rows.next()).get("USERID"));
        }
        return notification.getAsJSON().put("USERS", users);
    }
}
