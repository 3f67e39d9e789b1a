/*
 * Adds two entries to the parent's refer-entity display map, so product and sub-account references
 * can be shown as JSON. One lazily created instance is shared through the holder class.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;

import java.util.Map;

public class SCPAPIDeclarationsUtil extends MSPAPIDeclarationsUtil {
	private static class ObjectHolder {
		public static SCPAPIDeclarationsUtil instance = new SCPAPIDeclarationsUtil();
	}

	public static SCPAPIDeclarationsUtil getInstance() {
		return ObjectHolder.instance;
	}

	public Map getReferEntityDisplayJsonMap() throws Exception {
		Map displayJSONMap = super.getReferEntityDisplayJsonMap();
		// Each value holds a target object, a method name and the parameter types, here a single
		// Long id.
		displayJSONMap.put("ReferEntity_Product", new Object[]{SCPProductUtil.getInstance(), "getProductJSON", new Class[]{Long.class}});
		displayJSONMap.put("ReferEntity_SubAccount", new Object[]{SCPAccountUtil.getInstance(), "getSubAccountJSON", new Class[]{Long.class}});
		return displayJSONMap;
	}
}
