package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The queries of the dashboards, which no file of the tree held: a dashboard's requests, for a user kept to his
 * sites (ServiceDeskUtil.isRestrictedAccess), are those of his sites.
 */
public class DashBoardQueryUtil {

	private static final DashBoardQueryUtil INSTANCE = new DashBoardQueryUtil();

	protected DashBoardQueryUtil() {
	}

	public static DashBoardQueryUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The criteria kept to the requests (WorkOrder) of the signed-in user's sites, with includeNoSite also those of
	 * no site where his role reaches them; the criteria unchanged (null stays null) for a user of every site.
	 */
	public Criteria applyRoleRestrictionForQuery(Criteria criteria, boolean includeNoSite) throws Exception {
		Criteria siteCrit = ProblemAndChangeUtil.getInstance().getSiteRestrictionCritWithOper(ServiceDeskUtil.getInstance().getUserId(), "WorkOrder", "IN", includeNoSite);
		if (siteCrit == null) {
			return criteria;
		}
		return criteria == null ? siteCrit : criteria.and(siteCrit);
	}
}
