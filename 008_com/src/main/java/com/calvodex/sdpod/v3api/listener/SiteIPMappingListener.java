package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteIPMappingListener implements EntityListener {

    private static Logger logger = Logger.getLogger(SiteIPMappingListener.class.getName());

    /**
     * Method to handle the afterDBEvent in SiteIPMappingListener.
     * <p>
     * This method will handle the DB events in Site IP mapping. After adding/updating/deleting Site IP mapping, this method will set the flag(NEED_FULL_SCAN) as true in GlobalConfig table.
     * </p>
     *
     * @param event Site IP mapping related events would be passed to this method as a parameter.
     * @throws Exception declared by the listener contract; failures while updating GlobalConfig are logged, not thrown.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Only add, update and delete raise the full-scan flag. A null or any other operation does
        // nothing.
        if (event.request.operation != null && (event.request.operation == EntityOperation.ADD || event.request.operation == EntityOperation.UPDATE || event.request.operation == EntityOperation.DELETE)) {
            try {
                UpdateQuery sql = new UpdateQueryImpl("GlobalConfig");
                sql.setUpdateColumn("PARAMVALUE", "true");
                Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NEED_FULL_SCAN", 0);
                // Both conditions must match, so only the NEED_FULL_SCAN row in category
                // SITE_IP_MAP is changed.
                sql.setCriteria(c.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SITE_IP_MAP", 0)));
                DataAccessUtil.getInstance().update(sql);
                logger.log(Level.INFO, "Updated GlobalConfig for NEED_FULL_SCAN to true in SITE_IP_MAP");
                // ADD maps to 1, UPDATE to 2 and DELETE to 3. The guard above admits only those
                // three, so the default 4 is never kept.
                int action = 4;
                if (event.request.operation == EntityOperation.ADD) {
                    action = 1;
                } else if (event.request.operation == EntityOperation.UPDATE) {
                    action = 2;
                } else if (event.request.operation == EntityOperation.DELETE) {
                    action = 3;
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Auto site allocation", "Site IP configuration changed in IT Helpdesk: " + MDHThreadLocal.getHelpdesk(), "LOG INFO", 2, action);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed to Update GlobalConfig for NEED_FULL_SCAN in SITE_IP_MAP");
            }
        }
    }

}
