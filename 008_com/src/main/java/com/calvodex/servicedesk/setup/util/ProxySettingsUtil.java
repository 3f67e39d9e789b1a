package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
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
		com.adventnet.persistence.Row row = proxyDO.getFirstRow("ProxyConfiguration");//No I18N
		form.setProxyId((Long) row.get("PROXYID"));
		form.setProxyHost((String) row.get("PROXYHOST"));
		form.setProxyPort(row.get("PROXYPORT") == null ? null : row.get("PROXYPORT").toString());
		form.setProxyUserName((String) row.get("USERNAME"));
		form.setProxyPassword((String) row.get("PASSWORD"));
		return form;
	}

	/**
	 * Keeps the proxy that the parameters name (proxyHost, proxyPort, proxyUserName, proxyPassword) in the one
	 * ProxyConfiguration row, which is added when there is none; a parameter not given leaves its column as it is.
	 */
	public void addUpdateProxyDetails(SDRequestWrapper request) throws Exception {
		DataObject proxyDO = DataAccessUtil.getInstance().get("ProxyConfiguration", (com.adventnet.ds.query.Criteria) null);//No I18N
		boolean isNew = !proxyDO.containsTable("ProxyConfiguration");//No I18N
		com.adventnet.persistence.Row row = isNew ? new com.adventnet.persistence.Row("ProxyConfiguration") : proxyDO.getFirstRow("ProxyConfiguration");//No I18N
		String[][] columns = {{"proxyHost", "PROXYHOST"}, {"proxyUserName", "USERNAME"}, {"proxyPassword", "PASSWORD"}};//No I18N
		for (String[] column : columns) {
			if (request.getParameter(column[0]) != null) {
				row.set(column[1], request.getParameter(column[0]));
			}
		}
		if (request.getParameter("proxyPort") != null) {//No I18N
			row.set("PROXYPORT", Integer.valueOf(request.getParameter("proxyPort").trim()));//No I18N
		}
		if (isNew) {
			proxyDO.addRow(row);
			DataAccessUtil.getInstance().add(proxyDO);
		} else {
			proxyDO.updateRow(row);
			DataAccessUtil.getInstance().update(proxyDO);
		}
	}
}
