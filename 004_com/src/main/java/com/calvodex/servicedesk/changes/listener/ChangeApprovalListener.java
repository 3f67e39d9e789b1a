package com.calvodex.servicedesk.changes.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The changes' approval notices: the change that a notice is about. */
public class ChangeApprovalListener {

	private static final ChangeApprovalListener INSTANCE = new ChangeApprovalListener();

	public static ChangeApprovalListener getInstance() {
		return INSTANCE;
	}

	/** The change's ChangeDetails row. */
	public DataObject getChangeDOWithSiteRule(String changeId) throws Exception {
		return DBUtilities.getInstance().getRows("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(changeId), 0));
	}
}
