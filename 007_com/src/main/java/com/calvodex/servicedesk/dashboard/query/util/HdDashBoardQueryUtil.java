package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

/**
 * The queries of the help desk's dashboard, which no file of the tree held: the requests that a dashboard counts
 * are those of the signed-in technician's support groups (WorkOrder_Queue, the groups that Queue_Technician
 * gives him); a user of no group counts every group's.
 */
public class HdDashBoardQueryUtil {

	private static final HdDashBoardQueryUtil INSTANCE = new HdDashBoardQueryUtil();

	protected HdDashBoardQueryUtil() {
	}

	public static HdDashBoardQueryUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The requests of the signed-in user's support groups (and, with includeNoGroup, those of no group); null when
	 * he is of no group.
	 */
	public Criteria getSupportGroupCritForSQL(boolean includeNoGroup) throws Exception {
		Hashtable groups = QueueUtil.getInstance().getQueuesOfTech(ServiceDeskUtil.getInstance().getUserId());
		if (groups.isEmpty()) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groups.keySet().toArray(), QueryConstants.IN);
		if (includeNoGroup) {
			crit = crit.or(new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), null, QueryConstants.EQUAL));
		}
		return crit;
	}
}
