package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

/** Writes entries of the system log, with the files that go with them. */
public class ErrorLogUtil {

    private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

    public static ErrorLogUtil getInstance() {
        return INSTANCE;
    }

    /** Writes a SystemLog entry: its module, component, message, details, severity and code. */
    public void populateSystemLog(String module, String component, String message, String details, int severity, int code) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, component, message, details, severity, code);
    }

    /** Writes a SystemLog entry for the user's operation (the log keeps no performer). */
    public void populateSystemLog(String module, String component, String message, String details, int severity, int code, Long userId) throws Exception {
        populateSystemLog(module, component, message, details, severity, code);
    }

    /** Writes a SystemLog entry (populateSystemLog) and gives its id. */
    public Long populateSystemLogRetID(String module, String component, String message, String details, int severity, Integer code) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("COMPONENT", component);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("CODE", code);
        row.set("LOGTIME", System.currentTimeMillis());
        DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
        dataObject.addRow(row);
        return (Long) DataAccess.add(dataObject).getFirstValue("SystemLog", "LOGID");
    }

    /** Writes a SystemLog entry for the user's operation (the log keeps no performer) and gives its id. */
    public Long populateSystemLogRetID(String module, String component, String message, String details, int severity, int code, Long userId) throws Exception {
        return populateSystemLogRetID(module, component, message, details, severity, code);
    }

    /** Writes an entry of the log common to all portals; this server has one portal, whose log it is. */
    public void populateCommonSystemLog(String module, String component, String message, String details, int severity, int code) throws Exception {
        populateSystemLog(module, component, message, details, severity, code);
    }

    public void populateCommonSystemLog(String module, String component, String message, String details, int severity, int code, Long userId) throws Exception {
        populateSystemLog(module, component, message, details, severity, code);
    }

    public Long populateCommonSystemLogRetID(String module, String component, String message, String details, int severity, int code) throws Exception {
        return populateSystemLogRetID(module, component, message, details, severity, code);
    }

    /** Keeps the entry's files (details "attDetails": file name to path) as attachments; their ids, null for none. */
    public java.util.ArrayList addAndRetAttachmentIdCommon(Long logId, java.util.HashMap details) throws Exception {
        java.util.Map files = details == null ? null : (java.util.Map) details.get("attDetails");
        if (files == null || files.isEmpty()) {
            return null;
        }
        java.util.ArrayList ids = new java.util.ArrayList();
        for (Object o : files.entrySet()) {
            java.util.Map.Entry file = (java.util.Map.Entry) o;
            DataObject attachment = new com.adventnet.persistence.WritableDataObject();
            Row row = new Row("SDeskAttachment");
            row.set("ATTACHMENTNAME", file.getKey());
            row.set("ATTACHMENTPATH", file.getValue());
            row.set("ATTACHEDON", System.currentTimeMillis());
            attachment.addRow(row);
            ids.add(DataAccess.add(attachment).getFirstValue("SDeskAttachment", "ATTACHMENTID"));
        }
        return ids;
    }

    /** Links the attachments to the log entry (ErrorLogAttachments). */
    public void addErroidAttachmentMapping(Long logId, java.util.ArrayList attachmentIds) throws Exception {
        DataObject links = new com.adventnet.persistence.WritableDataObject();
        for (Object attachmentId : attachmentIds) {
            Row row = new Row("ErrorLogAttachments");
            row.set("ERRORLOGID", logId);
            row.set("ATTACHMENTID", attachmentId);
            links.addRow(row);
        }
        DataAccess.add(links);
    }

    /** Keeps the entry's files (details "attDetails") as attachments linked to the log entry. */
    public void addErrorLogEntry(Long logId, java.util.HashMap details) throws Exception {
        java.util.ArrayList attachmentIds = addAndRetAttachmentIdCommon(logId, details);
        if (attachmentIds != null) {
            addErroidAttachmentMapping(logId, attachmentIds);
        }
    }
}
