package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * A request's conversation, which no file of the tree held: written from its caller (MailAPI, a mail's reply to the
 * request its subject names).
 */
public class ConversationUtil {

    private static final ConversationUtil INSTANCE = new ConversationUtil();

    public static ConversationUtil getInstance() {
        return INSTANCE;
    }

    /** The request whose conversation the id names: the request of that id, when one stands; null otherwise. */
    public Long getParentWoId(Long workOrderId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)) == null ? null : workOrderId;
    }
}
