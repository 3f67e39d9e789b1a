package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.Locale;

/** The history of projects and their tasks as the user reads it. */
public class ProjectHistoryUtils {

    private static final ProjectHistoryUtils INSTANCE = new ProjectHistoryUtils();

    public static ProjectHistoryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The name of a history entry's attribute (as the history keeps it, e.g. "Marked Group") in the user's language:
     * sdp.history.attribute.marked_group from the bundle, else the attribute's own name.
     */
    public String getHistoryAttributeI18N(String operation, String attribute, Object options, SDResourceBundle bundle) {
        String key = "sdp.history.attribute." + attribute.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        String name = bundle == null ? key : bundle.getString(key);
        return key.equals(name) ? attribute : name;
    }
}
