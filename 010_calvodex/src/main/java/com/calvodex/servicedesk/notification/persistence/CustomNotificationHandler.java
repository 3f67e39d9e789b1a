package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.persistence.DataObject;

/** A class that NotificationHandler.xml names to make the notification rows of a table's changes. */
public interface CustomNotificationHandler {

    /** Adds to the notification data the rows that the changed data makes. */
    void handleDataObject(DataObject changedData, DataObject notificationData) throws Exception;
}
