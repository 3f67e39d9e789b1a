/*
 * Runs after a site is added or updated, optionally inside a transaction it begins itself. It
 * first sends any change of site name to updateSitesToDC. It then does the per-helpdesk work: once
 * if the thread carries a positive helpdesk id, otherwise once for each non-retired helpdesk with
 * user validation skipped. That work persists a DataObject built for the operation when it has
 * tables, then runs handlePostDOUpdate. handlePostDOUpdate does user-site mapping on add, region
 * and referring-settings propagation on update, and copying of operational hours. Any exception
 * rolls back a transaction begun here and is rethrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.json.JSONObject;

public class SiteEntityListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		Boolean canBeginTxn = apiRequest.beginNewTxn;
		TransactionManager txnMgr = null;
		String newSiteName = event.new_beanobj.getString("name");
		// On an add there is no old bean, so oldSiteName is null and the check below treats the
		// add as a rename, calling updateSitesToDC with a null old name.
		String oldSiteName = event.old_ro_beanobj == null ? null : event.old_ro_beanobj.getString("name");
		try{
			// When the request does not ask for a new transaction, txnMgr stays null, so the
			// commit and rollback below are skipped and the work joins the caller's transaction.
			if(canBeginTxn) {
				txnMgr = ResourcesUtil.getInstance().getUserTransaction();
				txnMgr.begin();
			}
			if(!newSiteName.equals(oldSiteName)) {
				DCCommonUtil.getInstance().updateSitesToDC(newSiteName, oldSiteName, event.new_beanobj.getLong("id"));
			}

			if(MDHThreadLocal.getHelpdesk()!=null && MDHThreadLocal.getHelpdesk()>0){
				instanceLevelAfterDBEvent(event);
			}else{

				// The keys of this map are used as helpdesk ids and cast to Long for the
				// per-helpdesk loop.
				Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				// The thread's current helpdesk id and validation flag are saved here, because the
				// loop overwrites both and the finally block must put them back even if one
				// helpdesk fails.
				Boolean oldUserSkipValidation = MDHThreadLocal.skipUserValidation();
				try{
					MDHThreadLocal.setUserSkipValidation(true);
					for(Object helpDeskKey : helpdeskDetails.keySet()){
						if(!MDHSettings.getInstance().isRetiredHelpdesk((Long) helpDeskKey)){
							MDHThreadLocal.setHelpdeskId((Long) helpDeskKey);
							instanceLevelAfterDBEvent(event);
						}
					}
				} finally {
					// setting back to old values
					MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
					MDHThreadLocal.setUserSkipValidation(oldUserSkipValidation);
				}
			}
			if(txnMgr != null){
				txnMgr.commit();
			}
		}catch (Exception e){
			if(txnMgr != null){
				txnMgr.rollback();
			}
			// The exception is rethrown after rollback so the caller still sees the failure.
			throw e;
		}
	}



	private void instanceLevelAfterDBEvent(EntityEvent event) throws Exception {
		DataObject dataObject = getDOForAfterDBEvent(event);
		// The update is skipped when the DataObject holds no tables, which on UPDATE is every time
		// because the edit builder returns an empty object.
		if(!(dataObject.getTableNames().size() == 0)) {
			DataAccessUtil.getInstance().update(dataObject);
		}
		handlePostDOUpdate(event);
	}

	/**
	 * Operations other than ADD and UPDATE fall through and yield an empty DataObject.
	 */
	private DataObject getDOForAfterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		DataObject dataObject = new WritableDataObject();
		if (EntityOperation.ADD == apiRequest.operation){
			dataObject.merge(getDOForAddOperation(event));
		}else if (EntityOperation.UPDATE == apiRequest.operation){
			dataObject.merge(getDOForEditOperation(event));
		}

		return dataObject;
	}

	private DataObject getDOForAddOperation(EntityEvent event) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Long siteID = event.new_beanobj.getLong("id");
		// Site-related settings rows are only added when MDH is set up; otherwise the add yields
		// an empty DataObject.
		if (MDHSettings.getInstance().isMDHSetup()) {
			dataObject.merge(SiteUtil.getInstance().getSiteRelatedSettingsDOForAddOperation(null,siteID));
		}
		return dataObject;
	}

	private DataObject getDOForEditOperation(EntityEvent event) throws Exception {
		DataObject dataObject = new WritableDataObject();
		return dataObject;
	}


	/**
	 * Every ResourceLocation row whose SITEID matches this site gets REGIONID set to the new value
	 * from the "region" diff.
	 */
	private void handleRegionChange(EntityEvent event) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("ResourceLocation");
		updateQuery.setCriteria(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), event.new_beanobj.getLong("id"), 0));
		updateQuery.setUpdateColumn("REGIONID", ((FieldDiff) event.differingValues.get("region")).getNewValue());
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * For each config name in SETTINGSMAP whose mode changed to "refer", the new config is pushed
	 * to the sites that getSitesForConfig returns, through a bulk site update. Groups, sla,
	 * business_rules and technicians are gathered into one combined call after the loop. Their
	 * target list is the one from whichever of those four was matched last in iteration order.
	 */
	private void handleParentSiteSettingChange(EntityEvent event) throws Exception {
		FieldDiff fieldDiff = event.differingValues.get("settings");
		Iterator iterator = SiteUtil.SETTINGSMAP.entrySet().iterator();
		ArrayList groupSLATechBR = new ArrayList();
		groupSLATechBR.add("groups");
		groupSLATechBR.add("sla");
		groupSLATechBR.add("business_rules");
		groupSLATechBR.add("technicians");
		JSONObject groupSLATechBRInput = new JSONObject();
		ArrayList groupSLATechBRSiteArray=null;
		while(iterator.hasNext()){
			Map.Entry mapElement = (Map.Entry) iterator.next();
			String configName = (String) mapElement.getValue();
			// getJSONObject throws if either the old or the new settings lack this config, so both
			// sides must carry every SETTINGSMAP entry.
			JSONObject old_config = ((JSONObject) fieldDiff.getOldValue()).getJSONObject(configName);
			JSONObject new_config = ((JSONObject) fieldDiff.getNewValue()).getJSONObject(configName);
			Long siteID = event.new_beanobj.getLong("id");
			int configID = SiteUtil.getInstance().getConfigIdForName(configName);
			// Only a change of mode counts; a config whose content changes but whose mode stays
			// the same is not propagated.
			if(!old_config.getString("mode").equals(new_config.getString("mode"))) {
				if (new_config.getString("mode").equals("refer")) {
					ArrayList childIDSiteArray = SiteUtil.getInstance().getSitesForConfig(configID, "refer", siteID);
					if (childIDSiteArray.size() != 0) {
						JSONObject newInput = new JSONObject();
						newInput.put(configName, new_config);
						if (groupSLATechBR.contains(configName)) {
							groupSLATechBRInput.put(configName, new_config);
							groupSLATechBRSiteArray = (ArrayList) childIDSiteArray.clone();
						}
						else {
							JSONObject newInputSettings = new JSONObject();
							newInputSettings.put("settings", newInput);
							APIRequest apiRequest1 = SDPAPIUtil.invokeBulkUpdateAPI("site", childIDSiteArray.toArray(new Long[childIDSiteArray.size()]), null, newInputSettings, MDHThreadLocal.getUserId(), true, true, true, false, null, false, false);
							// A failed bulk update aborts the listener with an exception, which
							// makes afterDBEvent roll back a transaction it began.
							if (apiRequest1.result.er.getFinalStatus() != MessageType.SUCCESS) {
								throw new Exception("Error in updating child's referring sites");
							}
						}
					}
				}
			}
		}
		// This is non-empty only if at least one of the four grouped configs switched to "refer"
		// and had sites to update.
		if (groupSLATechBRInput.length() != 0) {
			JSONObject newInputSettings = new JSONObject();
			newInputSettings.put("settings", groupSLATechBRInput);
			APIRequest apiRequest1 = SDPAPIUtil.invokeBulkUpdateAPI("site", groupSLATechBRSiteArray.toArray(new Long[groupSLATechBRSiteArray.size()]), null, newInputSettings, MDHThreadLocal.getUserId(), true, true, true, false, null, false, false);
			if (apiRequest1.result.er.getFinalStatus() != MessageType.SUCCESS) {
				throw new Exception("Error in updating child's referring sites");
			}
		}
	}

	private void handlePostDOUpdate(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		if (EntityOperation.ADD == apiRequest.operation){
			Long siteID = event.new_beanobj.getLong("id");
			// Settings are read from the request input, not the stored bean; when present they
			// must include "technicians", or getJSONObject throws.
			JSONObject settingsObj = event.request.inputData.getCurrentBeanObject().optJSONObject("settings");
			Long parentSiteID = null;
			if(settingsObj!= null) {
				JSONObject technicianRelatedSetting = settingsObj.getJSONObject("technicians");
				if(technicianRelatedSetting.getString("mode").equals("refer")){
					parentSiteID = SiteUtil.getInstance().getReferenceSiteId(technicianRelatedSetting);
				}
			}
			// parentSiteID stays null when no settings were sent or technicians mode is not
			// "refer".
			AdminOperationalUtil.getInstance().handleUserSiteMappingEntries(parentSiteID,siteID);
		}else if (EntityOperation.UPDATE == apiRequest.operation){
			if(event.differingValues.containsKey("region")){
				handleRegionChange(event);
			}
			if(event.differingValues.containsKey("settings")){
				handleParentSiteSettingChange(event);
			}
		}

		// This step runs after every operation, update as well as add, whenever the input settings
		// include operational_hours.
		JSONObject settingsObj = apiRequest.inputData.getCurrentBeanObject().optJSONObject("settings");
		if(settingsObj != null && settingsObj.has("operational_hours")){
			Long siteID = event.new_beanobj.getLong("id");
			String mode = settingsObj.getJSONObject("operational_hours").getString("mode");
			if(!mode.equals("refer")) {
				AdminOperationalUtil.getInstance().addOperationalHoursToCopySite(siteID);
			}
		}
	}
}
