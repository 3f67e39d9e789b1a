package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Vector;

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
        return getSiteRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), tableName, siteColumn);
    }

    /** Rows of the user's sites, or of no site; null (no bound) for a user mapped to none. */
    public Criteria getSiteRestrictedCriteria(Long userId, String tableName, String siteColumn) throws Exception {
        ArrayList<Long> sites = getAssociatedSites(userId);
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

    /** As getSiteRestrictedCriteria, where the table names the site (SDOrganization NAME) rather than its id. */
    public Criteria getSiteRestrictedCriteriaViaName(Long userId, String tableName, String siteNameColumn) throws Exception {
        ArrayList<Long> sites = getAssociatedSites(userId);
        if (sites.isEmpty()) {
            return null;
        }
        Vector names = DBUtilities.getInstance().getResultVector("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), sites.toArray(), QueryConstants.IN), "NAME");
        return new Criteria(Column.getColumn(tableName, siteNameColumn), names.toArray(), QueryConstants.IN)
                .or(new Criteria(Column.getColumn(tableName, siteNameColumn), null, QueryConstants.EQUAL));
    }

    /**
     * The site whose technicians serve the site: the sites here stand side by side (SiteDefinition has no
     * parent), so a site is its own; no site gives 0.
     */
    public Long getParentSiteID(Long siteId) throws Exception {
        return siteId == null ? Long.valueOf(0L) : siteId;
    }

    /** Whether the technician is in the group (Queue_Technician). */
    public boolean validateGroupTech(Long groupId, Long userId) throws Exception {
        return DBUtilities.getInstance().getResultObject("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL)), "TECHNICIANID") != null;
    }

    /** Whether the technician sees the site's data: a technician mapped to no site sees every site. */
    public boolean siteTechAccessibility(Long siteId, Long userId) throws Exception {
        ArrayList<Long> sites = getAssociatedSites(userId);
        return sites.isEmpty() || sites.contains(siteId);
    }

    /**
     * The rows (tableName.column, a user id) of the technicians who share a site with the technician,
     * and his own when includeSelf; a technician mapped to no site sees every technician's (null, no bound).
     */
    public Criteria getLogicalTechForLoggedInTech(Long techId, String tableName, String column, boolean includeSelf) throws Exception {
        ArrayList<Long> sites = getAssociatedSites(techId);
        if (sites.isEmpty()) {
            return null;
        }
        Vector users = DBUtilities.getInstance().getResultVector("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN), "USERID");
        if (!includeSelf) {
            users.remove(techId);
        } else if (!users.contains(techId)) {
            users.add(techId);
        }
        return new Criteria(Column.getColumn(tableName, column), users.toArray(), QueryConstants.IN);
    }
}
