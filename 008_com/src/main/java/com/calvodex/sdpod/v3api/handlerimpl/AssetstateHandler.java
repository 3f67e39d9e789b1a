/*
 * Adjusts asset state entities in three places: the fields locked on edit, the metadata returned
 * to clients, and deletion. Which fields are locked depends on the state's description, looked up
 * by id, and on whether the portal is an IT helpdesk. The portal type also decides whether
 * is_scan_required appears in the metadata. Deletion is refused while any resource still points at
 * the state.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetstateHandler extends CachedEntityHandler {
	
	public AssetstateHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String oper) {
		JSONArray nonEditableList = super.getNonEditableFields(eid, entityJSON, oper);
		// The bean id is the state's own id, and its description selects which extra fields are
		// appended to the inherited list.
		long stateId = entityJSON.getId();
		try {
			String state = AssetApiUtil.getAssetStateDesc(stateId);
			// Only edits add fields; other operations return the inherited list. For example,
			// editing the In Use state on an IT helpdesk locks is_scan_required,
			// is_ownership_needed, is_ownership_mandatory and name. States not named below add
			// nothing.
			if (oper.equals("edit")) {
				if (state.equals("In Store")) {
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("name");
				} else if (state.equals("In Use")) {
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("is_ownership_mandatory");
					nonEditableList.put("name");
				} else if (state.equals("Expired")) {
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("name");
				} else if (state.equals("Disposed")) {
					if (MDHSettings.getInstance().isITHelpdesk()) {
						nonEditableList.put("is_scan_required");
					}
					nonEditableList.put("is_ownership_needed");
					nonEditableList.put("name");
				} else if (state.equals("In Repair")) {
					nonEditableList.put("name");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nonEditableList;
	}
	
	@Override
	protected JSONObject getMetaInfoFor( APIRequest apiRequest )
		    throws Exception
	{
		JSONObject toReturn  = super.getMetaInfoFor(apiRequest);
		if (!MDHSettings.getInstance().isITHelpdesk()) {
			toReturn.getJSONObject("fields").remove("is_scan_required");
		}
		return toReturn;
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		long stateId = entityJSON.getId();
		// Any Resources row with this RESOURCESTATEID counts as an association. The check runs
		// before the inherited delete, so nothing is removed when it fails.
		Criteria checkAssetCriteria=new Criteria(new Column("Resources","RESOURCESTATEID"), stateId, 0);
		DataObject assetVendorData=DataAccessUtil.getInstance().get("Resources" ,checkAssetCriteria);
		if (assetVendorData.containsTable("Resources")) {
			throw new SDPAPIException(bnd.getString("sdp.assetstate.asset.association.error"), 4001);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	};
}
