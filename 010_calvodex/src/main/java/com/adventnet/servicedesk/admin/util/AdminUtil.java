package com.adventnet.servicedesk.admin.util;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

/** The admin modules (AdminModule: a module and the role that configures it). */
public class AdminUtil {

    private static final AdminUtil INSTANCE = new AdminUtil();

    public static AdminUtil getInstance() {
        return INSTANCE;
    }

    /** The admin modules the user (else the signed-in user) may configure, less the excluded ones. */
    public Vector getModules(Long userId, List excluded) throws Exception {
        List<String> roles = ServiceDeskUtil.getInstance().getRolesOfUser(userId != null ? userId : ServiceDeskUtil.getInstance().getUserId());
        Vector<String> modules = new Vector<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("AdminModule", null).getRows("AdminModule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String module = (String) row.get("MODULE");
            if (roles.contains(row.get("ROLE_NAME")) && (excluded == null || !excluded.contains(module)) && !modules.contains(module)) {
                modules.add(module);
            }
        }
        return modules;
    }

    /** Stops the schedule of the task engine's template: its task runs no more. */
    public void suspendTask(String templateName) throws Exception {
        Scheduler.suspendTask(templateName);
    }
}
