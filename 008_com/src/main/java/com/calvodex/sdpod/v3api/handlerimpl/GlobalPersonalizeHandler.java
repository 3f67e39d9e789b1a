/*
 * Controls who may change global personalization entries and how those changes are recorded in
 * admin audit history. isAuthorized limits users who hold HelpdeskConfig but not SDAdmin to the
 * request detail layout keys, both for writes and for reading history, and uses
 * canHelpDeskAdminConfigure to check the stored key of an existing entry. The history overrides
 * record only the data column: add operations get an extra diff row carrying the new data, getDiff
 * drops every other field, and the entry's key serves as its name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalPersonalizeHandler extends CachedEntityHandler
{
	
	private static String[] adminAuditKeys={"request_details_technician_layout","request_details_requester_layout","browser_title","theme_settings"};
	/**
	 * Lists the keys that a HelpdeskConfig user without SDAdmin may add, update or view history
	 * for; canHelpDeskAdminConfigure reads it too.
	 */
	public static String[] requestModuleKeys={"request_details_technician_layout","request_details_requester_layout"};
	public GlobalPersonalizeHandler(Entity entity)
    {
        super(entity);
    }

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception 
	{
		
		// On add or update the key is read from the input JSON under the entity's name, and input
		// without a key skips this check.
		if("ADD".equals(apiRequest.operation.toString()) || "UPDATE".equals(apiRequest.operation.toString()))
		{
			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
			if(inputJSON!=null && inputJSON.has(apiRequest.entity.toString()) && inputJSON.getJSONObject(apiRequest.entity.toString()).has("key"))
			{
				String key=inputJSON.getJSONObject(apiRequest.entity.toString()).getString("key");
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !Arrays.asList(requestModuleKeys).contains(key))
				{
					return false;
				}
			}
		}
		// For history, an SDAdmin goes on to the parent check, a HelpdeskConfig user does so only
		// when the stored entry's key is a request module key, and anyone else is refused.
		if(info.operationName!=null && info.operationName.equals("history"))
		{
			if(!apiRequest.isUserInRole("SDAdmin"))
			{
				if(apiRequest.isUserInRole("HelpdeskConfig"))
				{
					if(!canHelpDeskAdminConfigure(apiRequest.entityId))
					{
						return false;
					}
				}
				else
				{
					return false;
				}
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/**
	 * Returning true turns on history diff rows for add and delete operations.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper()
	{
		return true;
	}
	@Override
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues,String hisDiff,DataObject newDO, DataObject oldDO, Row historyRow) throws Exception 
	{
		super.fillHistoryDiffRow(entityObj, historyDiffValues,hisDiff, newDO, oldDO, historyRow);
		String operation=(String)historyRow.get("OPERATION");
		// For an add, a diff row on the data column is appended with the new GlobalPersonalize
		// DATA as its current value, reusing the HISTORYID of the first AdminAuditHistoryDiff row
		// already in newDO, so that row must exist.
		if(operation.contains("add"))
		{
			Row historyDiffRow= new Row("AdminAuditHistoryDiff");
			historyDiffRow.set("HISTORYID",newDO.getFirstRow("AdminAuditHistoryDiff").get("HISTORYID"));
			historyDiffRow.set("CURRENT_VALUE",newDO.getFirstRow("GlobalPersonalize").get("DATA"));
			historyDiffRow.set("COLUMNNAME","data");
			newDO.addRow(historyDiffRow);
		}
	}
	
	protected String getNameFieldValueForEntity(Entity entityObj,DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception
	{
		// The entry's key value is what names it in history.
		Field field=EntityFields.getFieldByName(entity,"key");
		Row newRow = dataObject.getRow(field.getTableName());
		return(String)newRow.get(field.getColumnName());
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo,DataObject newdo) throws Exception 
	{
		List<FieldDiff> historyDiffValues=super.getDiff(olddo, newdo);
		Iterator<FieldDiff> i=historyDiffValues.iterator();
		while(i.hasNext())
		{
			FieldDiff fieldDiff = i.next();
			// Only diffs on the data field are kept, and the iterator's remove lets the list be
			// pruned while it is walked.
			if(!fieldDiff.getFieldOrColName().equals("data"))
			{
				i.remove();
			}
		}
		return historyDiffValues;
	}
	
	public static boolean canHelpDeskAdminConfigure(Long id)
	{
		// Returns true only when a GlobalPersonalize row with this ID exists and its KEY is in
		// requestModuleKeys; a missing row or any exception gives false.
		Criteria personalizeCrit= new Criteria(Column.getColumn("GlobalPersonalize", "ID"), id, 0);
		try 
		{
			DataObject personalizeDataDO= DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
			Row personalizeRow=null;
			if(personalizeDataDO.containsTable("GlobalPersonalize"))
			{
				personalizeRow= personalizeDataDO.getRow("GlobalPersonalize");
			}
			if(personalizeRow==null)
			{
				return false;
			}
			String key=(String)personalizeRow.get("KEY");
			if(!Arrays.asList(requestModuleKeys).contains(key))
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
