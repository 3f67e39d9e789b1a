package com.calvodex.servicedesk.utils;

import java.util.ArrayList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The sites technicians are mapped to (UserSiteMapping), which bound what they see. */
public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    public ArrayList<Long> getAssociatedSites(Long userId) throws Exception {
        return new ArrayList<>(ServiceDeskUtil.getInstance().getAssociatedSites(userId));
    }

    /** The signed-in user's sites. */
    public ArrayList<Long> getAssociatedSites() throws Exception {
        return getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
    }

    /** Rows of the signed-in user's sites, or of no site; null (no bound) for a user mapped to none. */
    public Criteria getSiteRestrictedCriteria(String tableName, String siteColumn) throws Exception {
        ArrayList<Long> sites = getAssociatedSites();
        if (sites.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn(tableName, siteColumn), sites.toArray(), QueryConstants.IN)
                .or(new Criteria(Column.getColumn(tableName, siteColumn), null, QueryConstants.EQUAL));
    }

    /** The technicians of the portal (PortalTechnicians), by user id. */
    public ArrayList<Long> getAllTechnicians() throws Exception {
        return new ArrayList<Long>(DBUtilities.getInstance().getResultVector("PortalTechnicians", null, "USERID"));
    }
}
