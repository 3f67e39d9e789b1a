package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

/** Writes entries of the system log. */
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
}
