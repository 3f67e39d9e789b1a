package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.flexilistview.util.FlexiPreprocess;

/**
 * Leaves the audit list query unchanged. Add filters in getModifiedSQL.
 */
public class SoftwareAuditPreProcessor extends FlexiPreprocess {

    @Override
    // Override the SelectQuery if needed. Currently there are no filters for
    // this list
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
	return query;
    }

}
