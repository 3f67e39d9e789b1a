package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What the problem and change modules share, which no file of the tree held: written from its callers,
 * with only the members that the build calls.
 */
public class ProblemAndChangeUtil {

    private static ProblemAndChangeUtil instance = new ProblemAndChangeUtil();

    public static ProblemAndChangeUtil getInstance() {
        return instance;
    }

    /**
     * The table's rows of the user's sites, by the operator ("IN", or "NOT_IN" for the others), when the
     * user is kept to sites; null when the user sees every site. With includeNoSite, a user who holds
     * ViewRequestsNotInAnySite also sees the rows of no site.
     */
    public Criteria getSiteRestrictionCritWithOper(Long userId, String tableName, String operator, boolean includeNoSite) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isRestrictedAccess(null, userId)) {
            return null;
        }
        Column siteColumn = Column.getColumn(tableName, "SITEID");
        Criteria siteCrit = new Criteria(siteColumn, sdUtil.getAssociatedSites(userId).toArray(),
                "NOT_IN".equals(operator) ? QueryConstants.NOT_IN : QueryConstants.IN);
        if (includeNoSite && sdUtil.isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
            siteCrit = siteCrit.or(new Criteria(siteColumn, null, QueryConstants.EQUAL));
        }
        return siteCrit;
    }
}
