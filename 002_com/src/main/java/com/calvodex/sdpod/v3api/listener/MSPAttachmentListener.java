/*
 * Marks a newly added or updated attachment as global when its parent is an account or subaccount.
 * After the base listener runs, afterDBEvent finds the parent entity and request, asks
 * isGlobalAttachment whether the attachment qualifies, and passes its id to
 * MSPAssetAttachmentUtil. Failures after the base call are logged rather than thrown, so the save
 * itself still completes.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAttachmentListener extends AttachmentListener{	
	private static Logger logger = Logger.getLogger(MSPAttachmentListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		try {
			if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) { 
				Entity parentEntity = null;
				APIRequest apiRequest = null;
				// A sub-request's parent comes from the enclosing request's own entity, while a
				// top-level request takes it from its navigation info.
				if (event.request.isSubRequest()) {
					// SubApiRequest is nested in APIRequest and exposes the parent request
					apiRequest = ((APIRequest.SubApiRequest)event.request).getParentRequest();
					parentEntity = apiRequest.entity;
				} else {
					apiRequest = event.request;
					parentEntity = apiRequest.navigationInfo.getParentEntity();
				}
				if (parentEntity != null) {
					String parentEntityName = parentEntity.getName();
					if (isGlobalAttachment(parentEntityName, apiRequest, event)) {
						EntityBeanObject attObj = event.new_beanobj;
						Long attId = attObj.getId();
						Set<Long> set = new HashSet<>(1);
						set.add(attId);
						MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments(parentEntityName, set);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Error occurred while marking attachment as global : {0}", e);
		}
	}

	/**
	 * Checks are ordered: non-account modules and non-SCP licences never qualify. Without MDH
	 * setup, every account attachment qualifies. Otherwise a thread-local "addAsGlobalAttachment"
	 * flag of true wins, and failing that the attachment's id must appear in the request's
	 * transient "globalAttIdList".
	 */
	private Boolean isGlobalAttachment(String module, APIRequest apiRequest, EntityEvent event) throws Exception {
		if ("account".equalsIgnoreCase(module) || "subaccount".equalsIgnoreCase(module)) {
			if (!ServiceDeskUtil.isSCPLicense()){
				return false;
			}
			if(!MSPMDHSettings.getInstance().isMDHSetup()){
				return true;
			}
			if(MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment") != null){
				Boolean addAsGlobalAttachment = Boolean.parseBoolean(MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment").toString());
				if(addAsGlobalAttachment) {
					return true;
				}
			}
			if (apiRequest.getTransientValue("globalAttIdList") != null) {
				ArrayList<Long> globalAttIdList = (ArrayList<Long>)apiRequest.getTransientValue("globalAttIdList");
				Long attId = event.new_beanobj.getId();
				return globalAttIdList.contains(attId);
			}
		}
		return false;
	}
}
