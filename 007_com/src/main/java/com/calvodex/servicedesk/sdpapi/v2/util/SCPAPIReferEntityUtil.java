/*
 * Answers allowed-value lookups for refer entities: it handles products itself and passes every
 * other type to the parent class.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.logging.Logger;

import org.json.JSONArray;

public class SCPAPIReferEntityUtil extends MSPAPIReferEntityUtil {
	private static Logger logger = Logger.getLogger(SCPAPIReferEntityUtil.class.getName());


	private static class ObjectHolder {
		public static SCPAPIReferEntityUtil instance = new SCPAPIReferEntityUtil();

		static {
			// Runs when the holder class is first loaded, after instance is built, so the shared
			// declarations helper is set on the first getInstance call.
			APIReferEntityUtil.apiDeclUtil = SCPAPIDeclarationsUtil.getInstance();
		}
	}

	public static SCPAPIReferEntityUtil getInstance() {
		return ObjectHolder.instance;
	}

	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		if ("ReferEntity_Product".equals(referEntityType)) {
			// Passes null to getProductsMap and reshapes the returned map into the allowed-values
			// array.
			return restructureAllowedValuesJson(AssetUtil.getInstance().getProductsMap(null));
		} else {
			return super.getReferEntityAllowedValues(referEntityType, apiForm);
		}
	}
}
