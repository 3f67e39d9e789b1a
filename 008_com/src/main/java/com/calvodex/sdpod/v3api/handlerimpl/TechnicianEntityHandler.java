/*
 * Narrows the generic user handler to technicians. Select, lookup and allowed-value criteria each
 * gain a condition on PortalTechnicians.ID against null. Add, edit and a logged-in-details
 * shortcut hand off to UserAPIUtil technician routines. Each override calls the UserHandler
 * version first and then adjusts its query, criteria or DataObject, so the parent's scoping is
 * extended rather than replaced.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TechnicianEntityHandler extends UserHandler {
	private static Logger logger = Logger.getLogger(TechnicianEntityHandler.class.getName()); 
	
	public TechnicianEntityHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,
			APIRequest apiRequest) throws Exception{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria cri = query.getCriteria();
		// The parent may leave no criteria, so the technician condition is either ANDed onto the
		// existing criteria or becomes the whole criteria; the parent's scoping is never dropped.
		if(cri != null) {
			cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
		}
		else {
			cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
		}
		query.setCriteria(cri);
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn,
			Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
	throws Exception{
		toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// Same AND-or-start pattern, applied to the list of values offered when another entity's
		// field refers to a technician.
		if(toReturn == null) {
			toReturn = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
		}
		else {
			toReturn = toReturn.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
		}
		return toReturn;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		Criteria cri = sql.getCriteria();
		APIRequest req = APIContext.getAPIRequest();
		// An UPDATE fetch skips the technician condition and keeps the parent's criteria as they
		// are, which may be null; every other operation gets the condition.
		if(req.operation != EntityOperation.UPDATE) {
			if(cri != null) {
				cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
			}
			else {
				cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
			}
		}
		sql.setCriteria(cri);
		return sql;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Runs after the parent has built the user DataObject, so the technician helper works on
		// the rows the parent produced.
		UserAPIUtil.getInstance().technicianAddHandler(dObj, apiRequest);
		return dObj;
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String toReturn = super.getReferringColumnName(refField);
		// Fallback only when the parent returns no column: associated_sites and attachments link
		// by USERID, and support_group links by TECHNICIANID; any other field still returns null.
		if(toReturn == null && ("associated_sites".equals(refField.getName()) || "attachments".equals(refField.getName())) ) { 
				toReturn = "USERID"; 
		} else if(toReturn == null && "support_group".equals(refField.getName())) {
				toReturn = "TECHNICIANID";
		}
		return toReturn;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj)
			throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		UserAPIUtil.getInstance().technicianUpdateHandler(dObj, apiRequest);	
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest)
			throws SDPAPIException, Exception {
		// This convenience operation skips the generic dispatch and returns the technician details
		// for the requesting user id; every other request goes to the parent.
		if("loggedin_user_details".equals(apiRequest.convenienceOperationName)) {
			return new APIResult(UserAPIUtil.getInstance().getTechnicianDetailsERResponse(apiRequest.userId));
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field,
			Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForCollectionField(field, id);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Site filtering needs all three to hold: a service desk build, the associated_sites field
		// and a GET request; otherwise the parent's query is returned unchanged.
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && "associated_sites".equals(field.getName()) && 
				apiRequest.operation == EntityOperation.GET) {
			
			sql.addJoin(new Join("UserSiteMapping", "SiteConfigSettings", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
			   
			// Builds ((SETTINGDETAIL vs "refer") AND (CONFIGID vs 7)) OR (SITEID vs null), with
			// and() and then or() applied in order; the group is then ANDed onto any existing
			// criteria.
			Criteria cri1  = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 1); 
			cri1 = cri1.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, 0));
			cri1 = cri1.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
			Criteria criteria = sql.getCriteria();
			if(criteria == null) {
				criteria = cri1;
			}
			else {
				criteria = criteria.and(cri1);
			}
			sql.setCriteria(criteria);
		}
		return sql;
	}
	
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(
			Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception {
		// Only these two site fields get the parent's refinement; for every other referring field,
		// the base criteria pass through untouched.
		if("associated_sites".equals(referringField.getName()) || "site_sys_attribute".equals(referringField.getName())) {
			baseCrit = super.modifyCriteriaForReferEntityAllowedValues(
				baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		}
		return baseCrit;
	}
}
