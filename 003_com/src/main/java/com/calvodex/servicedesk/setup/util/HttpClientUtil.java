package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.HashMap;

/** What HTTP clients of this server need to reach outside services. */
public class HttpClientUtil {

	/**
	 * The configured proxy (ProxyConfiguration) as proxyHost, proxyPort, proxyUsername and
	 * proxyPassword; an empty map when none is configured.
	 */
	public static HashMap fetchProxyDetails() throws Exception {
		HashMap proxyDetails = new HashMap();
		DataObject proxyDO = DataAccessUtil.getInstance().get("ProxyConfiguration", (Criteria) null);//No I18N
		if (proxyDO != null && proxyDO.containsTable("ProxyConfiguration")) {//No I18N
			Row row = proxyDO.getFirstRow("ProxyConfiguration");//No I18N
			proxyDetails.put("proxyHost", row.get("PROXYHOST"));
			proxyDetails.put("proxyPort", row.get("PROXYPORT"));
			proxyDetails.put("proxyUsername", row.get("USERNAME"));
			proxyDetails.put("proxyPassword", row.get("PASSWORD"));
		}
		return proxyDetails;
	}
}
