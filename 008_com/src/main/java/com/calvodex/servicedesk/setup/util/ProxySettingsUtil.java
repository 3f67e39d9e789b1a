package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/** The proxy server through which the server reaches outside services (ProxySettings), that the mail servers name by PROXYID. */
public class ProxySettingsUtil {

    private static final ProxySettingsUtil INSTANCE = new ProxySettingsUtil();

    public static ProxySettingsUtil getInstance() {
        return INSTANCE;
    }

    /** The configured proxy; null when none is. */
    public ProxySettingsForm getProxyDetails() throws Exception {
        Row proxy = DBUtilities.getInstance().getTheFirstRow("ProxySettings", null);
        if (proxy == null) {
            return null;
        }
        ProxySettingsForm form = new ProxySettingsForm();
        form.setProxyId((Long) proxy.get("PROXYID"));
        return form;
    }

    /** Whether a proxy is configured. */
    public boolean isProxyConfigured() throws Exception {
        return getProxyDetails() != null;
    }
}
