/*
 * Supplies the SCP declarations singleton as the declarations helper, so
 * getDeclarationsUtilInstance callers get the product and sub-account display entries.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;

public class SCPAPIV2Util extends MSPAPIV2Util {
	private static class ObjectHolder {
		public static SCPAPIV2Util instance = new SCPAPIV2Util();
	}

	public static SCPAPIV2Util getInstance() {
		return ObjectHolder.instance;
	}

	public APIDeclarationsInterface getDeclarationsUtilInstance() throws Exception {
		return SCPAPIDeclarationsUtil.getInstance();
	}
}
