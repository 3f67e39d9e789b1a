package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The request's notifications' handler (entity request_notification), which no file of the tree held: a notification
 * handler, as the MSP edition's MSPRequestNotificationHandler extends it. The edition's file calls none of its own
 * members, and no entity definition names it.
 */
public class RequestNotificationHandler extends NotificationHandler {

    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }
}
