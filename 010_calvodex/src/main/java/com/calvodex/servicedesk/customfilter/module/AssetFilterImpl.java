/*
 * Applies the asset module's rules for custom list-view filters by overriding three hooks of the
 * generic filter implementation. The default filter it offers is a single "all" entry labelled
 * with the module's plural name. Public filters need one of two inventory roles. Before the shared
 * per-operation rules run, each permission check first asks the entity's handler whether the API
 * is allowed under the current license.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetFilterImpl extends DefaultFilterImpl {

	public AssetFilterImpl(Entity entity, String module) {
		super(entity, module);
	}

	private static final Logger LOGGER = Logger.getLogger(AssetFilterImpl.class.getName());

	/**
	 * Returns one fixed entry with id "0", whose label is the "all.entity.templates" i18n string
	 * filled with the module's plural display name.
	 */
	@Override
	public JSONObject getDynamicFilters() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("id", "0");
		jsonObject.put("display_name", SDPAPIUtil.getI18NString("all.entity.templates",
				new Object[] { SDModuleUtil.getModuleDetails(module).getDisplayPluralName() }));

		return jsonObject;
	}

	@Override
	protected boolean canCreatePublicFilter(Long userID) {
		boolean canCreate = false;

		// Holding either inventory role is enough. If the role lookup throws, the error is printed
		// and the result stays false.
		try {
			canCreate = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS", userID)
					|| ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", userID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return canCreate;
	}

	@Override
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {

		// The license check runs against the API request held in the current context, and a
		// failure to get the handler also denies, so the shared rules run only when the license
		// allows the API.
		try {
			DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
			if (!handler.isApiAllowedForCurrentLicense(APIContext.getAPIRequest())) {
				return false;
			}
		} catch (SDPAPIException e) {
			LOGGER.log(Level.INFO, "Unable to get handler instance", e.getMessage());
			return false;
		}

		return super.isUserPermitted(userID, operation, filterDetails);
	}

}
