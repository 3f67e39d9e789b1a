package com.calvodex.sdpod.v3api.notification;

/** The MSP edition's transient values of a notice, kept on the API request; the edition's file calls none of its own. */
public class MSPNotificationTransientObject extends NotificationTransientObject {
}
