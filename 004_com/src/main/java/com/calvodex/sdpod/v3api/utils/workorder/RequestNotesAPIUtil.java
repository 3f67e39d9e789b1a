package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

/**
 * The notes of requests, which no file of the tree held: NotesAPIUtil.getInstance("request") loads it by name.
 * A user mentioned in a request's note is told by the mail Request_Notes_Mention and the bell notes-add, as the
 * technicians' space lists the request's notifications, and opens the request from it (request-notes-mention).
 */
public class RequestNotesAPIUtil extends NotesAPIUtil {

    private static RequestNotesAPIUtil requestNotesAPIUtil;

    public static synchronized RequestNotesAPIUtil getInstance() {
        if (requestNotesAPIUtil == null) {
            requestNotesAPIUtil = new RequestNotesAPIUtil();
        }
        return requestNotesAPIUtil;
    }

    @Override
    public String getEmailNotificationTemplate() {
        return "Request_Notes_Mention";
    }

    @Override
    public String getNotificationPreferenceTemplate() {
        return "notes-add";
    }

    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "request-notes-mention";
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Request";
    }
}
