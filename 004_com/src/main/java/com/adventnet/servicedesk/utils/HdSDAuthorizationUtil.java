package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/** The help desk's checks of what the signed-in user is to a request. */
public class HdSDAuthorizationUtil
{
	private static final HdSDAuthorizationUtil INSTANCE = new HdSDAuthorizationUtil();

	public static HdSDAuthorizationUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the signed-in user is the request's editor (its WorkOrderStates EDITORID). */
	public boolean isEditor(Long workOrderId) throws Exception
	{
		Object editorId = DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, 0), "EDITORID");
		return editorId != null && editorId.equals(ServiceDeskUtil.getInstance().getUserId());
	}
}
