package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The reports designer of each user: one CoreReportDesigner a user, made when first asked for. */
public class DesignerObject {

    private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<>();

    private DesignerObject() {
    }

    public static CoreReportDesigner getDesignerObject(Long userId) {
        return DESIGNERS.computeIfAbsent(userId, CoreReportDesigner::new);
    }
}
