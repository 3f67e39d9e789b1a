package com.adventnet.servicedesk.helpdesk.util;

import java.util.HashMap;

import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/** The request's approval statuses (ApprovalStatusDefinition), as MultiLevelApprovalUtil reads them for every module. */
public class ApprovalUtil
{
	private static final ApprovalUtil INSTANCE = new ApprovalUtil();

	public static ApprovalUtil getInstance()
	{
		return INSTANCE;
	}

	/** The approval statuses, id to name. */
	public static HashMap getApprStatusMap() throws Exception
	{
		return MultiLevelApprovalUtil.getApprStatusMap();
	}

	/** The name of the approval status; the default when there is no status of that id. */
	public String getApprStatusName(long statusId, String defaultName) throws Exception
	{
		return MultiLevelApprovalUtil.getApprStatusName(statusId, defaultName);
	}
}
