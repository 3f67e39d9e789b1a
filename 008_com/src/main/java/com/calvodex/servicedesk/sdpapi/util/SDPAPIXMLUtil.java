package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** The older API's (v2) settings: whether the API is on, its logs, registrations, fetch sizes and formats. */
public class SDPAPIXMLUtil {

    private static final SDPAPIXMLUtil INSTANCE = new SDPAPIXMLUtil();

    public static SDPAPIXMLUtil getInstance() {
        return INSTANCE;
    }

    /** The API's settings (APISettings, one row). */
    public DataObject getAPISettings() throws Exception {
        return DataAccess.get("APISettings", (com.adventnet.ds.query.Criteria) null);
    }
}
