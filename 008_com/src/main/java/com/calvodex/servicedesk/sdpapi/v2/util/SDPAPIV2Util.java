package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;

/** Helpers of the older API's (v2) modules. */
public class SDPAPIV2Util {

	private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

	public static SDPAPIV2Util getInstance() {
		return INSTANCE;
	}

	/** A record of the input as the parameters of a server-side operation, over the API's web request. */
	public SDRequestWrapper getInputAsRequestWrapper(Map input, SDPAPIForm apiForm) {
		return new SDRequestWrapper(input, apiForm.getHttpRequest());
	}
}
