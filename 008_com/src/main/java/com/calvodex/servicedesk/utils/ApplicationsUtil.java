package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Properties;

/**
 * The other products the service desk is integrated with (the desktop-management server, DesktopCentral):
 * for each, its server, port, protocol, default and marketing pages and API key, kept as the global
 * settings of the product's category. A product is integrated once its server is set.
 */
public class ApplicationsUtil {

    private static final ApplicationsUtil INSTANCE = new ApplicationsUtil();

    private static final String[] PROPERTIES = {"SERVER", "PORT", "PROTOCOL", "DEFAULTPAGE", "MARKETINGPAGE", "APIKEY"};

    public static ApplicationsUtil getInstance() {
        return INSTANCE;
    }

    /** Records the product's server and pages and its API key. */
    public void updateProductInfo(String server, String port, String protocol, String product, String defaultPage, String marketingPage, String apiKey) throws Exception {
        String[] values = {server, port, protocol, defaultPage, marketingPage, apiKey};
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (values[i] != null) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(PROPERTIES[i], product, values[i]);
            }
        }
    }

    public boolean isProductIntegrated(String product) {
        return value(product, "SERVER") != null;
    }

    /** The desktop-management server's properties (SERVER, PORT, PROTOCOL, ...; none before it is integrated) under its name. */
    public HashMap getProductDetails() {
        HashMap details = new HashMap();
        Properties properties = new Properties();
        for (String property : PROPERTIES) {
            String value = value("DesktopCentral", property);
            if (value != null) {
                properties.setProperty(property, value);
            }
        }
        details.put("DesktopCentral", properties);
        return details;
    }

    /** The product's web address: protocol://server:port, null when it is not integrated. */
    public String getBaseProductURL(String product) {
        String server = value(product, "SERVER");
        if (server == null) {
            return null;
        }
        String protocol = value(product, "PROTOCOL");
        String port = value(product, "PORT");
        return (protocol == null ? "http" : protocol) + "://" + server + (port == null ? "" : ":" + port);
    }

    /**
     * The path of the desktop-management server's servlet that answers the service desk's actions, as its callers
     * name it beside this (DCBundlingUtil's validateAPIkey and addConfig): they append "?action=..." and hand it to
     * DCCommonUtil.createSDPURLConnection with the server's protocol, host and port, also before the first save.
     */
    public String getDCServletURL() {
        return "/DCRequestServlet";
    }

    /** Whether an integrated application's option (its settings' parameter, e.g. ADMANAGERPLUS ADMP_MENU_TECH) is on. */
    public boolean isAssAppEnabled(String application, String option) {
        return Boolean.parseBoolean(value(application, option));
    }

    /** The integrated application's web address, as getBaseProductURL gives it. */
    public String getAssAppUrl(String product) {
        return getBaseProductURL(product);
    }

    public String getAppAPIKeyValue(String product) {
        return value(product, "APIKEY");
    }

    /** The integrated products as rows of Associated_Applications: APPNAME, SERVER, PORT, PROTOCOL, API_KEY. */
    public com.adventnet.persistence.DataObject getProductDOCache() throws Exception {
        com.adventnet.persistence.DataObject products = new com.adventnet.persistence.WritableDataObject();
        String product = "DesktopCentral";
        if (isProductIntegrated(product)) {
            com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("Associated_Applications");
            row.set("APPNAME", product);
            row.set("SERVER", value(product, "SERVER"));
            row.set("PORT", value(product, "PORT"));
            row.set("PROTOCOL", value(product, "PROTOCOL"));
            row.set("API_KEY", value(product, "APIKEY"));
            products.addRow(row);
        }
        return products;
    }

    /** Forgets the product's server, pages and API key: it is no longer integrated. */
    public void removeProductInfo(String product) throws Exception {
        for (String property : PROPERTIES) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue(property, product, "");
        }
    }

    /** The product's property; a failure to read the settings is unchecked, as the callers handle none. */
    private static String value(String product, String property) {
        String value;
        try {
            value = GlobalConfigUtil.getInstance().getGlobalConfigValue(property, product);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the setting " + property + " of " + product, e);
        }
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
