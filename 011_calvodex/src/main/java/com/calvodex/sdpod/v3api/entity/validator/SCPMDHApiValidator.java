/*
 * Assigns a license to a portal during update validation when the global technician-count license
 * is on. A portal needs one when its current license_details is missing, named
 * NO_LICENSE_ALLOCATED…, or names a module Wield reports as absent. The status is taken from the
 * new bean, falling back to the old one, and Retired portals get no license. The assigned name is
 * the first key of the first available-license entry.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPMDHApiValidator extends DefaultEntityValidator{
	private static final Logger LOGGER = Logger.getLogger(SCPWorkOrderValidator.class.getName());

	public SCPMDHApiValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
			setLicenseDetailsToPortal(oldBean, newBean);
		}
		// Preprocessing runs before the parent so the parent sees any license_details just added
		// to newBean.
		super.validateAndPreProcess(oldBean, newBean);
	}

	private void setLicenseDetailsToPortal(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			Wield wield = Wield.getInstance();
			if (oldBean.getJSONObject("license_details") == null || oldBean.getJSONObject("license_details").optString("name").startsWith("NO_LICENSE_ALLOCATED") || !wield.isModulePresent(oldBean.getJSONObject("license_details").optString("name"))) {
				// Precondition: at least one bean carries a status object.
				JSONObject statusJson = newBean.getJSONObject("status") != null ? newBean.getJSONObject("status") : oldBean.getJSONObject("status");
				if (!statusJson.has("internal_name")) {
					// A status with neither internal_name nor id fails with 4001 on status; an id
					// alone is resolved through the portal status map.
					if (!statusJson.has("id")) {
						throw new SDPAPIException(4001, "status");
					}
					statusJson.put("internal_name", (Object) MDHSettings.getInstance().getPortalStatusDetails().get(statusJson.getLong("id")));
				}
				String statusName = statusJson.getString("internal_name");
				if (!("Retired".equals(statusName))) {
					addLicenseDetailsToPortal(newBean);
				}
			}
		}
	}

	private void addLicenseDetailsToPortal(EntityBeanObject ebo) throws Exception {
		JSONObject jsonResponse = MDHLicense.getInstance().getAvailableLicense();
		// A null response or an empty first entry means no license is left, raising error 11222.
		if (jsonResponse == null || jsonResponse.getJSONArray("license_details").getJSONObject(0).isEmpty()) {
			throw new SDPAPIException("scp.mdh.newlicense.exhausted", 11222);
		}
		JSONObject firstLicenseJSON = jsonResponse.getJSONArray("license_details").getJSONObject(0);
		JSONObject licenseDetails = new JSONObject();
		// For a first entry {"X": …}, the portal's license_details becomes {"name": "X"}.
		licenseDetails.put("name", (Object) firstLicenseJSON.keys().next());
		ebo.put("license_details", licenseDetails);
	}
}
