/*
 * Adapts the generic entity handler to maintenance records for client edits, the convenience
 * operations enable and suspend, and change history. An edit runs the parent update first. It then
 * checks the stored state against whether the request gave a scheduler, and may change that state.
 * Enable and suspend are handed to MaintenanceUtil instead of the parent. The history diff list
 * drops the maintenancestate column, while diff rows under that name get localized values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MaintenanceConstants;
import com.calvodex.sdpod.v3api.utils.MaintenanceUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class MaintenanceHandler extends DefaultEntityHandler {
	public MaintenanceHandler(Entity entity) {
		super(entity);
	}


	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject swoDO) throws Exception {

		// The parent writes the request fields into swoDO first, so the row read below already
		// holds the edit.
		super.updateDOForEdit(apiRequest, swoDO);
		
		// Only plain edits sent by a client are checked here; convenience operations skip this
		// block.
		if(apiRequest.convenienceOperationName == null && apiRequest.requestPolicy.fromClient) {
			Row srow = swoDO.getFirstRow("MaintenanceDetails");
			Integer maintennaceState = (Integer)srow.get("STATE");
			MaintenanceBean woBean = (MaintenanceBean) apiRequest.inputData.getCurrentBeanObject();
			// With stored state 2, an edit must carry a user-given scheduler, otherwise it fails
			// with 4012 naming that field.
			if (maintennaceState == 2 && (null == woBean || !woBean.isUserGivenField("scheduler"))) {
				throw new SDPAPIException(4012, "scheduler");
			}
			// Any state other than the enable constant is set to 1 when a scheduler is given, and
			// the old state is passed on to the utility.
			if (!maintennaceState.equals(MaintenanceConstants.MAINTENANCE_STATE_ENABLE) && woBean != null && woBean.isUserGivenField("scheduler")) {
				srow.set("STATE", 1);
				swoDO.updateRow(srow);
				MaintenanceUtil.getInstance().handleEnableStatus(swoDO, apiRequest, maintennaceState);
			 }					
		}
	}


	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		try {
			if ("enable".equals(operationName) || "suspend".equals(operationName)) {
				return MaintenanceUtil.getInstance().handlePMOperation(apiRequest);
			} else {
				return super.handleOperation(apiRequest);
			}
		}

		catch (Exception e) {
			// The error is logged before rethrowing, so the cause of a generic 4004 stays in the
			// log.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			if (e instanceof SDPAPIException) {
				throw e;
			} else {
				throw new SDPAPIException(4004);
			}

		}
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffList = super.getDiff(olddo, newdo);
		List<FieldDiff> returnList = new ArrayList<>();
		// The parent's order is kept, and each maintenancestate entry is dropped.
		for(FieldDiff diff : diffList) {
			String colName = diff.getFieldOrColName();
			if("maintenancestate".equals(colName)) {
				continue;
			}
			returnList.add(diff);
		}
		return returnList;
	}
	
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		if("maintenancestate".equals(fieldOrColName)) {
			// Both values pass through String.valueOf, so a null becomes "null" before the lookup.
			curVal = SDPAPIUtil.getI18NString(String.valueOf(curVal));
			prevVal = SDPAPIUtil.getI18NString(String.valueOf(prevVal));
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}

}
