package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The change module's stages (Change_StageDefinition) and the statuses of each stage (Change_StatusDefinition). */
public class ChangeAdminUtil
{
	private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

	public static ChangeAdminUtil getInstance()
	{
		return INSTANCE;
	}

	/** The id of the stage of that name; null for none. */
	public Long getStageId(String stageName) throws Exception
	{
		return new AeSdpBridgeImpl().getChangeStageID(stageName);
	}

	/** The id of the stage's status of that name; null for none. */
	public Long getStatusId(Long stageId, String statusName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, 0)
				.and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, 0));
		return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", criteria, "WFSTATUSID");
	}
}
