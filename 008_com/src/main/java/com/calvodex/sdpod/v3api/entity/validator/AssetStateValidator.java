/*
 * Guards asset state records. On add it fills defaults: scan off outside IT helpdesk mode, and
 * ownership not mandatory when it isn't needed. On update it looks up the state's stored
 * description and rejects changes to the fields that each named state locks. It also blocks scan
 * changes outside IT helpdesk mode and refuses to make ownership mandatory when it isn't needed.
 * Finally it copies name into state_description.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssetStateValidator extends DefaultEntityValidator {
	public AssetStateValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		// Base validation runs first; its result is returned unchanged, since every rule below
		// signals failure by throwing.
		boolean valid = super.validate(diff, currentBean, req);

		EntityOperation entityOperation = req.operation;

		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (entityOperation.equals(EntityOperation.ADD)) 
		{
			// Outside IT helpdesk mode, scanning is turned off for new states.
			if(!MDHSettings.getInstance().isITHelpdesk())
			{
				currentBean.put("is_scan_required", false);
			}
			// Mandatory is forced false when needed is false, or when needed is absent but
			// mandatory was sent.
			if (currentBean.has("is_ownership_needed")) 
			{
				Object protocolid = currentBean.get("is_ownership_needed");
				if (!((Boolean) protocolid).booleanValue()) 
				{
					currentBean.put("is_ownership_mandatory", false);
				}
			}
			else if(currentBean.has("is_ownership_mandatory"))
			{
			    currentBean.put("is_ownership_mandatory", false);
			}
		} 
		else if (entityOperation.equals(EntityOperation.UPDATE)) {
				JSONObject currentObject = currentBean;
				// The id is read as a String and parsed to a long.
				long stateId = new Long((String) currentObject.get("id")).longValue();
				String state = AssetApiUtil.getAssetStateDesc(stateId);

				if(!MDHSettings.getInstance().isITHelpdesk() && diff.containsKey("is_scan_required"))
				{
					throw new SDPAPIException(bnd.getString("sdp.nonit.asset.isscanrequired.alteration.error"),4001);
					
				}
				
				// The current description picks the locked fields. In Store locks the ownership
				// flags and name; In Use and Disposed also lock is_scan_required; Expired locks
				// scan and name; In Repair locks only name. Other states lock nothing here.
				if (state.equals("In Store")) 		{
					if (diff.containsKey("is_ownership_needed") || diff.containsKey("is_ownership_mandatory")||diff.containsKey("name")) {
						throw new SDPAPIException(bnd.getString("sdp.default.asset.data.alteration.error"),4001);
					}
				} else if (state.equals("In Use")) {
					if (diff.containsKey("is_scan_required") || diff.containsKey("is_ownership_needed") || diff.containsKey("is_ownership_mandatory")||diff.containsKey("name")) {
						throw new SDPAPIException(bnd.getString("sdp.default.asset.data.alteration.error"),4001);
					}

				} else if (state.equals("Expired")) {
					if (diff.containsKey("is_scan_required")||diff.containsKey("name")) {
						throw new SDPAPIException(bnd.getString("sdp.default.asset.data.alteration.error"),4001);

					}
				} else if (state.equals("In Repair")) {
					if (diff.containsKey("name")) {
						throw new SDPAPIException(bnd.getString("sdp.default.asset.data.alteration.error"),4001);

					}
				} else if (state.equals("Disposed")) {

					if (diff.containsKey("is_scan_required") || diff.containsKey("is_ownership_needed") || diff.containsKey("is_ownership_mandatory")||diff.containsKey("name")) {
						throw new SDPAPIException(bnd.getString("sdp.default.asset.data.alteration.error"),4001);
					}
				}
				// is_ownership_mandatory may only change to true when is_ownership_needed is true;
				// changing it to false is allowed.
				boolean requiresOwnership = (Boolean) currentObject.opt("is_ownership_needed");

				if (!requiresOwnership) {
					if (diff.containsKey("is_ownership_mandatory")) {
						if (currentBean.getBoolean("is_ownership_mandatory")) 
						{
							throw new SDPAPIException(bnd.getString("sdp.asset.state.modification.check"),4001);
						}
					}
				}
				// The name is mirrored into state_description.
				if(currentBean.has("name"))
				{
					currentBean.put("state_description",currentBean.get("name"));
					
				}
		} 
		return valid;
	}
}
