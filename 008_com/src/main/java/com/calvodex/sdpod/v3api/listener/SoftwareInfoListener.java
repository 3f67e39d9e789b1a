/*
 * Records configuration-item history for software on a workstation. For deletes that do not come
 * from a client, each deleted entry is added to a history data object that is carried across a
 * bulk request and written to storage. When an add, update or client delete completes, the
 * software list change is logged against the workstation's CI. That log uses either the software
 * names stored on the request or the ids that succeeded.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SoftwareInfoListener implements EntityListener
{

    private static Logger logger = Logger.getLogger(SoftwareInfoListener.class.getName());
    
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {     
    }
    
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    	  if ((event.request.operation != null && event.request.operation == EntityOperation.DELETE)&&(!event.request.requestPolicy.fromClient)) {
              // The parent id in the navigation path is the workstation resource, which is mapped
              // to its CI below.
              long resId = event.request.navigationInfo.getParentId();
              
              InputData inp = event.request.inputData;
              Long[] entityIds = inp.getEntityIDs();
              
              JSONObject dObj = event.old_ro_beanobj;
              
              Long ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
              Long operationTime = new Long(System.currentTimeMillis());
              // This holds history accumulated by earlier entities of the same bulk request, or
              // null for the first one, and populateCiHistory adds this deletion to it.
              DataObject existingHistoryDO = (DataObject) event.request.getTransientValue("historyDO");
              
              existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "SoftwareInfo", existingHistoryDO, "Delete");
              
              // A single delete writes its history right away. In a bulk delete, the accumulated
              // object is either written by the next branch or saved back on the request, so that
              // the next entity's call appends to it.
              if(!event.request.isBulkOperation()){
                  ResourcesUtil.getInstance().add(existingHistoryDO);
              }else if(inp.getCurrentEntityID() != null && inp.getCurrentEntityID() == entityIds[entityIds.length - 1]){
                  ResourcesUtil.getInstance().add(existingHistoryDO);
              }else{
                  event.request.setTransientValue("historyDO", existingHistoryDO);
              }
          }
    }
    
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
    
	@ListenerEvent(eventType = EventType.DELETE, policyType=PolicyType.ALL)
	@ListenerEvent(eventType = EventType.UPDATE, policyType=PolicyType.ALL)
	@ListenerEvent(eventType = EventType.ADD, policyType=PolicyType.ALL)
	public void bulkCompletionEvent(EntityEvent event) throws Exception
	{
		// History for these non-client deletes was already written entity by entity in
		// afterDBEvent, so they are skipped here.
		if(event.request.operation == EntityOperation.DELETE && !event.request.requestPolicy.fromClient)		//No need to do anything for live scan delete
			return;
		else
		{
			APIRequest request = event.request;
			Object softwareNames = request.getTransientValue("softwarenames");
			Long workstationID = request.navigationInfo.getParentId();
			Long ciid = CMDBUtil.getInstance().getCIIDForResourceId(workstationID);
			// With no stored names, the succeeded SoftwareInfo ids are deduplicated through the
			// set and mapped to software ids. They are logged with code 1 only when at least one
			// exists and the workstation has a CI.
			if(softwareNames == null)			//For add scenario and live scan update scenario
			{	
				Set<Long> successResourceIds = new HashSet<Long>(EntityBeanUtil.getSuccessIdsFromResponse(event.request));
				ArrayList list = new ArrayList();
				for(Long id : successResourceIds) {
					list.add(CMDBApiUtil.getInstance().getSoftwareIDfromSoftwareInfoID(id));
				}
				if(list!=null && list.size()>0 && ciid != null)
				{
					CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciid, "SoftwareList", 1, null, list, null);
				}									
			}
			else
			{
				// Stored names are logged with code -3 and then cleared, so a later completion on
				// this request does not log them again.
				CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciid, "SoftwareList", -3, null, (ArrayList)softwareNames, null);
				request.setTransientValue("softwarenames", null);
			}
		}			
	}
}
