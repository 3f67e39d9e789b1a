package com.calvodex.servicedesk.perf;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.Hashtable;

/** Who the server's performance and stability mails go to. */
public class PerformanceUtil {

    /** The organization administrators that have an e-mail address: their user ids to their addresses. */
    public static Hashtable<Long, String> getTechToNofity() throws Exception {
        Hashtable<Long, String> technicians = new Hashtable<>();
        for (Long userId : MDHSettings.getInstance().getAllOrganizationAdmins()) {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            String mail = userDO.containsTable("AaaContactInfo") ? (String) userDO.getFirstValue("AaaContactInfo", "EMAILID") : null;
            if (mail != null && !mail.trim().isEmpty()) {
                technicians.put(userId, mail);
            }
        }
        return technicians;
    }
}
