/*
 * Gives each newly added life cycle an initial draft. After the add, afterDBEvent strips the
 * template association from the new bean, sets the skip-template-association flag on the shared
 * transient object, lets the module's LifeCycleUtil adjust the bean, and saves it through an
 * UPDATE call to the "lifecycle_draft" API. The outcome is written only to the system log; a
 * failed draft call does not undo the added life cycle or throw.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LifeCycleListener implements EntityListener{

private static Logger logger = Logger.getLogger(LifeCycleListener.class.getName());
	
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
			if(event.request.operation == EntityOperation.ADD){
				LifeCycleBean newBean = (LifeCycleBean) event.new_beanobj;
				
				// The template association is removed before the bean becomes the draft input, so
				// the draft is saved without it.
				newBean.removeTemplateAssociation();
				LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(event);
				// The same transient object is handed to the draft call under
				// "LIFECYCLE_TRANSIENT_OBJECT", so the skip flag set here travels with that call.
				transObj.setSkipTemplateAssociationOperation(true);
				LifeCycleUtil.getInstance(newBean.getLifeCycleModuleName()).modifyDraftJSONForNewLifeCycle(newBean);
				
				// Save the new life cycle as its initial draft
				JSONObject ipData = new JSONObject().put("lifecycle", newBean);
				HashMap lcTransMap = new HashMap();
				lcTransMap.put("LIFECYCLE_TRANSIENT_OBJECT", transObj);
				// The draft takes the new life cycle's id and receives the adjusted bean as its
				// "lifecycle" input.
				APIRequest apiReq = SDPAPIUtil.invokeAPICall("lifecycle_draft", newBean.getId(), EntityOperation.UPDATE, ipData, null, true, lcTransMap);
				// Success and failure differ only in the system log message and its numeric
				// argument.
				if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle","New Life Cycle added. Life cycle ID : "+ newBean.getLifeCycleID()+",module : "+newBean.getLifeCycleModuleName(), "", 2,1, event.request.userId);
					
				} else {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle","Failure in adding default flow as draft. Life cycle ID : "+ newBean.getLifeCycleID()+" ,module : "+newBean.getLifeCycleModuleName(), "", 1,1, event.request.userId);
					
				}
			}
				

	}
	/**
	 * Always false.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
