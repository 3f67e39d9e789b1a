package com.calvodex.servicedesk.notification.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.adventnet.persistence.DataObject;

/**
 * Hands the notifications just added (their UserNotifications and DynamicNotifications rows) to the
 * notification plugins: the classes that the setting servicedesk.notification.plugins names (comma
 * separated, each a Consumer of the added rows). The program itself registers none.
 */
public class NotificationActionInvoker {

    private static final NotificationActionInvoker INSTANCE = new NotificationActionInvoker();

    private final List<Consumer<DataObject>> plugins = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private NotificationActionInvoker() {
        for (String name : System.getProperty("servicedesk.notification.plugins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    plugins.add((Consumer<DataObject>) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load the notification plugin " + name, e);
                }
            }
        }
    }

    public static NotificationActionInvoker getInstance() {
        return INSTANCE;
    }

    public void pushNotification(DataObject addedNotifications) {
        for (Consumer<DataObject> plugin : plugins) {
            plugin.accept(addedNotifications);
        }
    }
}
