package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The proxy server through which this server reaches outside services (ProxyConfiguration: one
 * row; mail servers' settings refer to it by PROXYID).
 */
public class ProxySettingsUtil {

	private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

	public static ProxySettingsUtil getInstance() {
		return INSTANCE;
	}

	public Boolean isProxyConfigured() throws Exception {
		return getProxyDetails() != null;
	}

	/** The configured proxy, or null when there is none. */
	public ProxySettingsForm getProxyDetails() throws Exception {
		DataObject proxyDO = DataAccessUtil.getInstance().get("ProxyConfiguration", (com.adventnet.ds.query.Criteria) null);//No I18N
		if (proxyDO == null || !proxyDO.containsTable("ProxyConfiguration")) {//No I18N
			return null;
		}
		ProxySettingsForm form = new ProxySettingsForm();
		form.setProxyId((Long) proxyDO.getFirstValue("ProxyConfiguration", "PROXYID"));//No I18N
		return form;
	}
}
