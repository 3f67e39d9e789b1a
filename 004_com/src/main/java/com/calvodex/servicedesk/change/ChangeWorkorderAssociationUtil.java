package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The requests linked to a change: those that initiated it (IncidentToChangeMapping) and those it caused (IncidentCausedByChange). */
public class ChangeWorkorderAssociationUtil {
    private static final Logger LOGGER = Logger.getLogger(ChangeWorkorderAssociationUtil.class.getName());
    private static final ChangeWorkorderAssociationUtil INSTANCE = new ChangeWorkorderAssociationUtil();

    public static ChangeWorkorderAssociationUtil getInstance() {
        return INSTANCE;
    }

    /** Takes the requests off the change: module "causedbychange" the requests it caused, else those that initiated it. */
    public void dissociateIncidentsFromChange(String changeId, String[] workOrderIds, Long userId, String module) throws Exception {
        String table = "causedbychange".equalsIgnoreCase(module) ? "IncidentCausedByChange" : "IncidentToChangeMapping";
        Long[] ids = new Long[workOrderIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(workOrderIds[i].trim());
        }
        DataAccess.delete(new Criteria(Column.getColumn(table, "CHANGEID"), Long.valueOf(changeId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(table, "WORKORDERID"), ids, QueryConstants.IN)));
        LOGGER.log(Level.INFO, "Requests {0} taken off change {1} by {2}", new Object[]{String.join(",", workOrderIds), changeId, userId});
    }
}
