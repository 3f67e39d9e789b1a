package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import org.json.JSONArray;

/**
 * The MSP edition's links of a request, which no file of the tree held (nor a core class of them), as the SCP
 * edition's SCPLinksAPIUtil extends it. The edition comes with the MSP licence, which this program does not
 * have: its members refuse, as the edition's AccountUtil does.
 */
public class MSPLinksAPIUtil {

	protected MSPLinksAPIUtil() {
	}

	public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}

	protected void addEntryForJSONObject(String linkName, String method, JSONArray links) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
